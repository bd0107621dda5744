package com.quaratec.aa.ui.components

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import com.quaratec.aa.ui.screens.AsiaHimalayanSceneConfig

/**
 * World x 0.5 always lands at the canvas centre, and visibleWorldWidthFrac zooms around it. For
 * example, frac 0.5, width 1000 and x 0.75 give (0.5 + 0.25 / 0.5) * 1000 = 1000. A frac of zero
 * divides by zero.
 */
fun worldXToCanvas(
    visibleWorldWidthFrac: Float,
    widthF: Float,
    worldXFrac: Float
): Float = (0.5f + (worldXFrac - 0.5f) / visibleWorldWidthFrac) * widthF

/**
 * World y equal to 0.17934783 maps to 0 and 0.17934783 + 0.6706522 maps to heightF. Anything
 * outside that band lands off canvas.
 */
fun worldYToCanvas(
    config: AsiaHimalayanSceneConfig,
    heightF: Float,
    worldYFrac: Float
): Float = ((worldYFrac - 0.17934783f) / 0.6706522f) * heightF

/**
 * This uses the same scale as worldXToCanvas without the centring shift, so widths agree with
 * differences of converted x values.
 */
fun worldWidthToCanvas(
    visibleWorldWidthFrac: Float,
    widthF: Float,
    worldWidthFrac: Float
): Float = widthF * (worldWidthFrac / visibleWorldWidthFrac)

/**
 * This uses the same divisor as worldYToCanvas without the offset, so heights agree with
 * differences of converted y values.
 */
fun worldHeightToCanvas(
    config: AsiaHimalayanSceneConfig,
    heightF: Float,
    worldHeightFrac: Float
): Float = worldHeightFrac / 0.6706522f * heightF

private fun DrawScope.drawVerticalHazeVeil(
    topY: Float,
    bottomY: Float,
    hazeColor: Color,
    peakAlpha: Float,
    widthF: Float
) {
    // Both ends fade to transparent so the veil has no hard edge. The alpha peaks at 46% of the
    // span and drops to 48% of the peak by 82%.
    drawRect(
        brush = Brush.verticalGradient(
            0f to Color.Transparent,
            0.46f to hazeColor.copy(alpha = peakAlpha),
            0.82f to hazeColor.copy(alpha = peakAlpha * 0.48f),
            1f to Color.Transparent,
            startY = topY,
            endY = bottomY
        ),
        topLeft = Offset(0f, topY),
        size = Size(widthF, (bottomY - topY).coerceAtLeast(1f))
    )
}

