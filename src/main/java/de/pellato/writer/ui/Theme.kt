package de.pellato.writer.ui

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import de.pellato.writer.ProseFont
import de.pellato.writer.ProseLeading
import de.pellato.writer.ProseSize
import de.pellato.writer.R
import de.pellato.writer.ThemeMode

// Page colors.
private val PageDark = Color(0xFF363031)
private val PageLight = Color(0xFFFBFAFA)

// Text on dark and on light pages.
private val InkDark = Color(0xFFACA5A6)
private val InkDarkMuted = Color(0xFFA09698)
private val InkLight = Color(0xFF64585A)
private val InkLightMuted = Color(0xFF786A6C)

/** Accent colors and the content drawn on them. */
private val AccentDark = Color(0xFFAE9E98)
private val AccentLight = Color(0xFF73625A)
private val OnAccentDark = Color(0xFF2A2523)
private val OnAccentLight = Color(0xFFFFFFFF)

/** Error roles, set explicitly instead of the Material defaults. */
private val ErrorDark = Color(0xFFE09C8A)
private val ErrorLight = Color(0xFF8E4032)
private val OnErrorDark = Color(0xFF3A211B)
private val OnErrorLight = Color(0xFFFFFFFF)

/** Selection colors, used for the primary and secondary containers. */
private val SelectedDark = Color(0xFF423C3A)
private val OnSelectedDark = Color(0xFFDCD1CC)
private val SelectedLight = Color(0xFFE8E5E4)
private val OnSelectedLight = Color(0xFF584A45)

/**
 * The primary and secondary containers share the selection colors, so both kinds of container look
 * the same. The error roles are set here rather than taken from Material's defaults.
 */
private val PocketLightColors = lightColorScheme(
    primary = AccentLight,
    onPrimary = OnAccentLight,
    primaryContainer = SelectedLight,
    onPrimaryContainer = OnSelectedLight,
    secondaryContainer = SelectedLight,
    onSecondaryContainer = OnSelectedLight,
    background = PageLight,
    onBackground = InkLight,
    surface = PageLight,
    onSurface = InkLight,
    surfaceVariant = Color(0xFFEBE5E6),
    onSurfaceVariant = InkLightMuted,
    error = ErrorLight,
    onError = OnErrorLight,
    outline = Color(0xFFAEA0A2),
    outlineVariant = Color(0xFFE5DDDF),
    surfaceContainer = Color(0xFFF2EEEE),
    surfaceContainerHigh = Color(0xFFEBE5E6),
    surfaceContainerHighest = Color(0xFFE5DDDF),
    surfaceContainerLow = Color(0xFFF7F4F4),
    surfaceContainerLowest = Color(0xFFFEFEFE),
)

/**
 * This scheme mirrors the light scheme role for role. A role added to one scheme and not the other
 * falls back to the Material default in that mode only.
 */
private val PocketDarkColors = darkColorScheme(
    primary = AccentDark,
    onPrimary = OnAccentDark,
    primaryContainer = SelectedDark,
    onPrimaryContainer = OnSelectedDark,
    secondaryContainer = SelectedDark,
    onSecondaryContainer = OnSelectedDark,
    background = PageDark,
    onBackground = InkDark,
    surface = PageDark,
    onSurface = InkDark,
    surfaceVariant = Color(0xFF463E3F),
    onSurfaceVariant = InkDarkMuted,
    error = ErrorDark,
    onError = OnErrorDark,
    outline = Color(0xFF6D6364),
    outlineVariant = Color(0xFF463F40),
    surfaceContainer = Color(0xFF3E3739),
    surfaceContainerHigh = Color(0xFF463E3F),
    surfaceContainerHighest = Color(0xFF4E4546),
    surfaceContainerLow = Color(0xFF2F2A2A),
    surfaceContainerLowest = Color(0xFF2B2727),
)

/** Neutral surface for image-only pages, the same in either theme mode. */
val ImagePaper = Color(0xFFE5DDDF)

/** Corner shape for controls. */
val ControlShape = RoundedCornerShape(5.dp)

/** Drawer panel width. */
val DrawerWidth = 300.dp

