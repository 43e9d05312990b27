/*
 * Defines the app's color palettes, its Lato type scale and a set of shared Compose building
 * blocks such as headers, cards, dots, buttons and glyphs. StereoRxTheme reads the system dark
 * setting and picks one of two Material 3 color schemes. It rewrites every typography style to use
 * Lato and publishes the dark flag through LocalStereoDark, so faintInk and AppHeader can choose
 * palette colors directly. The shared components take their colors from the top-level constants,
 * so they look the same under either scheme unless they read LocalStereoDark. WaitingCard,
 * NoticeCard and WarningCard are built on FloatingCard, so they share its border, padding and
 * child spacing.
 */
package com.garvano.stereorx.ui

import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.garvano.stereorx.R

/**
 * Light-palette constants, written as ARGB hex with full alpha. Several components below use these
 * directly instead of reading MaterialTheme.colorScheme.
 */
val Background = Color(0xFFF7F7F2)
val Panel = Color(0xFFFFFFFF)
val PanelStrong = Color(0xFFECEEE6)
val Border = Color(0xFFD5D8D0)
val Ink = Color(0xFF0D0F0D)
val Muted = Color(0xFF676B65)
val InkFaint = Color(0xFF989990)
val RecordingRed = Color(0xFFE0342B)
val Accent = Color(0xFFD8FF00)
val Track = Color(0xFFE2E5DA)
val HealthyGreen = Color(0xFF3F6B1F)
val WarningAmber = Color(0xFF8A6A00)

// Dark-mode palette. Mirrors the light-mode hue assignments but inverts the lightness ladder:
// background is the deepest, panel raises it, panelStrong steps in slightly. Ink goes
// near-white, muted/faint get progressively dimmer.
val BackgroundDark = Color(0xFF0D0F0D)
val PanelDark = Color(0xFF111310)
val PanelStrongDark = Color(0xFF171A16)
val BorderDark = Color(0xFF282C26)
val InkDark = Color(0xFFF2F3EE)
val MutedDark = Color(0xFF8D938A)
val InkFaintDark = Color(0xFF5C615A)
val RecordingRedDark = Color(0xFFFF5A4E)
val TrackDark = Color(0xFF20241F)
val WarningAmberDark = Color(0xFFE0B73C)

/**
 * Six weights map onto only three font files. Medium uses the regular file, and SemiBold and Black
 * use the bold file, so requesting those weights gives the nearest shipped face rather than a
 * distinct one.
 */
val LatoFamily = FontFamily(
    Font(R.font.lato_light, FontWeight.Light),
    Font(R.font.lato_regular, FontWeight.Normal),
    Font(R.font.lato_regular, FontWeight.Medium),
    Font(R.font.lato_bold, FontWeight.SemiBold),
    Font(R.font.lato_bold, FontWeight.Bold),
    Font(R.font.lato_bold, FontWeight.Black)
)

/**
 * Light Material scheme. Roles not listed keep the lightColorScheme defaults. surfaceTint is
 * transparent so tonal elevation adds no primary-colored overlay to surfaces.
 */
private val StereoRxColors: ColorScheme = lightColorScheme(
    primary = Ink,
    onPrimary = Background,
    secondary = Muted,
    tertiary = WarningAmber,
    background = Background,
    onBackground = Ink,
    surface = Panel,
    onSurface = Ink,
    surfaceVariant = PanelStrong,
    onSurfaceVariant = Muted,
    surfaceTint = Color.Transparent,
    error = RecordingRed,
    onError = Color.White,
    outline = Border,
    outlineVariant = Track
)

/**
 * Dark counterpart of the light scheme. onError is the near-black background, set against the
 * lighter RecordingRedDark. Accent has no dark variant.
 */
private val StereoRxDarkColors: ColorScheme = darkColorScheme(
    primary = InkDark,
    onPrimary = BackgroundDark,
    secondary = MutedDark,
    tertiary = WarningAmberDark,
    background = BackgroundDark,
    onBackground = InkDark,
    surface = PanelDark,
    onSurface = InkDark,
    surfaceVariant = PanelStrongDark,
    onSurfaceVariant = MutedDark,
    surfaceTint = Color.Transparent,
    error = RecordingRedDark,
    onError = BackgroundDark,
    outline = BorderDark,
    outlineVariant = TrackDark
)

/**
 * True when the app is rendering under the dark palette. Provided by StereoRxTheme so any
 * composable that needs to swap a one-off color can read it without threading a parameter.
 */
