/*
 * Shows a boss-level entry as a modal card. BossModalDialog only wraps BossModalCard in
 * TopAnchoredModalDialog and passes every argument through, so the card can also be placed on a
 * screen without a backdrop. The card looks up a mastery summary by levelId. That summary's accent
 * color, summary text, featured mechanics and primary variations feed the inline swatch, the
 * MASTERY CHECK line and the mechanics badge; when the lookup returns null, each of these falls
 * back to a Life Arrow variant. All theme-dependent colors are picked once from darkTheme at the
 * top of the card and reused by the sections below. VariationMechanicBadgeIcon draws the badge
 * pictogram on a Canvas, choosing one shape from the summary's primary arrow and cell variations.
 */
package com.quaratec.aa.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.InlineTextContent
import androidx.compose.foundation.text.appendInlineContent
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.Placeholder
import androidx.compose.ui.text.PlaceholderVerticalAlign
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.quaratec.aa.model.ArrowVariation
import com.quaratec.aa.model.BossMasterySummary
import com.quaratec.aa.model.CellVariation
import com.quaratec.aa.model.getBossMasterySummary
import com.quaratec.aa.model.WoodlandBoss
import com.quaratec.aa.ui.theme.*

private const val SWATCH_INLINE_ID = "unlock_color_swatch"

/**
 * Top-anchored modal dialog for boss entries.
 *
 * The visible card scrolls internally when the content is too tall.
 */
@Composable
fun BossModalDialog(
    boss: WoodlandBoss,
    levelId: Int,
    isSpotted: Boolean = false,
    onChallengeBoss: () -> Unit,
    onDismiss: () -> Unit,
    /**
     * Optional Field Guide callback, passed through to the card.
     */
    onOpenFieldGuide: (() -> Unit)? = null,

    /**
     * When true the modal card uses the dark surface palette.
     * Default false renders the standard light card.
     */
    darkTheme: Boolean = false,
) {
    // The same onDismiss handles the dialog's own dismiss request and is also handed to the card,
    // so both routes reach one callback.
    TopAnchoredModalDialog(onDismissRequest = onDismiss) {
        // The card gets every dialog argument unchanged and keeps its default modifier, so the
        // dialog adds no sizing beyond what TopAnchoredModalDialog imposes.
        BossModalCard(
            boss = boss,
            levelId = levelId,
            isSpotted = isSpotted,
            onChallengeBoss = onChallengeBoss,
            onDismiss = onDismiss,
            onOpenFieldGuide = onOpenFieldGuide,
            darkTheme = darkTheme,
        )
    }
}

