/*
 * Draws small vector role icons for arrow variations in a Compose `DrawScope` and picks where and
 * how large to place them on the board. `toRoleIcon` maps a variation to an `ArrowRoleIcon`. The
 * anchor, size and stroke helpers give a cell and pixel sizes, which `drawArrowRoleIconOnBoard`
 * uses to paint a filled halo, a wide halo outline and then the colored outline.
 * `ArrowRoleIconBadge` and `ArrowVariationIconPreview` reuse the same outline drawing inside their
 * own `Canvas`. Every icon is built from fractions of one size value around a center point, so all
 * shapes scale together.
 */
package com.quaratec.aa.ui.components

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.rotate
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.quaratec.aa.model.Arrow
import com.quaratec.aa.model.ArrowVariation
import com.quaratec.aa.model.Cell
import com.quaratec.aa.ui.theme.BoardPlayableWhite
import com.quaratec.aa.ui.theme.FrostIceSheath
import com.quaratec.aa.ui.theme.TwoHeadedYellowDark
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin

/**
 * `NONE` yields null so callers can skip the badge. `SEQUENCE` always maps to step 1 here, so any
 * other step number has to be built by the caller.
 */
fun ArrowVariation.toRoleIcon(): ArrowRoleIcon? = when (this) {
    ArrowVariation.SEQUENCE -> ArrowRoleIcon.SequenceStep(1)
    ArrowVariation.KEY_AND_LOCK -> ArrowRoleIcon.Key
    ArrowVariation.TWIN -> ArrowRoleIcon.ChainLink
    ArrowVariation.TWO_HEADED -> ArrowRoleIcon.TwoHeadedBadge
    ArrowVariation.SCAVENGER_HUNT -> ArrowRoleIcon.MagnifyingGlass
    ArrowVariation.LIFE_ARROW -> ArrowRoleIcon.Heart
    ArrowVariation.FROST -> ArrowRoleIcon.Snowflake
    ArrowVariation.NONE -> null
}

/** Interior path cell for a role badge (not the arrowhead tip). */
fun computeArrowIconAnchorCell(arrow: Arrow): Cell {
    // Paths of two or fewer cells fall back to the tail. This also prevents `coerceIn(1, lastIndex
    // - 1)` from getting an empty range, which would throw: for size 2 the range would be 1..0.
    if (arrow.path.size <= 2) return arrow.tail
    // The clamp keeps the index off both ends of the path. Size 5 gives (4/2)=2 in 1..3, so index
    // 2. Size 4 gives 3/2=1 in 1..2, so index 1. Size 3 gives the only interior index, 1.
    val mid = ((arrow.path.size - 1) / 2).coerceIn(1, arrow.path.lastIndex - 1)
    return arrow.path[mid]
}

/**
 * The icon is three quarters of a cell but never smaller than 16 dp. For example, cellPx 40 at
 * density 2 gives max(30, 32) = 32 px, so the floor wins on small cells.
 */
fun computeArrowIconSizePx(cellPx: Float, density: Float): Float =
    max(cellPx * 0.75f, 16f * density)

/**
 * The base stroke is clamped between 1.35 dp and 14.5% of the icon size. With density 2 and icon
 * 32 px, the range is 2.7..4.64: a base of 6 becomes 4.64 and a base of 1 becomes 2.7.
 */
fun computeArrowIconStrokePx(baseStrokeWidth: Float, iconSizePx: Float, density: Float): Float {
    val min = 1.35f * density
    // Taking the max with `min` keeps the range non-empty for tiny icons, so `coerceIn` cannot
    // throw.
    val max = max(min, iconSizePx * 0.145f)
    return baseStrokeWidth.coerceIn(min, max)
}

/**
 * Draws in three layers so the icon stays readable over the board: the interior halo fill, then a
 * wider halo-colored outline, then the real outline on top. Drawing the colored stroke last keeps
 * it from being covered by the halo.
 */
