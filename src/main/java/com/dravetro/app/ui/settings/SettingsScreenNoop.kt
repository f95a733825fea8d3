/*
 * A single shared zero-argument callback whose invocation has no effect.
 */
package com.dravetro.app.ui.settings

internal object SettingsScreenNoop : () -> Unit {

    override fun invoke() {}
}
