/*
 * Draws vector icons for special board cells onto a Compose DrawScope, with every size taken as a
 * fraction of one cell size in pixels and centered on a given point. Each drawer paints layers
 * back to front: in most, a shifted translucent black shadow, then a dark body, a lighter face,
 * and finally a glyph for the variation. Most strokes and offsets use maxOf with a small pixel
 * floor, so they stay visible on tiny cells. CellVariationBadge wraps the drawers in a Composable:
 * it sizes a Box, can put it on a white rounded plate, and picks a drawer by variation, using that
 * drawer's default arguments.
 */
package com.quaratec.aa.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlin.math.cos
import kotlin.math.sin

import com.quaratec.aa.model.CellVariation
import com.quaratec.aa.model.Direction
import com.quaratec.aa.model.MirrorOrientation
import com.quaratec.aa.ui.theme.BoardPlayableWhite
import com.quaratec.aa.ui.theme.CampfireWoodCore
import com.quaratec.aa.ui.theme.CampfireWoodDeep
import com.quaratec.aa.ui.theme.CampfireWoodGlint
import com.quaratec.aa.ui.theme.CampfireWoodHeartwood
import com.quaratec.aa.ui.theme.CampfireWoodMid
import com.quaratec.aa.ui.theme.CampfireWoodVortex
import com.quaratec.aa.ui.theme.MorningFogFill
import com.quaratec.aa.ui.theme.MorningFogShimmer
import com.quaratec.aa.ui.theme.MorningFogSwirl
import com.quaratec.aa.ui.theme.StumpBarkBrown
import com.quaratec.aa.ui.theme.StumpCarvedArrow
import com.quaratec.aa.ui.theme.StumpHeartwood
import com.quaratec.aa.ui.theme.StumpRingBrown
import com.quaratec.aa.ui.theme.TerracottaSelection

/**
 * Shared Canvas drawings for special cell variations.
 */

private const val MIRROR_SHADOW_OFFSET = 0.035f
/**
 * Both constants are fractions of cellPx. With a 48 px cell, the outline width gives a 6 px mirror
 * bar, floored at 1.8 px, and the shadow shifts 1.68 px to the right.
 */
private const val MIRROR_OUTLINE_WIDTH = 0.125f

/**
 * Layers a shadow, a dark frame (0.84 cell), a heartwood inset (0.66), a faint grain outline
 * (0.56), then the diagonal bar and a thin glint. Screen y grows downward, so FORWARD_SLASH runs
 * from bottom-left to top-right and BACK_SLASH from top-left to bottom-right.
 */
