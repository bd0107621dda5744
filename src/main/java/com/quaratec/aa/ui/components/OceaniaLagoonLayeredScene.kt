/*
 * Draws a staged tropical lagoon campsite scene on a single Compose Canvas. An integer reveal
 * stage from 0 to 5 drives six alpha animations that fade in, in turn, the campfire and cream
 * panel, the land and lagoon, the sky, the right foreground tree island, and the left palm island.
 * The canvas paints back to front: backdrop, sky, ground, right frame, left frame, then arch and
 * campfire. Scene geometry is given in world fractions, mostly written as design units divided by
 * 1600 across and 920 down, and local mapping functions turn them into pixels. Colours come from a
 * per-time-of-day configuration picked once for each config and time pair, and the private
 * DrawScope helpers build islets, sand islands, palms and a broadleaf tree from Bezier paths and
 * ovals.
 */
package com.quaratec.aa.ui.components

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.Paint
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.drawIntoCanvas
import androidx.compose.ui.res.imageResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics

import com.quaratec.aa.R
import com.quaratec.aa.ui.screens.OceaniaLagoonSceneConfig
import com.quaratec.aa.ui.screens.WelcomeTimeOfDay

import kotlin.math.cos
import kotlin.math.sin

/**
 * Composable entry point for the scene. Any revealStage is accepted and clamped, so callers can
 * step it past 5 or below 0 without error. The defaults draw the fully revealed dusk scene.
 * Changing revealStage only retargets the alpha animations; geometry never depends on the stage,
 * only on canvas size and the chosen time-of-day colours.
 */
