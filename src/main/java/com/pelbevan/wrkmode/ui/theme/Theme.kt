/*
 * Wraps content in a Material 3 light theme whose scheme is built once from the shared palette.
 * Screens then read these colours through MaterialTheme.colorScheme, as TaskCard does for primary,
 * surface and onSurfaceVariant.
 */
package com.pelbevan.wrkmode.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * error reuses statusAbsent, so Material error styling matches the absent badges.
 */
private val WrkmodeColorScheme = lightColorScheme(
    primary = hrPrimary,
    onPrimary = Color.White,
    secondary = hrAccent,
    onSecondary = Color.White,
    background = Color(0xFFF8FAFC),
    surface = Color.White,
    surfaceVariant = wrkSurfaceVariant,
    onSurfaceVariant = wrkTextSecondary,
    error = statusAbsent
)

@Composable
fun WrkmodeHRTheme(content: @Composable () -> Unit) {
    MaterialTheme(colorScheme = WrkmodeColorScheme, content = content)
}