fun DrawScope.drawMirrorBoardTile(
    center: Offset,
    cellPx: Float,
    orientation: MirrorOrientation = MirrorOrientation.FORWARD_SLASH,
) {
    val cx = center.x
    val cy = center.y
    val outerSize = cellPx * 0.84f
    val r = cellPx * 0.17f
    val left = cx - outerSize / 2f
    val top = cy - outerSize / 2f
    // With a 20 px cell the raw offsets are 0.7 and 1.1 px, which the floors lift to 1 and 1.3 px.
    // The shadow is drawn first, so the body covers all of it except the right and bottom edges.
    val shadowOffsetX = maxOf(1f, cellPx * MIRROR_SHADOW_OFFSET)
    val shadowOffsetY = maxOf(1.3f, cellPx * 0.055f)
    drawRoundRect(
        color = Color.Black.copy(alpha = 0.18f),
        topLeft = Offset(left + shadowOffsetX, top + shadowOffsetY),
        size = Size(outerSize, outerSize),
        cornerRadius = CornerRadius(r, r),
    )
    drawRoundRect(
        color = CampfireWoodDeep,
        topLeft = Offset(left, top),
        size = Size(outerSize, outerSize),
        cornerRadius = CornerRadius(r, r),
    )
    val innerSize = cellPx * 0.66f
    val innerRadius = cellPx * 0.11f
    val innerLeft = cx - innerSize / 2f
    val innerTop = cy - innerSize / 2f
    drawRoundRect(
        color = CampfireWoodHeartwood,
        topLeft = Offset(innerLeft, innerTop),
        size = Size(innerSize, innerSize),
        cornerRadius = CornerRadius(innerRadius, innerRadius),
    )
    val grainSize = cellPx * 0.56f
    val grainLeft = cx - grainSize / 2f
    val grainTop = cy - grainSize / 2f
    drawRoundRect(
        color = CampfireWoodMid.copy(alpha = 0.42f),
        topLeft = Offset(grainLeft, grainTop),
        size = Size(grainSize, grainSize),
        cornerRadius = CornerRadius(cellPx * 0.08f, cellPx * 0.08f),
        style = Stroke(width = maxOf(0.8f, cellPx * 0.028f)),
    )
    // Each end sits half off the center on both axes, so the bar's length is 2 × 0.23 × √2 ≈ 0.65
    // cell.
    val half = cellPx * 0.23f
    val strokeW = maxOf(1.8f, cellPx * MIRROR_OUTLINE_WIDTH)
    val (startOffset, endOffset) = when (orientation) {
        MirrorOrientation.FORWARD_SLASH ->
            Offset(cx - half, cy + half) to Offset(cx + half, cy - half)
        MirrorOrientation.BACK_SLASH ->
            Offset(cx - half, cy - half) to Offset(cx + half, cy + half)
    }
    drawLine(
        color = CampfireWoodCore,
        start = startOffset,
        end = endOffset,
        strokeWidth = strokeW,
        cap = StrokeCap.Round,
    )
    // The glint uses 0.58 of the bar's half-length, and 28% of its width with a 0.9 px floor. Both
    // ends shift 0.036 cell upward, and also left for FORWARD_SLASH or right for BACK_SLASH, which
    // moves the glint to the upper side of the bar.
    val innerGlint = strokeW * 0.28f
    val glintStart = when (orientation) {
        MirrorOrientation.FORWARD_SLASH ->
            Offset(cx - half * 0.58f - cellPx * 0.036f, cy + half * 0.58f - cellPx * 0.036f)
        MirrorOrientation.BACK_SLASH ->
            Offset(cx - half * 0.58f + cellPx * 0.036f, cy - half * 0.58f - cellPx * 0.036f)
    }
    val glintEnd = when (orientation) {
        MirrorOrientation.FORWARD_SLASH ->
            Offset(cx + half * 0.58f - cellPx * 0.036f, cy - half * 0.58f - cellPx * 0.036f)
        MirrorOrientation.BACK_SLASH ->
            Offset(cx + half * 0.58f + cellPx * 0.036f, cy + half * 0.58f - cellPx * 0.036f)
    }
    drawLine(
        color = CampfireWoodGlint.copy(alpha = 0.85f),
        start = glintStart,
        end = glintEnd,
        strokeWidth = maxOf(0.9f, innerGlint),
        cap = StrokeCap.Round,
    )
}

/**
 * Places eight vertices on a circle of the given radius, starting at 22.5° and stepping 45°. This
 * puts flat edges, not corners, at the top, bottom, left and right. The first vertex starts the
 * path, close() adds the last edge, and each call returns a new Path.
 */
private fun buildOctagonPath(cx: Float, cy: Float, radius: Float): Path {
    val path = Path()
    for (i in 0 until 8) {
        val angle = Math.toRadians((22.5 + 45.0 * i))
        val x = cx + (radius * cos(angle)).toFloat()
        val y = cy + (radius * sin(angle)).toFloat()
        if (i == 0) path.moveTo(x, y) else path.lineTo(x, y)
    }
    path.close()
    return path
}

/**
 * Stacks a shadow octagon, a dark octagon (radius 0.46 cell) and a heartwood octagon (0.37), then
 * a square pit with a vortex fill and a core outline, and crosses it with three horizontal bars.
 * The shadow reuses the octagon builder with a shifted center.
 */
