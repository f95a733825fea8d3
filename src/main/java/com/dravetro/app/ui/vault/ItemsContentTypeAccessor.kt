/*
 * Maps an index to a content type by applying contentType to items[index]. An index outside items
 * throws IndexOutOfBoundsException.
 */
package com.dravetro.app.ui.vault

public class ItemsContentTypeAccessor(
    private val contentType: Function1<Any, Any>,
    private val items: List<Any>
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any {
        return contentType.invoke(items[index])
    }
}
