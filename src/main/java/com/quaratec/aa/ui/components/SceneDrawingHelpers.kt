/*
 * Compose DrawScope helpers that paint the layers of a scene: stars, clouds, a sun or moon, an
 * arched ground panel with a campfire, prop shadows, plus a color blend. Most fading follows one
 * pattern: do nothing at alpha ≤ 0.001, draw directly at ≥ 0.999, and otherwise draw into a
 * full-canvas saveLayer whose Paint carries the alpha, restoring in a finally block. The caller
 * passes world-to-canvas mapping lambdas that take fractions, so the helpers never compute that
 * mapping. The faded paths overwrite the alpha of the passed reusablePaint, so its alpha after a
 * call is whatever the last faded layer set.
 */
package com.quaratec.aa.ui.components

import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.Paint
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import com.quaratec.aa.ui.screens.WelcomeSceneConfig
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.sqrt

/**
 * Fading through a layer composites the block's output once, so shapes that overlap inside the
 * block do not double their transparency where they overlap, as they would if each shape carried
 * the alpha itself.
 */
inline fun DrawScope.withSceneLayerAlpha(
    alpha: Float,
    reusablePaint: Paint,
    block: DrawScope.() -> Unit
) {
    // Near-zero alpha skips the block entirely and near-one alpha skips the offscreen layer, so
    // the costly saveLayer is used only for real partial fades.
    if (alpha <= 0.001f) {
        return
    }
    if (alpha >= 0.999f) {
        block()
        return
    }

    reusablePaint.alpha = alpha.coerceIn(0f, 1f)
    drawContext.canvas.saveLayer(Rect(Offset.Zero, size), reusablePaint)
    // The finally block keeps each saveLayer paired with one restore even if the block throws, so
    // the canvas save stack stays balanced.
    try {
        block()
    } finally {
        drawContext.canvas.restore()
    }
}

/**
 * Builds a four-tip star from eight vertices: tips at outerRadius on the axes and notches on the
 * diagonals at (±innerRadius, ±innerRadius). With outerRadius 10, innerRadius is 2.8 and each
 * notch lies about 3.96 from the center.
 */
fun DrawScope.drawSceneSparkleStar(center: Offset, outerRadius: Float, color: Color) {
    val innerRadius = outerRadius * 0.28f
    val sparkle = Path().apply {
        moveTo(center.x, center.y - outerRadius)
        lineTo(center.x + innerRadius, center.y - innerRadius)
        lineTo(center.x + outerRadius, center.y)
        lineTo(center.x + innerRadius, center.y + innerRadius)
        lineTo(center.x, center.y + outerRadius)
        lineTo(center.x - innerRadius, center.y + innerRadius)
        lineTo(center.x - outerRadius, center.y)
        lineTo(center.x - innerRadius, center.y - innerRadius)
        close()
    }
    drawPath(sparkle, color)
}

/**
 * Draws every configured star at its mapped position, fading each one by its own alpha times
 * starAlpha rather than through a layer.
 */
fun DrawScope.drawSceneStarfield(
    starAlpha: Float,
    starColor: Color,
    worldXToCanvas: (Float) -> Float,
    worldYToCanvas: (Float) -> Float,
    worldHeightToCanvas: (Float) -> Float
) {
    if (starAlpha <= 0.001f) {
        return
    }

    WelcomeSceneConfig.stars.forEach { star ->
        val sx = worldXToCanvas(star.worldXFrac)
        val sy = worldYToCanvas(star.worldYFrac)
        // The 1 px floor keeps very small stars from vanishing on small canvases.
        val sr = worldHeightToCanvas(star.radiusFrac).coerceAtLeast(1f)
        // Stars whose center is more than two radii outside the canvas are culled on each axis.
        if (sx + (sr * 2f) < 0f || sx - (sr * 2f) > size.width) {
            return@forEach
        }
        if (sy + (sr * 2f) < 0f || sy - (sr * 2f) > size.height) {
            return@forEach
        }
        // For example, star.alpha 0.8 with starAlpha 0.5 gives 0.4.
        val alpha = (star.alpha * starAlpha).coerceIn(0f, 1f)
        if (star.isSparkle) {
            drawSceneSparkleStar(
                center = Offset(sx, sy),
                outerRadius = sr,
                color = starColor.copy(alpha = alpha)
            )
        } else {
            drawCircle(
                color = starColor.copy(alpha = alpha),
                radius = sr,
                center = Offset(sx, sy)
            )
        }
    }
}