/** Literata in regular, italic, bold and bold italic. */
private val Literata =
    FontFamily(
        Font(R.font.literata_regular, FontWeight.Normal, FontStyle.Normal),
        Font(R.font.literata_italic, FontWeight.Normal, FontStyle.Italic),
        Font(R.font.literata_bold, FontWeight.Bold, FontStyle.Normal),
        Font(R.font.literata_bold_italic, FontWeight.Bold, FontStyle.Italic),
    )

/** EB Garamond in regular, italic, bold and bold italic. */
private val EbGaramond =
    FontFamily(
        Font(R.font.ebgaramond_regular, FontWeight.Normal, FontStyle.Normal),
        Font(R.font.ebgaramond_italic, FontWeight.Normal, FontStyle.Italic),
        Font(R.font.ebgaramond_bold, FontWeight.Bold, FontStyle.Normal),
        Font(R.font.ebgaramond_bold_italic, FontWeight.Bold, FontStyle.Italic),
    )

/**
 * Prose text style provided by [PocketProseTheme]; [TextStyle.Default]
 * outside of it.
 */
val LocalProseStyle = staticCompositionLocalOf { TextStyle.Default }

/** Whether the app should render in dark mode for the given setting. */
@Composable
fun isDark(mode: ThemeMode): Boolean = when (mode) {
    // Explicit modes ignore the system setting entirely.
    ThemeMode.LIGHT -> false
    ThemeMode.DARK -> true
    // Follows the system setting.
    ThemeMode.SYSTEM -> isSystemInDarkTheme()
}

/**
 * [font] with the prose body dimensions: size and leading scale the face's
 * corrected baseline.
 */
@Composable
fun proseStyleFor(
    font: ProseFont,
    size: ProseSize = ProseSize.NORMAL,
    leading: ProseLeading = ProseLeading.NORMAL,
): TextStyle = correctedFor(font).let {
    // Line height takes both factors while font size takes only size.scale, so leading changes
    // spacing without changing glyph size. The face correction is applied first, so EB Garamond at
    // a size scale of 1.1 ends at 1.22 × 1.1 ≈ 1.34 times bodyLarge's font size.
    it.copy(
        fontSize = it.fontSize * size.scale,
        lineHeight = it.lineHeight * size.scale * leading.scale,
    )
}

/**
 * Material's bodyLarge in [font], enlarged per face so that the faces
 * read at a comparable size.
 */
@Composable
private fun correctedFor(font: ProseFont): TextStyle {
    val body = MaterialTheme.typography.bodyLarge
    return when (font) {
        // The system face is used as bodyLarge with no correction and serves as the baseline for
        // the other faces.
        ProseFont.SYSTEM -> body
        // Line height grows by more than font size (1.15 against 1.04), so Literata is set looser
        // relative to its size than bodyLarge.
        ProseFont.LITERATA -> body.copy(
            fontFamily = Literata,
            fontSize = body.fontSize * 1.04f,
            lineHeight = body.lineHeight * 1.15f,
        )
        // EB Garamond gets the largest correction, 1.22 on size and 1.35 on line height. The
        // taller line height keeps spacing proportionate after the enlargement.
        ProseFont.EB_GARAMOND -> body.copy(
            fontFamily = EbGaramond,
            fontSize = body.fontSize * 1.22f,
            lineHeight = body.lineHeight * 1.35f,
        )
    }
}

/**
 * MaterialTheme with the app's color scheme for [mode], providing the
 * prose style for [font], [size] and [leading] through [LocalProseStyle].
 */
@Composable
fun PocketProseTheme(
    mode: ThemeMode = ThemeMode.SYSTEM,
    font: ProseFont = ProseFont.SYSTEM,
    size: ProseSize = ProseSize.NORMAL,
    leading: ProseLeading = ProseLeading.NORMAL,
    content: @Composable () -> Unit,
) {
    // proseStyleFor reads MaterialTheme.typography, so it must run inside this MaterialTheme
    // block; called outside it, it would scale whatever typography an enclosing theme provides.
    MaterialTheme(
        colorScheme = if (isDark(mode)) PocketDarkColors else PocketLightColors,
    ) {
        // The prose style is computed once per composition of this theme. Because LocalProseStyle
        // is static, a change in font, size or leading recomposes the whole content rather than
        // only its readers.
        CompositionLocalProvider(
            LocalProseStyle provides proseStyleFor(font, size, leading),
            content = content,
        )
    }
}
