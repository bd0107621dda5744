/*
 * Draws a layered desert-and-mountain welcome scene on a single Compose Canvas, revealing its
 * layers one by one as an integer stage rises from 0 to 5. Each stage drives its own animated
 * alpha, and withLayerAlpha uses that alpha to skip a layer, draw it directly, or composite it
 * through an offscreen layer. Positions come from the config in world fractions, and four local
 * lambdas map them to canvas pixels so that every layer shares one camera. The drawing order is
 * fixed: backdrop, sky, terrain, cacti, pines, cream arch, then fire, with each later layer
 * painting over the earlier ones. The arch crest computed for the cream panel also sets the
 * campfire's baseline, so those two blocks must stay in that order.
 */
package com.quaratec.aa.ui.components

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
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
import androidx.compose.ui.res.imageResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import com.quaratec.aa.R
import com.quaratec.aa.ui.screens.WelcomeSceneConfig
import com.quaratec.aa.ui.screens.WelcomeTimeOfDay
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.sqrt

/**
 * Composable entry point. revealStage picks which layers are visible, timeOfDay picks the palette
 * and celestial setup from config, and modifier sizes the canvas. A layer's alpha fades over
 * fadeMs whenever the stage crosses its threshold.
 */
@Composable
fun WelcomeLayeredScene(
    modifier: Modifier = Modifier,
    revealStage: Int = 5,
    timeOfDay: WelcomeTimeOfDay = WelcomeTimeOfDay.DUSK,
    config: WelcomeSceneConfig = WelcomeSceneConfig
) {
    // Out-of-range stages are clamped, so -3 behaves as 0 and 9 behaves as 5, which keeps the
    // threshold checks below consistent.
    val stage = revealStage.coerceIn(0, 5)
    // The time-of-day config is looked up again only when config or timeOfDay changes, not on
    // every recomposition.
    val timeStageConfig = remember(config, timeOfDay) {
        config.configFor(timeOfDay)
    }
    // The same duration applies to every stage fade, so two layers that switch on together, such
    // as fire and cream at stage 1, fade in step.
    val fadeMs = 400
    // Each stage threshold maps to a target alpha of 0 or 1. Stage 1 shows fire and the cream
    // panel, 2 shows terrain, 3 the sky, 4 pines and 5 cacti.
    val fireAlpha by animateFloatAsState(
        targetValue = if (stage >= 1) 1f else 0f,
        animationSpec = tween(fadeMs),
        label = "welcome_stage1_fire_alpha"
    )
    val creamPanelAlpha by animateFloatAsState(
        targetValue = if (stage >= 1) 1f else 0f,
        animationSpec = tween(fadeMs),
        label = "welcome_stage1_cream_alpha"
    )
    val groundAlpha by animateFloatAsState(
        targetValue = if (stage >= 2) 1f else 0f,
        animationSpec = tween(fadeMs),
        label = "welcome_stage2_terrain_alpha"
    )
    val skyAlpha by animateFloatAsState(
        targetValue = if (stage >= 3) 1f else 0f,
        animationSpec = tween(fadeMs),
        label = "welcome_stage3_sky_alpha"
    )
    val pineAlpha by animateFloatAsState(
        targetValue = if (stage >= 4) 1f else 0f,
        animationSpec = tween(fadeMs),
        label = "welcome_stage4_pine_alpha"
    )
    val cactusAlpha by animateFloatAsState(
        targetValue = if (stage >= 5) 1f else 0f,
        animationSpec = tween(fadeMs),
        label = "welcome_stage5_cactus_alpha"
    )

    // Every prop spec is paired with its bitmap in the config's back-to-front order. The filters
    // below keep that relative order inside each kind, so props further back are drawn first.
    val loadedProps = config.propAnchorsBackToFront
        .map { spec -> spec to ImageBitmap.imageResource(spec.drawableRes) }
    val cactusProps = loadedProps
        .filter { (spec, _) -> spec.kind == WelcomeSceneConfig.PropKind.CACTUS }
    val pineProps = loadedProps
        .filter { (spec, _) -> spec.kind == WelcomeSceneConfig.PropKind.PINE }
    // The four fire sprites are drawn into the same destination rectangle, so they should line up
    // with one another.
    val fireShadow = ImageBitmap.imageResource(R.drawable.sprite_fire_shadow)
    val fireFlame = ImageBitmap.imageResource(R.drawable.sprite_fire_flame)
    val fireLogs = ImageBitmap.imageResource(R.drawable.sprite_fire_logs)
    val fireStones = ImageBitmap.imageResource(R.drawable.sprite_fire_stones)

    // The neutral gray is multiplied by the time-of-day tint and remembered per timeStageConfig,
    // so the colour is not recomputed on every frame.
    val backMountainTint = remember(timeStageConfig) {
        multiplyNeutralColor(
            neutralColor = config.NEUTRAL_BACK_RANGE_GRAY,
            tintColor = timeStageConfig.backRangeTint
        )
    }
    val frontMountainTint = remember(timeStageConfig) {
        multiplyNeutralColor(
            neutralColor = config.NEUTRAL_FRONT_RANGE_GRAY,
            tintColor = timeStageConfig.frontRangeTint
        )
    }
    // One Paint is shared by every withLayerAlpha call. Only its alpha is set before each
    // saveLayer.
    val reusableLayerPaint = remember { Paint() }

    Canvas(
        modifier = modifier.semantics {
            contentDescription =
                "Mountain valley ${timeOfDay.label.lowercase()} campsite with arrow campfire, saguaro cacti, and evergreen pines"
        }
    ) {
        // Clamping to at least 1 px avoids dividing by zero in the aspect ratio and in the
        // mappings when the canvas has not been measured yet.
        val w = size.width.coerceAtLeast(1f)
        val h = size.height.coerceAtLeast(1f)
        val aspectRatio = w / h
        // Visible world width scales with the aspect ratio, never below 0.45 of the world.
        val visibleWorldWidthFrac = (0.385625f * aspectRatio)
            .coerceAtLeast(0.45f)
        // World X 0.5 always lands at the canvas centre. For example, at w=400 and h=800 the
        // aspect is 0.5, so 0.385625*0.5=0.193 is clamped to 0.45, and world X 0.275 to 0.725 then
        // spans the full width. Above an aspect of about 1.167 the clamp stops applying and more
        // of the world becomes visible.
        val worldXToCanvas: (Float) -> Float = { worldXFrac ->
            ((worldXFrac - 0.5f) / visibleWorldWidthFrac + 0.5f) * w
        }
        // The vertical mapping depends only on h. World Y 0.17934783 maps to the top edge, and
        // 0.17934783+0.6706522≈0.85 maps to the bottom edge.
        val worldYToCanvas: (Float) -> Float = { worldYFrac ->
            ((worldYFrac - 0.17934783f) / 0.6706522f) * h
        }
        // Widths use the same scale as worldXToCanvas but without the centring offset, so they
        // convert sizes rather than positions.
        val worldWidthToCanvas: (Float) -> Float = { wFrac ->
            (wFrac / visibleWorldWidthFrac) * w
        }
        val worldHeightToCanvas: (Float) -> Float = { hFrac ->
            (hFrac / 0.6706522f) * h
        }
        // At h=800, (0.63586956-0.17934783)/0.6706522≈0.6807, which puts the horizon at about
        // 544.6 px. Both the grass and the arch height depend on this value.
        val horizonYPx = worldYToCanvas(0.63586956f)

        // Layer 0: early scene backdrop.
        drawRect(
            color = config.stageEarlyBackdropColor,
            topLeft = Offset.Zero,
            size = Size(w, h)
        )

        // Layer 1: sky + celestial body.
        withLayerAlpha(alpha = skyAlpha, reusablePaint = reusableLayerPaint) {
            // The gradient runs from world Y 0 to 1, so each stop's worldYFrac can be used
            // directly as its gradient position. Its ends lie outside the canvas, at about -0.267h
            // and 1.224h.
            drawRect(
                brush = Brush.verticalGradient(
                    colorStops = timeStageConfig.skyStops.map { stop ->
                        stop.worldYFrac to stop.color
                    }.toTypedArray(),
                    startY = worldYToCanvas(0f),
                    endY = worldYToCanvas(1f)
                ),
                topLeft = Offset.Zero,
                size = Size(w, h)
            )

            // Stars are skipped entirely when the time of day makes them effectively invisible.
            if (timeStageConfig.starAlpha > 0.001f) {
                val baseColor = timeStageConfig.starColor
                config.stars.forEach { star ->
                    val cx = worldXToCanvas(star.worldXFrac)
                    val cy = worldYToCanvas(star.worldYFrac)
                    // Radii scale with canvas height and are held to at least 1 px, so stars stay
                    // visible on small canvases.
                    val starRadius =
                        worldHeightToCanvas(star.radiusFrac).coerceAtLeast(1f)
                    // A star is culled only once it lies more than two radii past a canvas edge.
                    // This keeps sparkle points near the border from being clipped early.
                    if (cx + starRadius * 2f < 0f || cx - starRadius * 2f > w) return@forEach
                    if (cy + starRadius * 2f < 0f || cy - starRadius * 2f > h) return@forEach
                    // The per-star alpha is multiplied by the global star alpha, so 0.8 times 0.5
                    // gives 0.4.
                    val alpha = (star.alpha * timeStageConfig.starAlpha).coerceIn(0f, 1f)
                    if (star.isSparkle) {
                        drawSparkleStar(
                            center = Offset(cx, cy),
                            outerRadius = starRadius,
                            color = baseColor.copy(alpha = alpha)
                        )
                    } else {
                        drawCircle(
                            color = baseColor.copy(alpha = alpha),
                            radius = starRadius,
                            center = Offset(cx, cy)
                        )
                    }
                }
            }

            if (timeStageConfig.cloudAlpha > 0.001f) {
                // The cloud colour is made opaque here, and transparency is applied once to the
                // whole group through the nested layer. Overlapping blobs then blend as one shape
                // instead of darkening where they cross.
                val cloudColor = timeStageConfig.cloudColor.copy(alpha = 1f)
                withLayerAlpha(
                    alpha = timeStageConfig.cloudAlpha,
                    reusablePaint = reusableLayerPaint
                ) {
                    config.clouds.forEach { cloud ->
                        val cx = worldXToCanvas(cloud.worldXFrac)
                        val cy = worldYToCanvas(cloud.worldYFrac)
                        val ww = worldWidthToCanvas(cloud.worldWidthFrac)
                        val hh = worldHeightToCanvas(cloud.worldHeightFrac)
                        // Clouds are culled only horizontally, with a margin of one full width on
                        // each side.
                        if (cx + ww < 0f || cx - ww > w) return@forEach
                        drawStylizedCloud(
                            center = Offset(cx, cy),
                            width = ww,
                            height = hh,
                            color = cloudColor
                        )
                    }
                }
            }

            val celestialCenterX = worldXToCanvas(timeStageConfig.celestialCenterXFrac)
            val celestialCenterY = worldYToCanvas(timeStageConfig.celestialCenterYFrac)
            // The glow and disc radii scale with height only, so the sun or moon keeps its size
            // when the width changes.
            val celestialGlowRadius = worldHeightToCanvas(timeStageConfig.celestialGlowRadiusFrac)
                .coerceAtLeast(1f)
            val celestialDiscRadius = worldHeightToCanvas(timeStageConfig.celestialDiscRadiusFrac)
                .coerceAtLeast(1f)

            // Radial glow around the celestial body.
            drawCircle(
                brush = Brush.radialGradient(
                    colorStops = arrayOf(
                        0f to timeStageConfig.celestialInnerGlowColor.copy(alpha = 0.95f),
                        0.38f to timeStageConfig.celestialInnerGlowColor.copy(alpha = 0.8f),
                        0.68f to timeStageConfig.celestialMidGlowColor.copy(alpha = 0.5f),
                        1f to timeStageConfig.celestialOuterGlowColor
                    ),
                    center = Offset(celestialCenterX, celestialCenterY),
                    radius = celestialGlowRadius
                ),
                radius = celestialGlowRadius,
                center = Offset(celestialCenterX, celestialCenterY)
            )
            // The solid disc is drawn after the glow so that it covers the glow's bright centre.
            drawCircle(
                color = timeStageConfig.celestialDiscColor,
                radius = celestialDiscRadius,
                center = Offset(celestialCenterX, celestialCenterY)
            )

            // For a moon, three crater dots are placed at fixed fractions of the disc radius. With
            // a radius of 20 px, the first crater has a radius of 4.4 px and sits 6 px left of and
            // 4 px above the centre.
            if (timeStageConfig.isMoon) {
                val craterColor = Color(0xFFD0DCF2)
                drawCircle(
                    color = craterColor,
                    radius = celestialDiscRadius * 0.22f,
                    center = Offset(
                        celestialCenterX - celestialDiscRadius * 0.30f,
                        celestialCenterY - celestialDiscRadius * 0.20f
                    )
                )
                drawCircle(
                    color = craterColor,
                    radius = celestialDiscRadius * 0.14f,
                    center = Offset(
                        celestialCenterX + celestialDiscRadius * 0.34f,
                        celestialCenterY + celestialDiscRadius * 0.24f
                    )
                )
                drawCircle(
                    color = craterColor,
                    radius = celestialDiscRadius * 0.11f,
                    center = Offset(
                        celestialCenterX + celestialDiscRadius * 0.12f,
                        celestialCenterY - celestialDiscRadius * 0.42f
                    )
                )
            }
        }

        withLayerAlpha(alpha = groundAlpha, reusablePaint = reusableLayerPaint) {
            // Mountains + meadow (drawn as one atmospheric backdrop block).
            val terrainBottom = worldYToCanvas(0.73913044f)
            // World X -1 and 2 lie well past the visible span at ordinary aspect ratios. Extending
            // the ridge wings out to them keeps the mountain fill from ending inside the canvas.
            val leftExtendX = worldXToCanvas(-1f)
            val rightExtendX = worldXToCanvas(2f)
            val backRidgePath = buildMountainRidgePath(
                ridge = config.backMountainRidge,
                leftWingX = leftExtendX,
                rightWingX = rightExtendX,
                bottomY = terrainBottom,
                mapX = worldXToCanvas,
                mapY = worldYToCanvas
            )
            drawPath(
                path = backRidgePath,
                color = backMountainTint
            )
            // Highlight facets are drawn over the back ridge and before the front ridge, so the
            // front range can cover them. A facet with no points is skipped, since first() would
            // throw on it.
            config.backMountainCatchlights.forEach { facet ->
                if (facet.points.isEmpty()) return@forEach
                // Each facet's points are joined in order into a closed polygon in canvas
                // coordinates.
                val facetPath = Path().apply {
                    moveTo(
                        worldXToCanvas(facet.points.first().xFrac),
                        worldYToCanvas(facet.points.first().yFrac)
                    )
                    for (index in 1 until facet.points.size) {
                        val point = facet.points[index]
                        lineTo(worldXToCanvas(point.xFrac), worldYToCanvas(point.yFrac))
                    }
                    close()
                }
                drawPath(
                    path = facetPath,
                    color = multiplyNeutralColor(
                        neutralColor = facet.neutralGray,
                        tintColor = timeStageConfig.backHighlightTint
                    )
                )
            }
            // The front ridge shares the back ridge's wings and bottom, and it paints over the
            // back ridge wherever the two overlap.
            val frontRidgePath = buildMountainRidgePath(
                ridge = config.frontMountainRidge,
                leftWingX = leftExtendX,
                rightWingX = rightExtendX,
                bottomY = terrainBottom,
                mapX = worldXToCanvas,
                mapY = worldYToCanvas
            )
            drawPath(
                path = frontRidgePath,
                color = frontMountainTint
            )
            // The grass starts at the horizon and runs to the bottom edge, covering the lower part
            // of both ridges, which reach down to about 0.835h. Its height is clamped at 0 in case
            // the horizon falls below the canvas.
            drawRect(
                brush = Brush.verticalGradient(
                    colors = listOf(config.grassTopColor, config.grassBottomColor),
                    startY = horizonYPx,
                    endY = h
                ),
                topLeft = Offset(0f, horizonYPx),
                size = Size(w, (h - horizonYPx).coerceAtLeast(0f))
            )
        }

        // Cacti are drawn before pines, so pines cover cacti wherever they overlap, even though
        // cacti appear at the later stage.
        withLayerAlpha(alpha = cactusAlpha, reusablePaint = reusableLayerPaint) {
            cactusProps.forEach { (spec, image) ->
                val drawW = worldWidthToCanvas(spec.worldWidthFrac).roundToInt().coerceAtLeast(1)
                val drawH = worldHeightToCanvas(spec.worldHeightFrac).roundToInt().coerceAtLeast(1)
                val centerX = worldXToCanvas(spec.worldCenterXFrac)
                val bottomY = worldYToCanvas(spec.worldBottomYFrac)
                // The prop is anchored at its bottom centre. With centerX=200, bottomY=600 and a
                // 50×120 size, it is drawn at left 175 and top 480.
                val left = (centerX - drawW * 0.5f).roundToInt()
                val top = (bottomY - drawH).roundToInt()
                // Props are culled only horizontally, once they lie entirely left of or right of
                // the canvas.
                if (left + drawW < 0 || left > w) return@forEach
                drawImage(
                    image = image,
                    srcOffset = IntOffset.Zero,
                    srcSize = IntSize(image.width, image.height),
                    dstOffset = IntOffset(left, top),
                    dstSize = IntSize(drawW, drawH),
                    filterQuality = FilterQuality.High
                )
            }
        }

        withLayerAlpha(alpha = pineAlpha, reusablePaint = reusableLayerPaint) {
            pineProps.forEach { (spec, image) ->
                val drawW = worldWidthToCanvas(spec.worldWidthFrac).roundToInt().coerceAtLeast(1)
                val drawH = worldHeightToCanvas(spec.worldHeightFrac).roundToInt().coerceAtLeast(1)
                val centerX = worldXToCanvas(spec.worldCenterXFrac)
                val bottomY = worldYToCanvas(spec.worldBottomYFrac)
                val left = (centerX - drawW * 0.5f).roundToInt()
                val top = (bottomY - drawH).roundToInt()
                if (left + drawW < 0 || left > w) return@forEach
                drawImage(
                    image = image,
                    srcOffset = IntOffset.Zero,
                    srcSize = IntSize(image.width, image.height),
                    dstOffset = IntOffset(left, top),
                    dstSize = IntSize(drawW, drawH),
                    filterQuality = FilterQuality.High
                )
            }
        }

        // Cream foreground panel whose top edge is a circular arch.
        val horizonBottomYPx = 0.974f * h
        // The arch rises by about 10.4% of the width, capped at 78% of the gap between the horizon
        // and 0.974h. That cap never drops below 4% of h, and w is at least 1, so the rise is
        // always positive and the radius division below is never by zero.
        val archTargetRisePx = w * 0.104356f
        val archMaxPreferredRisePx = ((horizonBottomYPx - horizonYPx) * 0.78f).coerceAtLeast(
            h * 0.04f
        )
        val archRisePx = min(archTargetRisePx, archMaxPreferredRisePx)
        val halfChordPx = w * 0.5f
        // This is the circle through the chord's ends and the crest: R=(c²+r²)/(2r). At w=400 and
        // h=800, the rise is about 41.7 and c=200, so R≈500, the centre Y≈1237.5 and the crest
        // Y≈737.5.
        val archRadiusPx = (halfChordPx * halfChordPx + archRisePx * archRisePx) / (2f * archRisePx)
        val archCenterYPx = horizonBottomYPx + (archRadiusPx - archRisePx)
        val archCrestYPx = horizonBottomYPx - archRisePx

        withLayerAlpha(alpha = creamPanelAlpha, reusablePaint = reusableLayerPaint) {
            val creamPath = Path().apply {
                moveTo(0f, horizonBottomYPx)
                // There is about one segment per 4 px of width, clamped to between 64 and 512. A
                // width of 400 gives 100 steps, 100 gives 64 and 4000 gives 512.
                val archSteps = (w / 4f).roundToInt().coerceIn(64, 512)
                for (step in 1..archSteps) {
                    val x = w * (step.toFloat() / archSteps.toFloat())
                    val dxPx = x - halfChordPx
                    // The upper half of the circle is used. The clamp at 0 keeps sqrt from
                    // receiving a negative value caused by float error at the chord ends, where dx
                    // equals ±c and y returns to horizonBottomYPx.
                    val yOnArcPx = archCenterYPx - sqrt(
                        (archRadiusPx * archRadiusPx - dxPx * dxPx).coerceAtLeast(0f)
                    )
                    lineTo(x, yOnArcPx)
                }
                // The panel is closed down the right edge and along the bottom, so everything
                // below the arc is filled.
                lineTo(w, h)
                lineTo(0f, h)
                close()
            }
            drawPath(creamPath, config.archFillColor)
        }

        // Campfire sprites stacked on the arch crest, on top of the cream panel.
        withLayerAlpha(alpha = fireAlpha, reusablePaint = reusableLayerPaint) {
            // The fire's height is a fixed share of the canvas height, and its width follows the
            // stones sprite's aspect ratio. The other three sprites are stretched into that same
            // rectangle.
            val fireHeightPx = (h * 0.32090762f)
                .roundToInt().coerceAtLeast(1)
            val spriteAspectRatio = fireStones.width.toFloat() / fireStones.height.coerceAtLeast(1)
            val fireWidthPx = (fireHeightPx * spriteAspectRatio).roundToInt().coerceAtLeast(1)
            val baseCenterXPx = w * 0.5f
            val archCrestBaselineYPx = archCrestYPx
            val fireLeftPx = (
                baseCenterXPx - fireWidthPx * 0.5f
                ).roundToInt()
            // The base is placed a quarter of the sprite height below the crest, so the sprite
            // overlaps the panel. At h=800 the height is 257 and the crest is 737.5, giving a
            // bottom of 802 and a top of 545.
            val fireBottomPx = (
                archCrestBaselineYPx + fireHeightPx * 0.25f
                ).roundToInt()
            val fireTopPx = fireBottomPx - fireHeightPx
            val drawOffset = IntOffset(fireLeftPx, fireTopPx)
            val drawSize = IntSize(fireWidthPx, fireHeightPx)

            // The list order is the paint order: shadow first, stones last, so the stones sit on
            // top.
            listOf(fireShadow, fireFlame, fireLogs, fireStones).forEach { layer ->
                drawImage(
                    image = layer,
                    srcOffset = IntOffset.Zero,
                    srcSize = IntSize(layer.width, layer.height),
                    dstOffset = drawOffset,
                    dstSize = drawSize,
                    filterQuality = FilterQuality.High
                )
            }
        }
    }
}