/**
 * A cloud is a pill-shaped base plus three puffs. The base is 0.56 of the height, its corner
 * radius is half the base height so both ends are fully round, and its bottom sits at center.y +
 * height/2. With height 100, the base spans center.y - 6 to center.y + 50.
 */
fun DrawScope.drawSceneStylizedCloud(
    center: Offset,
    width: Float,
    height: Float,
    color: Color
) {
    val baseHeight = height * 0.56f
    val topY = center.y + (height * 0.5f) - baseHeight
    drawRoundRect(
        color = color,
        topLeft = Offset(center.x - (width * 0.5f), topY),
        size = Size(width, baseHeight),
        cornerRadius = CornerRadius(baseHeight * 0.5f, baseHeight * 0.5f)
    )
    // The largest puff reaches up to center.y - 0.48·height, so the whole cloud spans about one
    // height vertically.
    drawCircle(
        color = color,
        radius = height * 0.44f,
        center = Offset(center.x - (width * 0.04f), center.y - (height * 0.04f))
    )
    drawCircle(
        color = color,
        radius = height * 0.34f,
        center = Offset(center.x - (width * 0.24f), center.y + (height * 0.08f))
    )
    drawCircle(
        color = color,
        radius = height * 0.36f,
        center = Offset(center.x + (width * 0.21f), center.y + (height * 0.06f))
    )
}

/**
 * Draws four fixed clouds from inline specs, culling any whose center lies more than one full
 * cloud width outside the canvas horizontally.
 */
fun DrawScope.drawSceneFlankClouds(
    cloudAlpha: Float,
    cloudColor: Color,
    reusablePaint: Paint,
    worldXToCanvas: (Float) -> Float,
    worldYToCanvas: (Float) -> Float,
    worldWidthToCanvas: (Float) -> Float,
    worldHeightToCanvas: (Float) -> Float
) {
    if (cloudAlpha <= 0.001f) {
        return
    }
    // Every cloud is painted opaque, so overlapping puffs do not show darker seams; any partial
    // fade comes only from the layer below.
    val solidCloudColor = cloudColor.copy(alpha = 1f)

    // The opaque branch repeats the same specs and culling as the layered branch; the test below
    // is the negation of the early return used there, so both branches must be edited together.
    if (cloudAlpha >= 0.999f) {
        listOf(
            WelcomeSceneConfig.CloudSpec(0.13125f, 0.2521739f, 0.08625f, 0.036956523f),
            WelcomeSceneConfig.CloudSpec(0.309375f, 0.25652173f, 0.06f, 0.026086956f),
            WelcomeSceneConfig.CloudSpec(0.690625f, 0.25869566f, 0.0675f, 0.02826087f),
            WelcomeSceneConfig.CloudSpec(0.8875f, 0.29565218f, 0.08f, 0.032608695f)
        ).forEach { spec ->
            val x = worldXToCanvas(spec.worldXFrac)
            val y = worldYToCanvas(spec.worldYFrac)
            val w = worldWidthToCanvas(spec.worldWidthFrac)
            val h = worldHeightToCanvas(spec.worldHeightFrac)
            if (!(x + w < 0f) && !(x - w > size.width)) {
                drawSceneStylizedCloud(
                    center = Offset(x, y),
                    width = w,
                    height = h,
                    color = solidCloudColor
                )
            }
        }
        return
    }

    reusablePaint.alpha = cloudAlpha.coerceIn(0f, 1f)
    drawContext.canvas.saveLayer(Rect(Offset.Zero, size), reusablePaint)
    try {
        listOf(
            WelcomeSceneConfig.CloudSpec(0.13125f, 0.2521739f, 0.08625f, 0.036956523f),
            WelcomeSceneConfig.CloudSpec(0.309375f, 0.25652173f, 0.06f, 0.026086956f),
            WelcomeSceneConfig.CloudSpec(0.690625f, 0.25869566f, 0.0675f, 0.02826087f),
            WelcomeSceneConfig.CloudSpec(0.8875f, 0.29565218f, 0.08f, 0.032608695f)
        ).forEach { spec ->
            val x = worldXToCanvas(spec.worldXFrac)
            val y = worldYToCanvas(spec.worldYFrac)
            val w = worldWidthToCanvas(spec.worldWidthFrac)
            val h = worldHeightToCanvas(spec.worldHeightFrac)
            if (x + w < 0f || x - w > size.width) {
                return@forEach
            }
            drawSceneStylizedCloud(
                center = Offset(x, y),
                width = w,
                height = h,
                color = solidCloudColor
            )
        }
    } finally {
        drawContext.canvas.restore()
    }
}