@Composable
fun OceaniaLagoonLayeredScene(
    modifier: Modifier = Modifier,
    revealStage: Int = 5,
    timeOfDay: WelcomeTimeOfDay = WelcomeTimeOfDay.DUSK,
    config: OceaniaLagoonSceneConfig = OceaniaLagoonSceneConfig
) {
    // Clamping keeps the thresholds below meaningful: a stage of 9 behaves like 5 (all layers on)
    // and a stage of -3 behaves like 0 (only the backdrop and whatever the arch helper draws at
    // zero alpha).
    val clampedStage = revealStage.coerceIn(0, 5)
    // configFor runs only when config or timeOfDay changes, so recompositions caused by the
    // running alpha animations reuse the same colour set.
    val timeConfig = remember(config, timeOfDay) { config.configFor(timeOfDay) }
    // One 400 ms tween spec is shared by all six animations, so every layer fades in or out over
    // the same duration when its threshold is crossed.
    val stageSpec = tween<Float>(durationMillis = 400)
    // animateFloatAsState starts at its first target without animating, so a scene first composed
    // at stage 5 appears fully drawn at once; fades happen only when revealStage changes later.
    // Dropping the stage below 1 fades the fire back out the same way.
    val fireAlpha by animateFloatAsState(
        targetValue = if (clampedStage >= 1) 1f else 0f,
        animationSpec = stageSpec,
        label = "oceania_stage1_fire_alpha"
    )
    // Uses the same stage-1 threshold as the fire, so the cream panel and fire fade together, but
    // they are separate states and can be retimed independently.
    val creamAlpha by animateFloatAsState(
        targetValue = if (clampedStage >= 1) 1f else 0f,
        animationSpec = stageSpec,
        label = "oceania_stage1_cream_alpha"
    )
    // The land, lagoon and front islets appear at stage 2.
    val groundAlpha by animateFloatAsState(
        targetValue = if (clampedStage >= 2) 1f else 0f,
        animationSpec = stageSpec,
        label = "oceania_stage2_terrain_alpha"
    )
    // The sky reaches full alpha only at stage 3, after the ground, even though it is painted
    // underneath it; reveal order and paint order are independent.
    val skyAlpha by animateFloatAsState(
        targetValue = if (clampedStage >= 3) 1f else 0f,
        animationSpec = stageSpec,
        label = "oceania_stage3_sky_alpha"
    )
    // At stage 4 the right-hand sand island with the broadleaf tree fades in.
    val rightFrameAlpha by animateFloatAsState(
        targetValue = if (clampedStage >= 4) 1f else 0f,
        animationSpec = stageSpec,
        label = "oceania_stage4_right_frame_alpha"
    )
    // The left-hand sand island with its two palms is the last layer, reaching full alpha only at
    // stage 5.
    val leftFrameAlpha by animateFloatAsState(
        targetValue = if (clampedStage >= 5) 1f else 0f,
        animationSpec = stageSpec,
        label = "oceania_stage5_left_frame_alpha"
    )
    // These four sprites are loaded through the composable resource API and used only by the
    // arch-and-campfire helper at the end of the draw block.
    val shadowBitmap = ImageBitmap.imageResource(R.drawable.sprite_fire_shadow)
    val flameBitmap = ImageBitmap.imageResource(R.drawable.sprite_fire_flame)
    val logsBitmap = ImageBitmap.imageResource(R.drawable.sprite_fire_logs)
    val stonesBitmap = ImageBitmap.imageResource(R.drawable.sprite_fire_stones)
    // A single remembered Paint serves every partial-fade saveLayer, and it is also passed to the
    // cloud helper and the arch helper. Each partial branch overwrites its alpha before use, so
    // the alpha seen by those helpers is whatever the most recent assignment left, possibly from
    // an earlier frame.
    val layerPaint = remember { Paint() }
    Canvas(
        modifier = modifier.semantics {
            // The accessibility text is built from the time-of-day label in lower case. It
            // describes the whole scene whatever the reveal stage.
            contentDescription =
                "Oceania ${timeOfDay.label.lowercase()} campsite with calm tropical lagoon, " +
                    "symmetrical cratered volcano, low green islands, palm and broadleaf " +
                    "shoreline islets, and arrow campfire"
        }
    ) {
        // Both sides are floored at 1 px so the w / h ratio and the divisions in the mapping
        // functions stay finite when the canvas has not been measured yet or is zero-sized.
        val w = size.width.coerceAtLeast(1f)
        val h = size.height.coerceAtLeast(1f)
        // Fraction of the world's width that spans the canvas width. For 1920x1080, 0.385625 ×
        // 1.778 ≈ 0.686, so world x 0.157 to 0.843 is visible. For a 1080x1920 portrait canvas the
        // raw value 0.217 is raised to 0.45, so only world x 0.275 to 0.725 is visible and the
        // scene is squeezed horizontally relative to its vertical scale.
        val visibleWorldW = (0.385625f * (w / h)).coerceAtLeast(0.45f)
        // Pixel y of the water line, the same value wy(0.63586956f) would give. For h = 1000 it is
        // 1000 × (0.45652 / 0.67065) ≈ 680.7. Land shapes rest on it, the lagoon starts at it, and
        // it is passed to the arch helper as grassTopY.
        val greenBottomY = h * ((0.63586956f - worldTopFrac) / worldHeightFrac)

        // Drawn on every frame before any stage check, so this flat colour shows wherever the
        // faded or hidden layers leave the canvas uncovered.
        drawRect(
            color = config.stageEarlyBackdropColor,
            size = Size(w, h)
        )

        // World fractions are mapped onto the canvas with the world centred horizontally.
        fun wx(worldXFrac: Float): Float =
            w * (0.5f + (worldXFrac - 0.5f) / visibleWorldW)

        // Maps the vertical world band starting at worldTopFrac and worldHeightFrac tall onto
        // 0..h. wy(0.17934783) = 0 and wy(0.85) ≈ h, while wy(0) ≈ -0.267h and wy(1) ≈ 1.224h fall
        // outside the canvas. Unlike wx there is no clamping, so the vertical framing is the same
        // on every aspect ratio.
        fun wy(worldYFrac: Float): Float =
            h * ((worldYFrac - worldTopFrac) / worldHeightFrac)

        // Size converters matching wx and wy. While visibleWorldW is unclamped, w / visibleWorldW
        // equals h / 0.385625, so one x design unit (÷1600) and one y unit (÷920) both come to
        // about h / 617 px and shapes keep their proportions. Once the 0.45 floor applies, x units
        // shrink (1.5 px vs 3.11 px on 1080x1920).
        fun wwFrac(worldWFrac: Float): Float = worldWFrac / visibleWorldW * w
        fun whFrac(worldHFrac: Float): Float = worldHFrac / worldHeightFrac * h

        // Partially faded stages are drawn into an offscreen layer so overlapping shapes fade as one.
        if (skyAlpha > 0.001f) {
            // At 0.999 and above the layer is treated as opaque and drawn straight onto the
            // canvas, so no offscreen buffer is allocated once the fade has finished.
            if (skyAlpha >= 0.999f) {
                // The gradient runs from wy(0) to wy(1), which lie above and below the canvas, so
                // only the middle part of the configured stops is visible; the rect itself still
                // covers the full canvas.
                val skyTop = wy(0f)
                val skyBottom = wy(1f)
                val skyBrush = Brush.verticalGradient(
                    colorStops = timeConfig.skyStops.toTypedArray(),
                    startY = skyTop,
                    endY = skyBottom
                )
                drawRect(brush = skyBrush, size = Size(w, h))

                val starAlpha = timeConfig.starAlpha
                val starColor = timeConfig.starColor
                // Function references let the starfield and cloud helpers reuse this draw call's
                // world-to-pixel mapping, so they follow the same centring and clamping as the
                // rest of the scene.
                val sx = ::wx
                val sy = ::wy
                val sr = ::whFrac
                drawSceneStarfield(starAlpha, starColor, sx, sy, sr)

                val cloudAlpha = timeConfig.cloudAlpha
                val cloudColor = timeConfig.cloudColor
                val cloudX = ::wx
                val cloudY = ::wy
                val cloudW = ::wwFrac
                val cloudH = ::whFrac
                drawSceneFlankClouds(cloudAlpha, cloudColor, layerPaint, cloudX, cloudY, cloudW, cloudH)

                // The disc is centred just right of world x 0.5 and at the configured height. Its
                // radii go through whFrac, so the disc keeps its size relative to canvas height
                // even when the horizontal scale is clamped.
                val discCenter = Offset(wx(0.503125f), wy(timeConfig.celestialCenterYFrac))
                // Both radii are floored at 1 px so a zero or tiny configured fraction still gives
                // a positive radius.
                val discR = whFrac(timeConfig.celestialDiscRadiusFrac).coerceAtLeast(1f)
                val glowR = whFrac(timeConfig.celestialGlowRadiusFrac).coerceAtLeast(1f)
                drawSceneCelestialBody(
                    center = discCenter,
                    discRadius = discR,
                    glowRadius = glowR,
                    discColor = timeConfig.celestialDiscColor,
                    innerGlowColor = timeConfig.celestialInnerGlowColor,
                    midGlowColor = timeConfig.celestialMidGlowColor,
                    outerGlowColor = timeConfig.celestialOuterGlowColor,
                    isMoon = timeConfig.isMoon
                )
            } else {
                // Between 0.001 and 0.999 the sky is composited through an offscreen layer whose
                // paint carries the fade alpha. This branch repeats the opaque branch's drawing
                // inside the layer, so any change to the sky must be made in both places to keep
                // the fading frames matching the final one.
                layerPaint.alpha = skyAlpha.coerceIn(0f, 1f)
                drawIntoCanvas { canvas ->
                    canvas.saveLayer(Rect(Offset.Zero, size), layerPaint)
                    // restore in finally balances saveLayer even if a draw call throws, so later
                    // layers are never left nested inside the faded sky layer.
                    try {

                        val skyTop = wy(0f)
                        val skyBottom = wy(1f)
                        val skyBrush = Brush.verticalGradient(
                            colorStops = timeConfig.skyStops.toTypedArray(),
                            startY = skyTop,
                            endY = skyBottom
                        )
                        drawRect(brush = skyBrush, size = Size(w, h))

                        val starAlpha = timeConfig.starAlpha
                        val starColor = timeConfig.starColor
                        val sx = ::wx
                        val sy = ::wy
                        val sr = ::whFrac
                        drawSceneStarfield(starAlpha, starColor, sx, sy, sr)

                        val cloudAlpha = timeConfig.cloudAlpha
                        val cloudColor = timeConfig.cloudColor
                        val cloudX = ::wx
                        val cloudY = ::wy
                        val cloudW = ::wwFrac
                        val cloudH = ::whFrac
                        drawSceneFlankClouds(cloudAlpha, cloudColor, layerPaint, cloudX, cloudY, cloudW, cloudH)
                        val discCenter = Offset(wx(0.503125f), wy(timeConfig.celestialCenterYFrac))
                        val discR = whFrac(timeConfig.celestialDiscRadiusFrac).coerceAtLeast(1f)
                        val glowR = whFrac(timeConfig.celestialGlowRadiusFrac).coerceAtLeast(1f)
                        drawSceneCelestialBody(
                            center = discCenter,
                            discRadius = discR,
                            glowRadius = glowR,
                            discColor = timeConfig.celestialDiscColor,
                            innerGlowColor = timeConfig.celestialInnerGlowColor,
                            midGlowColor = timeConfig.celestialMidGlowColor,
                            outerGlowColor = timeConfig.celestialOuterGlowColor,
                            isMoon = timeConfig.isMoon
                        )
                    } finally {
                        // Ends the layer and composites everything drawn since saveLayer at
                        // layerPaint's alpha.
                        canvas.restore()
                    }
                }
            }
        }

        // The ground group is land silhouettes, lagoon water, reflection, ripples and six small
        // islets, in that order. Below 0.001 it is skipped entirely.
        if (groundAlpha > 0.001f) {
            if (groundAlpha >= 0.999f) {

                // The far island is drawn first so the nearer island and volcano cover it. Its
                // base, like every land base here, sits 2 px below the water line. The lagoon rect
                // drawn later paints over that strip, so no gap shows between land and water.
                val farIslandPath = Path().apply {
                    moveTo(wx(0.653125f), greenBottomY + 2f)
                    cubicTo(
                        wx(0.69375f), wy(0.59565216f),
                        wx(0.746875f), wy(0.56956524f),
                        wx(0.790625f), wy(0.57391304f)
                    )
                    cubicTo(
                        wx(0.828125f), wy(0.5782609f),
                        wx(0.865625f), wy(0.6065217f),
                        wx(0.8875f), greenBottomY + 2f
                    )
                    close()
                }
                drawPath(path = farIslandPath, color = timeConfig.farIslandGreen)

                // Full outline of the near island in its shadow colour, peaking at world (0.61375,
                // 0.5435).
                val nearIslandShadowPath = Path().apply {
                    moveTo(wx(0.52625f), greenBottomY + 2f)
                    cubicTo(
                        wx(0.555f), wy(0.59347826f),
                        wx(0.5825f), wy(0.54565215f),
                        wx(0.61375f), wy(0.54347825f)
                    )
                    cubicTo(
                        wx(0.63875f), wy(0.54347825f),
                        wx(0.66f), wy(0.5804348f),
                        wx(0.7175f), greenBottomY + 2f
                    )
                    close()
                }
                drawPath(path = nearIslandShadowPath, color = timeConfig.nearIslandGreenShadow)

                // Shares the shadow path's rising curve but drops back down from the peak at x
                // 0.59875 instead of 0.7175. Painted on top, it lights only the left face and
                // leaves the right face in shadow.
                val nearIslandLitPath = Path().apply {
                    moveTo(wx(0.52625f), greenBottomY + 2f)
                    cubicTo(
                        wx(0.555f), wy(0.59347826f),
                        wx(0.5825f), wy(0.54565215f),
                        wx(0.61375f), wy(0.54347825f)
                    )
                    cubicTo(
                        wx(0.61f), wy(0.5804348f),
                        wx(0.60375f), wy(0.6108696f),
                        wx(0.59875f), greenBottomY + 2f
                    )
                    close()
                }
                drawPath(path = nearIslandLitPath, color = timeConfig.nearIslandGreenLit)

                // Volcano landmarks in design units: x values are later divided by 1600 and y
                // values by 920. vPeakY is larger than vRimY, and y grows downward, so the centre
                // vertex sits 17 units below the two rim points and forms the crater notch.
                val vCx = 562f
                val vBaseL = 392f
                val vBaseR = 732f
                val vCraterL = 540f
                val vCraterR = 584f
                val vRimY = 266f
                val vPeakY = 283f
                val vSlopesFlattenY = 428f

                // Left half of the cone: cubic from the left base up to the left rim, down into
                // the notch, then straight down the centre line x = 0.35125. The right half
                // mirrors it exactly, since every left control point sits the same distance from
                // 0.35125 as its right counterpart.
                val volcanoShadowPath = Path().apply {
                    moveTo(wx(vBaseL / 1600f), greenBottomY + 2f)
                    cubicTo(
                        wx(0.2825f), wy(0.5521739f),
                        wx(0.31625f), wy(0.40869564f),
                        wx(vCraterL / 1600f), wy(vRimY / 920f)
                    )
                    // Dips from the rim to the notch vertex, so the crater shows as a V in the
                    // silhouette rather than a point.
                    lineTo(wx(vCx / 1600f), wy(vPeakY / 920f))
                    lineTo(wx(vCx / 1600f), greenBottomY + 2f)
                    close()
                }
                drawPath(path = volcanoShadowPath, color = timeConfig.volcanoRockShadow)

                // Right half of the cone, traced from the notch outward and back along the centre
                // line. Because both halves share the x = 0.35125 edge, the lit and shadow colours
                // meet on a straight vertical seam.
                val volcanoLitPath = Path().apply {
                    moveTo(wx(vCx / 1600f), wy(vPeakY / 920f))
                    lineTo(wx(vCraterR / 1600f), wy(vRimY / 920f))
                    cubicTo(
                        wx(0.38625f), wy(0.40869564f),
                        wx(0.42f), wy(0.5521739f),
                        wx(vBaseR / 1600f), greenBottomY + 2f
                    )
                    lineTo(wx(vCx / 1600f), greenBottomY + 2f)
                    close()
                }
                drawPath(path = volcanoLitPath, color = timeConfig.volcanoRockLit)

                // Dark wedge at the summit: rim to notch to rim, then a quadratic back through
                // control y 291 whose midpoint lies at y 278.5 (0.25×266 + 0.5×291 + 0.25×266).
                // The shape fills between the V and that shallower curve.
                val volcanoCraterPath = Path().apply {
                    moveTo(wx(vCraterL / 1600f), wy(vRimY / 920f))
                    lineTo(wx(vCx / 1600f), wy(vPeakY / 920f))
                    lineTo(wx(vCraterR / 1600f), wy(vRimY / 920f))
                    quadraticBezierTo(
                        wx(vCx / 1600f), wy((vPeakY + 8f) / 920f),
                        wx(vCraterL / 1600f), wy(vRimY / 920f)
                    )
                    close()
                }
                drawPath(path = volcanoCraterPath, color = timeConfig.volcanoCraterShadow)

                // Green lower slope on the shadow side, rising to y 428 near x 0.30375, then
                // curving to the centre line at y 432. Drawn after the rock, it covers the bottom
                // of the cone.
                val volcanoSlopeShadowPath = Path().apply {
                    moveTo(wx(vBaseL / 1600f), greenBottomY + 2f)
                    cubicTo(
                        wx(0.27f), wy(0.5782609f),
                        wx(0.28875f), wy(0.51521736f),
                        wx(0.30375f), wy(vSlopesFlattenY / 920f)
                    )
                    quadraticBezierTo(
                        wx(0.3275f), wy((vSlopesFlattenY + 18f) / 920f),
                        wx(vCx / 1600f), wy((vSlopesFlattenY + 4f) / 920f)
                    )
                    lineTo(wx(vCx / 1600f), greenBottomY + 2f)
                    close()
                }
                drawPath(path = volcanoSlopeShadowPath, color = timeConfig.volcanoSlopeGreenShadow)

                // Lit counterpart of the lower slope, mirrored about x 0.35125 with control x
                // 0.375 balancing 0.3275 on the other side.
                val volcanoSlopeLitPath = Path().apply {
                    moveTo(wx(vCx / 1600f), wy((vSlopesFlattenY + 4f) / 920f))
                    quadraticBezierTo(
                        wx(0.375f), wy((vSlopesFlattenY + 18f) / 920f),
                        wx(0.39875f), wy(vSlopesFlattenY / 920f)
                    )
                    cubicTo(
                        wx(0.41375f), wy(0.51521736f),
                        wx(0.4325f), wy(0.5782609f),
                        wx(vBaseR / 1600f), greenBottomY + 2f
                    )
                    lineTo(wx(vCx / 1600f), greenBottomY + 2f)
                    close()
                }
                drawPath(path = volcanoSlopeLitPath, color = timeConfig.volcanoSlopeGreenLit)

                // The lagoon is painted after all land shapes, so it covers the 2 px overhang
                // below the water line. Its gradient is measured from the water line to the canvas
                // bottom, so the 0.46 stop falls at 46% of the visible water depth whatever the
                // aspect ratio.
                val lagoonTop = greenBottomY
                // Floored at zero so a canvas too short to reach the water line yields an empty
                // rect rather than a negative size.
                val lagoonHeight = (h - lagoonTop).coerceAtLeast(0f)
                val lagoonBrush = Brush.verticalGradient(
                    colorStops = arrayOf(
                        0f to timeConfig.lagoonHorizon,
                        0.46f to timeConfig.lagoonMid,
                        1f to timeConfig.lagoonFront
                    ),
                    startY = lagoonTop,
                    endY = h
                )
                drawRect(
                    brush = lagoonBrush,
                    topLeft = Offset(0f, lagoonTop),
                    size = Size(w, lagoonHeight)
                )
                // The sheen gradient ends at wy(0.6956522), which is exactly sheenTop +
                // whFrac(0.05978261) (0.6956522 − 0.63586956 = 0.0597826), so it fades from 28% to
                // transparent across the whole rect and never ends in a hard edge.
                val sheenTop = lagoonTop
                val sheenHeight = whFrac(0.05978261f)
                drawRect(
                    brush = Brush.verticalGradient(
                        colorStops = arrayOf(
                            0f to timeConfig.lagoonSheen.copy(alpha = 0.28f),
                            0.55f to timeConfig.lagoonSheen.copy(alpha = 0.08f),
                            1f to Color.Transparent
                        ),
                        startY = sheenTop,
                        endY = wy(0.6956522f)
                    ),
                    topLeft = Offset(0f, sheenTop),
                    size = Size(w, sheenHeight)
                )

                // Faint reflection of the volcano: a triangle whose base spans world x 0.284375 to
                // 0.418125 on the water line. Its apex x 0.35125 is both the midpoint of that span
                // and vCx / 1600, so it points straight down from the summit.
                val volcanoMirrorPromiseX0 = wx(0.284375f)
                val volcanoMirrorPromiseX1 = wx(0.418125f)
                val volcanoMirrorPromiseY = greenBottomY
                val volcanoMirrorPromisePath = Path().apply {
                    moveTo(volcanoMirrorPromiseX0, volcanoMirrorPromiseY)
                    lineTo(volcanoMirrorPromiseX1, volcanoMirrorPromiseY)
                    lineTo(wx(0.35125f), wy(0.6891304f))
                    close()
                }
                drawPath(path = volcanoMirrorPromisePath, color = timeConfig.volcanoSlopeGreenShadow.copy(alpha = 0.14f))

                // Despite their names, the triples hold design units: start x, end x and y,
                // divided by 1600 and 920 inside the loop. Each becomes one horizontal 1.4 px line
                // at 24% of the ripple colour.
                val rippleSpans = listOf(
                    Triple(360f, 520f, 594f),
                    Triple(620f, 755f, 596f),
                    Triple(845f, 990f, 595f),
                    Triple(1055f, 1215f, 598f),
                    Triple(410f, 535f, 614f),
                    Triple(1040f, 1185f, 616f),
                    Triple(595f, 695f, 634f),
                    Triple(905f, 1005f, 634f)
                )
                // Ripple x positions go through wx, so on clamped portrait canvases spans outside
                // world x 0.275..0.725 partly or wholly leave the screen.
                rippleSpans.forEach { (worldXFrac0, worldXFrac1, worldYFrac) ->
                    val rippleY = wy(worldYFrac / 920f)
                    drawLine(
                        color = timeConfig.lagoonRipple.copy(alpha = 0.24f),
                        start = Offset(wx(worldXFrac0 / 1600f), rippleY),
                        end = Offset(wx(worldXFrac1 / 1600f), rippleY),
                        strokeWidth = 1.4f,
                        cap = StrokeCap.Round
                    )
                }

                // Six small islets in front of the lagoon, each placed by its water-line point and
                // sized with wwFrac and whFrac. Body colours alternate between rock and sand,
                // tufts between palm and broadleaf greens, and two of them have no tuft.
                drawTinyFrontIslet(
                    centerX = wx(0.25625f),
                    waterLineY = wy(0.6554348f),
                    width = wwFrac(0.02625f),
                    height = whFrac(0.014130435f),
                    bodyLit = timeConfig.isletRockLit,
                    bodyShadow = timeConfig.isletRockShadow,
                    tuftLit = timeConfig.palmLit,
                    tuftShadow = timeConfig.palmShadow,
                    waterLineHighlight = timeConfig.lagoonRipple,
                    hasGreenTuft = true
                )
                drawTinyFrontIslet(
                    centerX = wx(0.7475f),
                    waterLineY = wy(0.65434784f),
                    width = wwFrac(0.02375f),
                    height = whFrac(0.013043478f),
                    bodyLit = timeConfig.isletRockLit,
                    bodyShadow = timeConfig.isletRockShadow,
                    tuftLit = timeConfig.palmLit,
                    tuftShadow = timeConfig.palmShadow,
                    waterLineHighlight = timeConfig.lagoonRipple,
                    hasGreenTuft = false
                )
                drawTinyFrontIslet(
                    centerX = wx(0.3275f),
                    waterLineY = wy(0.74130434f),
                    width = wwFrac(0.02875f),
                    height = whFrac(0.015217391f),
                    bodyLit = timeConfig.sandLit,
                    bodyShadow = timeConfig.sandShadow,
                    tuftLit = timeConfig.palmLit,
                    tuftShadow = timeConfig.palmShadow,
                    waterLineHighlight = timeConfig.lagoonRipple,
                    hasGreenTuft = true
                )
                drawTinyFrontIslet(
                    centerX = wx(0.67625f),
                    waterLineY = wy(0.73913044f),
                    width = wwFrac(0.0275f),
                    height = whFrac(0.014130435f),
                    bodyLit = timeConfig.isletRockLit,
                    bodyShadow = timeConfig.isletRockShadow,
                    tuftLit = timeConfig.broadleafLit,
                    tuftShadow = timeConfig.broadleafShadow,
                    waterLineHighlight = timeConfig.lagoonRipple,
                    hasGreenTuft = true
                )
                drawTinyFrontIslet(
                    centerX = wx(0.185f),
                    waterLineY = wy(0.70434785f),
                    width = wwFrac(0.03375f),
                    height = whFrac(0.016304348f),
                    bodyLit = timeConfig.sandLit,
                    bodyShadow = timeConfig.sandShadow,
                    tuftLit = timeConfig.palmLit,
                    tuftShadow = timeConfig.palmShadow,
                    waterLineHighlight = timeConfig.lagoonRipple,
                    hasGreenTuft = false
                )
                drawTinyFrontIslet(
                    centerX = wx(0.82f),
                    waterLineY = wy(0.7021739f),
                    width = wwFrac(0.0325f),
                    height = whFrac(0.016304348f),
                    bodyLit = timeConfig.sandLit,
                    bodyShadow = timeConfig.sandShadow,
                    tuftLit = timeConfig.broadleafLit,
                    tuftShadow = timeConfig.broadleafShadow,
                    waterLineHighlight = timeConfig.lagoonRipple,
                    hasGreenTuft = true
                )
            } else {
                // Partial-fade version of the ground group, drawn into an offscreen layer at
                // groundAlpha.
                layerPaint.alpha = groundAlpha.coerceIn(0f, 1f)
                drawIntoCanvas { canvas ->
                    canvas.saveLayer(Rect(Offset.Zero, size), layerPaint)
                    // Everything inside this try repeats the opaque ground branch; edits to
                    // shapes, colours or order must be made in both branches so the fade ends on
                    // the same image.
                    try {

                        val farIslandPath = Path().apply {
                            moveTo(wx(0.653125f), greenBottomY + 2f)
                            cubicTo(
                                wx(0.69375f), wy(0.59565216f),
                                wx(0.746875f), wy(0.56956524f),
                                wx(0.790625f), wy(0.57391304f)
                            )
                            cubicTo(
                                wx(0.828125f), wy(0.5782609f),
                                wx(0.865625f), wy(0.6065217f),
                                wx(0.8875f), greenBottomY + 2f
                            )
                            close()
                        }
                        drawPath(path = farIslandPath, color = timeConfig.farIslandGreen)

                        val nearIslandShadowPath = Path().apply {
                            moveTo(wx(0.52625f), greenBottomY + 2f)
                            cubicTo(
                                wx(0.555f), wy(0.59347826f),
                                wx(0.5825f), wy(0.54565215f),
                                wx(0.61375f), wy(0.54347825f)
                            )
                            cubicTo(
                                wx(0.63875f), wy(0.54347825f),
                                wx(0.66f), wy(0.5804348f),
                                wx(0.7175f), greenBottomY + 2f
                            )
                            close()
                        }
                        drawPath(path = nearIslandShadowPath, color = timeConfig.nearIslandGreenShadow)

                        val nearIslandLitPath = Path().apply {
                            moveTo(wx(0.52625f), greenBottomY + 2f)
                            cubicTo(
                                wx(0.555f), wy(0.59347826f),
                                wx(0.5825f), wy(0.54565215f),
                                wx(0.61375f), wy(0.54347825f)
                            )
                            cubicTo(
                                wx(0.61f), wy(0.5804348f),
                                wx(0.60375f), wy(0.6108696f),
                                wx(0.59875f), greenBottomY + 2f
                            )
                            close()
                        }
                        drawPath(path = nearIslandLitPath, color = timeConfig.nearIslandGreenLit)

                        val vCx = 562f
                        val vBaseL = 392f
                        val vBaseR = 732f
                        val vCraterL = 540f
                        val vCraterR = 584f
                        val vRimY = 266f
                        val vPeakY = 283f
                        val vSlopesFlattenY = 428f
                        val volcanoShadowPath = Path().apply {
                            moveTo(wx(vBaseL / 1600f), greenBottomY + 2f)
                            cubicTo(
                                wx(0.2825f), wy(0.5521739f),
                                wx(0.31625f), wy(0.40869564f),
                                wx(vCraterL / 1600f), wy(vRimY / 920f)
                            )
                            lineTo(wx(vCx / 1600f), wy(vPeakY / 920f))
                            lineTo(wx(vCx / 1600f), greenBottomY + 2f)
                            close()
                        }
                        drawPath(path = volcanoShadowPath, color = timeConfig.volcanoRockShadow)
                        val volcanoLitPath = Path().apply {
                            moveTo(wx(vCx / 1600f), wy(vPeakY / 920f))
                            lineTo(wx(vCraterR / 1600f), wy(vRimY / 920f))
                            cubicTo(
                                wx(0.38625f), wy(0.40869564f),
                                wx(0.42f), wy(0.5521739f),
                                wx(vBaseR / 1600f), greenBottomY + 2f
                            )
                            lineTo(wx(vCx / 1600f), greenBottomY + 2f)
                            close()
                        }
                        drawPath(path = volcanoLitPath, color = timeConfig.volcanoRockLit)
                        val volcanoCraterPath = Path().apply {
                            moveTo(wx(vCraterL / 1600f), wy(vRimY / 920f))
                            lineTo(wx(vCx / 1600f), wy(vPeakY / 920f))
                            lineTo(wx(vCraterR / 1600f), wy(vRimY / 920f))
                            quadraticBezierTo(
                                wx(vCx / 1600f), wy((vPeakY + 8f) / 920f),
                                wx(vCraterL / 1600f), wy(vRimY / 920f)
                            )
                            close()
                        }
                        drawPath(path = volcanoCraterPath, color = timeConfig.volcanoCraterShadow)
                        val volcanoSlopeShadowPath = Path().apply {
                            moveTo(wx(vBaseL / 1600f), greenBottomY + 2f)
                            cubicTo(
                                wx(0.27f), wy(0.5782609f),
                                wx(0.28875f), wy(0.51521736f),
                                wx(0.30375f), wy(vSlopesFlattenY / 920f)
                            )
                            quadraticBezierTo(
                                wx(0.3275f), wy((vSlopesFlattenY + 18f) / 920f),
                                wx(vCx / 1600f), wy((vSlopesFlattenY + 4f) / 920f)
                            )
                            lineTo(wx(vCx / 1600f), greenBottomY + 2f)
                            close()
                        }
                        drawPath(path = volcanoSlopeShadowPath, color = timeConfig.volcanoSlopeGreenShadow)
                        val volcanoSlopeLitPath = Path().apply {
                            moveTo(wx(vCx / 1600f), wy((vSlopesFlattenY + 4f) / 920f))
                            quadraticBezierTo(
                                wx(0.375f), wy((vSlopesFlattenY + 18f) / 920f),
                                wx(0.39875f), wy(vSlopesFlattenY / 920f)
                            )
                            cubicTo(
                                wx(0.41375f), wy(0.51521736f),
                                wx(0.4325f), wy(0.5782609f),
                                wx(vBaseR / 1600f), greenBottomY + 2f
                            )
                            lineTo(wx(vCx / 1600f), greenBottomY + 2f)
                            close()
                        }
                        drawPath(path = volcanoSlopeLitPath, color = timeConfig.volcanoSlopeGreenLit)

                        val lagoonTop = greenBottomY
                        val lagoonHeight = (h - lagoonTop).coerceAtLeast(0f)
                        val lagoonBrush = Brush.verticalGradient(
                            colorStops = arrayOf(
                                0f to timeConfig.lagoonHorizon,
                                0.46f to timeConfig.lagoonMid,
                                1f to timeConfig.lagoonFront
                            ),
                            startY = lagoonTop,
                            endY = h
                        )
                        drawRect(
                            brush = lagoonBrush,
                            topLeft = Offset(0f, lagoonTop),
                            size = Size(w, lagoonHeight)
                        )
                        val sheenTop = lagoonTop
                        val sheenHeight = whFrac(0.05978261f)
                        drawRect(
                            brush = Brush.verticalGradient(
                                colorStops = arrayOf(
                                    0f to timeConfig.lagoonSheen.copy(alpha = 0.28f),
                                    0.55f to timeConfig.lagoonSheen.copy(alpha = 0.08f),
                                    1f to Color.Transparent
                                ),
                                startY = sheenTop,
                                endY = wy(0.6956522f)
                            ),
                            topLeft = Offset(0f, sheenTop),
                            size = Size(w, sheenHeight)
                        )
                        val volcanoMirrorPromiseX0 = wx(0.284375f)
                        val volcanoMirrorPromiseX1 = wx(0.418125f)
                        val volcanoMirrorPromiseY = greenBottomY
                        val volcanoMirrorPromisePath = Path().apply {
                            moveTo(volcanoMirrorPromiseX0, volcanoMirrorPromiseY)
                            lineTo(volcanoMirrorPromiseX1, volcanoMirrorPromiseY)
                            lineTo(wx(0.35125f), wy(0.6891304f))
                            close()
                        }
                        drawPath(path = volcanoMirrorPromisePath, color = timeConfig.volcanoSlopeGreenShadow.copy(alpha = 0.14f))
                        val rippleSpans = listOf(
                            Triple(360f, 520f, 594f),
                            Triple(620f, 755f, 596f),
                            Triple(845f, 990f, 595f),
                            Triple(1055f, 1215f, 598f),
                            Triple(410f, 535f, 614f),
                            Triple(1040f, 1185f, 616f),
                            Triple(595f, 695f, 634f),
                            Triple(905f, 1005f, 634f)
                        )
                        rippleSpans.forEach { (worldXFrac0, worldXFrac1, worldYFrac) ->
                            val rippleY = wy(worldYFrac / 920f)
                            drawLine(
                                color = timeConfig.lagoonRipple.copy(alpha = 0.24f),
                                start = Offset(wx(worldXFrac0 / 1600f), rippleY),
                                end = Offset(wx(worldXFrac1 / 1600f), rippleY),
                                strokeWidth = 1.4f,
                                cap = StrokeCap.Round
                            )
                        }
                        drawTinyFrontIslet(
                            centerX = wx(0.25625f),
                            waterLineY = wy(0.6554348f),
                            width = wwFrac(0.02625f),
                            height = whFrac(0.014130435f),
                            bodyLit = timeConfig.isletRockLit,
                            bodyShadow = timeConfig.isletRockShadow,
                            tuftLit = timeConfig.palmLit,
                            tuftShadow = timeConfig.palmShadow,
                            waterLineHighlight = timeConfig.lagoonRipple,
                            hasGreenTuft = true
                        )
                        drawTinyFrontIslet(
                            centerX = wx(0.7475f),
                            waterLineY = wy(0.65434784f),
                            width = wwFrac(0.02375f),
                            height = whFrac(0.013043478f),
                            bodyLit = timeConfig.isletRockLit,
                            bodyShadow = timeConfig.isletRockShadow,
                            tuftLit = timeConfig.palmLit,
                            tuftShadow = timeConfig.palmShadow,
                            waterLineHighlight = timeConfig.lagoonRipple,
                            hasGreenTuft = false
                        )
                        drawTinyFrontIslet(
                            centerX = wx(0.3275f),
                            waterLineY = wy(0.74130434f),
                            width = wwFrac(0.02875f),
                            height = whFrac(0.015217391f),
                            bodyLit = timeConfig.sandLit,
                            bodyShadow = timeConfig.sandShadow,
                            tuftLit = timeConfig.palmLit,
                            tuftShadow = timeConfig.palmShadow,
                            waterLineHighlight = timeConfig.lagoonRipple,
                            hasGreenTuft = true
                        )
                        drawTinyFrontIslet(
                            centerX = wx(0.67625f),
                            waterLineY = wy(0.73913044f),
                            width = wwFrac(0.0275f),
                            height = whFrac(0.014130435f),
                            bodyLit = timeConfig.isletRockLit,
                            bodyShadow = timeConfig.isletRockShadow,
                            tuftLit = timeConfig.broadleafLit,
                            tuftShadow = timeConfig.broadleafShadow,
                            waterLineHighlight = timeConfig.lagoonRipple,
                            hasGreenTuft = true
                        )
                        drawTinyFrontIslet(
                            centerX = wx(0.185f),
                            waterLineY = wy(0.70434785f),
                            width = wwFrac(0.03375f),
                            height = whFrac(0.016304348f),
                            bodyLit = timeConfig.sandLit,
                            bodyShadow = timeConfig.sandShadow,
                            tuftLit = timeConfig.palmLit,
                            tuftShadow = timeConfig.palmShadow,
                            waterLineHighlight = timeConfig.lagoonRipple,
                            hasGreenTuft = false
                        )
                        drawTinyFrontIslet(
                            centerX = wx(0.82f),
                            waterLineY = wy(0.7021739f),
                            width = wwFrac(0.0325f),
                            height = whFrac(0.016304348f),
                            bodyLit = timeConfig.sandLit,
                            bodyShadow = timeConfig.sandShadow,
                            tuftLit = timeConfig.broadleafLit,
                            tuftShadow = timeConfig.broadleafShadow,
                            waterLineHighlight = timeConfig.lagoonRipple,
                            hasGreenTuft = true
                        )
                    } finally {
                        // Balances the saveLayer above even if drawing throws.
                        canvas.restore()
                    }
                }
            }
        }

        // Right foreground frame: a sand island with a broadleaf tree standing on it, both near
        // world x 0.70.
        if (rightFrameAlpha > 0.001f) {
            if (rightFrameAlpha >= 0.999f) {
                // The island's water line, y 0.7109, is slightly below the tree's base y 0.7022,
                // so the trunk foot lands on the sand mound rather than at the water's edge.
                val rightSandX = wx(0.70375f)
                val rightSandY = wy(0.71086955f)
                drawForegroundSandIsland(
                    centerX = rightSandX,
                    waterLineY = rightSandY,
                    width = wwFrac(0.08f),
                    height = whFrac(0.030434782f),
                    sandLit = timeConfig.sandLit,
                    sandShadow = timeConfig.sandShadow,
                    turfColor = timeConfig.broadleafShadow,
                    waterLineHighlight = timeConfig.lagoonRipple
                )
                // Drawn after the sand island so the trunk and crown overlap it.
                drawBroadleafCoastalTree(
                    centerX = wx(0.705f),
                    bottomY = wy(0.7021739f),
                    width = wwFrac(0.08375f),
                    height = whFrac(0.22391304f),
                    trunkColor = timeConfig.broadleafTrunk,
                    litColor = timeConfig.broadleafLit,
                    midColor = timeConfig.broadleafMid,
                    shadowColor = timeConfig.broadleafShadow
                )
            } else {
                // Partial fade of the right frame through the shared paint; the calls repeat the
                // opaque branch above.
                layerPaint.alpha = rightFrameAlpha.coerceIn(0f, 1f)
                drawIntoCanvas { canvas ->
                    canvas.saveLayer(Rect(Offset.Zero, size), layerPaint)
                    try {
                        val rightSandX = wx(0.70375f)
                        val rightSandY = wy(0.71086955f)
                        drawForegroundSandIsland(
                            centerX = rightSandX,
                            waterLineY = rightSandY,
                            width = wwFrac(0.08f),
                            height = whFrac(0.030434782f),
                            sandLit = timeConfig.sandLit,
                            sandShadow = timeConfig.sandShadow,
                            turfColor = timeConfig.broadleafShadow,
                            waterLineHighlight = timeConfig.lagoonRipple
                        )
                        drawBroadleafCoastalTree(
                            centerX = wx(0.705f),
                            bottomY = wy(0.7021739f),
                            width = wwFrac(0.08375f),
                            height = whFrac(0.22391304f),
                            trunkColor = timeConfig.broadleafTrunk,
                            litColor = timeConfig.broadleafLit,
                            midColor = timeConfig.broadleafMid,
                            shadowColor = timeConfig.broadleafShadow
                        )
                    } finally {
                        canvas.restore()
                    }
                }
            }
        }

        // Left foreground frame, mirroring the right one about world x 0.5 (0.29625 vs 0.70375),
        // with two palms instead of the broadleaf tree.
        if (leftFrameAlpha > 0.001f) {
            if (leftFrameAlpha >= 0.999f) {
                val leftSandX = wx(0.29625f)
                val leftSandY = wy(0.71086955f)
                drawForegroundSandIsland(
                    centerX = leftSandX,
                    waterLineY = leftSandY,
                    width = wwFrac(0.0825f),
                    height = whFrac(0.030434782f),
                    sandLit = timeConfig.sandLit,
                    sandShadow = timeConfig.sandShadow,
                    turfColor = timeConfig.palmShadow,
                    waterLineHighlight = timeConfig.lagoonRipple
                )
                // The shorter palm leans left (negative lean offset) and the taller one, drawn
                // second and therefore in front, leans right, so the crowns splay apart above one
                // island.
                drawCurvedLagoonPalm(
                    baseX = wx(0.285f),
                    bottomY = wy(0.7021739f),
                    leanOffsetX = wwFrac(-0.02125f),
                    height = whFrac(0.18913044f),
                    litColor = timeConfig.palmLit,
                    shadowColor = timeConfig.palmShadow,
                    trunkColor = timeConfig.palmTrunk,
                    ringColor = timeConfig.palmTrunkRing
                )
                // Its base is 0.0065 world units lower than the first palm's, which puts its foot
                // slightly further forward on the mound.
                drawCurvedLagoonPalm(
                    baseX = wx(0.30375f),
                    bottomY = wy(0.70434785f),
                    leanOffsetX = wwFrac(0.02f),
                    height = whFrac(0.24347825f),
                    litColor = timeConfig.palmLit,
                    shadowColor = timeConfig.palmShadow,
                    trunkColor = timeConfig.palmTrunk,
                    ringColor = timeConfig.palmTrunkRing
                )
            } else {
                // Partial fade of the left frame; the three calls repeat the opaque branch.
                layerPaint.alpha = leftFrameAlpha.coerceIn(0f, 1f)
                drawIntoCanvas { canvas ->
                    canvas.saveLayer(Rect(Offset.Zero, size), layerPaint)
                    try {
                        val leftSandX = wx(0.29625f)
                        val leftSandY = wy(0.71086955f)
                        drawForegroundSandIsland(
                            centerX = leftSandX,
                            waterLineY = leftSandY,
                            width = wwFrac(0.0825f),
                            height = whFrac(0.030434782f),
                            sandLit = timeConfig.sandLit,
                            sandShadow = timeConfig.sandShadow,
                            turfColor = timeConfig.palmShadow,
                            waterLineHighlight = timeConfig.lagoonRipple
                        )
                        drawCurvedLagoonPalm(
                            baseX = wx(0.285f),
                            bottomY = wy(0.7021739f),
                            leanOffsetX = wwFrac(-0.02125f),
                            height = whFrac(0.18913044f),
                            litColor = timeConfig.palmLit,
                            shadowColor = timeConfig.palmShadow,
                            trunkColor = timeConfig.palmTrunk,
                            ringColor = timeConfig.palmTrunkRing
                        )
                        drawCurvedLagoonPalm(
                            baseX = wx(0.30375f),
                            bottomY = wy(0.70434785f),
                            leanOffsetX = wwFrac(0.02f),
                            height = whFrac(0.24347825f),
                            litColor = timeConfig.palmLit,
                            shadowColor = timeConfig.palmShadow,
                            trunkColor = timeConfig.palmTrunk,
                            ringColor = timeConfig.palmTrunkRing
                        )
                    } finally {
                        canvas.restore()
                    }
                }
            }
        }

        // Called on every frame whatever the stage, last so the arch and fire sit above all
        // scenery. Unlike the layers above it is not wrapped in a saveLayer here; it receives both
        // alphas, the water-line y as its grass top, and the shared paint.
        drawCanonicalArchAndCampfire(
            creamPanelAlpha = creamAlpha,
            fireAlpha = fireAlpha,
            grassTopY = greenBottomY,
            archFillColor = config.archFillColor,
            fireShadowBitmap = shadowBitmap,
            fireFlameBitmap = flameBitmap,
            fireLogsBitmap = logsBitmap,
            fireStonesBitmap = stonesBitmap,
            reusablePaint = layerPaint
        )
    }
}