val LocalStereoDark = staticCompositionLocalOf(ThemeLocalStereoDarkDefault)

/**
 * The accent color. Returns the same color regardless of theme.
 */
@Composable
fun accentColor(): Color = Accent

/** Content color drawn on top of [Accent]. */
val OnAccent = Color(0xFF0D0F0D)

/** Faint ink tone for the current light or dark palette. */
@Composable
fun faintInk(): Color = if (LocalStereoDark.current) InkFaintDark else InkFaint

/**
 * Root theme wrapper. Content must sit inside it for LocalStereoDark to carry the real value;
 * outside it, the local yields ThemeLocalStereoDarkDefault.
 */
@Composable
fun StereoRxTheme(content: @Composable () -> Unit) {
    // Follows the system setting only; nothing in this function offers an in-app override.
    val dark = androidx.compose.foundation.isSystemInDarkTheme()
    // MaterialTheme.typography is read from the enclosing composition, which outside any
    // MaterialTheme gives the Material 3 defaults. Each of the fifteen styles is copied with only
    // fontFamily swapped, so sizes, weights and line heights are kept.
    val baseTypography = MaterialTheme.typography.run {
        copy(
            displayLarge = displayLarge.copy(fontFamily = LatoFamily),
            displayMedium = displayMedium.copy(fontFamily = LatoFamily),
            displaySmall = displaySmall.copy(fontFamily = LatoFamily),
            headlineLarge = headlineLarge.copy(fontFamily = LatoFamily),
            headlineMedium = headlineMedium.copy(fontFamily = LatoFamily),
            headlineSmall = headlineSmall.copy(fontFamily = LatoFamily),
            titleLarge = titleLarge.copy(fontFamily = LatoFamily),
            titleMedium = titleMedium.copy(fontFamily = LatoFamily),
            titleSmall = titleSmall.copy(fontFamily = LatoFamily),
            bodyLarge = bodyLarge.copy(fontFamily = LatoFamily),
            bodyMedium = bodyMedium.copy(fontFamily = LatoFamily),
            bodySmall = bodySmall.copy(fontFamily = LatoFamily),
            labelLarge = labelLarge.copy(fontFamily = LatoFamily),
            labelMedium = labelMedium.copy(fontFamily = LatoFamily),
            labelSmall = labelSmall.copy(fontFamily = LatoFamily)
        )
    }
    // LocalStereoDark is a static local, so a change in dark mode recomposes the whole content
    // subtree rather than only the composables that read it.
    androidx.compose.runtime.CompositionLocalProvider(LocalStereoDark provides dark) {
        MaterialTheme(
            colorScheme = if (dark) StereoRxDarkColors else StereoRxColors,
            typography = baseTypography,
            content = content
        )
    }
}

/**
 * Row of glyph, a 12dp gap, then a title and subtitle column. The column's weight(1f) gives the
 * trailing slot its intrinsic width first, and both lines ellipsize at one line instead of
 * wrapping.
 */
