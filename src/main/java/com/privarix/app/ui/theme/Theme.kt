/*
 * Builds a dark Material 3 theme from one fixed set of colours. The private colour values feed
 * both the token map and the colour scheme, so changing a value changes both. The theme function
 * then hands that scheme to every composable inside it.
 */
package com.privarix.app.ui.theme

import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

// Dart Room's colours. Each one is also listed in PrivaRixTokens under its CSS
// custom property name, so code can look a colour up by token rather than
// repeating its hex.
private val App = Color(0xFF1A1A2E)
private val Surface1 = Color(0xFF16213E)
private val Surface2 = Color(0xFF1F2A4E)
private val Surface3 = Color(0xFF2A3863)
private val Line = Color(0xFF3A4A7A)
/**
 * In the scheme this is used only for onError, as text drawn on Danger.
 */
private val InkBright = Color(0xFFFFFFFF)
private val Ink = Color(0xFFEEEEEE)
private val InkMuted = Color(0xFF9AA4B2)
private val InkFaint = Color(0xFF6D768A)
private val Accent = Color(0xFF00D4AA)
private val AccentSoft = Color(0xFF063D33)
private val AccentText = Color(0xFF5EEAD4)
/**
 * Serves as onPrimary, onSecondary and onTertiary, so it is the text colour drawn on Accent.
 */
private val AccentContrast = Color(0xFF001A14)
private val Danger = Color(0xFFE74C3C)
private val DangerSoft = Color(0xFF55201A)
private val DangerText = Color(0xFFF5A79D)

/**
 * mapOf keeps this insertion order, and looking up a name that is not listed returns null.
 */
val PrivaRixTokens: Map<String, Color> = mapOf(
	"--c-app" to App,
	"--c-surface-1" to Surface1,
	"--c-surface-2" to Surface2,
	"--c-surface-3" to Surface3,
	"--c-line" to Line,
	"--c-ink-bright" to InkBright,
	"--c-ink" to Ink,
	"--c-ink-muted" to InkMuted,
	"--c-ink-faint" to InkFaint,
	"--c-accent" to Accent,
	"--c-accent-soft" to AccentSoft,
	"--c-accent-text" to AccentText,
	"--c-accent-contrast" to AccentContrast,
	"--c-danger" to Danger,
	"--c-danger-soft" to DangerSoft,
	"--c-danger-text" to DangerText,
)

/**
 * Several roles share one colour: background and surface are both App, and primary, secondary and
 * tertiary are all Accent. The surfaceContainer ranks climb from App (lowest) through Surface1 and
 * Surface2 to Surface3 (highest).
 */
val PrivaRixColors: ColorScheme = darkColorScheme(
	primary = Accent,
	onPrimary = AccentContrast,
	primaryContainer = AccentSoft,
	onPrimaryContainer = AccentText,
	inversePrimary = AccentText,
	secondary = Accent,
	onSecondary = AccentContrast,
	secondaryContainer = Surface3,
	onSecondaryContainer = Ink,
	tertiary = Accent,
	onTertiary = AccentContrast,
	tertiaryContainer = AccentSoft,
	onTertiaryContainer = AccentText,
	background = App,
	onBackground = Ink,
	surface = App,
	onSurface = Ink,
	surfaceVariant = Surface2,
	onSurfaceVariant = InkMuted,
	surfaceTint = Accent,
	inverseSurface = Ink,
	inverseOnSurface = App,
	error = Danger,
	onError = InkBright,
	errorContainer = DangerSoft,
	onErrorContainer = DangerText,
	outline = Line,
	outlineVariant = Surface3,
	scrim = Color(0xFF000000),
	surfaceBright = Surface3,
	surfaceContainer = Surface1,
	surfaceContainerHigh = Surface2,
	surfaceContainerHighest = Surface3,
	surfaceContainerLow = Surface1,
	surfaceContainerLowest = App,
	surfaceDim = App,
)

/** Material theme using the Dart Room colour scheme. */
@Composable
fun PrivaRixTheme(content: @Composable () -> Unit) {
	// Only the colour scheme is set, so typography and shapes stay at the Material defaults.
	MaterialTheme(colorScheme = PrivaRixColors, content = content)
}