/**
 * World band used by wy and whFrac: its top is world y 0.17934783 and it is 0.6706522 tall, so it
 * ends at world y 0.85. Both are file-level constants, so every mapping in the draw block uses the
 * same band.
 */
private const val worldTopFrac = 0.17934783f
private const val worldHeightFrac = 0.6706522f

/**
 * Paints a sand mound at a water line: highlight line, shadowed back, lit front and a turf oval.
 * All offsets are fractions of the given width and height, so the result scales with the sizes the
 * caller derives from wwFrac and whFrac.
 */
private fun DrawScope.drawForegroundSandIsland(
    centerX: Float,
    waterLineY: Float,
    width: Float,
    height: Float,
    sandLit: Color,
    sandShadow: Color,
    turfColor: Color,
    waterLineHighlight: Color
) {
    // The highlight sits 0.14 × height below the water line and runs 0.56 × width each side,
    // slightly wider than the mound's ±0.50, so it shows past both ends.
    drawLine(
        color = waterLineHighlight.copy(alpha = 0.42f),
        start = Offset(centerX - width * 0.56f, waterLineY + height * 0.14f),
        end = Offset(centerX + width * 0.56f, waterLineY + height * 0.14f),
        strokeWidth = 2f,
        cap = StrokeCap.Round
    )
    // With both cubic controls at 0.96 × height above the water line, the curve's highest point is
    // 0.75 × 0.96 = 0.72 × height up. The closing quadratic sags 0.16 × height below the water
    // line (half of its 0.32 control).
    val sandBack = Path().apply {
        moveTo(centerX - width * 0.50f, waterLineY)
        cubicTo(
            centerX - width * 0.36f, waterLineY - height * 0.96f,
            centerX + width * 0.36f, waterLineY - height * 0.96f,
            centerX + width * 0.50f, waterLineY
        )
        quadraticBezierTo(
            centerX,
            waterLineY + height * 0.32f,
            centerX - width * 0.50f,
            waterLineY
        )
        close()
    }
    drawPath(sandBack, sandShadow)
    // The lit face starts and ends inside the back mound and leans left (−0.46 to +0.38 width),
    // leaving a band of the shadow colour visible on the right.
    val sandFront = Path().apply {
        moveTo(centerX - width * 0.46f, waterLineY - height * 0.08f)
        cubicTo(
            centerX - width * 0.30f, waterLineY - height * 0.92f,
            centerX + width * 0.24f, waterLineY - height * 0.90f,
            centerX + width * 0.38f, waterLineY - height * 0.14f
        )
        quadraticBezierTo(
            centerX,
            waterLineY + height * 0.06f,
            centerX - width * 0.46f,
            waterLineY - height * 0.08f
        )
        close()
    }
    drawPath(sandFront, sandLit)

    // Turf oval 0.54 × width wide, centred on centerX. Its top is 0.68 × height above the water
    // line, so it caps the mound near its 0.72 peak.
    drawOval(
        color = turfColor,
        topLeft = Offset(centerX - width * 0.27f, waterLineY - height * 0.68f),
        size = Size(width * 0.54f, height * 0.40f)
    )
}

