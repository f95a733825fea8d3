/*
 * Divides the score by 100 as a float, e.g. 75 gives 0.75.
 */
package com.dravetro.app.ui.audit

internal class SecurityScoreFraction(private val score: Int) : () -> Float {
    override fun invoke(): Float = score / 100f
}