fun DrawScope.drawDrainBoardTile(center: Offset, cellPx: Float) {
    val cx = center.x
    val cy = center.y
    val outerR = cellPx * 0.46f
    val innerO = cellPx * 0.37f
    val shadowOffsetX = maxOf(1f, cellPx * 0.032f)
    val shadowOffsetY = maxOf(1.3f, cellPx * 0.050f)
    drawPath(buildOctagonPath(cx + shadowOffsetX, cy + shadowOffsetY, outerR), Color.Black.copy(alpha = 0.18f))
    drawPath(buildOctagonPath(cx, cy, outerR), CampfireWoodDeep)
    drawPath(buildOctagonPath(cx, cy, innerO), CampfireWoodHeartwood)
    val pitSize = cellPx * 0.46f
    val pitLeft = cx - pitSize / 2f
    val pitTop = cy - pitSize / 2f
    val pitCorner = cellPx * 0.06f
    drawRoundRect(
        color = CampfireWoodVortex,
        topLeft = Offset(pitLeft, pitTop),
        size = Size(pitSize, pitSize),
        cornerRadius = CornerRadius(pitCorner, pitCorner),
    )
    drawRoundRect(
        color = CampfireWoodCore,
        topLeft = Offset(pitLeft, pitTop),
        size = Size(pitSize, pitSize),
        cornerRadius = CornerRadius(pitCorner, pitCorner),
        style = Stroke(width = maxOf(1f, cellPx * 0.042f)),
    )
    val barHalf = pitSize * 0.42f
    val barStroke = maxOf(1.2f, cellPx * 0.056f)
    // The bars sit at the pit's center and a quarter of the pit above and below it, and each spans
    // 84% of the pit's width. With a 50 px cell the pit is 23 px, so the bars sit at −5.75, 0 and
    // +5.75 px and are about 19.3 px long.
    for (offset in floatArrayOf(-pitSize * 0.25f, 0f, pitSize * 0.25f)) {
        drawLine(
            color = CampfireWoodHeartwood,
            start = Offset(cx - barHalf, cy + offset),
            end = Offset(cx + barHalf, cy + offset),
            strokeWidth = barStroke,
            cap = StrokeCap.Round,
        )
    }
}

/**
 * Fills a 0.84-cell heartwood square over its shadow and rings it with a dark border. Inside it
 * draws a diamond with a translucent fill and a round-joined core outline, plus a vertical glint
 * covering 78% of the diamond's height.
 */
fun DrawScope.drawPrismBoardTile(center: Offset, cellPx: Float) {
    val cx = center.x
    val cy = center.y
    val size = cellPx * 0.84f
    val left = cx - size / 2f
    val top = cy - size / 2f
    val corner = cellPx * 0.16f
    val shadowOffsetX = maxOf(1f, cellPx * 0.032f)
    val shadowOffsetY = maxOf(1.3f, cellPx * 0.050f)
    drawRoundRect(
        color = Color.Black.copy(alpha = 0.16f),
        topLeft = Offset(left + shadowOffsetX, top + shadowOffsetY),
        size = Size(size, size),
        cornerRadius = CornerRadius(corner, corner),
    )
    drawRoundRect(
        color = CampfireWoodHeartwood,
        topLeft = Offset(left, top),
        size = Size(size, size),
        cornerRadius = CornerRadius(corner, corner),
    )
    // The stroke straddles the square's edge, so half its width falls outside the fill. With a 40
    // px cell the stroke is 3.8 px, and 1.9 px of it lies beyond the filled area.
    drawRoundRect(
        color = CampfireWoodDeep,
        topLeft = Offset(left, top),
        size = Size(size, size),
        cornerRadius = CornerRadius(corner, corner),
        style = Stroke(width = maxOf(1.8f, cellPx * 0.095f)),
    )
    val r = cellPx * 0.28f
    val diamond = Path().apply {
        moveTo(cx, cy - r)
        lineTo(cx + r, cy)
        lineTo(cx, cy + r)
        lineTo(cx - r, cy)
        close()
    }
    drawPath(diamond, CampfireWoodMid.copy(alpha = 0.65f))
    drawPath(
        diamond,
        CampfireWoodCore,
        style = Stroke(width = maxOf(1.5f, cellPx * 0.072f), join = StrokeJoin.Round),
    )
    drawLine(
        color = CampfireWoodGlint.copy(alpha = 0.92f),
        start = Offset(cx, cy - r * 0.78f),
        end = Offset(cx, cy + r * 0.78f),
        strokeWidth = maxOf(1.2f, cellPx * 0.052f),
        cap = StrokeCap.Round,
    )
}