/** Stand-alone boss card — no Dialog/backdrop wrapper. */
@Composable
fun BossModalCard(
    boss: WoodlandBoss,
    levelId: Int,
    isSpotted: Boolean = false,
    onChallengeBoss: () -> Unit,
    onDismiss: () -> Unit,
    onOpenFieldGuide: (() -> Unit)? = null,
    darkTheme: Boolean = false,
    /**
     * Extra modifier applied to the outer [Card].
     */
    modifier: Modifier = Modifier,
) {
    // ── Surface colors — light vs. dark ─────────────────────────────────────
    val cardBg            = if (darkTheme) DarkSlateCard             else SunriseBirch
    // The dark border is built here at 1.5 dp with moss at 60% alpha, while the light theme reuses
    // the shared ModalCardBorder, so only the dark variant is tuned in this file.
    val cardBorder        = if (darkTheme) BorderStroke(1.5.dp, ForestMoss.copy(alpha = 0.6f))
                            else           ModalCardBorder
    // Title and bold spans share DarkSlateInk in the dark theme. In the light theme the title
    // switches to ForestGreen while bold spans stay EspressoInk like the body.
    val titleColor        = if (darkTheme) DarkSlateInk              else ForestGreen
    val bodyColor         = if (darkTheme) EspressoInkLight          else EspressoInk
    val boldSpanColor     = if (darkTheme) DarkSlateInk              else EspressoInk
    val mechanicsSurfaceBg = if (darkTheme) DarkSlateSurface         else BirchCard
    val swatchBorderColor = if (darkTheme) DarkSlateInk.copy(alpha = 0.45f)
                            else           EspressoInk.copy(alpha = 0.35f)
    // The button background is the same in both themes and only its foreground follows darkTheme;
    // the pressed color is swapped in further down from the button's interaction state.
    val buttonBg          = ForestMoss
    val buttonPressedBg   = ForestGreen
    val buttonFg          = if (darkTheme) DarkSlateInk              else SunriseBirch

    // Mastery data for this boss level.
    val mastery = getBossMasterySummary(levelId)
    // A null summary gives LifeArrowPink and a fixed Life Arrow description here, and
    // VariationMechanicBadgeIcon also falls back to LIFE_ARROW, so color, text and icon still
    // agree when no mastery data exists for levelId.
    val variationColor = mastery?.accentColor ?: LifeArrowPink
    val variationDescription = mastery?.summary
        ?: "Boss Bonus — Pink Life Arrow: clearing it restores +1 heart!"

    // Hero tile is rounded at the top corners only.
    val heroShape = RoundedCornerShape(topStart = 24.dp, topEnd = 24.dp)

    // rememberScrollState keeps its position across recompositions, so a card reused for another
    // boss would otherwise open wherever the previous one was scrolled.
    val scrollState = rememberScrollState()
    // Keyed on both boss.id and levelId: a change in either restarts the effect and jumps back to
    // the top, while ordinary recompositions leave the scroll position alone.
    LaunchedEffect(boss.id, levelId) { scrollState.scrollTo(0) }

    // Only the prefix gets an explicit span style. The rest takes the color and weight passed to
    // its Text, so it follows bodyColor in either theme.
    val bossDescText = buildAnnotatedString {
        withStyle(SpanStyle(color = boldSpanColor, fontWeight = FontWeight.ExtraBold)) {
            append("BOSS LEVEL: ")
        }
        append("Mastery labyrinth combining the mechanics you've learned")
    }

    // Inline pictogram: the boss's primary unlock color swatch, embedded in the
    // MASTERY CHECK line. Rendered as an [InlineTextContent] placeholder so
    // the swatch rides along with the wrapping text instead of eating its own row.
    val swatchInline: Map<String, InlineTextContent> = if (mastery != null) mapOf(
        SWATCH_INLINE_ID to InlineTextContent(
            Placeholder(
                width = 14.sp,
                height = 14.sp,
                placeholderVerticalAlign = PlaceholderVerticalAlign.Center,
            )
        ) {
            // The 1 dp padding insets the swatch inside its 14 sp placeholder, and clipping before
            // background and border keeps the fill inside the same 3 dp rounded shape the border
            // traces.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(1.dp)
                    .clip(RoundedCornerShape(3.dp))
                    .background(variationColor)
                    .border(1.dp, swatchBorderColor, RoundedCornerShape(3.dp))
                    .testTag("boss_modal_swatch"),
            )
        }
    ) else emptyMap()

    // Boss Level mashup body, optionally leading with [SWATCH_INLINE_ID] (inline content id).
    val masteryLineText = buildAnnotatedString {
        // The label is bold in both branches below, so the line always reads as label plus
        // emphasized mechanics.
        withStyle(SpanStyle(color = boldSpanColor, fontWeight = FontWeight.ExtraBold)) {
            append("MASTERY CHECK: ")
        }

        // The inline id is appended only when mastery is non-null, which is exactly when
        // swatchInline holds an entry for it. The text and the map therefore never disagree about
        // whether a swatch exists.
        if (mastery != null) {
            // "[color]" is the alternate text Compose uses in place of the swatch where the inline
            // content is not drawn, for example in accessibility text.
            appendInlineContent(SWATCH_INLINE_ID, "[color]")
            append(" ")
            withStyle(SpanStyle(color = boldSpanColor, fontWeight = FontWeight.ExtraBold)) {
                // Mechanics are joined with " + ", so a list of "Twin" and "Portal" reads "Twin +
                // Portal". An empty list leaves only the swatch after the label.
                append(mastery.featuredMechanics.joinToString(" + "))
            }
        } else {
            // The fallback uses Bold rather than the ExtraBold of the mastery branch.
            withStyle(SpanStyle(color = boldSpanColor, fontWeight = FontWeight.Bold)) {
                append("All Woodland Mechanics + Life Arrow")
            }
        }
    }

    // The caller's modifier comes first. widthIn caps the card at ModalMaxWidth, and the following
    // fillMaxWidth then fills the available width only up to that cap.
    Card(
        modifier = modifier
            .widthIn(max = ModalMaxWidth)
            .fillMaxWidth()
            .testTag("boss_modal_dialog"),
        shape = ModalCardShape,
        colors = CardDefaults.cardColors(containerColor = cardBg),
        elevation = CardDefaults.cardElevation(defaultElevation = ModalCardElevation),
        border = cardBorder,
    ) {
        // The scroll sits on the column inside the Card, so the hero tile scrolls away with the
        // body while the card's shape, border and elevation stay fixed.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .verticalScroll(scrollState),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // ── Hero tile ────────────────────────────────────────────────
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .aspectRatio(1f)
                    .clip(heroShape)
                    .background(boss.colorSecondary)
                    .then(
                        if (darkTheme) Modifier.border(1.5.dp, ForestMoss, heroShape)
                        else Modifier
                    )
                    .testTag("boss_modal_hero_tile"),
                contentAlignment = Alignment.Center,
            ) {
                // Unspotted bosses are tinted with ColorFilter.tint, whose default SrcIn blend
                // keeps only the image's alpha. The boss appears as a translucent ink silhouette,
                // and the content description also leaves out the name.
                Image(
                    painter = painterResource(boss.fullDrawable),
                    contentDescription = if (isSpotted) "${boss.name}, Level $levelId Boss" else "Level $levelId Boss, Not yet spotted",
                    modifier = Modifier.fillMaxSize().testTag("boss_modal_hero_image"),
                    contentScale = ContentScale.Fit,
                    colorFilter = if (isSpotted) null else ColorFilter.tint(EspressoInk.copy(alpha = 0.35f))
                )

                // BOSS · Lv ## overlay chip in the top-right corner.
                Surface(
                    modifier = Modifier
                        .align(Alignment.TopEnd)
                        .padding(12.dp)
                        .testTag("boss_modal_boss_chip"),
                    shape = RoundedCornerShape(8.dp),
                    color = CrimsonAlert,
                    shadowElevation = 2.dp,
                ) {
                    // The chip text comes from levelId alone, so it stays visible and correct even
                    // before the boss is spotted.
                    Text(
                        text = "BOSS • LV $levelId",
                        modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp),
                        color = SunriseBirch,
                        fontSize = 11.sp,
                        fontWeight = FontWeight.ExtraBold,
                        letterSpacing = 0.8.sp,
                    )
                }
            }

            // ── Body content ─────────────────────────────────────────────
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 18.dp, vertical = 14.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // The title follows the same isSpotted rule as the hero image, so the name never
                // appears in text while the art is still a silhouette.
                Text(
                    text = if (isSpotted) boss.name else "Not yet spotted",
                    modifier = Modifier.testTag("boss_modal_title"),
                    color = titleColor,
                    fontSize = 23.sp,
                    fontWeight = FontWeight.ExtraBold,
                    textAlign = TextAlign.Center,
                )

                // 1. Boss Level Description
                Text(
                    text = bossDescText,
                    modifier = Modifier
                        .fillMaxWidth()
                        .testTag("boss_modal_boss_level_desc"),
                    color = bodyColor,
                    fontSize = 13.5.sp,
                    fontWeight = FontWeight.Medium,
                    textAlign = TextAlign.Center,
                    lineHeight = 18.sp,
                )

                // 2. Mastery check line with the inline color swatch
                Text(
                    text = masteryLineText,
                    modifier = Modifier
                        .fillMaxWidth()
                        .testTag("boss_modal_unlocks_line"),
                    color = bodyColor,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Medium,
                    textAlign = TextAlign.Center,
                    lineHeight = 19.sp,
                    inlineContent = swatchInline,
                )

                // 3. Mechanics section
                // Combines the primary mechanic badge icon and descriptive line
                Surface(
                    modifier = Modifier
                        .fillMaxWidth()
                        .testTag("boss_modal_mechanics"),
                    shape = RoundedCornerShape(14.dp),
                    color = mechanicsSurfaceBg,
                    border = BorderStroke(
                        1.25.dp,
                        if (darkTheme) ForestMoss.copy(alpha = 0.6f) else CardBorderGreen
                    ),
                ) {
                    // The badge has a fixed 34 dp width and a 10 dp gap; the weighted Text takes
                    // all remaining width, so a long summary wraps under itself instead of
                    // squeezing the badge.
                    Row(
                        modifier = Modifier.padding(horizontal = 12.dp, vertical = 9.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                    ) {
                        // The badge receives the same possibly-null summary and resolved color as
                        // the text beside it, so it applies its own Life Arrow fallback in step
                        // with variationDescription.
                        VariationMechanicBadgeIcon(mastery, variationColor)
                        Text(
                            text = variationDescription,
                            modifier = Modifier.weight(1f),
                            color = bodyColor,
                            fontSize = 12.5.sp,
                            fontWeight = FontWeight.Medium,
                            textAlign = TextAlign.Start,
                            lineHeight = 17.sp,
                        )
                    }
                }

                // 4. Challenge / "PLAY" button
                val challengeInteractionSource = remember { MutableInteractionSource() }
                // The pressed state is read from the same interaction source that is passed to the
                // Button below, so the container color switches to buttonPressedBg only while that
                // button is held.
                val isChallengePressed by challengeInteractionSource.collectIsPressedAsState()

                // onClick goes straight to onChallengeBoss; nothing here dismisses the dialog, so
                // closing it on play is left to the caller.
                Button(
                    onClick = onChallengeBoss,
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(top = 4.dp)
                        .heightIn(min = 48.dp)
                        .testTag("boss_modal_start_button"),
                    shape = RoundedCornerShape(14.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = if (isChallengePressed) buttonPressedBg else buttonBg,
                        contentColor = buttonFg
                    ),
                    contentPadding = PaddingValues(horizontal = 16.dp, vertical = 12.dp),
                    interactionSource = challengeInteractionSource,
                ) {
                    // contentDescription is null because the PLAY label already names the button
                    // for accessibility.
                    Icon(
                        imageVector = Icons.Default.PlayArrow,
                        contentDescription = null,
                        modifier = Modifier.size(20.dp),
                        tint = buttonFg
                    )
                    // The fixed 8 dp gap separates the icon from the label inside the button's
                    // content row.
                    Spacer(Modifier.width(8.dp))
                    Text(
                        text = "PLAY",
                        fontSize = 16.sp,
                        fontWeight = FontWeight.Bold,
                        textAlign = TextAlign.Center,
                    )
                }
            }
        }
    }
}

