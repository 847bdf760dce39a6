/*
 * Defines the app palette and a light Material color scheme built from it; CalcTheme wraps content
 * so Material components pick up these colors.
 */
package com.tools.calc.ui

import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

val blue = Color(0xFF3651FA)
val blueSoft = Color(0xFFEEF2FF)
val ground = Color(0xFFF6FAFF)          // 淡蓝地面
val cardW = Color(0xFFFFFFFF)
val line = Color(0xFFE4E9F7)
val ink = Color(0xFF17203D)
val muted = Color(0xFF6B7694)
val amber = Color(0xFFD97706)
val amberSoft = Color(0xFFFEF3E2)

/**
 * Only these slots are overridden; every other slot keeps its lightColorScheme default, and the
 * amber colors are not mapped into the scheme.
 */
private val LightColors: ColorScheme = lightColorScheme(
    primary = blue, onPrimary = Color.White,
    background = ground, onBackground = ink,
    surface = cardW, onSurface = ink,
    surfaceVariant = blueSoft, outline = line,
)

@Composable
fun CalcTheme(content: @Composable () -> Unit) {
    MaterialTheme(colorScheme = LightColors, content = content)
}