/**
 * Draws a radial glow out to glowRadius, then the disc on top of the glow's center. The glow's
 * inner color starts at alpha 0.95 and ends at outerGlowColor with that color's own alpha. Moons
 * get three fixed-color craters placed as fractions of discRadius.
 */
fun DrawScope.drawSceneCelestialBody(
    center: Offset,
    discRadius: Float,
    glowRadius: Float,
    discColor: Color,
    innerGlowColor: Color,
    midGlowColor: Color,
    outerGlowColor: Color,
    isMoon: Boolean
) {
    drawCircle(
        brush = Brush.radialGradient(
            0f to innerGlowColor.copy(alpha = 0.95f),
            0.38f to innerGlowColor.copy(alpha = 0.78f),
            0.68f to midGlowColor.copy(alpha = 0.45f),
            1f to outerGlowColor,
            center = center,
            radius = glowRadius
        ),
        radius = glowRadius,
        center = center
    )

    drawCircle(
        color = discColor,
        radius = discRadius,
        center = center
    )

    if (isMoon) {
        val craterColor = Color(0xFFD0DCF2)
        drawCircle(
            color = craterColor,
            radius = discRadius * 0.22f,
            center = Offset(center.x - (discRadius * 0.3f), center.y - (discRadius * 0.2f))
        )
        drawCircle(
            color = craterColor,
            radius = discRadius * 0.14f,
            center = Offset(center.x + (discRadius * 0.34f), center.y + (discRadius * 0.24f))
        )
        drawCircle(
            color = craterColor,
            radius = discRadius * 0.11f,
            center = Offset(center.x + (discRadius * 0.12f), center.y - (discRadius * 0.42f))
        )
    }
}

/**
 * Draws an arched panel filling the bottom of the canvas, then a four-bitmap campfire standing on
 * the arch crest, each faded separately.
 */