/**
 * Draws block with a group alpha. Near 0 it draws nothing, near 1 it draws directly without the
 * cost of an offscreen layer, and in between it composites the whole block once through saveLayer.
 */
private fun DrawScope.withLayerAlpha(
    alpha: Float,
    reusablePaint: Paint,
    block: DrawScope.() -> Unit
) {
    if (alpha <= 0.001f) return
    if (alpha >= 0.999f) {
        block()
        return
    }
    reusablePaint.alpha = alpha.coerceIn(0f, 1f)
    val canvas = drawContext.canvas
    // The layer covers the full draw size. Because restore runs in finally, the canvas save stack
    // stays balanced even if block throws.
    canvas.saveLayer(Rect(Offset.Zero, size), reusablePaint)
    try {
        block()
    } finally {
        canvas.restore()
    }
}

/**
 * Multiplies each channel, including alpha, so a gray of 0.5 with a tint of (1, 0.8, 0.6) gives
 * (0.5, 0.4, 0.3). A white neutral returns the tint unchanged.
 */
private fun multiplyNeutralColor(
    neutralColor: Color,
    tintColor: Color
): Color {
    return Color(
        red = (neutralColor.red * tintColor.red).coerceIn(0f, 1f),
        green = (neutralColor.green * tintColor.green).coerceIn(0f, 1f),
        blue = (neutralColor.blue * tintColor.blue).coerceIn(0f, 1f),
        alpha = (neutralColor.alpha * tintColor.alpha).coerceIn(0f, 1f)
    )
}