private fun DrawScope.drawBambooGrove(
    centerX: Float,
    bottomY: Float,
    width: Float,
    height: Float,
    culmLit: Color,
    culmShadow: Color,
    nodeColor: Color,
    leafLit: Color,
    leafShadow: Color,
    culmCount: Int
) {
    // The shadow is drawn first so the culms paint over it.
    drawPropGroundShadow(centerX, bottomY, 0.48f * width, 0.11f * width)
    // Each entry is base shift, length scale and lean, as fractions of width or height. A negative
    // culmCount makes take throw, and counts above 6 still give six culms.
    val culms = listOf(
        Triple(-0.34f, 0.78f, -0.10f),
        Triple(-0.20f, 0.94f, -0.05f),
        Triple(-0.06f, 1.0f, 0.04f),
        Triple(0.09f, 0.90f, 0.09f),
        Triple(0.22f, 0.84f, 0.14f),
        Triple(0.35f, 0.70f, 0.18f)
    ).take(culmCount)

    culms.forEachIndexed { index, (baseShiftFrac, lengthScale, lean) ->
        val baseX = centerX + width * baseShiftFrac
        val topY = bottomY - height * lengthScale
        val tipX = baseX + width * lean
        val curveControlX = baseX + width * lean * 0.36f
        val curveControlY = bottomY - height * lengthScale * 0.52f
        // The width narrows by 0.2% of width per culm, with a 3.2 px floor. With width 200, culm 0
        // is 8 px and culm 5 is 6 px.
        val culmWidth = ((0.040f - 0.002f * index) * width).coerceAtLeast(3.2f)
        val segments = 6
        // The curve is drawn as six straight segments. Butt caps make them meet without
        // overlapping bulges.
        repeat(segments) { segmentIndex ->
            val t0 = segmentIndex / segments.toFloat()
            val t1 = (segmentIndex + 1) / segments.toFloat()
            val p0 = evalQuadBezier(Offset(baseX, bottomY), Offset(curveControlX, curveControlY), Offset(tipX, topY), t0)
            val p1 = evalQuadBezier(Offset(baseX, bottomY), Offset(curveControlX, curveControlY), Offset(tipX, topY), t1)
            // The taper uses the segment start, so the last segment is about 73% of the base
            // width.
            val segmentWidth = culmWidth * (1f - 0.32f * t0)
            drawLine(
                color = if (index % 2 == 0) culmShadow else culmLit,
                start = p0,
                end = p1,
                strokeWidth = segmentWidth,
                cap = StrokeCap.Butt
            )
            drawLine(
                color = culmLit.copy(alpha = 0.75f),
                start = Offset(p0.x - segmentWidth * 0.22f, p0.y),
                end = Offset(p1.x - segmentWidth * 0.22f, p1.y),
                strokeWidth = (segmentWidth * 0.34f).coerceAtLeast(1.2f),
                cap = StrokeCap.Butt
            )
            // Segment 0 starts at the ground, so it gets no node band.
            if (segmentIndex > 0) {
                drawLine(
                    color = nodeColor,
                    start = Offset(p0.x - segmentWidth * 0.65f, p0.y),
                    end = Offset(p0.x + segmentWidth * 0.65f, p0.y),
                    strokeWidth = (segmentWidth * 0.28f).coerceAtLeast(1.4f),
                    cap = StrokeCap.Round
                )
            }
            // Leaves grow only from segment 2 upward. The sign flips with both segment and culm so
            // neighbouring sprays point opposite ways.
            if (segmentIndex >= 2) {
                val leafLength = height * (0.14f + (segmentIndex % 2) * 0.02f)
                val spreadSign = if ((segmentIndex + index) % 2 == 0) 1f else -1f
                drawBambooLeafSpray(p0, spreadSign, leafLength, leafLit, leafShadow)
            }
        }
        drawBambooLeafSpray(
            origin = Offset(tipX, topY),
            direction = if (index % 2 == 0) -0.8f else 0.8f,
            length = height * 0.16f,
            litColor = leafLit,
            shadowColor = leafShadow
        )
    }
}

private fun DrawScope.drawBambooLeafSpray(
    origin: Offset,
    direction: Float,
    length: Float,
    litColor: Color,
    shadowColor: Color
) {
    // The direction sign mirrors the spray, and its magnitude scales the angles, so 0.8 gives
    // 14.4, 30.4 and 46.4 degrees.
    listOf(18f, 38f, 58f).forEachIndexed { leafIndex, degrees ->
        val radians = Math.toRadians((degrees * direction).toDouble())
        val deltaX = kotlin.math.sin(radians).toFloat() * length * (1f - leafIndex * 0.1f)
        // Shallow leaves rise slightly and steep ones droop. At 18 degrees deltaY is about -0.03
        // length, and at 58 degrees about +0.16 length.
        val deltaY = (-kotlin.math.cos(radians).toFloat() * length * 0.45f) + length * 0.4f
        val tip = Offset(origin.x + deltaX, origin.y + deltaY)
        val mid = Offset(
            x = origin.x + deltaX * 0.55f,
            y = origin.y + deltaY * 0.25f - length * 0.08f
        )
        val leafWidth = length * 0.11f
        val path = Path().apply {
            moveTo(origin.x, origin.y)
            quadraticBezierTo(mid.x, mid.y - leafWidth, tip.x, tip.y)
            quadraticBezierTo(mid.x, mid.y + leafWidth * 0.7f, origin.x, origin.y)
            close()
        }
        // The innermost leaf takes the shadow colour so the spray reads as layered.
        drawPath(path, if (leafIndex == 0) shadowColor else litColor)
    }
}

