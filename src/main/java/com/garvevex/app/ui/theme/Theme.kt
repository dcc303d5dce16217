/*
 * Builds the app's light and dark Material 3 color schemes from two brand greens and applies one
 * of them to the given content. Color roles left unset fall back to the Material defaults for that
 * scheme.
 */
package com.garvevex.app.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

private val Brand = Color(0xFF0C9B7C)
private val BrandLight = Color(0xFF19BC9C)
private val LightColors = lightColorScheme(
    primary = Brand, onPrimary = Color.White,
    primaryContainer = Color(0xFFCFF5EC), onPrimaryContainer = Color(0xFF00382B),
    secondary = BrandLight,
    background = Color.White, surface = Color.White,
)
private val DarkColors = darkColorScheme(
    primary = BrandLight, onPrimary = Color(0xFF00382B),
    primaryContainer = Color(0xFF005140), onPrimaryContainer = Color(0xFFCFF5EC),
    secondary = BrandLight,
    background = Color(0xFF121212), surface = Color(0xFF121212),
)

@Composable
fun GarvevexTheme(darkTheme: Boolean, content: @Composable () -> Unit) {
    // The caller decides dark mode; the system setting is not read here.
    MaterialTheme(colorScheme = if (darkTheme) DarkColors else LightColors, content = content)
}