/**
 * Smaller version of the sand-island drawing used for the six distant islets. The body colours are
 * chosen by the caller, and hasGreenTuft decides whether the two tuft ovals are added.
 */
private fun DrawScope.drawTinyFrontIslet(
    centerX: Float,
    waterLineY: Float,
    width: Float,
    height: Float,
    bodyLit: Color,
    bodyShadow: Color,
    tuftLit: Color,
    tuftShadow: Color,
    waterLineHighlight: Color,
    hasGreenTuft: Boolean
) {
    // Uses 34% alpha and a 1.4 px stroke, lighter than the 42% and 2 px of the foreground sand
    // islands, so the islets read as further away.
    drawLine(
        color = waterLineHighlight.copy(alpha = 0.34f),
        start = Offset(centerX - width * 0.58f, waterLineY + height * 0.12f),
        end = Offset(centerX + width * 0.58f, waterLineY + height * 0.12f),
        strokeWidth = 1.4f,
        cap = StrokeCap.Round
    )
    // Both cubic controls sit a full height above the water line, so the outline's peak is 0.75 ×
    // height up. The closing curve dips 0.10 × height below the water line.
    val islet = Path().apply {
        moveTo(centerX - width * 0.50f, waterLineY)
        cubicTo(
            centerX - width * 0.32f, waterLineY - height,
            centerX + width * 0.32f, waterLineY - height,
            centerX + width * 0.50f, waterLineY
        )
        quadraticBezierTo(
            centerX,
            waterLineY + height * 0.20f,
            centerX - width * 0.50f,
            waterLineY
        )
        close()
    }
    drawPath(path = islet, color = bodyShadow)

    // close() returns along a straight chord from the right end to the start point, giving a lit
    // cap on the left and upper side with a flat underside.
    val litSide = Path().apply {
        moveTo(centerX - width * 0.44f, waterLineY - height * 0.06f)
        cubicTo(
            centerX - width * 0.26f, waterLineY - height * 0.94f,
            centerX + width * 0.12f, waterLineY - height * 0.92f,
            centerX + width * 0.22f, waterLineY - height * 0.10f
        )
        close()
    }
    drawPath(path = litSide, color = bodyLit)

    // The tuft is two ovals: a wider shadow oval and a smaller lit oval placed higher and left of
    // centre, both above the point 0.62 × height over the water line.
    if (hasGreenTuft) {
        val tuftWidth = width * 0.36f
        val tuftHeight = height * 0.72f
        val tuftBottom = waterLineY - height * 0.62f
        drawOval(
            color = tuftShadow,
            topLeft = Offset(centerX - tuftWidth * 0.48f, tuftBottom - tuftHeight * 0.60f),
            size = Size(tuftWidth, tuftHeight * 0.80f)
        )
        drawOval(
            color = tuftLit,
            topLeft = Offset(centerX - tuftWidth * 0.36f, tuftBottom - tuftHeight * 0.85f),
            size = Size(tuftWidth * 0.72f, tuftHeight * 0.70f)
        )
    }
}