private fun DrawScope.drawHimalayanConifer(
    centerX: Float,
    bottomY: Float,
    width: Float,
    height: Float,
    litColor: Color,
    shadowColor: Color,
    trunkColor: Color
) {
    drawPropGroundShadow(centerX, bottomY, width * 0.42f, width * 0.10f)
    drawLine(
        color = trunkColor,
        start = Offset(centerX, bottomY),
        end = Offset(centerX, bottomY - height * 0.30f),
        strokeWidth = (0.09f * width).coerceAtLeast(3.5f),
        cap = StrokeCap.Butt
    )

    // Each entry is bottom, top and width fraction. Tiers overlap, for example 0.32 against 0.42,
    // and are drawn bottom up so higher tiers cover lower ones.
    val tiers = listOf(
        Triple(0.16f, 0.42f, 0.98f),
        Triple(0.32f, 0.58f, 0.84f),
        Triple(0.48f, 0.74f, 0.68f),
        Triple(0.64f, 0.88f, 0.50f),
        Triple(0.79f, 1.0f, 0.30f)
    )
    tiers.forEachIndexed { index, (tierStartFrac, tierTopFrac, widthFrac) ->
        val tierBottomY = bottomY - tierStartFrac * height
        val tierTopY = bottomY - tierTopFrac * height
        val halfWidth = width * 0.50f * widthFrac
        // The apex shifts by ±6% of half width, alternating per tier, so the tips don't stack in a
        // straight line.
        val drift = if (index % 2 == 0) -halfWidth * 0.06f else halfWidth * 0.06f
        val boughPath = Path().apply {
            moveTo(centerX + drift, tierTopY)
            cubicTo(
                centerX + halfWidth * 0.42f,
                tierTopY + (tierBottomY - tierTopY) * 0.45f,
                centerX + halfWidth * 0.86f,
                tierBottomY - (tierBottomY - tierTopY) * 0.10f,
                centerX + halfWidth,
                tierBottomY + height * 0.02f
            )
            quadraticBezierTo(
                centerX + halfWidth * 0.45f,
                tierBottomY - height * 0.03f,
                centerX,
                tierBottomY - height * 0.01f
            )
            quadraticBezierTo(
                centerX - halfWidth * 0.45f,
                tierBottomY - height * 0.03f,
                centerX - halfWidth,
                tierBottomY + height * 0.02f
            )
            cubicTo(
                centerX - halfWidth * 0.84f,
                tierBottomY - (tierBottomY - tierTopY) * 0.12f,
                centerX - halfWidth * 0.40f,
                tierTopY + (tierBottomY - tierTopY) * 0.45f,
                centerX + drift,
                tierTopY
            )
            close()
        }
        drawPath(boughPath, shadowColor)

        // The lit lobe covers only the left side of the tier, over the full shadow silhouette.
        val litLobePath = Path().apply {
            moveTo(centerX + drift, tierTopY)
            cubicTo(
                centerX - halfWidth * 0.40f,
                tierTopY + (tierBottomY - tierTopY) * 0.45f,
                centerX - halfWidth * 0.84f,
                tierBottomY - (tierBottomY - tierTopY) * 0.12f,
                centerX - halfWidth,
                tierBottomY + height * 0.02f
            )
            quadraticBezierTo(
                centerX - halfWidth * 0.38f,
                tierBottomY - height * 0.04f,
                centerX + halfWidth * 0.12f,
                tierBottomY - height * 0.03f
            )
            cubicTo(
                centerX + halfWidth * 0.06f,
                tierTopY + (tierBottomY - tierTopY) * 0.48f,
                centerX + drift,
                tierTopY + (tierBottomY - tierTopY) * 0.20f,
                centerX + drift,
                tierTopY
            )
            close()
        }
        drawPath(litLobePath, litColor)
    }
}

