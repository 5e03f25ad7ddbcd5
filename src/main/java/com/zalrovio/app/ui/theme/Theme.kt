/*
 * Defines the green-on-black palette and feeds it into a dark Material 3 color scheme. AesoTheme
 * applies that scheme to its content along with square-cornered shapes and AesoTypography.
 */
package com.zalrovio.app.ui.theme

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Shapes
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

val MatrixGreen = Color(0xFF7DDB94)
/**
 * Phosphor and TelegramBlue are aliases of MatrixGreen, so changing MatrixGreen changes them too.
 */
val Phosphor = MatrixGreen       // signature hacker green
// Legacy names, rebound to the green palette:
val TelegramBlue      = MatrixGreen
val TelegramBlueDark  = Color(0xFF3D8A52)
/**
 * Near-black despite its name; the scheme uses it as primaryContainer.
 */
val TelegramBlueLight = Color(0xFF0A140E)

/**
 * The surface tones step up from pure black: HackBg, then HackSurface, then HackSurfaceAlt.
 */
val HackBg         = Color(0xFF000000)
val HackSurface    = Color(0xFF050505)
val HackSurfaceAlt = Color(0xFF0C0C0C)
val HackOnBg       = Color(0xFFB6DCC0)
val HackMuted      = Color(0xFF5C7A64)
val HackAmber      = Color(0xFFC9A227)
val HackLine       = Color(0xFF1A2A1E)

/**
 * Primary and secondary are both MatrixGreen with black content on them. Outline shares HackLine
 * with termPanel borders.
 */
private val AesoHackColors = darkColorScheme(
    primary = MatrixGreen,
    onPrimary = Color(0xFF000000),
    primaryContainer = TelegramBlueLight,
    onPrimaryContainer = MatrixGreen,
    secondary = MatrixGreen,
    onSecondary = Color(0xFF000000),
    background = HackBg,
    onBackground = HackOnBg,
    surface = HackSurface,
    onSurface = HackOnBg,
    surfaceVariant = HackSurfaceAlt,
    onSurfaceVariant = HackMuted,
    error = Color(0xFFE07070),
    outline = HackLine,
)

// Squared instead of M3 rounded corners.
private val AesoShapes = Shapes(
    extraSmall = RoundedCornerShape(0.dp),
    small = RoundedCornerShape(0.dp),
    medium = RoundedCornerShape(0.dp),
    large = RoundedCornerShape(0.dp),
    extraLarge = RoundedCornerShape(0.dp),
)

@Composable
fun AesoTheme(
    darkTheme: Boolean = true,
    content: @Composable () -> Unit
) {
    // Components inside read their colors, corners and text styles from these three values.
    MaterialTheme(
        colorScheme = AesoHackColors,
        shapes = AesoShapes,
        typography = AesoTypography,
        content = content,
    )
}