/**
 * Draws a palm whose trunk is a tapered quadratic ribbon from the base to a crown offset sideways
 * by leanOffsetX. Six rings sit along the trunk, then seven fronds fan out from the crown.
 * Negative leanOffsetX leans left, positive leans right.
 */
private fun DrawScope.drawCurvedLagoonPalm(
    baseX: Float,
    bottomY: Float,
    leanOffsetX: Float,
    height: Float,
    litColor: Color,
    shadowColor: Color,
    trunkColor: Color,
    ringColor: Color
) {
    // The crown sits 0.82 × height above the base; fronds then reach up to about 0.45 × height
    // further, so the whole palm is taller than height alone.
    val crown = Offset(baseX + leanOffsetX, bottomY - height * 0.82f)
    // Half-widths of the trunk at base and top, floored at 3.2 and 1.8 px so small palms stay
    // visible. For height 200: 7.2 and 3.4 px, both above their floors.
    val thickBase = (height * 0.036f).coerceAtLeast(3.2f)
    val thinTop = (height * 0.017f).coerceAtLeast(1.8f)
    // The control point is only 28% of the lean across at 44% of the height, so the trunk rises
    // fairly straight and bends mostly near the crown.
    val ctrl = Offset(baseX + leanOffsetX * 0.28f, bottomY - height * 0.44f)
    // The left edge's control is pulled in by 0.6 × thickBase and the right's pushed out by 0.65 ×
    // thickBase, so the ribbon is slightly wider on its right side mid-trunk.
    val trunkPath = Path().apply {
        moveTo(baseX - thickBase, bottomY)
        quadraticBezierTo(ctrl.x - thickBase * 0.6f, ctrl.y, crown.x - thinTop, crown.y)
        lineTo(crown.x + thinTop, crown.y)
        quadraticBezierTo(ctrl.x + thickBase * 0.65f, ctrl.y, baseX + thickBase, bottomY)
        close()
    }
    drawPath(trunkPath, trunkColor)

    // Trunk rings sit on the same quadratic curve as the trunk.
    repeat(6) { i ->
        val t = (i + 1) / 7f
        // Evaluates the trunk's centre quadratic (base, ctrl, crown) at t = 1/7 … 6/7, so the
        // rings follow the trunk's bend instead of a straight line between base and crown.
        val u = 1f - t
        val rx = u * u * baseX + 2f * u * t * ctrl.x + t * t * crown.x
        val ry = u * u * bottomY + 2f * u * t * ctrl.y + t * t * crown.y
        // Ring half-width tapers linearly with t, matching the trunk's narrowing: t = 1/7 gives
        // 0.936 × thickBase, t = 6/7 gives 0.614 × thickBase.
        val halfW = (thickBase * (1f - 0.45f * t))
        drawLine(
            color = ringColor.copy(alpha = 0.65f),
            start = Offset(rx - halfW, ry),
            end = Offset(rx + halfW, ry),
            strokeWidth = 1.4f,
            cap = StrokeCap.Round
        )
    }

    // All fronds share the crown as origin. Length scales with palm height: 0.45 × height for lit
    // fronds and 92% of that for shadow ones.
    val frondLen = height * 0.45f
    // Angles are degrees clockwise from straight up. These four point sideways and downward (±92°,
    // −142°, 140°), and are drawn first in the shadow colour so the lit fronds land on top.
    listOf(-142f, -92f, 92f, 140f).forEach { angle ->
        drawLagoonPalmFrond(
            origin = crown,
            angleDeg = angle,
            length = frondLen * 0.92f,
            color = shadowColor
        )
    }
    // Three lit fronds angled up and outward (−48°, −12°, 40°), drawn last so they sit over the
    // shadowed ones.
    listOf(-48f, -12f, 40f).forEach { angle ->
        drawLagoonPalmFrond(
            origin = crown,
            angleDeg = angle,
            length = frondLen,
            color = litColor
        )
    }
}

