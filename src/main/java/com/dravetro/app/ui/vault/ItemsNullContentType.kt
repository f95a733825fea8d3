/*
 * Returns null for every input, the default content type when none is given.
 */
package com.dravetro.app.ui.vault

public object ItemsNullContentType : Function1<Any?, Nothing?> {
    override fun invoke(item: Any?): Nothing? = null
}
