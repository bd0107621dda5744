package com.quaratec.aa.ui.components

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import com.quaratec.aa.ui.screens.SouthAmericaSceneConfig
import kotlin.math.cos
import kotlin.math.sin

private fun DrawScope.drawOrganicCanopyCluster(
    cx: Float,
    cy: Float,
    w: Float,
    h: Float,
    deep: Color,
    main: Color,
    light: Color,
) {
    // Multiple overlapping ellipses give a natural crown instead of one flat slab.
    val puffs = listOf(
        Triple(-0.32f, 0.14f, Pair(0.46f, 0.70f)),
        Triple(0.30f, 0.12f, Pair(0.48f, 0.72f)),
        Triple(-0.08f, -0.08f, Pair(0.56f, 0.90f)),
        Triple(0.14f, -0.02f, Pair(0.44f, 0.78f)),
    )
    // Each puff paints all three layers before the next puff starts, so later puffs cover earlier
    // highlights. List order decides which lobes look in front.
    for ((dx, dy, size) in puffs) {
        val px = cx + dx * w
        val py = cy + dy * h
        val pw = size.first * w
        val ph = size.second * h
        drawOval(deep, Offset(px - pw * 0.50f, py - ph * 0.42f), Size(pw, ph * 0.92f))
        drawOval(main, Offset(px - pw * 0.45f, py - ph * 0.55f), Size(pw * 0.90f, ph * 0.80f))
        drawOval(light.copy(alpha = 0.82f), Offset(px - pw * 0.34f, py - ph * 0.58f), Size(pw * 0.68f, ph * 0.46f))
    }
}

private fun DrawScope.drawDetailedRainforestPalm(
    baseX: Float,
    bottomY: Float,
    xOffset: Float,
    height: Float,
    lit: Color,
    shadow: Color,
    trunk: Color,
    isFront: Boolean,
) {
    // The crown sits shifted sideways by xOffset from the trunk base.
    val topX = baseX + xOffset
    val topY = bottomY - height * 0.80f

    val baseRadiusX = height * 0.24f
    // The ground shadow is painted first so the trunk and fronds cover it.
    drawPropGroundShadow(baseX, bottomY, radiusX = baseRadiusX, radiusY = baseRadiusX * 0.26f)

    // The floor keeps short palms visible. At height 50, 1.8 would become 3.5.
    val trunkW = (height * 0.036f).coerceAtLeast(3.5f)
    val trunkWTop = (height * 0.018f).coerceAtLeast(2.0f)
    val bent = Path().apply {
        moveTo(baseX - trunkW, bottomY)
        // Both control points sit 0.35 of xOffset across, so the trunk curves smoothly into the
        // shifted crown.
        quadraticBezierTo(baseX + xOffset * 0.35f - trunkW * 0.6f, bottomY - height * 0.42f, topX - trunkWTop, topY)
        lineTo(topX + trunkWTop, topY)
        quadraticBezierTo(baseX + xOffset * 0.35f + trunkW * 0.7f, bottomY - height * 0.42f, baseX + trunkW, bottomY)
        close()
    }
    drawPath(bent, trunk)

    // Hanging vine with small leaves splits the trunk silhouette a bit.
    if (isFront) {
        val vineTop = Offset(topX + height * 0.06f, topY + height * 0.03f)
        val vineBot = Offset(topX + height * 0.14f, bottomY - height * 0.24f)
        val vine = Path().apply {
            moveTo(vineTop.x, vineTop.y)
            cubicTo(
                vineTop.x + height * 0.11f, vineTop.y + height * 0.18f,
                vineTop.x - height * 0.04f, vineTop.y + height * 0.38f,
                vineBot.x, vineBot.y,
            )
        }
        drawPath(vine, shadow, style = Stroke(width = 2.4f, cap = StrokeCap.Round))
        for ((i, t) in listOf(0.28f, 0.54f, 0.80f).withIndex()) {
            // Leaves alternate 3 px either side of the vine line.
            val lx = vineTop.x + (vineBot.x - vineTop.x) * t + if (i % 2 == 0) 3f else -3f
            val ly = vineTop.y + (vineBot.y - vineTop.y) * t
            drawOval(lit, Offset(lx - 4f, ly - 3f), Size(8f, 6f))
        }
    }

    val frondLen = height * 0.44f
    val crownCenter = Offset(topX, topY)
    // Back fan first (darker), then a brighter front ring for depth.
    for (angle in listOf(-140f, -95f, 88f, 138f)) {
        drawFilledPalmFrond(crownCenter, angle, frondLen * 0.92f, shadow)
    }
    for (angle in listOf(-52f, -15f, 38f)) {
        drawFilledPalmFrond(crownCenter, angle, frondLen, lit)
    }
}

