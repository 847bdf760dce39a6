package com.tools.calc.ui

import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

val Blue = Color(0xFF3651FA)
val BlueSoft = Color(0xFFEEF2FF)
val Ground = Color(0xFFF6FAFF)          // 淡蓝地面
val CardW = Color(0xFFFFFFFF)
val Line = Color(0xFFE4E9F7)
val Ink = Color(0xFF17203D)
val Muted = Color(0xFF6B7694)
val Amber = Color(0xFFD97706)
val AmberSoft = Color(0xFFFEF3E2)

/**
 * Roles not set here keep the lightColorScheme defaults.
 */
private val LightColors: ColorScheme = lightColorScheme(
    primary = Blue, onPrimary = Color.White,
    background = Ground, onBackground = Ink,
    surface = CardW, onSurface = Ink,
    surfaceVariant = BlueSoft, outline = Line,
)

/**
 * Only the light scheme is used, whatever the system dark-mode setting.
 */
@Composable
fun CalcTheme(content: @Composable () -> Unit) {
    MaterialTheme(colorScheme = LightColors, content = content)
}