fun DrawScope.drawArrowRoleIconOnBoard(
    icon: ArrowRoleIcon,
    center: Offset,
    sizePx: Float,
    strokeWidth: Float,
    color: Color,
    haloColor: Color = BoardPlayableWhite,
    alpha: Float = 1f,
) {
    // Near-invisible or zero-size requests draw nothing.
    if (alpha <= 0.01f || sizePx <= 0f) return
    // The halo outline is wider than the stroke by at least 2.2 px. For example, strokeWidth 3
    // gives 3 + max(2.2, 4.65) = 7.65, so about 2.3 px of halo shows on each side.
    val haloW = strokeWidth + max(2.2f, strokeWidth * 1.55f)
    // The halo alpha replaces the halo color's own alpha. The foreground color below instead
    // multiplies its alpha by `alpha`.
    drawIconInteriorHalo(icon, center, sizePx, haloColor.copy(alpha = alpha.coerceIn(0f, 1f)))
    drawIconOutlineStrokes(icon, center, sizePx, haloW, haloColor.copy(alpha = alpha.coerceIn(0f, 1f)))
    drawIconOutlineStrokes(icon, center, sizePx, strokeWidth, color.copy(alpha = color.alpha * alpha))
}

/**
 * A standalone badge that draws only the outline strokes, with no halo, filling about 92% of the
 * smaller side of its canvas.
 */
@Composable
fun ArrowRoleIconBadge(
    icon: ArrowRoleIcon,
    color: Color,
    contentDescription: String? = null,
    size: Dp = 18.dp,
    strokeDp: Dp = 1.75.dp,
    modifier: Modifier = Modifier,
) {
    // `contentDescription` is attached only when given, so a null description leaves the canvas
    // without semantics.
    Canvas(
        modifier = modifier
            .size(size)
            .then(if (contentDescription != null) Modifier.semantics { this.contentDescription = contentDescription } else Modifier),
    ) {
        // For example, at 18 dp and density 2 (36 px), the icon size is 33.12 px and the stroke
        // range is 1.2..4.8 px, so the default 1.75 dp (3.5 px) passes unchanged.
        val max = min(this.size.width, this.size.height) * 0.92f
        val sw = strokeDp.toPx().coerceIn(1.2f, (max * 0.145f).coerceAtLeast(1.2f))
        drawIconOutlineStrokes(icon, Offset(this.size.width / 2f, this.size.height / 2f), max, sw, color)
    }
}

/**
 * Full arrow glyph drawn as vectors, using the same [ArrowRoleIcon] as the board.
 */
