/*
 * The app's Material 3 theme: a dark "midnight" colour scheme built from the colours in
 * res/values/colors.xml, plus securityCritical, the red used for urgent security cues such as a
 * TOTP code about to expire.
 */
package com.dravetro.app.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

val MidnightBackground = Color(0xFF0D1117)
val MidnightSurface = Color(0xFF161B22)
val ElectricCyan = Color(0xFF00E5FF)
val DravetroPrimary = Color(0xFF1E88E5)
val DravetroAccent = Color(0xFF00BCD4)

/**
 * Colour for critical security states (expiring codes, destructive warnings).
 */
val securityCritical = Color(0xFFFF5252)

private val DravetroColorScheme = darkColorScheme(
    primary = DravetroPrimary,
    onPrimary = Color.White,
    secondary = ElectricCyan,
    onSecondary = Color.Black,
    tertiary = DravetroAccent,
    background = MidnightBackground,
    onBackground = Color(0xFFE6EDF3),
    surface = MidnightSurface,
    onSurface = Color(0xFFE6EDF3),
    surfaceVariant = Color(0xFF21262D),
    onSurfaceVariant = Color(0xFF8B949E),
    error = securityCritical,
    onError = Color.White,
)

@Composable
fun DravetroTheme(content: @Composable () -> Unit) {
    MaterialTheme(
        colorScheme = DravetroColorScheme,
        content = content
    )
}