/**
 * Draws a filled disk of 0.41 cell, a ring of 0.38 cell × pulseScale, and a center glyph chosen by
 * pairId: 1 a circle, 2 a square, and any other value a triangle. Only the ring follows
 * pulseScale. Above about 1.079 (0.41 / 0.38) the ring's centerline moves outside the disk.
 */
fun DrawScope.drawPortalBoardTile(
    center: Offset,
    cellPx: Float,
    pairId: Int = 1,
    pulseScale: Float = 1f,
) {
    val cx = center.x
    val cy = center.y
    val ringOuter = cellPx * 0.41f
    val ringStroke = maxOf(1.8f, cellPx * 0.105f)
    drawCircle(
        color = CampfireWoodHeartwood,
        radius = ringOuter,
        center = Offset(cx, cy),
    )
    val glyphRadius = cellPx * 0.38f * pulseScale
    drawCircle(
        color = CampfireWoodDeep,
        radius = glyphRadius,
        center = Offset(cx, cy),
        style = Stroke(width = ringStroke),
    )
    when (pairId) {
        1 -> drawCircle(
            color = CampfireWoodCore,
            radius = cellPx * 0.17f,
            center = Offset(cx, cy),
        )
        2 -> {
            val sq = cellPx * 0.28f
            drawRect(
                color = CampfireWoodCore,
                topLeft = Offset(cx - sq / 2f, cy - sq / 2f),
                size = Size(sq, sq),
            )
        }
        else -> {
            // The base corners sit ±0.866 r (cos 30°) to the sides and 0.62 r below the center.
            // That is lower than the 0.5 r of an equilateral triangle, so the shape is slightly
            // taller.
            val tri = Path().apply {
                val r = cellPx * 0.21f
                moveTo(cx, cy - r)
                lineTo(cx + r * 0.866f, cy + r * 0.62f)
                lineTo(cx - r * 0.866f, cy + r * 0.62f)
                close()
            }
            drawPath(tri, CampfireWoodCore)
        }
    }
}

/**
 * Draws an optional hint halo, a shadow, a bark disk, a heartwood face, two faint growth rings and
 * a short highlight arc, then an arrow along the vector (activeDir.dCol, activeDir.dRow). The
 * shaft runs from 0.22 cell behind the center to 0.10 ahead of it, so it ends under the arrow
 * head.
 */