@Composable
fun ArrowVariationIconPreview(
    variation: ArrowVariation,
    color: Color,
    haloColor: Color,
    contentDescription: String? = variation.title,
    width: Dp = 58.dp,
    height: Dp = 26.dp,
    alpha: Float = 1f,
    modifier: Modifier = Modifier,
) {
    // Lays out a horizontal arrow from 10% to 90% of the width, vertically centered. The stroke,
    // head length and head half-width all derive from the height.
    Canvas(
        modifier = modifier
            .then(
                if (contentDescription != null) {
                    Modifier.semantics { this.contentDescription = contentDescription }
                } else {
                    Modifier
                },
            )
            .size(width, height),
    ) {
        val w = size.width
        val h = size.height
        val cy = h / 2f
        // For example, a height of 26 dp at density 2 (52 px) gives 7.54, clamped to 4.2 px. The
        // head is then 17.68 px long and 14.04 px half-high.
        val strokePx = (h * 0.145f).coerceIn(2.4f, 4.2f)
        val stroke = color.copy(alpha = color.alpha * alpha)
        val headLen = h * 0.34f
        val headHalf = h * 0.27f
        if (variation == ArrowVariation.TWO_HEADED) {
            val x0 = w * 0.10f
            val x1 = w * 0.90f
            // The shaft stops 65% of the way into each head, so its round cap ends inside the
            // filled triangle instead of poking past it.
            val shaftInL = Offset(x0 + headLen * 0.65f, cy)
            val shaftInR = Offset(x1 - headLen * 0.65f, cy)
            val triL = Path().apply {
                moveTo(x0, cy)
                lineTo(x0 + headLen, cy - headHalf)
                lineTo(x0 + headLen, cy + headHalf)
                close()
            }
            val triR = Path().apply {
                moveTo(x1, cy)
                lineTo(x1 - headLen, cy - headHalf)
                lineTo(x1 - headLen, cy + headHalf)
                close()
            }
            // A translucent gold underlay, 2.2 px wider than the shaft and outlining both heads,
            // is drawn first. The solid shaft and filled heads then cover all but its rim.
            val gold = TwoHeadedYellowDark.copy(alpha = alpha * 0.45f)
            drawLine(gold, shaftInL, shaftInR, strokePx + 2.2f, StrokeCap.Round)
            drawPath(triL, gold, style = Stroke(width = 2.2f, join = StrokeJoin.Round))
            drawPath(triR, gold, style = Stroke(width = 2.2f, join = StrokeJoin.Round))
            drawLine(stroke, shaftInL, shaftInR, strokePx, StrokeCap.Round)
            drawPath(triL, stroke)
            drawPath(triR, stroke)
            // Two-headed arrows return early and never get a role badge.
            return@Canvas
        }
        val tailX = w * 0.10f
        val tipX = w * 0.90f
        val shaftStart = Offset(tailX, cy)
        val shaftEnd = Offset(tipX - headLen * 0.65f, cy)
        // Frost adds a wide translucent sheath, about 2.15 times the stroke width, behind the
        // shaft before the shaft itself is drawn.
        if (variation == ArrowVariation.FROST) {
            drawLine(
                FrostIceSheath.copy(alpha = alpha * 0.65f),
                shaftStart,
                shaftEnd,
                strokePx * 2.15f,
                StrokeCap.Round,
            )
        }
        drawLine(stroke, shaftStart, shaftEnd, strokePx, StrokeCap.Round)
        val headPath = Path().apply {
            moveTo(tipX, cy)
            lineTo(tipX - headLen, cy - headHalf)
            lineTo(tipX - headLen, cy + headHalf)
            close()
        }
        drawPath(headPath, stroke)
        val role = variation.toRoleIcon()
        // `TwoHeadedBadge` is skipped because the glyph already shows both heads. Null covers
        // `NONE`.
        if (role != null && role != ArrowRoleIcon.TwoHeadedBadge) {
            // The badge sits at 40% of the width on the shaft, sized at 80% of the height. It is
            // drawn with the already alpha-scaled stroke color and a fixed badge alpha of 1.
            drawArrowRoleIconOnBoard(
                icon = role,
                center = Offset(w * 0.40f, cy),
                sizePx = h * 0.80f,
                strokeWidth = (h * 0.80f * 0.135f).coerceIn(1.6f, 2.8f),
                color = stroke,
                haloColor = haloColor,
                alpha = 1f,
            )
        }
    }
}

/**
 * Fills the solid regions behind an icon's outline so board lines do not show through. Each branch
 * matches the geometry of the corresponding outline branch, slightly enlarged in some cases.
 */