@Composable
fun AppHeader(
    title: String,
    subtitle: String,
    modifier: Modifier = Modifier,
    trailing: @Composable RowScope.() -> Unit = EmptyTrailingSlots.appHeader
) {
    Row(
        modifier = modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically
    ) {
        AppGlyph()
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Text(
                title,
                color = if (LocalStereoDark.current) InkDark else Ink,
                fontSize = 21.sp,
                fontWeight = FontWeight.Bold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            Text(
                subtitle,
                color = Muted,
                fontSize = 13.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
        }
        trailing()
    }
}

/**
 * Draws an outer ring, two faint inner rings and a diagonal stroke, all scaled from the canvas's
 * smaller side.
 */
@Composable
fun AppGlyph(modifier: Modifier = Modifier, size: Dp = 34.dp) {
    Canvas(modifier.size(size)) {
        // The stroke width is 2.5dp converted to pixels, so it stays the same physical thickness
        // at any screen density.
        val stroke = 2.5f * density
        // The radius is inset by half the stroke so the whole stroke stays inside the canvas. At
        // 34dp the stroke is 2.5dp, the radius is 17 − 1.25 = 15.75dp, and the stroke's outer edge
        // lands exactly on the bounds.
        drawCircle(
            color = Ink,
            radius = this.size.minDimension / 2f - stroke / 2f,
            style = Stroke(width = stroke)
        )
        // The inner rings sit at 29% and 7% of the smaller side, about 9.9dp and 2.4dp at the
        // default 34dp.
        drawCircle(
            color = Ink.copy(alpha = 0.32f),
            radius = this.size.minDimension * 0.29f,
            style = Stroke(width = 1f * density)
        )
        drawCircle(
            color = Ink.copy(alpha = 0.28f),
            radius = this.size.minDimension * 0.07f,
            style = Stroke(width = 1f * density)
        )
        // Runs from the center toward the upper right, because y decreases upward. At 34dp each
        // axis offset is 11.56dp, a length of about 16.3dp, so the line ends inside the outer
        // ring's stroke.
        drawLine(
            color = Ink.copy(alpha = 0.28f),
            start = Offset(this.size.width / 2f, this.size.height / 2f),
            end = Offset(this.size.width / 2f + this.size.width * 0.34f, this.size.height / 2f - this.size.height * 0.34f),
            strokeWidth = stroke
        )
    }
}

/**
 * Ring radii are proportional to the canvas (34%, 24% and 5.5% of the smaller side), but the
 * handle uses fixed dp offsets from the center.
 */
@Composable
fun LensGlyph(modifier: Modifier = Modifier, size: Dp = 42.dp) {
    Canvas(modifier.size(size)) {
        val stroke = 2.5f * density
        drawCircle(
            color = Ink,
            radius = this.size.minDimension * 0.34f,
            style = Stroke(width = stroke)
        )
        drawCircle(
            color = Ink.copy(alpha = 0.20f),
            radius = this.size.minDimension * 0.24f,
            style = Stroke(width = 1f * density)
        )
        drawCircle(
            color = Ink.copy(alpha = 0.24f),
            radius = this.size.minDimension * 0.055f,
            style = Stroke(width = 1f * density)
        )
        // s is pixels per dp, so 10 * s means 10dp.
        val s = density
        // At the default 42dp the center is at 21dp. The handle runs from (31dp, 31dp) to (41dp,
        // 41dp), just inside the 42dp box. At smaller sizes the same offsets reach beyond the
        // canvas edge.
        val x1 = this.size.width / 2f + 10 * s
        val y1 = this.size.height / 2f + 10 * s
        drawLine(
            color = Ink.copy(alpha = 0.24f),
            start = Offset(x1, y1),
            end = Offset(x1 + 10 * s, y1 + 10 * s),
            strokeWidth = 2f * s
        )
    }
}

/**
 * Round 38dp card with 4dp elevation that shows a 17dp icon and calls onClick when tapped anywhere
 * on the card.
 */
@Composable
fun CircleGlyphButton(
    icon: androidx.compose.ui.graphics.vector.ImageVector,
    contentDescription: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    Card(
        modifier = modifier.size(38.dp).clickable(onClick = onClick),
        shape = CircleShape,
        colors = CardDefaults.cardColors(
            containerColor = Panel
        ),
        elevation = CardDefaults.cardElevation(defaultElevation = 4.dp)
    ) {
        // Fills the card's width at 38dp height so contentAlignment centers the 17dp icon within
        // the circle.
        Box(Modifier.fillMaxWidth().height(38.dp), contentAlignment = Alignment.Center) {
            Icon(
                icon,
                contentDescription = contentDescription,
                tint = Ink,
                modifier = Modifier.size(17.dp)
            )
        }
    }
}

/**
 * Flat card (0dp elevation) outlined by a 1dp Border stroke. The corner radius defaults to
 * Radius.md, and callers can change the radius, padding and spacing between children.
 */
@Composable
fun FloatingCard(
    modifier: Modifier = Modifier,
    radius: Dp = Radius.md,
    padding: Dp = 16.dp,
    spacing: Dp = 8.dp,
    content: @Composable ColumnScope.() -> Unit
) {
    Card(
        modifier = modifier.fillMaxWidth(),
        shape = RoundedCornerShape(radius),
        colors = CardDefaults.cardColors(containerColor = Panel),
        elevation = CardDefaults.cardElevation(defaultElevation = 0.dp),
        border = BorderStroke(1.dp, Border)
    ) {
        // Padding insets all children from the border, and spacedBy puts the spacing only between
        // children, not before the first or after the last.
        Column(
            Modifier.fillMaxWidth().padding(padding),
            verticalArrangement = Arrangement.spacedBy(spacing)
        ) {
            content()
        }
    }
}

/**
 * Inset divider used inside FloatingCards: a 1dp line in the `Border` hue,
 * indented 12dp from the start edge.
 */
@Composable
fun CardDivider(modifier: Modifier = Modifier) {
    Box(
        modifier
            .fillMaxWidth()
            .padding(start = 12.dp)
            .height(1.dp)
            .background(Border)
    )
}

/**
 * Section eyebrow text in bold uppercase caption style. Tinted `InkFaint`.
 */
@Composable
fun SectionLabel(text: String, modifier: Modifier = Modifier) {
    Text(
        text.uppercase(),
        modifier = modifier.padding(start = 4.dp),
        color = InkFaint,
        fontSize = 12.sp,
        fontWeight = FontWeight.SemiBold,
        letterSpacing = 0.8.sp
    )
}

/**
 * 9dp status indicator. OK is a filled ink dot, WARN is a filled red dot and UNKNOWN is a hollow
 * 1.5dp faint ring. Any other state composes nothing, so no 9dp slot is reserved in the layout.
 */
@Composable
fun StatusDot(state: DotState, modifier: Modifier = Modifier) {
    when (state) {
        DotState.OK -> Box(
            modifier
                .size(9.dp)
                .clip(CircleShape)
                .background(Ink)
        )
        DotState.WARN -> Box(
            modifier
                .size(9.dp)
                .clip(CircleShape)
                .background(RecordingRed)
        )
        DotState.UNKNOWN -> Box(
            modifier
                .size(9.dp)
                .clip(CircleShape)
                .border(1.5.dp, InkFaint, CircleShape)
        )
        else -> {}
    }
}

/**
 * Blinks by animating alpha from 1 to 0.25 over 700ms and back, a full cycle of 1.4s, repeating
 * for as long as the dot stays in composition.
 */
@Composable
fun RecordingDot(modifier: Modifier = Modifier) {
    val transition = rememberInfiniteTransition(label = "recording")
    val alpha by transition.animateFloat(
        initialValue = 1f,
        targetValue = 0.25f,
        animationSpec = infiniteRepeatable(
            animation = tween(700),
            repeatMode = RepeatMode.Reverse
        ),
        label = "recording-dot"
    )
    // alpha is applied before clip and background, so the whole dot fades, not just its outline.
    Box(
        modifier
            .size(9.dp)
            .alpha(alpha)
            .clip(CircleShape)
            .background(RecordingRed)
    )
}

/** Pulsing ink dot. */
@Composable
fun PulseDot(modifier: Modifier = Modifier) {
    // Slower and slightly larger than RecordingDot: 1200ms each way (2.4s per cycle), bottoming
    // out at 0.3 alpha, 10dp across, in ink.
    val pulse = rememberInfiniteTransition(label = "pulse")
    val alpha by pulse.animateFloat(
        initialValue = 1f,
        targetValue = 0.3f,
        animationSpec = infiniteRepeatable(
            animation = tween(1200),
            repeatMode = RepeatMode.Reverse
        ),
        label = "pulse-dot"
    )
    Box(
        modifier
            .size(10.dp)
            .alpha(alpha)
            .clip(CircleShape)
            .background(Ink)
    )
}

/** Full-width primary action button with an optional leading icon or loading spinner. */
@Composable
fun PrimaryPillButton(
    title: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    loading: Boolean = false,
    icon: androidx.compose.ui.graphics.vector.ImageVector? = null,
    tint: Color = Ink
) {
    // Loading also disables the button, so repeated taps are ignored while work is in progress.
    // The disabled colors match the enabled ones, so the only visual cue for a disabled or loading
    // button is the 0.45 alpha. RoundedCornerShape(0.dp) gives square corners.
    Button(
        onClick = onClick,
        enabled = enabled && !loading,
        shape = RoundedCornerShape(0.dp),
        modifier = modifier
            .fillMaxWidth()
            .alpha(if (enabled && !loading) 1f else 0.45f),
        colors = ButtonDefaults.buttonColors(
            containerColor = tint,
            contentColor = Color.White,
            disabledContainerColor = tint,
            disabledContentColor = Color.White
        ),
        elevation = ButtonDefaults.buttonElevation(defaultElevation = 0.dp)
    ) {
        Row(
            modifier = Modifier.padding(vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            // The spinner takes precedence: while loading is true the icon is hidden even if one
            // was supplied, and the title stays visible.
            if (loading) {
                CircularProgressIndicator(
                    strokeWidth = 2.dp,
                    color = Color.White,
                    modifier = Modifier.size(18.dp)
                )
            } else if (icon != null) {
                Icon(icon, contentDescription = null, modifier = Modifier.size(18.dp))
            }
            Text(title, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
        }
    }
}

/**
 * Standard sheet header — bold ink title on the left, an optional trailing slot,
 * then a plain clickable "Done" text on the right.
 */
@Composable
fun SheetHeader(
    title: String,
    onDone: () -> Unit,
    modifier: Modifier = Modifier,
    trailing: @Composable RowScope.() -> Unit = EmptyTrailingSlots.sheetHeader
) {
    // The weighted Spacer pushes the trailing slot and "Done" to the end edge. The title has no
    // maxLines, so a long title wraps rather than ellipsizing.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = 2.dp, vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            title,
            color = Ink,
            fontSize = 22.sp,
            fontWeight = FontWeight.Bold
        )
        Spacer(Modifier.weight(1f))
        trailing()
        // padding comes before clickable in the modifier chain, so the 10dp gap to the left of
        // "Done" is not part of its tap target.
        Text(
            "Done",
            modifier = Modifier.padding(start = 10.dp).clickable(onClick = onDone),
            color = Ink,
            fontSize = 16.sp,
            fontWeight = FontWeight.SemiBold
        )
    }
}

/**
 * Small inline spinner for "load-in-progress" surfaces; pair with a label.
 * Use the [size] param to scale for tighter spots.
 */
@Composable
fun InlineSpinner(
    modifier: Modifier = Modifier,
    size: Dp = 18.dp,
    color: Color = Muted
) {
    // No progress value is passed, so the indicator is indeterminate and spins until it leaves
    // composition.
    CircularProgressIndicator(
        strokeWidth = 2.dp,
        color = color,
        modifier = modifier.size(size)
    )
}

/**
 * Full-width floating card with a spinner + descriptive label. Caller chooses the message.
 * Used as a placeholder while async state resolves.
 */
@Composable
fun WaitingCard(message: String, modifier: Modifier = Modifier) {
    // The spinner keeps its 18dp default, with a 12dp gap before the muted message text.
    FloatingCard(modifier = modifier) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            InlineSpinner()
            Spacer(Modifier.width(12.dp))
            Text(message, color = Muted, fontSize = 14.sp)
        }
    }
}

