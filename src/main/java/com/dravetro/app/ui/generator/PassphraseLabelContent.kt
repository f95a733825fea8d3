/*
 * Composable slot content that shows its fixed label as a Material 3 Text.
 */
package com.dravetro.app.ui.generator

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

class PassphraseLabelContent(private val label: String) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Text(label)
    }
}