/**
 * Draws one leaf-shaped frond as two quadratic curves from the origin to a drooping tip and back,
 * one bulging further than the other.
 */
private fun DrawScope.drawLagoonPalmFrond(
    origin: Offset,
    angleDeg: Float,
    length: Float,
    color: Color
) {
    val angleRad = Math.toRadians(angleDeg.toDouble())
    val dx = sin(angleRad).toFloat()
    // dy is −cos because screen y grows downward: an angle of 0 points straight up (0, −1) and 90
    // points right (1, 0).
    val dy = -cos(angleRad).toFloat()
    // The tip is pulled down by 30% of the length, so even a frond aimed upward droops. At 90° the
    // tip lands at origin + (L, 0.3L).
    val gravitySag = length * 0.30f
    val tip = Offset(origin.x + dx * length, origin.y + dy * length + gravitySag)
    // The midpoint sits 56% along the aim direction and is lifted 0.08 × length, which arches the
    // frond upward before it falls to the sagging tip.
    val mid = Offset(origin.x + dx * length * 0.56f, origin.y + dy * length * 0.56f - length * 0.08f)
    // (−dy, dx) is the aim direction turned 90° clockwise on screen. At 90° it is (0, 1), so the
    // first edge bulges below the frond's line and the return edge above it.
    val perpX = -dy
    val perpY = dx
    val halfWidth = length * 0.21f
    val frond = Path().apply {
        moveTo(origin.x, origin.y)
        quadraticBezierTo(
            mid.x + perpX * halfWidth,
            mid.y + perpY * halfWidth,
            tip.x,
            tip.y
        )
        // The return edge bulges only 72% as far as the outgoing one on the opposite side, so the
        // leaf is asymmetric and slightly thicker on one side.
        quadraticBezierTo(
            mid.x - perpX * halfWidth * 0.72f,
            mid.y - perpY * halfWidth * 0.72f,
            origin.x,
            origin.y
        )
        close()
    }
    drawPath(frond, color)
}