fun DrawScope.drawCanonicalArchAndCampfire(
    creamPanelAlpha: Float,
    fireAlpha: Float,
    grassTopY: Float,
    archFillColor: Color,
    reusablePaint: Paint,
    fireShadowBitmap: ImageBitmap,
    fireFlameBitmap: ImageBitmap,
    fireLogsBitmap: ImageBitmap,
    fireStonesBitmap: ImageBitmap
) {
    val sceneWidth = size.width.coerceAtLeast(1f)
    val sceneHeight = size.height.coerceAtLeast(1f)
    val baseY = sceneHeight * 0.974f
    val targetCircleRise = sceneWidth * 0.104356f
    // The rise is capped at 78% of the gap between baseY and grassTopY, with a floor of 4% of the
    // height; if grassTopY is below baseY the gap is negative and the floor applies.
    val maxMeadowRise = ((baseY - grassTopY) * 0.78f).coerceAtLeast(sceneHeight * 0.04f)
    val archRise = min(targetCircleRise, maxMeadowRise)
    val centerX = sceneWidth * 0.5f
    // Circle through both edge points at baseY whose crest sits archRise above baseY.
    val circleRadius = ((centerX * centerX) + (archRise * archRise)) / (2f * archRise)
    // With a 1000×2000 canvas and a wide gap, archRise is 104.356, the radius is about 1250 and
    // centerY about 3093.6, so archTopY is about 1843.6 against a baseY of 1948.
    val centerY = baseY + (circleRadius - archRise)
    val archTopY = baseY - archRise

    // A local function gives the opaque and faded branches the same geometry.
    fun drawArchPath() {
        val arch = Path().apply {
            moveTo(0f, baseY)
            // About one segment per 4 px, clamped to 64–512; a 1000 px width gives 250 segments.
            val pathSegments = (sceneWidth / 4f).roundToInt().coerceIn(64, 512)
            for (i in 1..pathSegments) {
                val x = (i.toFloat() / pathSegments.toFloat()) * sceneWidth
                val dx = x - centerX
                // Clamping at zero keeps float rounding near the edges, where dx approaches
                // centerX, from passing a negative value to sqrt.
                val y = centerY - sqrt((circleRadius * circleRadius - dx * dx).coerceAtLeast(0f))
                lineTo(x, y)
            }
            // Closing through the bottom corners fills everything below the curve.
            lineTo(sceneWidth, sceneHeight)
            lineTo(0f, sceneHeight)
            close()
        }
        drawPath(path = arch, color = archFillColor)
    }

    if (creamPanelAlpha > 0.001f) {
        if (creamPanelAlpha >= 0.999f) {
            drawArchPath()
        } else {
            reusablePaint.alpha = creamPanelAlpha.coerceIn(0f, 1f)
            drawContext.canvas.saveLayer(Rect(Offset.Zero, size), reusablePaint)
            try {
                drawArchPath()
            } finally {
                drawContext.canvas.restore()
            }
        }
    }

    if (fireAlpha > 0.001f) {
        // The fire is 32% of the scene height, with a width taken from the stones bitmap's aspect
        // ratio. All four bitmaps are stretched into the same rectangle, so they share one
        // framing, and each is drawn over the previous one in the listed order. The bottom of that
        // rectangle sits a quarter of the fire height below archTopY. Inside this lambda, size is
        // the local IntSize, not the canvas size.
        val drawFire = {
            val canvasFireH = (sceneHeight * 0.32090762f).roundToInt().coerceAtLeast(1)
            val stonesAspect = fireStonesBitmap.width.toFloat() / fireStonesBitmap.height.toFloat().coerceAtLeast(1f)
            val canvasFireW = (canvasFireH * stonesAspect).roundToInt().coerceAtLeast(1)
            val centerFireX = sceneWidth * 0.5f
            val fireX = (centerFireX - (canvasFireW * 0.5f)).roundToInt()
            val fireY = (archTopY + canvasFireH * 0.25f).roundToInt() - canvasFireH
            val offset = IntOffset(fireX, fireY)
            val size = IntSize(canvasFireW, canvasFireH)

            drawImage(
                image = fireShadowBitmap,
                srcOffset = IntOffset.Zero,
                srcSize = IntSize(fireShadowBitmap.width, fireShadowBitmap.height),
                dstOffset = offset,
                dstSize = size,
                filterQuality = FilterQuality.High
            )
            drawImage(
                image = fireFlameBitmap,
                srcOffset = IntOffset.Zero,
                srcSize = IntSize(fireFlameBitmap.width, fireFlameBitmap.height),
                dstOffset = offset,
                dstSize = size,
                filterQuality = FilterQuality.High
            )
            drawImage(
                image = fireLogsBitmap,
                srcOffset = IntOffset.Zero,
                srcSize = IntSize(fireLogsBitmap.width, fireLogsBitmap.height),
                dstOffset = offset,
                dstSize = size,
                filterQuality = FilterQuality.High
            )
            drawImage(
                image = fireStonesBitmap,
                srcOffset = IntOffset.Zero,
                srcSize = IntSize(fireStonesBitmap.width, fireStonesBitmap.height),
                dstOffset = offset,
                dstSize = size,
                filterQuality = FilterQuality.High
            )
        }

        // Outside the lambda, size again means the DrawScope size, so this layer covers the whole
        // canvas.
        if (fireAlpha >= 0.999f) {
            drawFire()
        } else {
            reusablePaint.alpha = fireAlpha.coerceIn(0f, 1f)
            drawContext.canvas.saveLayer(Rect(Offset.Zero, size), reusablePaint)
            try {
                drawFire()
            } finally {
                drawContext.canvas.restore()
            }
        }
    }
}

/**
 * The shadow oval is 2·radiusX wide and runs from 0.65·radiusY above bottomY to 0.8·radiusY below
 * it, at a fixed 22% black.
 */
fun DrawScope.drawPropGroundShadow(centerX: Float, bottomY: Float, radiusX: Float, radiusY: Float) {
    drawOval(
        color = Color.Black.copy(alpha = 0.22f),
        topLeft = Offset(centerX - radiusX, bottomY - (radiusY * 0.65f)),
        size = Size(radiusX * 2f, radiusY * 1.45f)
    )
}

/**
 * Interpolates each channel, including alpha, linearly, with t clamped to 0..1. For example, red
 * 1.0 blended toward 0.0 at t = 0.25 gives 0.75.
 */
fun blendColor(a: Color, b: Color, t: Float): Color {
    val k = t.coerceIn(0f, 1f)
    return Color(
        red = a.red + (b.red - a.red) * k,
        green = a.green + (b.green - a.green) * k,
        blue = a.blue + (b.blue - a.blue) * k,
        alpha = a.alpha + (b.alpha - a.alpha) * k
    )
}