private fun DrawScope.drawRhododendronShrub(
    centerX: Float,
    bottomY: Float,
    width: Float,
    height: Float,
    leafLit: Color,
    leafShadow: Color,
    flowerBright: Color,
    flowerDeep: Color,
    trunkColor: Color
) {
    drawPropGroundShadow(centerX, bottomY, width * 0.46f, width * 0.11f)
    drawLine(
        color = trunkColor,
        start = Offset(centerX, bottomY),
        end = Offset(centerX - width * 0.18f, bottomY - height * 0.42f),
        strokeWidth = (0.045f * width).coerceAtLeast(2.2f),
        cap = StrokeCap.Round
    )
    drawLine(
        color = trunkColor,
        start = Offset(centerX, bottomY),
        end = Offset(centerX + width * 0.16f, bottomY - height * 0.46f),
        strokeWidth = (0.045f * width).coerceAtLeast(2.2f),
        cap = StrokeCap.Round
    )

    // Each entry is x offset, y offset and a width-to-height size pair. Negative y fractions sit
    // above the base.
    listOf(
        Triple(-0.24f, -0.34f, 0.50f to 0.46f),
        Triple(0.24f, -0.32f, 0.50f to 0.46f),
        Triple(0.00f, -0.52f, 0.60f to 0.54f)
    ).forEach { (offsetXFrac, offsetYFrac, sizeFracPair) ->
        val foliageX = centerX + width * offsetXFrac
        val foliageY = bottomY + height * offsetYFrac
        val foliageWidth = width * sizeFracPair.first
        val foliageHeight = height * sizeFracPair.second
        drawOval(
            color = leafShadow,
            topLeft = Offset(foliageX - foliageWidth * 0.5f, foliageY - foliageHeight * 0.4f),
            size = Size(foliageWidth, foliageHeight * 0.88f)
        )
        // The lit oval is smaller and raised, so a rim of shadow shows below it.
        drawOval(
            color = leafLit,
            topLeft = Offset(foliageX - foliageWidth * 0.44f, foliageY - foliageHeight * 0.54f),
            size = Size(foliageWidth * 0.88f, foliageHeight * 0.72f)
        )
    }

    // Trusses are drawn after the foliage so the flowers sit on top.
    listOf(
        Triple(-0.22f, -0.54f, 0.16f),
        Triple(-0.02f, -0.74f, 0.19f),
        Triple(0.20f, -0.50f, 0.17f),
        Triple(-0.10f, -0.38f, 0.14f),
        Triple(0.12f, -0.66f, 0.15f)
    ).forEach { (offsetXFrac, offsetYFrac, radiusFrac) ->
        val trussX = centerX + width * offsetXFrac
        val trussY = bottomY + height * offsetYFrac
        val trussRadius = width * radiusFrac
        drawCircle(
            color = flowerDeep,
            radius = trussRadius,
            center = Offset(trussX, trussY + trussRadius * 0.12f)
        )
        drawCircle(
            color = flowerBright,
            radius = trussRadius * 0.78f,
            center = Offset(trussX - trussRadius * 0.14f, trussY - trussRadius * 0.10f)
        )
        drawCircle(
            color = Color(0xFFFFD8A8).copy(alpha = 0.75f),
            radius = (trussRadius * 0.18f).coerceAtLeast(1.2f),
            center = Offset(trussX - trussRadius * 0.10f, trussY - trussRadius * 0.14f)
        )
    }
}

/**
 * This is a standard quadratic Bézier: t = 0 returns a and t = 1 returns c.
 */
private fun evalQuadBezier(a: Offset, b: Offset, c: Offset, t: Float): Offset {
    val oneMinusT = 1f - t
    return Offset(
        oneMinusT * oneMinusT * a.x + 2f * oneMinusT * t * b.x + t * t * c.x,
        oneMinusT * oneMinusT * a.y + 2f * oneMinusT * t * b.y + t * t * c.y
    )
}