private fun DrawScope.drawIconInteriorHalo(icon: ArrowRoleIcon, center: Offset, sizePx: Float, bgColor: Color) {
    val s = sizePx * 0.5f
    when (icon) {
        is ArrowRoleIcon.SequenceStep -> drawCircle(bgColor, radius = s * 0.88f, center = center)
        ArrowRoleIcon.Heart -> drawPath(buildHeartPath(center, sizePx * 0.92f), bgColor)
        // Both lock states share one body fill. Its top is at -0.04 of the size, matching
        // `LockClosed` exactly and `LockOpen` approximately.
        ArrowRoleIcon.LockClosed, ArrowRoleIcon.LockOpen -> {
            val bodyW = sizePx * 0.66f
            val bodyH = sizePx * 0.48f
            drawRoundRect(
                bgColor,
                topLeft = Offset(center.x - bodyW / 2f, center.y - sizePx * 0.04f),
                size = Size(bodyW, bodyH),
                cornerRadius = CornerRadius(sizePx * 0.08f, sizePx * 0.08f),
            )
        }
        ArrowRoleIcon.Key -> drawCircle(bgColor, radius = s * 0.36f, center = Offset(center.x - s * 0.42f, center.y))
        ArrowRoleIcon.MagnifyingGlass -> drawCircle(bgColor, radius = s * 0.52f, center = Offset(center.x - s * 0.16f, center.y - s * 0.16f))
        ArrowRoleIcon.Flag -> drawPath(buildFlagPennantPath(center, sizePx), bgColor)
        ArrowRoleIcon.ChainLink -> {
            // The chain halo uses bars slightly longer than the outline's (0.50 vs 0.48) and a
            // slightly smaller gap (0.17 vs 0.18), so the fill spans the stroked links.
            rotate(-45f, center) {
                val barLen = sizePx * 0.50f
                val barThk = sizePx * 0.28f
                val gap = sizePx * 0.17f
                val corners = CornerRadius(barThk / 2f, barThk / 2f)
                drawRoundRect(
                    bgColor,
                    topLeft = Offset(center.x - gap - barLen / 2f, center.y - barThk / 2f),
                    size = Size(barLen, barThk),
                    cornerRadius = corners,
                )
                drawRoundRect(
                    bgColor,
                    topLeft = Offset(center.x + gap - barLen / 2f, center.y - barThk / 2f),
                    size = Size(barLen, barThk),
                    cornerRadius = corners,
                )
            }
        }
        // These icons are open line art with no enclosed area to fill, so they rely only on the
        // wide halo outline.
        ArrowRoleIcon.Snowflake, ArrowRoleIcon.CrackedIce, ArrowRoleIcon.TwoHeadedBadge -> Unit
    }
}

/**
 * Draws the stroked outline of each icon, using `s` as half the icon size for most offsets. It is
 * also called with the halo color and a wider stroke to produce the halo ring.
 */