/**
 * Empty-state card — no spinner, just a one-line message. For states that should
 * NOT read as in-progress.
 */
@Composable
fun NoticeCard(message: String, modifier: Modifier = Modifier) {
    // Same card frame as WaitingCard but with text only, so the card does not suggest work in
    // progress.
    FloatingCard(modifier = modifier) {
        Text(message, color = Muted, fontSize = 14.sp)
    }
}

/**
 * Single-icon warning row used for hard errors that need the user to act.
 * Looks like a notice but carries the red RecordingRed signal so it's not ignored.
 */
@Composable
fun WarningCard(message: String, modifier: Modifier = Modifier) {
    // The icon has no content description because the message text next to it carries the meaning
    // for accessibility. Both the icon and the text use RecordingRed.
    FloatingCard(modifier = modifier) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(
                androidx.compose.material.icons.Icons.Filled.Warning,
                contentDescription = null,
                tint = RecordingRed,
                modifier = Modifier.size(16.dp)
            )
            Spacer(Modifier.width(8.dp))
            Text(
                message,
                color = RecordingRed,
                fontSize = 13.sp,
                fontWeight = FontWeight.Medium
            )
        }
    }
}

/**
 * Read-only label/value row. Pair two strings — `label` gets the muted tone and
 * `value` gets the ink tone. Set [monospaceValue] = false for sentence-style values
 * so the font reads naturally.
 */
@Composable
fun DetailRow(
    label: String,
    value: String,
    monospaceValue: Boolean = true
) {
    // The weighted Spacer pushes the value to the end edge, so the label sits at the start and the
    // value at the end whatever their lengths.
    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(label, color = Muted, fontSize = 13.sp)
        Spacer(Modifier.weight(1f))
        // With monospaceValue true (the default), the value uses the platform monospace family, so
        // characters keep equal widths. Otherwise it uses FontFamily.Default rather than
        // LatoFamily.
        Text(
            value,
            color = Ink,
            fontSize = 13.sp,
            fontWeight = FontWeight.SemiBold,
            fontFamily = if (monospaceValue) androidx.compose.ui.text.font.FontFamily.Monospace else androidx.compose.ui.text.font.FontFamily.Default
        )
    }
}