/**
 * Draws a four-pointed star as an eight-vertex polygon that alternates between outer tips and
 * inner corners on the diagonals. With an outer radius of 10, the inner corners sit at ±2.8 on
 * both axes.
 */
private fun DrawScope.drawSparkleStar(
    center: Offset,
    outerRadius: Float,
    color: Color
) {
    val inner = outerRadius * 0.28f
    val starPath = Path().apply {
        moveTo(center.x, center.y - outerRadius)
        lineTo(center.x + inner, center.y - inner)
        lineTo(center.x + outerRadius, center.y)
        lineTo(center.x + inner, center.y + inner)
        lineTo(center.x, center.y + outerRadius)
        lineTo(center.x - inner, center.y + inner)
        lineTo(center.x - outerRadius, center.y)
        lineTo(center.x - inner, center.y - inner)
        close()
    }
    drawPath(path = starPath, color = color)
}

private fun DrawScope.drawStylizedCloud(
    center: Offset,
    width: Float,
    height: Float,
    color: Color
) {
    // The cloud sits on a pill-shaped base whose bottom is at center.y plus half the height. With
    // a height of 100, the base spans from cy-6 to cy+50, and its corner radius of 28 rounds off
    // the ends.
    val blobBaseHeight = height * 0.56f
    val baseTopY = center.y + height * 0.5f - blobBaseHeight
    val baseWidth = width
    val baseLeft = center.x - baseWidth * 0.5f
    drawRoundRect(
        color = color,
        topLeft = Offset(baseLeft, baseTopY),
        size = Size(baseWidth, blobBaseHeight),
        cornerRadius = CornerRadius(
            x = blobBaseHeight * 0.5f,
            y = blobBaseHeight * 0.5f
        )
    )
    // Three circles of different sizes form the puffs. The largest reaches up to about cy-48 when
    // the height is 100, so the cloud fills roughly its given height.
    drawCircle(
        color = color,
        radius = height * 0.44f,
        center = Offset(center.x - width * 0.04f, center.y - height * 0.04f)
    )
    drawCircle(
        color = color,
        radius = height * 0.34f,
        center = Offset(center.x - width * 0.24f, center.y + height * 0.08f)
    )
    drawCircle(
        color = color,
        radius = height * 0.36f,
        center = Offset(center.x + width * 0.21f, center.y + height * 0.06f)
    )
}

