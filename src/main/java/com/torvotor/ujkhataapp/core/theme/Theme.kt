/*
 * Builds the app's Material 3 theme. Two fixed color schemes, one light and one dark, are
 * assembled, and KhataTheme picks one by its darkTheme flag. KhataTheme also publishes that flag
 * through LocalDarkTheme before installing MaterialTheme with AppTypography and AppShapes, so code
 * inside the content can read the dark state directly. Apart from the Brand entries it names, the
 * dark scheme uses its own literal colors, so palette edits reach dark mode only through those
 * Brand values.
 */
package com.torvotor.ujkhataapp.core.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.ui.graphics.Color

// ── Light ColorScheme ─────────────────────────────────────────────────────
private val LightColors = lightColorScheme(
    primary              = Brand500,
    onPrimary            = Neutral0,
    primaryContainer     = Brand100,
    onPrimaryContainer   = Brand800,
    inversePrimary       = Brand300,

    secondary            = Brand700,
    onSecondary          = Neutral0,
    secondaryContainer   = Brand50,
    onSecondaryContainer = Brand900,

    tertiary             = InterestPurple,
    onTertiary           = Neutral0,
    tertiaryContainer    = InterestBg,
    onTertiaryContainer  = Color(0xFF4A148C),

    background           = SurfacePage,
    onBackground         = Neutral800,
    surface              = SurfaceCard,
    onSurface            = Neutral800,
    surfaceVariant       = Neutral100,
    onSurfaceVariant     = Neutral500,
    surfaceTint          = Brand500,
    inverseSurface       = Neutral800,
    inverseOnSurface     = Neutral50,

    error                = Error,
    onError              = Neutral0,
    errorContainer       = ErrorBg,
    onErrorContainer     = Color(0xFFB71C1C),

    outline              = Neutral200,
    outlineVariant       = Neutral150,
)

// ── Dark ColorScheme ──────────────────────────────────────────────────────
private val DarkColors = darkColorScheme(
    primary              = Brand400,
    onPrimary            = Color(0xFF1A0A00),
    primaryContainer     = Brand700,
    onPrimaryContainer   = Brand100,
    inversePrimary       = Brand700,

    secondary            = Brand300,
    onSecondary          = Color(0xFF1A0A00),
    secondaryContainer   = Brand800,
    onSecondaryContainer = Brand100,

    tertiary             = Color(0xFFCE93D8),
    onTertiary           = Color(0xFF1A0028),
    tertiaryContainer    = Color(0xFF6A1B9A),
    onTertiaryContainer  = Color(0xFFF3E5F5),

    background           = Color(0xFF121212),
    onBackground         = Color(0xFFE8E8E8),
    surface              = Color(0xFF1E1E1E),
    onSurface            = Color(0xFFE8E8E8),
    surfaceVariant       = Color(0xFF2C2C2C),
    onSurfaceVariant     = Color(0xFFB0B0B0),
    surfaceTint          = Brand400,
    inverseSurface       = Color(0xFFE8E8E8),
    inverseOnSurface     = Color(0xFF1E1E1E),

    error                = Color(0xFFFF6E6E),
    onError              = Color(0xFF1A0000),
    errorContainer       = Color(0xFF8B0000),
    onErrorContainer     = Color(0xFFFFDAD6),

    outline              = Color(0xFF3A3A3A),
    outlineVariant       = Color(0xFF2E2E2E),
)

// ── CompositionLocal for dark flag ────────────────────────────────────────
val LocalDarkTheme = compositionLocalOf { false }

// ── KhataTheme ────────────────────────────────────────────────────────────
@Composable
fun KhataTheme(darkTheme: Boolean = false, content: @Composable () -> Unit) {
    // darkTheme is a plain parameter that defaults to false, and nothing here reads the system
    // setting. Callers must pass the dark state themselves, or they always get light colors.
    val colorScheme = if (darkTheme) DarkColors else LightColors

    // LocalDarkTheme defaults to false, so code outside any KhataTheme reads light. Inside, the
    // value matches the chosen scheme because both come from the same darkTheme argument.
    CompositionLocalProvider(
        LocalDarkTheme provides darkTheme,
    ) {
        // MaterialTheme receives the chosen scheme plus the shared typography and shapes. The
        // content lambda is passed through unchanged, so it composes with both the theme and the
        // dark flag in scope.
        MaterialTheme(
            colorScheme = colorScheme,
            typography  = AppTypography,
            shapes      = AppShapes,
            content     = content,
        )
    }
}