fun DrawScope.drawRotatorStumpBoardTile(
    center: Offset,
    cellPx: Float,
    activeDir: Direction = Direction.RIGHT,
    isHinted: Boolean = false,
) {
    val cx = center.x
    val cy = center.y
    val outerR = cellPx * 0.45f
    val innerR = cellPx * 0.355f

    // The halo is drawn first, so the stump covers its middle. Its radii of 0.52 and 0.49 cell
    // exceed half a cell, so the halo can spill past the cell's edge.
    if (isHinted) {
        drawCircle(
            color = TerracottaSelection.copy(alpha = 0.35f),
            radius = cellPx * 0.52f,
            center = Offset(cx, cy),
        )
        drawCircle(
            color = TerracottaSelection,
            radius = cellPx * 0.49f,
            center = Offset(cx, cy),
            style = Stroke(width = maxOf(2.2f, cellPx * 0.08f)),
        )
    }

    drawCircle(
        color = Color.Black.copy(alpha = 0.18f),
        radius = outerR,
        center = Offset(
            cx + maxOf(1f, cellPx * 0.03f),
            cy + maxOf(1.3f, cellPx * 0.05f),
        ),
    )
    drawCircle(
        color = StumpBarkBrown,
        radius = outerR,
        center = Offset(cx, cy),
    )
    drawCircle(
        color = StumpHeartwood,
        radius = innerR,
        center = Offset(cx, cy),
    )
    drawCircle(
        color = StumpRingBrown.copy(alpha = 0.55f),
        radius = innerR * 0.78f,
        center = Offset(cx, cy),
        style = Stroke(width = maxOf(0.8f, cellPx * 0.032f)),
    )
    drawCircle(
        color = StumpRingBrown.copy(alpha = 0.42f),
        radius = innerR * 0.52f,
        center = Offset(cx, cy),
        style = Stroke(width = maxOf(0.8f, cellPx * 0.028f)),
    )

    // The arc radius is 0.89 × 0.45 ≈ 0.40 cell, between the heartwood edge (0.355) and the bark
    // edge. Compose measures angles clockwise from the positive x axis, so −65° to −10° spans the
    // upper right.
    val arcRadius = outerR * 0.89f
    drawArc(
        color = CampfireWoodHeartwood.copy(alpha = 0.88f),
        startAngle = -65f,
        sweepAngle = 55f,
        useCenter = false,
        topLeft = Offset(cx - arcRadius, cy - arcRadius),
        size = Size(arcRadius * 2f, arcRadius * 2f),
        style = Stroke(width = maxOf(1f, cellPx * 0.038f), cap = StrokeCap.Round),
    )

    val arrowShaftStart = Offset(
        cx - activeDir.dCol * cellPx * 0.22f,
        cy - activeDir.dRow * cellPx * 0.22f,
    )
    val arrowShaftEnd = Offset(
        cx + activeDir.dCol * cellPx * 0.10f,
        cy + activeDir.dRow * cellPx * 0.10f,
    )
    drawLine(
        color = StumpCarvedArrow,
        start = arrowShaftStart,
        end = arrowShaftEnd,
        strokeWidth = maxOf(1.8f, cellPx * 0.105f),
        cap = StrokeCap.Round,
    )

    // The arrow head is anchored 0.12 cell along the vector. Its tip is 0.185 cell farther out and
    // its back 0.1184 cell nearer in: with dCol 1 and dRow 0, the tip lands at cx + 0.305 cell and
    // the back at cx + 0.0016 cell. Any vector longer than one scales these distances.
    val tipX = cx + activeDir.dCol * cellPx * 0.12f + activeDir.dCol * (cellPx * 0.74f) * 0.25f
    val tipY = cy + activeDir.dRow * cellPx * 0.12f + activeDir.dRow * (cellPx * 0.74f) * 0.25f
    val backX = cx + activeDir.dCol * cellPx * 0.12f - activeDir.dCol * (cellPx * 0.74f) * 0.16f
    val backY = cy + activeDir.dRow * cellPx * 0.12f - activeDir.dRow * (cellPx * 0.74f) * 0.16f
    // (−dRow, dCol) is the direction vector turned 90°. The two base corners sit 0.1628 cell (0.74
    // × 0.22) to either side of the back point along it.
    val perpX = -activeDir.dRow.toFloat()
    val perpY = activeDir.dCol.toFloat()
    val halfW = cellPx * 0.74f * 0.22f
    val arrowHead = Path().apply {
        moveTo(tipX, tipY)
        lineTo(backX + perpX * halfW, backY + perpY * halfW)
        lineTo(backX - perpX * halfW, backY - perpY * halfW)
        close()
    }
    drawPath(arrowHead, StumpCarvedArrow)
}

/**
 * Has no shadow. It draws a 0.86-cell fog square with a shimmer circle up and to the left, then a
 * translucent outline, an S-shaped swirl, and a short line near the bottom.
 */
fun DrawScope.drawMorningFogBadgeTile(center: Offset, cellPx: Float) {
    val cx = center.x
    val cy = center.y
    val size = cellPx * 0.86f
    val left = cx - size / 2f
    val top = cy - size / 2f
    val corner = cellPx * 0.18f
    drawRoundRect(
        color = MorningFogFill,
        topLeft = Offset(left, top),
        size = Size(size, size),
        cornerRadius = CornerRadius(corner, corner),
    )
    drawCircle(
        color = MorningFogShimmer.copy(alpha = 0.72f),
        radius = cellPx * 0.24f,
        center = Offset(cx - cellPx * 0.12f, cy - cellPx * 0.10f),
    )
    drawRoundRect(
        color = MorningFogSwirl.copy(alpha = 0.65f),
        topLeft = Offset(left, top),
        size = Size(size, size),
        cornerRadius = CornerRadius(corner, corner),
        style = Stroke(width = maxOf(1f, cellPx * 0.050f)),
    )
    val stroke = maxOf(1.3f, cellPx * 0.068f)
    // In cell units, the curve runs from (−0.26, +0.04) to (+0.26, −0.04). Its first control point
    // lies above the line and its second below, which bends it into an S. It is only stroked,
    // never filled.
    val swirl = Path().apply {
        moveTo(cx - cellPx * 0.26f, cy + cellPx * 0.04f)
        cubicTo(
            cx - cellPx * 0.08f, cy - cellPx * 0.20f,
            cx + cellPx * 0.10f, cy + cellPx * 0.20f,
            cx + cellPx * 0.26f, cy - cellPx * 0.04f,
        )
    }
    drawPath(swirl, MorningFogSwirl, style = Stroke(width = stroke, cap = StrokeCap.Round))
    drawLine(
        color = MorningFogSwirl.copy(alpha = 0.75f),
        start = Offset(cx - cellPx * 0.16f, cy + cellPx * 0.22f),
        end = Offset(cx + cellPx * 0.15f, cy + cellPx * 0.22f),
        strokeWidth = maxOf(1f, stroke * 0.85f),
        cap = StrokeCap.Round,
    )
}