/**
 * Draws a broadleaf tree as a single trunk forking into two branches, then five overlapping crowns
 * of three ovals each. All positions are offsets from the base point scaled by the given width and
 * height.
 */
private fun DrawScope.drawBroadleafCoastalTree(
    centerX: Float,
    bottomY: Float,
    width: Float,
    height: Float,
    trunkColor: Color,
    litColor: Color,
    midColor: Color,
    shadowColor: Color
) {
    // Trunk stroke width is 9.5% of the tree width, floored at 4 px. For width 80: max(7.6, 4) =
    // 7.6 px.
    val trunkW = (width * 0.095f).coerceAtLeast(4f)
    // The fork sits 44% of the height above the base. The trunk leans 2% of the width left on its
    // way up, and both branches start from that same fork point.
    val trunkForkY = bottomY - height * 0.44f
    drawLine(
        color = trunkColor,
        start = Offset(centerX, bottomY),
        end = Offset(centerX - width * 0.02f, trunkForkY),
        strokeWidth = trunkW,
        cap = StrokeCap.Round
    )
    // The two branches use 64% of the trunk width. They end at 0.62 and 0.64 of the height, under
    // the left and right crowns, which later cover their tips.
    drawLine(
        color = trunkColor,
        start = Offset(centerX - width * 0.02f, trunkForkY),
        end = Offset(centerX - width * 0.20f, bottomY - height * 0.62f),
        strokeWidth = trunkW * 0.64f,
        cap = StrokeCap.Round
    )
    drawLine(
        color = trunkColor,
        start = Offset(centerX - width * 0.02f, trunkForkY),
        end = Offset(centerX + width * 0.19f, bottomY - height * 0.64f),
        strokeWidth = trunkW * 0.64f,
        cap = StrokeCap.Round
    )

    // Each entry is x offset and y offset (fractions of width and height from the base, negative y
    // meaning up) plus crown width and height fractions. List order is paint order, so the central
    // crown at (0, −0.62) is drawn last and sits in front.
    val crownCenters = listOf(
        Triple(-0.26f, -0.58f, 0.54f to 0.40f),
        Triple(0.26f, -0.56f, 0.56f to 0.42f),
        Triple(-0.08f, -0.78f, 0.62f to 0.44f),
        Triple(0.14f, -0.72f, 0.52f to 0.38f),
        Triple(0.00f, -0.62f, 0.64f to 0.40f)
    )
    // For width 80, height 200, the first crown centres at (centerX − 20.8, bottomY − 116) and is
    // 43.2 × 80 px.
    crownCenters.forEach { (offX, offY, crownScale) ->
        val cx = centerX + offX * width
        val cy = bottomY + offY * height
        val crownWidth = width * crownScale.first
        val crownHeight = height * crownScale.second

        // The three ovals' vertical centres step upward: shadow at cy + 0.10 × crownHeight, mid at
        // cy − 0.08, lit at cy − 0.29. Each is narrower than the one before, so the lit tone sits
        // on top with darker rims showing below.
        drawOval(
            color = shadowColor,
            topLeft = Offset(cx - crownWidth * 0.50f, cy - crownHeight * 0.34f),
            size = Size(crownWidth, crownHeight * 0.88f)
        )
        drawOval(
            color = midColor,
            topLeft = Offset(cx - crownWidth * 0.46f, cy - crownHeight * 0.48f),
            size = Size(crownWidth * 0.92f, crownHeight * 0.80f)
        )
        // The lit oval is drawn at 88% of the lit colour's alpha, so a little of the mid tone
        // shows through.
        drawOval(
            color = litColor.copy(alpha = 0.88f),
            topLeft = Offset(cx - crownWidth * 0.36f, cy - crownHeight * 0.54f),
            size = Size(crownWidth * 0.70f, crownHeight * 0.50f)
        )
    }
}