private fun DrawScope.drawIconOutlineStrokes(
    icon: ArrowRoleIcon,
    center: Offset,
    sizePx: Float,
    strokeWidth: Float,
    color: Color,
) {
    val stroke = Stroke(width = strokeWidth, cap = StrokeCap.Round, join = StrokeJoin.Round)
    val s = sizePx * 0.5f
    when (icon) {
        is ArrowRoleIcon.SequenceStep -> {
            drawCircle(color, radius = s * 0.88f, center = center, style = stroke)
            val digitStroke = Stroke(width = strokeWidth * 0.92f, cap = StrokeCap.Round, join = StrokeJoin.Round)
            // The digit is 44% of the icon size tall and uses a slightly thinner stroke so it fits
            // inside the circle.
            val digitPath = buildStrokedDigitPath(icon.stepNumber, center, sizePx * 0.44f)
            drawPath(digitPath, color, style = digitStroke)
        }
        ArrowRoleIcon.Key -> {
            val bowR = s * 0.34f
            // The bow sits left of center. The shaft starts at the bow's right edge, so the line
            // does not cross the ring.
            val bowCenter = Offset(center.x - s * 0.44f, center.y)
            drawCircle(color, radius = bowR, center = bowCenter, style = stroke)
            val shaftL = bowCenter.x + bowR
            val shaftR = center.x + s * 0.84f
            drawLine(color, Offset(shaftL, center.y), Offset(shaftR, center.y), strokeWidth, StrokeCap.Round)
            val toothX1 = center.x + s * 0.46f
            val toothX2 = shaftR - s * 0.04f
            // Two teeth hang below the shaft near its right end. The outer tooth (0.42s) is longer
            // than the inner one (0.34s).
            drawLine(color, Offset(toothX1, center.y), Offset(toothX1, center.y + s * 0.34f), strokeWidth, StrokeCap.Round)
            drawLine(color, Offset(toothX2, center.y), Offset(toothX2, center.y + s * 0.42f), strokeWidth, StrokeCap.Round)
        }
        ArrowRoleIcon.LockClosed -> {
            val bodyW = sizePx * 0.66f
            val bodyH = sizePx * 0.48f
            val bodyLeft = center.x - bodyW / 2f
            val bodyTop = center.y - sizePx * 0.04f
            drawRoundRect(
                color,
                topLeft = Offset(bodyLeft, bodyTop),
                size = Size(bodyW, bodyH),
                cornerRadius = CornerRadius(sizePx * 0.08f, sizePx * 0.08f),
                style = stroke,
            )
            val shackleR = bodyW * 0.30f
            // The shackle's arc box is 2r tall with its top 1.45r above the body. The straight
            // legs therefore rise 0.45r above the body before the arc begins.
            val shackleTop = bodyTop - shackleR * 1.45f
            val shackle = Path().apply {
                moveTo(center.x - shackleR, bodyTop)
                lineTo(center.x - shackleR, shackleTop + shackleR)
                // Starting at 180° (the left point) and sweeping 180°, the arc passes over the top
                // to the right point. The right leg then drops back to the body.
                arcTo(
                    Rect(
                        center.x - shackleR,
                        shackleTop,
                        center.x + shackleR,
                        shackleTop + shackleR * 2f,
                    ),
                    startAngleDegrees = 180f,
                    sweepAngleDegrees = 180f,
                    forceMoveTo = false,
                )
                lineTo(center.x + shackleR, bodyTop)
            }
            drawPath(shackle, color, style = stroke)
            // A short vertical keyhole spans 36%..66% of the body height. It appears only in the
            // closed lock.
            drawLine(
                color,
                Offset(center.x, bodyTop + bodyH * 0.36f),
                Offset(center.x, bodyTop + bodyH * 0.66f),
                strokeWidth * 0.9f,
                StrokeCap.Round,
            )
        }
        ArrowRoleIcon.LockOpen -> {
            val bodyW = sizePx * 0.66f
            val bodyH = sizePx * 0.48f
            val bodyLeft = center.x - bodyW / 2f
            val bodyTop = center.y - sizePx * 0.02f
            drawRoundRect(
                color,
                topLeft = Offset(bodyLeft, bodyTop),
                size = Size(bodyW, bodyH),
                cornerRadius = CornerRadius(sizePx * 0.08f, sizePx * 0.08f),
                style = stroke,
            )
            val shackleR = bodyW * 0.30f
            // The open lock's body sits lower and its shackle starts 1.75r up. The arc sweeps only
            // 155° with no right leg, so the shackle appears lifted and swung open.
            val shackleTop = bodyTop - shackleR * 1.75f
            val shackle = Path().apply {
                moveTo(center.x - shackleR, bodyTop)
                lineTo(center.x - shackleR, shackleTop + shackleR)
                arcTo(
                    Rect(
                        center.x - shackleR,
                        shackleTop,
                        center.x + shackleR,
                        shackleTop + shackleR * 2f,
                    ),
                    startAngleDegrees = 180f,
                    sweepAngleDegrees = 155f,
                    forceMoveTo = false,
                )
            }
            drawPath(shackle, color, style = stroke)
        }
        ArrowRoleIcon.ChainLink -> {
            // Both bars are rotated 45° counter-clockwise around the center. In unrotated units,
            // the left bar spans -0.42..+0.06 of the size and the right bar spans -0.06..+0.42, so
            // they overlap by 0.12 like interlocked links.
            rotate(-45f, center) {
                val barLen = sizePx * 0.48f
                val barThk = sizePx * 0.28f
                val gap = sizePx * 0.18f
                val corners = CornerRadius(barThk / 2f, barThk / 2f)
                drawRoundRect(
                    color,
                    topLeft = Offset(center.x - gap - barLen / 2f, center.y - barThk / 2f),
                    size = Size(barLen, barThk),
                    cornerRadius = corners,
                    style = stroke,
                )
                drawRoundRect(
                    color,
                    topLeft = Offset(center.x + gap - barLen / 2f, center.y - barThk / 2f),
                    size = Size(barLen, barThk),
                    cornerRadius = corners,
                    style = stroke,
                )
            }
        }
        ArrowRoleIcon.MagnifyingGlass -> {
            val lensR = s * 0.48f
            val lensCenter = Offset(center.x - s * 0.16f, center.y - s * 0.16f)
            drawCircle(color, radius = lensR, center = lensCenter, style = stroke)
            // 0.7071 is cos 45°, so the handle starts exactly on the lens rim, down and to the
            // right of the lens center.
            val handleLen = lensR * 0.7071f
            val handleStart = Offset(
                lensCenter.x + handleLen,
                lensCenter.y + handleLen,
            )
            val handleEnd = Offset(center.x + s * 0.78f, center.y + s * 0.78f)
            drawLine(color, handleStart, handleEnd, strokeWidth, StrokeCap.Round)
        }
        ArrowRoleIcon.Flag -> {
            val poleX = center.x - s * 0.42f
            // The pole extends slightly past the pennant's top (-0.76s vs -0.74s) so the cloth
            // attaches below the pole's tip.
            val poleTop = center.y - s * 0.76f
            val poleBot = center.y + s * 0.78f
            drawLine(color, Offset(poleX, poleTop), Offset(poleX, poleBot), strokeWidth, StrokeCap.Round)
            val pennant = buildFlagPennantPath(center, sizePx)
            drawPath(pennant, color, style = stroke)
        }
        ArrowRoleIcon.Heart -> {
            // The outline heart uses 0.9 of the size while the halo fill uses 0.92, so the fill
            // reaches just beyond the stroke's inner edge.
            drawPath(buildHeartPath(center, sizePx * 0.9f), color, style = stroke)
        }
        ArrowRoleIcon.Snowflake -> {
            val arm = s * 0.84f
            val branch = arm * 0.56f
            val twig = arm * 0.30f
            for (i in 0 until 6) {
                // Arms are spaced 60° apart starting at -90°, which points straight up in y-down
                // screen coordinates. This gives a vertical top and bottom arm.
                val ang = Math.toRadians(i * 60.0 - 90.0)
                val dx = cos(ang).toFloat()
                val dy = sin(ang).toFloat()
                val tip = Offset(center.x + dx * arm, center.y + dy * arm)
                drawLine(color, center, tip, strokeWidth, StrokeCap.Round)
                val bx = center.x + dx * branch
                val by = center.y + dy * branch
                // Each arm gets two twigs at ±45° from a branch point 56% along the arm.
                val leftA = ang - Math.toRadians(45.0)
                val rightA = ang + Math.toRadians(45.0)
                drawLine(
                    color,
                    Offset(bx, by),
                    Offset(bx + cos(leftA).toFloat() * twig, by + sin(leftA).toFloat() * twig),
                    strokeWidth * 0.88f,
                    StrokeCap.Round,
                )
                drawLine(
                    color,
                    Offset(bx, by),
                    Offset(bx + cos(rightA).toFloat() * twig, by + sin(rightA).toFloat() * twig),
                    strokeWidth * 0.88f,
                    StrokeCap.Round,
                )
            }
        }
        ArrowRoleIcon.CrackedIce -> {
            val arm = s * 0.82f
            val branch = arm * 0.58f
            val twig = arm * 0.26f
            val crack = s * 0.13f
            for (i in 0 until 6) {
                val ang = Math.toRadians(i * 60.0 - 90.0)
                val dx = cos(ang).toFloat()
                val dy = sin(ang).toFloat()
                // Arms are split into two halves that are offset apart. Checking each angle: -90°
                // (up), 150° and 210° go left and up, while -30°, 30° and 90° (down) go right and
                // down. The 0.05 tolerance absorbs cos(±90°) not being exactly zero in floating
                // point.
                val splitLeft = dx < -0.05f || (abs(dx) <= 0.05f && dy < 0f)
                val ox = if (splitLeft) -crack else crack
                val oy = if (splitLeft) -crack * 0.35f else crack * 0.35f
                // Arms start 18% out from the shifted center, leaving a gap in the middle where
                // the fracture line runs.
                val start = Offset(center.x + ox + dx * arm * 0.18f, center.y + oy + dy * arm * 0.18f)
                val tip = Offset(center.x + ox + dx * arm, center.y + oy + dy * arm)
                drawLine(color, start, tip, strokeWidth * 0.88f, StrokeCap.Round)
                val bx = center.x + ox + dx * branch
                val by = center.y + oy + dy * branch
                val leftA = ang - Math.toRadians(45.0)
                val rightA = ang + Math.toRadians(45.0)
                drawLine(
                    color,
                    Offset(bx, by),
                    Offset(bx + cos(leftA).toFloat() * twig, by + sin(leftA).toFloat() * twig),
                    strokeWidth * 0.82f,
                    StrokeCap.Round,
                )
                drawLine(
                    color,
                    Offset(bx, by),
                    Offset(bx + cos(rightA).toFloat() * twig, by + sin(rightA).toFloat() * twig),
                    strokeWidth * 0.82f,
                    StrokeCap.Round,
                )
            }
            // A zigzag crack runs from upper left to lower right through the gap. Miter joins keep
            // its corners sharp, unlike the rounded strokes elsewhere.
            val fracture = Path().apply {
                moveTo(center.x - s * 0.62f, center.y - s * 0.72f)
                lineTo(center.x + s * 0.12f, center.y - s * 0.14f)
                lineTo(center.x - s * 0.16f, center.y + s * 0.16f)
                lineTo(center.x + s * 0.62f, center.y + s * 0.74f)
            }
            drawPath(
                fracture,
                color,
                style = Stroke(width = strokeWidth * 1.15f, cap = StrokeCap.Round, join = StrokeJoin.Miter),
            )
        }
        ArrowRoleIcon.TwoHeadedBadge -> {
            val leftX = center.x - s * 0.76f
            val rightX = center.x + s * 0.76f
            val wing = s * 0.38f
            drawLine(color, Offset(leftX, center.y), Offset(rightX, center.y), strokeWidth, StrokeCap.Round)
            // Both chevrons are one path with two subpaths, separated by `moveTo`, so each head is
            // an open V rather than a closed triangle.
            val heads = Path().apply {
                moveTo(leftX + wing, center.y - wing)
                lineTo(leftX, center.y)
                lineTo(leftX + wing, center.y + wing)
                moveTo(rightX - wing, center.y - wing)
                lineTo(rightX, center.y)
                lineTo(rightX - wing, center.y + wing)
            }
            drawPath(heads, color, style = stroke)
        }
    }
}

