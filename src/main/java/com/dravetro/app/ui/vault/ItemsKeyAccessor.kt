/*
 * Maps an index to a key by applying key to items[index]. An index outside items throws
 * IndexOutOfBoundsException.
 */
package com.dravetro.app.ui.vault

public class ItemsKeyAccessor(
    private val key: Function1<Any, Any>,
    private val items: List<Any>
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any {
        return key.invoke(items[index])
    }
}
