/*
 * Wraps a fixed progress value in a lambda that returns it on every call.
 */
package com.dravetro.app.ui.totp

/** Provider de progression pour TotpCard (retourne la progression). */
internal class TotpCardProgress(
    private val progress: Float,
) : () -> Float {
    override fun invoke(): Float = progress
}