/**
 * Draws a 34 dp rounded tile tinted with the accent color at 18% alpha and bordered at 70%. It
 * places either a text glyph or a 20 dp Canvas pictogram inside, chosen from the summary's primary
 * variations.
 */
@Composable
private fun VariationMechanicBadgeIcon(
    mastery: BossMasterySummary?,
    color: Color,
) {
    // A null summary resolves to LIFE_ARROW with no cell variation, which leads to the heart
    // drawing below.
    val arrowVariation = mastery?.primaryArrowVariation ?: ArrowVariation.LIFE_ARROW
    val cellVariation = mastery?.primaryCellVariation ?: CellVariation.NONE

    Box(
        modifier = Modifier
            .size(34.dp)
            .clip(RoundedCornerShape(10.dp))
            .background(color.copy(alpha = 0.18f))
            .border(1.dp, color.copy(alpha = 0.7f), RoundedCornerShape(10.dp)),
        contentAlignment = Alignment.Center,
    ) {
        // SEQUENCE is tested before anything else and drawn as text, so it never reaches the
        // Canvas branches.
        when {
            arrowVariation == ArrowVariation.SEQUENCE -> {
                Text(
                    text = "1→2",
                    color = color,
                    fontSize = 11.sp,
                    fontWeight = FontWeight.ExtraBold,
                )
            }
            else -> {
                // Every coordinate below is a fraction of w and h, so the drawing scales with the
                // Canvas size instead of depending on the 20 dp value.
                Canvas(modifier = Modifier.size(20.dp)) {
                    val w = size.width
                    val h = size.height
                    // The shared stroke is 14% of the width, so a 20 dp canvas gives about 2.8 dp
                    // lines. Branches that build their own Stroke use slightly different
                    // fractions.
                    val stroke = Stroke(
                        width = w * 0.14f,
                        cap = StrokeCap.Round,
                        join = StrokeJoin.Round,
                    )
                    // Horizontal shapes are centered on this value, half the canvas height.
                    val centerY = h * 0.5f
                    // Arrow variations take precedence over cell variations.
                    when {
                        // Branches are tested from top to bottom: TWO_HEADED, TWIN and
                        // KEY_AND_LOCK, then MIRROR, PORTAL and PRISM, then LIFE_ARROW. For
                        // example, a LIFE_ARROW summary with a PORTAL cell shows the portal, not
                        // the heart.
                        arrowVariation == ArrowVariation.TWO_HEADED -> {
                            drawLine(
                                color = color,
                                start = Offset(0.22f * w, centerY),
                                end = Offset(0.78f * w, centerY),
                                strokeWidth = w * 0.14f,
                                cap = StrokeCap.Round,
                            )
                            // Each chevron opens toward the shaft. The left tip sits at 12% of the
                            // width and the right at 88%, just past the shaft ends at 22% and 78%.
                            val left = Path().apply {
                                moveTo(0.34f * w, h * 0.28f)
                                lineTo(0.12f * w, centerY)
                                lineTo(0.34f * w, h * 0.72f)
                            }
                            val right = Path().apply {
                                moveTo(0.66f * w, h * 0.28f)
                                lineTo(0.88f * w, centerY)
                                lineTo(0.66f * w, h * 0.72f)
                            }
                            drawPath(left, color, style = stroke)
                            drawPath(right, color, style = stroke)
                        }
                        arrowVariation == ArrowVariation.TWIN -> {
                            // Two stacked arrows are drawn at 32% and 68% of the height. Each has
                            // a shaft from 14% to 80% of the width and a chevron reaching 86%, 16%
                            // of the height above and below its own y.
                            listOf(0.32f * h, 0.68f * h).forEach { y ->
                                drawLine(
                                    color = color,
                                    start = Offset(0.14f * w, y),
                                    end = Offset(0.80f * w, y),
                                    strokeWidth = w * 0.13f,
                                    cap = StrokeCap.Round,
                                )
                                val head = Path().apply {
                                    moveTo(0.60f * w, y - h * 0.16f)
                                    lineTo(0.86f * w, y)
                                    lineTo(0.60f * w, y + h * 0.16f)
                                }
                                // The twin heads use a slightly thinner 12% stroke and the shafts
                                // 13%, keeping two arrows legible in the small canvas.
                                drawPath(
                                    head,
                                    color,
                                    style = Stroke(
                                        width = w * 0.12f,
                                        cap = StrokeCap.Round,
                                        join = StrokeJoin.Round,
                                    ),
                                )
                            }
                        }
                        arrowVariation == ArrowVariation.KEY_AND_LOCK -> {
                            // The ring of radius 18% is centered at 28% of the width, so its right
                            // edge falls at 46%, exactly where the shaft starts.
                            drawCircle(
                                color = color,
                                radius = w * 0.18f,
                                center = Offset(0.28f * w, centerY),
                                style = stroke,
                            )
                            drawLine(
                                color = color,
                                start = Offset(0.46f * w, centerY),
                                end = Offset(0.88f * w, centerY),
                                strokeWidth = w * 0.14f,
                                cap = StrokeCap.Round,
                            )
                            // A short tooth drops from the shaft at 76% of the width down to 70%
                            // of the height, below the 50% center line.
                            drawLine(
                                color = color,
                                start = Offset(0.76f * w, centerY),
                                end = Offset(0.76f * w, h * 0.70f),
                                strokeWidth = w * 0.13f,
                                cap = StrokeCap.Round,
                            )
                        }
                        cellVariation == CellVariation.MIRROR -> {
                            // A thick 16% diagonal runs from upper right to lower left, with a
                            // thinner 10% ray path drawn over it below.
                            drawLine(
                                color = color,
                                start = Offset(0.76f * w, h * 0.20f),
                                end = Offset(0.24f * w, h * 0.72f),
                                strokeWidth = w * 0.16f,
                                cap = StrokeCap.Round,
                            )
                            // The ray runs right along 46% of the height, then turns straight down
                            // at mid-width to 84%, crossing the diagonal.
                            val ray = Path().apply {
                                moveTo(0.16f * w, h * 0.46f)
                                lineTo(0.50f * w, h * 0.46f)
                                lineTo(0.50f * w, h * 0.84f)
                            }
                            drawPath(
                                ray,
                                color,
                                style = Stroke(width = w * 0.10f, cap = StrokeCap.Round, join = StrokeJoin.Round),
                            )
                        }
                        cellVariation == CellVariation.PORTAL -> {
                            // Without a center argument, drawCircle uses the middle of the canvas.
                            // The outer ring has radius 38% of the width and the inner dot 18%,
                            // filled because no style is given.
                            drawCircle(
                                color = color,
                                radius = w * 0.38f,
                                style = stroke,
                            )
                            drawCircle(color = color, radius = w * 0.18f)
                        }
                        cellVariation == CellVariation.PRISM -> {
                            // The closed diamond touches 10% and 90% of the height and 12% and 88%
                            // of the width, and is stroked with the shared style.
                            val diamond = Path().apply {
                                moveTo(0.5f * w, h * 0.10f)
                                lineTo(0.88f * w, h * 0.5f)
                                lineTo(0.5f * w, h * 0.90f)
                                lineTo(0.12f * w, h * 0.5f)
                                close()
                            }
                            drawPath(diamond, color, style = stroke)
                        }
                        arrowVariation == ArrowVariation.LIFE_ARROW -> {
                            // Two mirrored cubic curves run from the bottom point at 82% of the
                            // height up to the top notch at 36%. drawPath without a style fills
                            // the heart rather than outlining it.
                            val heart = Path().apply {
                                moveTo(0.5f * w, h * 0.82f)
                                cubicTo(0.10f * w, h * 0.56f, 0.12f * w, h * 0.22f, 0.5f * w, h * 0.36f)
                                cubicTo(0.88f * w, h * 0.22f, 0.90f * w, h * 0.56f, 0.5f * w, h * 0.82f)
                                close()
                            }
                            drawPath(heart, color)
                        }
                        else -> {
                            // This branch covers every case not matched above: any other arrow
                            // variation whose cell variation is not MIRROR, PORTAL or PRISM. It
                            // draws a plain right-pointing arrow with its tip at 86% of the width.
                            drawLine(
                                color = color,
                                start = Offset(0.15f * w, centerY),
                                end = Offset(0.82f * w, centerY),
                                strokeWidth = w * 0.15f,
                                cap = StrokeCap.Round,
                            )
                            val head = Path().apply {
                                moveTo(0.56f * w, h * 0.24f)
                                lineTo(0.86f * w, centerY)
                                lineTo(0.56f * w, h * 0.76f)
                            }
                            drawPath(head, color, style = stroke)
                        }
                    }
                }
            }
        }
    }
}