/**
 * The heart is as wide as `sizePx` and 0.92 of that tall. Four cubics run from the top notch at
 * 28% height around the left lobe to the bottom point, then up the right lobe and back to the
 * notch.
 */
private fun buildHeartPath(center: Offset, sizePx: Float): Path {
    val w = sizePx
    val h = sizePx * 0.92f
    val top = center.y - h * 0.48f
    val bottom = center.y + h * 0.48f
    val left = center.x - w * 0.50f
    val right = center.x + w * 0.50f
    return Path().apply {
        moveTo(center.x, top + h * 0.28f)
        cubicTo(center.x, top, left, top, left, top + h * 0.34f)
        cubicTo(left, top + h * 0.66f, center.x, bottom - h * 0.08f, center.x, bottom)
        cubicTo(center.x, bottom - h * 0.08f, right, top + h * 0.66f, right, top + h * 0.34f)
        cubicTo(right, top, center.x, top, center.x, top + h * 0.28f)
        close()
    }
}

/**
 * Builds the same pennant outline for both the halo fill and the stroke, so the two always line
 * up. The notch point sits at 0.44s, halfway between the cloth's top and bottom edges.
 */
private fun buildFlagPennantPath(center: Offset, sizePx: Float): Path {
    val s = sizePx * 0.5f
    val poleX = center.x - s * 0.42f
    val poleTop = center.y - s * 0.74f
    val cloth = Path().apply {
        moveTo(poleX, poleTop)
        lineTo(center.x + s * 0.66f, poleTop + s * 0.06f)
        lineTo(center.x + s * 0.44f, (poleTop + center.y + s * 0.06f) * 0.5f)
        lineTo(center.x + s * 0.66f, center.y + s * 0.06f)
        lineTo(poleX, center.y + s * 0.06f)
        close()
    }
    return cloth
}