private fun DrawScope.drawPropGroup(
    props: List<Pair<WelcomeSceneConfig.PropAnchorSpec, ImageBitmap>>,
    canvasWidthPx: Float,
    worldXToCanvas: (Float) -> Float,
    worldYToCanvas: (Float) -> Float,
    worldWidthToCanvas: (Float) -> Float,
    worldHeightToCanvas: (Float) -> Float
) {
    props.forEach { (spec, image) ->
        val drawW = worldWidthToCanvas(spec.worldWidthFrac).roundToInt().coerceAtLeast(1)
        val drawH = worldHeightToCanvas(spec.worldHeightFrac).roundToInt().coerceAtLeast(1)
        val anchorXPx = worldXToCanvas(spec.worldCenterXFrac)
        val anchorBottomYPx = worldYToCanvas(spec.worldBottomYFrac)
        val left = (anchorXPx - drawW * 0.5f).roundToInt()
        val top = (anchorBottomYPx - drawH).roundToInt()
        if (left + drawW < 0 || left > canvasWidthPx) return@forEach
        drawImage(
            image = image,
            srcOffset = IntOffset.Zero,
            srcSize = IntSize(image.width, image.height),
            dstOffset = IntOffset(left, top),
            dstSize = IntSize(drawW, drawH),
            filterQuality = FilterQuality.High
        )
    }
}

/**
 * Builds a closed ridge shape. It starts at the left wing at the first point's height, follows the
 * points in order, runs out to the right wing at the last point's height, and then closes along
 * bottomY. The ridge must not be empty, since first() and last() would throw.
 */
private fun buildMountainRidgePath(
    ridge: List<WelcomeSceneConfig.FractionalPoint>,
    leftWingX: Float,
    rightWingX: Float,
    bottomY: Float,
    mapX: (Float) -> Float,
    mapY: (Float) -> Float
): Path {
    return Path().apply {
        moveTo(leftWingX, mapY(ridge.first().yFrac))
        ridge.forEach { p ->
            lineTo(mapX(p.xFrac), mapY(p.yFrac))
        }
        lineTo(rightWingX, mapY(ridge.last().yFrac))
        lineTo(rightWingX, bottomY)
        lineTo(leftWingX, bottomY)
        close()
    }
}