private fun DrawScope.drawFilledPalmFrond(
    origin: Offset,
    angleDegrees: Float,
    length: Float,
    color: Color,
) {
    val rad = Math.toRadians(angleDegrees.toDouble())
    // Angle 0 points straight up; positive angles turn clockwise.
    val dirX = sin(rad).toFloat()
    val dirY = (-cos(rad)).toFloat()
    val droop = length * 0.28f
    val endX = origin.x + dirX * length
    // Canvas y grows downward, so adding droop bends every tip down whatever the angle.
    val endY = origin.y + dirY * length + droop
    val midX = origin.x + dirX * length * 0.56f
    // Lifting the midpoint by 0.08 of the length arches the frond before it droops.
    val midY = origin.y + dirY * length * 0.56f - length * 0.08f

    // (perpX, perpY) is dir rotated 90 degrees. The outward curve bulges widthF to one side and
    // the return curve bulges 0.72 of that to the other, so the leaf is lopsided.
    val perpX = -dirY
    val perpY = dirX
    val widthF = length * 0.22f

    val leaf = Path().apply {
        moveTo(origin.x, origin.y)
        quadraticBezierTo(midX + perpX * widthF, midY + perpY * widthF, endX, endY)
        quadraticBezierTo(midX - perpX * widthF * 0.72f, midY - perpY * widthF * 0.72f, origin.x, origin.y)
        close()
    }
    drawPath(leaf, color)
}

private fun DrawScope.drawHeliconiaCluster(
    centerX: Float,
    bottomY: Float,
    w: Float,
    h: Float,
    leafLit: Color,
    leafShadow: Color,
    flowerBright: Color,
    flowerDeep: Color,
) {
    drawPropGroundShadow(centerX, bottomY, radiusX = w * 0.44f, radiusY = w * 0.12f)

    for ((dx, dy, c) in listOf(
        Triple(-w * 0.34f, -h * 0.58f, leafShadow),
        Triple(w * 0.32f, -h * 0.55f, leafShadow),
        Triple(-w * 0.14f, -h * 0.80f, leafLit),
        Triple(w * 0.16f, -h * 0.74f, leafLit),
    )) {
        val leaf = Path().apply {
            moveTo(centerX, bottomY)
            quadraticBezierTo(centerX + dx * 0.90f, bottomY + dy * 0.45f, centerX + dx, bottomY + dy)
            quadraticBezierTo(centerX + dx * 0.25f, bottomY + dy * 0.85f, centerX, bottomY)
            close()
        }
        drawPath(leaf, c)
    }

    // Upright flower spikes rising out of the leaf clump.
    for ((i, stemX) in listOf(-w * 0.16f, 0f, w * 0.18f).withIndex()) {
        val tipX = centerX + stemX
        val tipY = bottomY - h * listOf(0.68f, 0.86f, 0.62f)[i]
        drawLine(
            leafLit,
            Offset(centerX + stemX * 0.30f, bottomY),
            Offset(tipX, tipY),
            strokeWidth = 2.6f,
            cap = StrokeCap.Round,
        )
        val bractH = h * 0.14f
        for (b in 0..2) {
            // Each bract steps down 0.9 of its height, so neighbours overlap slightly. Sides
            // alternate, and only the top bract uses flowerBright.
            val by = tipY + b * bractH * 0.9f
            val side = if (b % 2 == 0) 1f else -1f
            val bract = Path().apply {
                moveTo(tipX, by + bractH * 0.4f)
                lineTo(tipX + side * bractH * 1.15f, by - bractH * 0.25f)
                lineTo(tipX + side * bractH * 0.55f, by + bractH * 0.55f)
                close()
            }
            drawPath(bract, if (b == 0) flowerBright else flowerDeep)
        }
    }
}

private fun DrawScope.drawDetailedHighlandTuft(
    centerX: Float,
    bottomY: Float,
    w: Float,
    h: Float,
    lit: Color,
    shadow: Color,
) {
    drawPropGroundShadow(centerX, bottomY, radiusX = w * 0.42f, radiusY = w * 0.10f)
    // Blades fan out from a common base.
    for ((i, tip) in listOf(
        Pair(-0.50f, 0.62f),
        Pair(-0.32f, 0.88f),
        Pair(-0.12f, 1.00f),
        Pair(0.10f, 0.96f),
        Pair(0.30f, 0.85f),
        Pair(0.50f, 0.60f),
    ).withIndex()) {
        val tipX = centerX + tip.first * w
        val tipY = bottomY - tip.second * h
        val baseHalf = (w * 0.08f).coerceAtLeast(2.2f)
        // Bases spread only 0.18 of the tip spread, so all blades start from a narrow clump.
        val baseX = centerX + tip.first * w * 0.18f
        val blade = Path().apply {
            moveTo(baseX - baseHalf * 0.5f, bottomY)
            quadraticBezierTo(centerX + tip.first * w * 0.45f, bottomY - tip.second * h * 0.5f, tipX, tipY)
            quadraticBezierTo(centerX + tip.first * w * 0.55f, bottomY - tip.second * h * 0.45f, baseX + baseHalf * 0.5f, bottomY)
            close()
        }
        // Alternating lit and shadow keeps neighbouring blades distinguishable.
        drawPath(blade, if (i % 2 == 0) lit else shadow)
    }
}