/**
 * Draws a digit inside a box `heightPx` tall and 0.62 of that wide, centered on `center`. Some
 * curves overshoot the box by about 4% of the height to round the strokes.
 */
private fun buildStrokedDigitPath(digit: Int, center: Offset, heightPx: Float): Path {
    val h = heightPx
    val w = h * 0.62f
    val l = center.x - w / 2f
    val r = center.x + w / 2f
    val t = center.y - h / 2f
    val m = center.y
    val b = center.y + h / 2f
    // Out-of-range digits are clamped, so 0 or less draws a 1 and 10 or more draws a 9 through the
    // `else` branch.
    return when (digit.coerceIn(1, 9)) {
        1 -> Path().apply {
            moveTo(center.x - w * 0.28f, t + h * 0.24f)
            lineTo(center.x + w * 0.04f, t)
            lineTo(center.x + w * 0.04f, b)
            moveTo(l + w * 0.10f, b)
            lineTo(r - w * 0.04f, b)
        }
        2 -> Path().apply {
            moveTo(l, t + h * 0.24f)
            cubicTo(l, t - h * 0.04f, r, t - h * 0.04f, r, t + h * 0.26f)
            cubicTo(r, m + h * 0.05f, l, b - h * 0.18f, l, b)
            lineTo(r, b)
        }
        3 -> Path().apply {
            moveTo(l, t + h * 0.16f)
            cubicTo(l, t - h * 0.04f, r, t - h * 0.04f, r, t + h * 0.24f)
            cubicTo(r, m, center.x, m, center.x - w * 0.08f, m)
            cubicTo(r, m, r, b + h * 0.04f, l, b - h * 0.14f)
        }
        4 -> Path().apply {
            moveTo(r - w * 0.12f, b)
            lineTo(r - w * 0.12f, t)
            lineTo(l, m + h * 0.12f)
            lineTo(r, m + h * 0.12f)
        }
        5 -> Path().apply {
            moveTo(r, t)
            lineTo(l, t)
            lineTo(l, m - h * 0.04f)
            cubicTo(l + w * 0.15f, m - h * 0.14f, r, m - h * 0.06f, r, m + h * 0.22f)
            cubicTo(r, b + h * 0.04f, l + w * 0.10f, b + h * 0.04f, l, b - h * 0.14f)
        }
        6 -> Path().apply {
            moveTo(r - w * 0.08f, t + h * 0.10f)
            cubicTo(l, t - h * 0.08f, l, b + h * 0.08f, r, m + h * 0.22f)
            cubicTo(r, m - h * 0.06f, l, m - h * 0.06f, l, m + h * 0.22f)
        }
        7 -> Path().apply {
            moveTo(l, t)
            lineTo(r, t)
            lineTo(center.x - w * 0.12f, b)
        }
        8 -> Path().apply {
            // The eight is two stacked ovals. The upper one is inset 6% on each side, which makes
            // it narrower than the lower one.
            addOval(Rect(l + w * 0.06f, t, r - w * 0.06f, m))
            addOval(Rect(l, m, r, b))
        }
        else -> Path().apply {
            // The nine is a closed upper oval plus a right-side stem that curls back to the lower
            // left.
            addOval(Rect(l, t, r, m + h * 0.06f))
            moveTo(r, t + h * 0.28f)
            lineTo(r, b - h * 0.16f)
            cubicTo(r, b + h * 0.04f, l + w * 0.10f, b + h * 0.04f, l + w * 0.04f, b - h * 0.10f)
        }
    }
}