/**
 * The label defaults to variation.title, and passing null adds no semantics node. On the white
 * plate, the box is clipped to 4 dp corners and padded by 1.5 dp per side, so the default 18 dp
 * badge draws in 15 dp.
 */
@Composable
fun CellVariationBadge(
    variation: CellVariation,
    size: Dp = 18.dp,
    onWhitePlate: Boolean = true,
    contentDescription: String? = variation.title,
    modifier: Modifier = Modifier,
) {
    // semantics applied BEFORE size so the semantics node wraps the sized+drawn node.
    val labelledModifier = if (contentDescription != null) {
        modifier.semantics {
            this.contentDescription = contentDescription
            role = Role.Image
        }
    } else {
        modifier
    }
    val tile = if (onWhitePlate) {
        labelledModifier
            .size(size)
            .clip(RoundedCornerShape(4.dp))
            .background(BoardPlayableWhite)
            .padding(1.5.dp)
    } else {
        labelledModifier.size(size)
    }
    Box(
        modifier = tile,
        contentAlignment = Alignment.Center
    ) {
        androidx.compose.foundation.Canvas(modifier = Modifier.fillMaxSize()) {
            // Using the shorter side keeps every drawing inside a non-square area, and the icon is
            // centered in the longer side.
            val cellPx = minOf(this.size.width, this.size.height)
            val center = Offset(this.size.width / 2f, this.size.height / 2f)
            when (variation) {
                // NONE gets a plain tile of 0.78 cell: a heartwood fill, then a dark outline on
                // the same rectangle.
                CellVariation.NONE -> {
                    val tilePx = cellPx * 0.78f
                    drawRoundRect(
                        color = CampfireWoodHeartwood,
                        topLeft = Offset(
                            center.x - tilePx / 2f,
                            center.y - tilePx / 2f,
                        ),
                        size = Size(tilePx, tilePx),
                        cornerRadius = CornerRadius(cellPx * 0.14f, cellPx * 0.14f),
                    )
                    drawRoundRect(
                        color = CampfireWoodDeep,
                        topLeft = Offset(
                            center.x - tilePx / 2f,
                            center.y - tilePx / 2f,
                        ),
                        size = Size(tilePx, tilePx),
                        cornerRadius = CornerRadius(cellPx * 0.14f, cellPx * 0.14f),
                        style = Stroke(width = maxOf(1.3f, cellPx * 0.08f)),
                    )
                }
                CellVariation.DRAIN -> drawDrainBoardTile(center, cellPx)
                CellVariation.PRISM -> drawPrismBoardTile(center, cellPx)
                // Each drawer runs with its defaults: the stump arrow follows Direction.RIGHT with
                // no hint, the portal uses pairId 1 with no pulse, and the mirror uses
                // FORWARD_SLASH.
                CellVariation.ROTATOR_STUMP -> drawRotatorStumpBoardTile(center, cellPx)
                CellVariation.PORTAL -> drawPortalBoardTile(center, cellPx)
                CellVariation.MIRROR -> drawMirrorBoardTile(center, cellPx)
                CellVariation.FOG -> drawMorningFogBadgeTile(center, cellPx)
            }
        }
    }
}
