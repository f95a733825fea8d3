/*
 * Returns null for every input, the value that means no custom key is given.
 */
package com.dravetro.app.ui.vault

public object ItemsNoKey : Function1<Any?, Nothing?> {
    override fun invoke(it: Any?): Nothing? = null
}