private fun DrawScope.drawDetailedGnarledTree(
    centerX: Float,
    bottomY: Float,
    w: Float,
    h: Float,
    lit: Color,
    shadow: Color,
    trunk: Color,
) {
    drawPropGroundShadow(centerX, bottomY, radiusX = w * 0.42f, radiusY = w * 0.10f)
    val forkY = bottomY - h * 0.42f
    val trunkW = (w * 0.08f).coerceAtLeast(3.5f)
    drawPath(
        Path().apply {
            moveTo(centerX, bottomY)
            cubicTo(
                centerX - w * 0.1f, bottomY - h * 0.18f,
                centerX + w * 0.1f, bottomY - h * 0.30f,
                centerX - w * 0.02f, forkY,
            )
        },
        trunk,
        style = Stroke(width = trunkW, cap = StrokeCap.Round),
    )
    // Both branches start exactly at the trunk curve's end point, so there is no gap at the fork.
    drawLine(trunk, Offset(centerX - w * 0.02f, forkY), Offset(centerX - w * 0.24f, bottomY - h * 0.68f), strokeWidth = trunkW * 0.72f, cap = StrokeCap.Round)
    drawLine(trunk, Offset(centerX - w * 0.02f, forkY), Offset(centerX + w * 0.22f, bottomY - h * 0.64f), strokeWidth = trunkW * 0.72f, cap = StrokeCap.Round)
    for ((cx, cy, size) in listOf(
        Triple(centerX - w * 0.22f, bottomY - h * 0.72f, Pair(w * 0.46f, h * 0.24f)),
        Triple(centerX + w * 0.20f, bottomY - h * 0.68f, Pair(w * 0.48f, h * 0.25f)),
        Triple(centerX, bottomY - h * 0.86f, Pair(w * 0.56f, h * 0.28f)),
    )) {
        drawOval(shadow, Offset(cx - size.first * 0.50f, cy - size.second * 0.35f), Size(size.first, size.second * 0.85f))
        drawOval(lit, Offset(cx - size.first * 0.46f, cy - size.second * 0.55f), Size(size.first * 0.92f, size.second * 0.78f))
    }
}

/** Map a horizontal world fraction onto canvas px, zoomed about the centre by the visible world width. */
private fun worldXToCanvas(visibleWorldWidth: Float, widthF: Float, worldX: Float): Float {
    // Zooms about world x 0.5, which always maps to widthF / 2. With visibleWorldWidth 0.5, worldX
    // 0.25 maps to 0 and 0.75 maps to widthF. visibleWorldWidth must be non-zero.
    return (((worldX - 0.5f) / visibleWorldWidth) + 0.5f) * widthF
}

/** Map a vertical world fraction onto canvas px; world 0.179…0.850 spans the canvas height. */
private fun worldYToCanvas(config: SouthAmericaSceneConfig, heightF: Float, worldY: Float): Float {
    // Dividing by 0.6706522 after subtracting 0.17934783 maps worldY 0.17934783 to 0 and 0.85 to
    // heightF. For example, worldY 0.5147 lands at half the canvas height.
    val v = (worldY - 0.17934783f) / 0.6706522f
    return v * heightF
}

/** Map a width in 0..1 frame-x units onto canvas px. */
private fun worldWidthToCanvas(visibleWorldWidth: Float, widthF: Float, u: Float): Float {
    // Uses the same widthF / visibleWorldWidth scale as worldXToCanvas, so widths stay consistent
    // with mapped x positions.
    return widthF * (u / visibleWorldWidth)
}

/** Map a height in 0..1 frame-y units onto canvas px. */
private fun worldHeightToCanvas(config: SouthAmericaSceneConfig, heightF: Float, u: Float): Float {
    // Uses the same divisor as worldYToCanvas but no offset, so a height in world units matches
    // the distance between two mapped y positions.
    return heightF * (u / 0.6706522f)
}
