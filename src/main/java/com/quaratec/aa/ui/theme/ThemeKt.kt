/*
 * Wraps app content in a Material 3 theme built from the ColorKt palette, choosing the light or
 * dark scheme by the darkTheme flag. After each successful composition, it also sets the hosting
 * activity's status and navigation bars to the scheme background and picks their icon appearance.
 * It finds that activity by unwrapping the view's context. Typography comes from a value named
 * Typography in this package.
 */
@file:JvmName("ThemeKt")

package com.quaratec.aa.ui.theme

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalView
import androidx.core.view.WindowCompat

/**
 * Maps forest colours to Material roles: dark green primary, a birch background, wood surfaces and
 * espresso ink for text; any role not set here keeps the Material light default.
 */
private val LightColorScheme = lightColorScheme(
    primary = ForestGreen,
    onPrimary = SunriseBirch,
    primaryContainer = PineBoardWood,
    onPrimaryContainer = ForestGreen,
    secondary = ForestMoss,
    onSecondary = SunriseBirch,
    background = SunriseBirch,
    onBackground = EspressoInk,
    surface = PineBoardWood,
    onSurface = EspressoInk,
    surfaceVariant = BirchCard,
    onSurfaceVariant = EspressoInkMuted,
    error = CrimsonAlert,
    onError = SunriseBirch
)

// Dark counterpart of the light palette.
private val DarkColorScheme = darkColorScheme(
    primary = DarkSlateInk,
    onPrimary = DarkSlateBackground,
    primaryContainer = DarkSlateSurface,
    onPrimaryContainer = DarkSlateInk,
    secondary = TerracottaSelection,
    onSecondary = DarkSlateBackground,
    background = DarkSlateBackground,
    onBackground = DarkSlateInk,
    surface = DarkSlateSurface,
    onSurface = DarkSlateInk,
    surfaceVariant = DarkSlateCard,
    onSurfaceVariant = EspressoInkLight,
    error = CrimsonAlert,
    onError = CreamBackground
)

/**
 * Follows baseContext through the ContextWrapper chain until it reaches an Activity; returns null
 * when the chain ends at a context that is not a wrapper, so callers must handle null.
 */
private fun Context.findActivity(): Activity? {
    var current = this
    while (current is ContextWrapper) {
        if (current is Activity) return current
        current = current.baseContext
    }
    return null
}

@Composable
fun ArrowAmazeTheme(
    darkTheme: Boolean = false,
    content: @Composable () -> Unit
) {
    val colorScheme = if (darkTheme) DarkColorScheme else LightColorScheme
    val view = LocalView.current
    // Edit mode is a layout preview with no real window to recolour, so the bar update is skipped
    // there.
    if (!view.isInEditMode) {
        SideEffect {
            // SideEffect runs after every successful composition, so the bars follow darkTheme
            // whenever it changes; with no activity found the bars are left as they are.
            val activity = view.context.findActivity() ?: return@SideEffect
            val window = activity.window
            // Match the system bars to the theme background and flip their icons for contrast.
            window.statusBarColor = colorScheme.background.toArgb()
            window.navigationBarColor = colorScheme.background.toArgb()
            // Light-appearance bars draw dark icons, so this is true only for the light theme,
            // whose background is light.
            WindowCompat.getInsetsController(window, view).isAppearanceLightStatusBars = !darkTheme
            WindowCompat.getInsetsController(window, view).isAppearanceLightNavigationBars = !darkTheme
        }
    }
    MaterialTheme(colorScheme = colorScheme, typography = Typography, content = content)
}
