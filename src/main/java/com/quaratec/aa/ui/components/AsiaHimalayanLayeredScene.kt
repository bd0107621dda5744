/*
 * Draws a Compose Canvas mountain campsite that is revealed in stages, with each group of shapes
 * fading in over the previous ones. The composable clamps the stage to 0..5 and turns each
 * threshold into its own 400 ms animated alpha. It then loads four fire bitmaps and passes these,
 * the per-time-of-day colours and one shared Paint into drawLayeredScene. drawLayeredScene paints
 * from back to front: sky, terrain, right frame, left frame, then arch and campfire. It places
 * every shape in world fractions that worldXToCanvas, worldYToCanvas, worldWidthToCanvas and
 * worldHeightToCanvas convert to pixels. The private helpers build the bamboo, conifer,
 * rhododendron and haze shapes from these converted positions and sizes, with evalQuadBezier
 * supplying points along the bamboo curves.
 */
package com.quaratec.aa.ui.components

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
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
import androidx.compose.ui.res.imageResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import com.quaratec.aa.R
import com.quaratec.aa.ui.screens.AsiaHimalayanSceneConfig
import com.quaratec.aa.ui.screens.LayeredSceneConfig
import com.quaratec.aa.ui.screens.WelcomeTimeOfDay

/**
 * Entry point for the scene. The default revealStage of 5 shows every group, and the default time
 * of day is DUSK. Callers step revealStage upward to play the reveal, and every change only
 * retargets the alpha animations below.
 */
@Composable
fun AsiaHimalayanLayeredScene(
    modifier: Modifier = Modifier,
    revealStage: Int = 5,
    timeOfDay: WelcomeTimeOfDay = WelcomeTimeOfDay.DUSK,
    config: AsiaHimalayanSceneConfig = AsiaHimalayanSceneConfig
) {
    // Values outside the range are clamped rather than rejected. A revealStage of 7 behaves like 5
    // and shows everything, while -2 behaves like 0, which leaves only the early backdrop colour,
    // the fire and the cream panel at zero alpha.
    val stage = revealStage.coerceIn(0, 5)
    // Keyed on both timeOfDay and config, so configFor runs again only when one of them changes
    // and not on every recomposition or animation frame.
    val timeConfig = remember(timeOfDay, config) {
        config.configFor(timeOfDay)
    }
    // One spec is shared by all six fades. Raising the stage by several steps at once, for example
    // from 0 to 5, starts every affected animation together rather than one after another, because
    // each only compares stage with its own threshold.
    val stageAnimationSpec = tween<Float>(durationMillis = 400)
    // Stage 1 drives two alphas with the same target. They are kept as separate states because
    // drawCanonicalArchAndCampfire receives them as separate values.
    val fireAlpha = animateFloatAsState(
        targetValue = if (stage >= 1) 1f else 0f,
        animationSpec = stageAnimationSpec,
        label = "asia_stage1_fire_alpha"
    )
    val creamPanelAlpha = animateFloatAsState(
        targetValue = if (stage >= 1) 1f else 0f,
        animationSpec = stageAnimationSpec,
        label = "asia_stage1_cream_alpha"
    )
    // Terrain appears at stage 2, before the sky at stage 3, even though the sky is painted
    // beneath it. At stage 2 the peaks and ridges therefore stand on
    // config.stageEarlyBackdropColor.
    val terrainAlpha = animateFloatAsState(
        targetValue = if (stage >= 2) 1f else 0f,
        animationSpec = stageAnimationSpec,
        label = "asia_stage2_terrain_alpha"
    )
    // Gates the sky gradient, the starfield, the flank clouds and the celestial body, all of which
    // are drawn inside one group.
    val skyAndSunAlpha = animateFloatAsState(
        targetValue = if (stage >= 3) 1f else 0f,
        animationSpec = stageAnimationSpec,
        label = "asia_stage3_sky_alpha"
    )
    // The right frame, made of conifers and rhododendrons, fades in at stage 4. The left bamboo
    // frame follows at stage 5.
    val rightFrameAlpha = animateFloatAsState(
        targetValue = if (stage >= 4) 1f else 0f,
        animationSpec = stageAnimationSpec,
        label = "asia_stage4_right_frame_alpha"
    )
    val leftFrameAlpha = animateFloatAsState(
        targetValue = if (stage >= 5) 1f else 0f,
        animationSpec = stageAnimationSpec,
        label = "asia_stage5_left_frame_alpha"
    )
    // The bitmaps are loaded during composition and passed down as plain parameters, so the draw
    // phase never reads resources.
    val fireShadow = ImageBitmap.imageResource(R.drawable.sprite_fire_shadow)
    val fireFlame = ImageBitmap.imageResource(R.drawable.sprite_fire_flame)
    val fireLogs = ImageBitmap.imageResource(R.drawable.sprite_fire_logs)
    val fireStones = ImageBitmap.imageResource(R.drawable.sprite_fire_stones)
    // One Paint is kept across recompositions and reused by every partly faded group. Each group
    // writes its alpha just before its saveLayer, so any value left from an earlier group does not
    // carry into that group's layer. The same object also goes to the flank clouds and to the arch
    // and campfire helper.
    val layerPaint = remember { Paint() }

    // The alphas reach drawLayeredScene as State objects and are read inside this draw lambda. A
    // running fade therefore invalidates only the drawing and does not recompose the composable.
    Canvas(
        modifier = modifier.semantics {
            // The description follows timeOfDay but not revealStage, so it names every element
            // even while most of them are still invisible. A label of "Dusk" would produce
            // "Himalayan dusk campsite with ...".
            contentDescription =
                "Himalayan ${timeOfDay.label.lowercase()} campsite with broad snow-capped peak, " +
                    "twin ridge, ink-wash haze ridges, green meadow, bamboo grove, rhododendrons, " +
                    "dark conifers, and arrow campfire"
        }
    ) {
        // drawLayeredScene is a plain function rather than a DrawScope extension, so the receiver
        // is passed explicitly as drawScope.
        drawLayeredScene(
            config = config,
            layerPaint = layerPaint,
            fireShadowBitmap = fireShadow,
            fireFlameBitmap = fireFlame,
            fireLogsBitmap = fireLogs,
            fireStonesBitmap = fireStones,
            skyAndSunAlpha = skyAndSunAlpha,
            timeConfig = timeConfig,
            terrainAlpha = terrainAlpha,
            rightFrameAlpha = rightFrameAlpha,
            leftFrameAlpha = leftFrameAlpha,
            creamPanelAlpha = creamPanelAlpha,
            fireAlpha = fireAlpha,
            drawScope = this
        )
    }
}

// Draws the layered Himalayan scene: sky and celestial body, the peaks, haze ridges and ground,
// the right and left frames, then the arch and campfire. Each group fades with its own alpha;
// a partly faded group is drawn into an offscreen layer so it fades as a whole.
internal fun drawLayeredScene(
    config: AsiaHimalayanSceneConfig,
    timeConfig: AsiaHimalayanSceneConfig.TimeOfDayAsiaConfig,
    layerPaint: Paint,
    fireShadowBitmap: ImageBitmap,
    fireFlameBitmap: ImageBitmap,
    fireLogsBitmap: ImageBitmap,
    fireStonesBitmap: ImageBitmap,
    creamPanelAlpha: State<Float>,
    fireAlpha: State<Float>,
    skyAndSunAlpha: State<Float>,
    terrainAlpha: State<Float>,
    leftFrameAlpha: State<Float>,
    rightFrameAlpha: State<Float>,
    drawScope: DrawScope,
) = with(drawScope) {
    // A canvas measured at zero size would make canvasAspect divide by zero and give NaN
    // positions. Clamping both sides to at least 1 px keeps every world-to-canvas conversion
    // finite.
    val widthF = size.width.coerceAtLeast(1f)
    val heightF = size.height.coerceAtLeast(1f)
    val canvasAspect = widthF / heightF
    // Sets how much world width spans the canvas, so a smaller value zooms in. A 1600x900 canvas
    // has an aspect of about 1.778 and gets about 0.686. A 400x800 portrait canvas would get 0.193
    // but is clamped to 0.45. With 0.45, only world x from 0.275 to 0.725 is on screen. Below an
    // aspect of about 1.167, x therefore stops following height and shapes get narrower in pixels.
    val visibleWorldWidthFrac = (0.385625f * canvasAspect)
        .coerceAtLeast(0.45f)
    // World y 0.63586956 maps to about 0.681 of the canvas height. This one value is both the top
    // of the ground gradient painted at the end of the terrain group and grassTopY for the arch
    // and campfire, so the two always meet.
    val panelTopY = worldYToCanvas(config, heightF, 0.63586956f)
    // Painted on every frame before any gate. At stage 0 it is the whole background, and every
    // later group fades in over it.
    drawRect(
        color = config.stageEarlyBackdropColor,
        topLeft = Offset.Zero,
        size = Size(widthF, heightF),
    )

    // The State is read once, so the visibility test and the layer alpha come from the same
    // animation sample.
    val renderSkyAndSunAlpha = skyAndSunAlpha.value
    // Three cases follow. At 0.001 or below the group is skipped entirely. At 0.999 or above it is
    // drawn straight onto the canvas. Anything between, such as 0.5 mid-fade, is drawn into an
    // offscreen layer so that overlapping shapes fade as one picture instead of showing through
    // each other.
    if (renderSkyAndSunAlpha > 0.001f) {
        val isFullyVisible = renderSkyAndSunAlpha >= 0.999f
        if (isFullyVisible) {
            // The gradient runs from world y 0 to world y 1, which is canvas y of about -0.267 to
            // 1.224 of the height. Stops placed near 0 or 1 in skyStops therefore fall off screen.
            // The spread operator is needed because colorStops is a vararg of Pair<Float, Color>.
            drawRect(brush = Brush.verticalGradient(
                colorStops = *timeConfig.skyStops.toTypedArray(),
                startY = worldYToCanvas(config, heightF, 0f),
                endY = worldYToCanvas(config, heightF, 1f),
            ), topLeft = Offset.Zero, size = Size(widthF, heightF))
            // The helper receives lambdas closed over this frame's visibleWorldWidthFrac, widthF
            // and heightF. Its shapes therefore use the same world-to-canvas mapping as everything
            // drawn in this function.
            drawSceneStarfield(timeConfig.starAlpha, timeConfig.starColor, { x -> worldXToCanvas(visibleWorldWidthFrac, widthF, x) }, { y -> worldYToCanvas(config, heightF, y) }, { h -> worldHeightToCanvas(config, heightF, h) })
            drawSceneFlankClouds(timeConfig.cloudAlpha, timeConfig.cloudColor, layerPaint, { x -> worldXToCanvas(visibleWorldWidthFrac, widthF, x) }, { y -> worldYToCanvas(config, heightF, y) }, { w -> worldWidthToCanvas(visibleWorldWidthFrac, widthF, w) }, { h -> worldHeightToCanvas(config, heightF, h) })
            // The x of 0.503125 is the same world x as peakCrestX in the terrain group, so the
            // disc always sits straight above that crest. Only its height comes from timeConfig.
            val celestialCenter = Offset(worldXToCanvas(visibleWorldWidthFrac, widthF, 0.503125f), worldYToCanvas(config, heightF, timeConfig.celestialCenterYFrac))
            // The radii scale with canvas height alone. The 1 px floor keeps a tiny canvas or a
            // zero fraction from producing a zero-radius disc.
            val celestialRadius = worldHeightToCanvas(config, heightF, timeConfig.celestialDiscRadiusFrac).coerceAtLeast(1f)
            val celestialGlowRadius = worldHeightToCanvas(config, heightF, timeConfig.celestialGlowRadiusFrac).coerceAtLeast(1f)
            drawSceneCelestialBody(center = celestialCenter, discRadius = celestialRadius, glowRadius = celestialGlowRadius, discColor = timeConfig.celestialDiscColor, innerGlowColor = timeConfig.celestialInnerGlowColor, midGlowColor = timeConfig.celestialMidGlowColor, outerGlowColor = timeConfig.celestialOuterGlowColor, isMoon = timeConfig.isMoon)
        } else {
            // The layer covers the whole canvas. Whatever is drawn until the matching restore is
            // composited once, at this alpha.
            layerPaint.alpha = renderSkyAndSunAlpha.coerceIn(0f, 1f)
            drawContext.canvas.saveLayer(Rect(Offset.Zero, size), layerPaint)
            // The try/finally pairs every saveLayer with a restore even if a helper throws.
            // Without it, the save stack would stay unbalanced and later groups would be drawn
            // inside this half-transparent layer.
            try {
                // Repeats the fully visible branch step for step, so any change to the sky group
                // has to be made in both branches.
                drawRect(brush = Brush.verticalGradient(
                    colorStops = *timeConfig.skyStops.toTypedArray(),
                    startY = worldYToCanvas(config, heightF, 0f),
                    endY = worldYToCanvas(config, heightF, 1f),
                ), topLeft = Offset.Zero, size = Size(widthF, heightF))
                drawSceneStarfield(timeConfig.starAlpha, timeConfig.starColor, { x -> worldXToCanvas(visibleWorldWidthFrac, widthF, x) }, { y -> worldYToCanvas(config, heightF, y) }, { h -> worldHeightToCanvas(config, heightF, h) })
                drawSceneFlankClouds(timeConfig.cloudAlpha, timeConfig.cloudColor, layerPaint, { x -> worldXToCanvas(visibleWorldWidthFrac, widthF, x) }, { y -> worldYToCanvas(config, heightF, y) }, { w -> worldWidthToCanvas(visibleWorldWidthFrac, widthF, w) }, { h -> worldHeightToCanvas(config, heightF, h) })
                val celestialCenter = Offset(worldXToCanvas(visibleWorldWidthFrac, widthF, 0.503125f), worldYToCanvas(config, heightF, timeConfig.celestialCenterYFrac))
                val celestialRadius = worldHeightToCanvas(config, heightF, timeConfig.celestialDiscRadiusFrac).coerceAtLeast(1f)
                val celestialGlowRadius = worldHeightToCanvas(config, heightF, timeConfig.celestialGlowRadiusFrac).coerceAtLeast(1f)
                drawSceneCelestialBody(center = celestialCenter, discRadius = celestialRadius, glowRadius = celestialGlowRadius, discColor = timeConfig.celestialDiscColor, innerGlowColor = timeConfig.celestialInnerGlowColor, midGlowColor = timeConfig.celestialMidGlowColor, outerGlowColor = timeConfig.celestialOuterGlowColor, isMoon = timeConfig.isMoon)
            } finally {
                // Restoring is what composites the offscreen layer onto the canvas at layerPaint's
                // alpha.
                drawContext.canvas.restore()
            }
        }
    }

    // The terrain group covers both peaks, the snow, three haze veils with ridges, and the ground
    // gradient. It follows the same three-way alpha split as the sky.
    val renderTerrainAlpha = terrainAlpha.value
    if (renderTerrainAlpha > 0.001f) {
        val isFullyVisible = renderTerrainAlpha >= 0.999f
        if (isFullyVisible) {
            // World y 0.73913044 maps to about 0.835 of the height. That is below panelTopY at
            // about 0.681, so the bottoms of the peak and ridge shapes are covered by the ground
            // rectangle painted last in this group.
            val peakBaseY = worldYToCanvas(config, heightF, 0.73913044f)
            // World x -1 and 2 push the ridge ends far off screen. With visibleWorldWidthFrac at
            // 0.45, x -1 lands at about -2.83 times the width. The ends would only come into view
            // once visibleWorldWidthFrac reaches 3, which is a canvas aspect of about 7.8.
            val leftEdgeX = worldXToCanvas(visibleWorldWidthFrac, widthF, -1f)
            val rightEdgeX = worldXToCanvas(visibleWorldWidthFrac, widthF, 2f)

            // This is the shadowed body of the peak, drawn first so that the lit rock and the snow
            // painted later lie on top. It rises from world x 0.490625 to (0.503125, 0.43913043),
            // climbs to its highest point (0.646250, 0.34565216), and then runs along a notch to
            // the right edge. The same skyline control points are typed out again in sunFront,
            // snowRidge, sunSnowSheet and lowerNorthSnow, so reshaping the ridge means editing
            // every copy.
            val leftPeakRidge =
                Path().apply {
                    moveTo(worldXToCanvas(visibleWorldWidthFrac, widthF, 0.490625f), peakBaseY)
                    lineTo(worldXToCanvas(visibleWorldWidthFrac, widthF, 0.503125f), worldYToCanvas(config, heightF, 0.43913043f))
                    cubicTo(
                        worldXToCanvas(visibleWorldWidthFrac, widthF, 0.550000f),
                        worldYToCanvas(config, heightF, 0.40869564f),
                        worldXToCanvas(visibleWorldWidthFrac, widthF, 0.596875f),
                        worldYToCanvas(config, heightF, 0.36956522f),
                        worldXToCanvas(visibleWorldWidthFrac, widthF, 0.646250f),
                        worldYToCanvas(config, heightF, 0.34565216f),
                    )
                    cubicTo(
                        worldXToCanvas(visibleWorldWidthFrac, widthF, 0.667500f),
                        worldYToCanvas(config, heightF, 0.36304350f),
                        worldXToCanvas(visibleWorldWidthFrac, widthF, 0.680000f),
                        worldYToCanvas(config, heightF, 0.37826088f),
                        worldXToCanvas(visibleWorldWidthFrac, widthF, 0.695000f),
                        worldYToCanvas(config, heightF, 0.37391305f),
                    )
                    cubicTo(
                        worldXToCanvas(visibleWorldWidthFrac, widthF, 0.710000f),
                        worldYToCanvas(config, heightF, 0.36956522f),
                        worldXToCanvas(visibleWorldWidthFrac, widthF, 0.721250f),
                        worldYToCanvas(config, heightF, 0.35652173f),
                        worldXToCanvas(visibleWorldWidthFrac, widthF, 0.735000f),
                        worldYToCanvas(config, heightF, 0.36086956f),
                    )
                    cubicTo(
                        worldXToCanvas(visibleWorldWidthFrac, widthF, 0.790625f),
                        worldYToCanvas(config, heightF, 0.38478260f),
                        worldXToCanvas(visibleWorldWidthFrac, widthF, 0.871875f),
                        worldYToCanvas(config, heightF, 0.41739130f),
                        rightEdgeX,
                        worldYToCanvas(config, heightF, 0.43695652f),
                    )
                    lineTo(rightEdgeX, peakBaseY)
                    close()
                }
            drawPath(path = leftPeakRidge, color = timeConfig.peakRockShadow)

            // These three anchors are shared by sunFront and snowRidge. saddleY is the smallest y,
            // and therefore the highest point, on this peak.
            val peakCrestX = worldXToCanvas(visibleWorldWidthFrac, widthF, 0.503125f)
            val peakApexY = worldYToCanvas(config, heightF, 0.43913043f)
            val saddleY = worldYToCanvas(config, heightF, 0.34565216f)
            // A lit facet that follows the skyline from the crest up to the highest point, drops
            // along its own curve to world y 0.49565217, and returns straight to x 0.5175. Filled
            // with peakRockLit over the shadow body.
            val sunFront =
                Path().apply {
                    moveTo(peakCrestX, peakApexY)
                    cubicTo(
                        worldXToCanvas(visibleWorldWidthFrac, widthF, 0.550000f),
                        worldYToCanvas(config, heightF, 0.40869564f),
                        worldXToCanvas(visibleWorldWidthFrac, widthF, 0.596875f),
                        worldYToCanvas(config, heightF, 0.36956522f),
                        worldXToCanvas(visibleWorldWidthFrac, widthF, 0.646250f),
                        saddleY,
                    )
                    cubicTo(
                        worldXToCanvas(visibleWorldWidthFrac, widthF, 0.640000f),
                        worldYToCanvas(config, heightF, 0.39347827f),
                        worldXToCanvas(visibleWorldWidthFrac, widthF, 0.626250f),
                        worldYToCanvas(config, heightF, 0.43913043f),
                        worldXToCanvas(visibleWorldWidthFrac, widthF, 0.603125f),
                        worldYToCanvas(config, heightF, 0.49565217f),
                    )
                    lineTo(worldXToCanvas(visibleWorldWidthFrac, widthF, 0.517500f), worldYToCanvas(config, heightF, 0.49565217f))
                    close()
                }
            drawPath(path = sunFront, color = timeConfig.peakRockLit)

            // Shadowed snow that follows the three skyline curves from the highest point to x
            // 0.735, bends down to (0.810, 0.40), runs back underneath to (0.645, 0.40), and
            // closes straight up to its start.
            val snowRidge =
                Path().apply {
                    moveTo(worldXToCanvas(visibleWorldWidthFrac, widthF, 0.646250f), saddleY)
                    cubicTo(
                        worldXToCanvas(visibleWorldWidthFrac, widthF, 0.667500f),
                        worldYToCanvas(config, heightF, 0.36304350f),
                        worldXToCanvas(visibleWorldWidthFrac, widthF, 0.680000f),
                        worldYToCanvas(config, heightF, 0.37826088f),
                        worldXToCanvas(visibleWorldWidthFrac, widthF, 0.695000f),
                        worldYToCanvas(config, heightF, 0.37391305f),
                    )
                    cubicTo(
                        worldXToCanvas(visibleWorldWidthFrac, widthF, 0.710000f),
                        worldYToCanvas(config, heightF, 0.36956522f),
                        worldXToCanvas(visibleWorldWidthFrac, widthF, 0.721250f),
                        worldYToCanvas(config, heightF, 0.35652173f),
                        worldXToCanvas(visibleWorldWidthFrac, widthF, 0.735000f),
                        worldYToCanvas(config, heightF, 0.36086956f),
                    )
                    cubicTo(
                        worldXToCanvas(visibleWorldWidthFrac, widthF, 0.767500f),
                        worldYToCanvas(config, heightF, 0.37391305f),
                        worldXToCanvas(visibleWorldWidthFrac, widthF, 0.795000f),
                        worldYToCanvas(config, heightF, 0.38695650f),
                        worldXToCanvas(visibleWorldWidthFrac, widthF, 0.810000f),
                        worldYToCanvas(config, heightF, 0.40000000f),
                    )
                    cubicTo(
                        worldXToCanvas(visibleWorldWidthFrac, widthF, 0.756250f),
                        worldYToCanvas(config, heightF, 0.40000000f),
                        worldXToCanvas(visibleWorldWidthFrac, widthF, 0.706250f),
                        worldYToCanvas(config, heightF, 0.40869564f),
                        worldXToCanvas(visibleWorldWidthFrac, widthF, 0.645000f),
                        worldYToCanvas(config, heightF, 0.40000000f),
                    )
                    close()
                }
            drawPath(path = snowRidge, color = timeConfig.snowShadow)

            // A lit snow patch on the slope left of the highest point. It begins and ends at
            // (0.5675, 0.39565217) and touches the skyline at (0.646250, 0.34565216).
            val sunSnowSheet =
                Path().apply {
                    moveTo(worldXToCanvas(visibleWorldWidthFrac, widthF, 0.567500f), worldYToCanvas(config, heightF, 0.39565217f))
                    cubicTo(
                        worldXToCanvas(visibleWorldWidthFrac, widthF, 0.598750f),
                        worldYToCanvas(config, heightF, 0.36956522f),
                        worldXToCanvas(visibleWorldWidthFrac, widthF, 0.626250f),
                        worldYToCanvas(config, heightF, 0.35217392f),
                        worldXToCanvas(visibleWorldWidthFrac, widthF, 0.646250f),
                        worldYToCanvas(config, heightF, 0.34565216f),
                    )
                    cubicTo(
                        worldXToCanvas(visibleWorldWidthFrac, widthF, 0.642500f),
                        worldYToCanvas(config, heightF, 0.37173912f),
                        worldXToCanvas(visibleWorldWidthFrac, widthF, 0.636250f),
                        worldYToCanvas(config, heightF, 0.38695650f),
                        worldXToCanvas(visibleWorldWidthFrac, widthF, 0.622500f),
                        worldYToCanvas(config, heightF, 0.40000000f),
                    )
                    cubicTo(
                        worldXToCanvas(visibleWorldWidthFrac, widthF, 0.602500f),
                        worldYToCanvas(config, heightF, 0.39347827f),
                        worldXToCanvas(visibleWorldWidthFrac, widthF, 0.585000f),
                        worldYToCanvas(config, heightF, 0.40434784f),
                        worldXToCanvas(visibleWorldWidthFrac, widthF, 0.567500f),
                        worldYToCanvas(config, heightF, 0.39565217f),
                    )
                    close()
                }
            drawPath(path = sunSnowSheet, color = timeConfig.snowLit)

            // A small lit patch on the bump between x 0.695 and 0.735. Its top curve repeats the
            // skyline there, so the patch sits flush with the ridge edge.
            val lowerNorthSnow =
                Path().apply {
                    moveTo(worldXToCanvas(visibleWorldWidthFrac, widthF, 0.695000f), worldYToCanvas(config, heightF, 0.37391305f))
                    cubicTo(
                        worldXToCanvas(visibleWorldWidthFrac, widthF, 0.710000f),
                        worldYToCanvas(config, heightF, 0.36956522f),
                        worldXToCanvas(visibleWorldWidthFrac, widthF, 0.721250f),
                        worldYToCanvas(config, heightF, 0.35652173f),
                        worldXToCanvas(visibleWorldWidthFrac, widthF, 0.735000f),
                        worldYToCanvas(config, heightF, 0.36086956f),
                    )
                    cubicTo(
                        worldXToCanvas(visibleWorldWidthFrac, widthF, 0.726250f),
                        worldYToCanvas(config, heightF, 0.38260868f),
                        worldXToCanvas(visibleWorldWidthFrac, widthF, 0.713750f),
                        worldYToCanvas(config, heightF, 0.39347827f),
                        worldXToCanvas(visibleWorldWidthFrac, widthF, 0.695000f),
                        worldYToCanvas(config, heightF, 0.39565217f),
                    )
                    close()
                }
            drawPath(path = lowerNorthSnow, color = timeConfig.snowLit)

            // Shadowed body of the second, taller peak. It starts at the left edge, climbs to the
            // summit at (0.345, 0.25652173), which maps to about 0.115 of the height and is the
            // highest point in the terrain, and drops to the base at x 0.32375. It is painted
            // after the first peak, so it covers that peak wherever the two overlap.
            val northPeakRidge =
                Path().apply {
                    moveTo(leftEdgeX, peakBaseY)
                    lineTo(leftEdgeX, worldYToCanvas(config, heightF, 0.42173913f))
                    cubicTo(
                        worldXToCanvas(visibleWorldWidthFrac, widthF, 0.075000f),
                        worldYToCanvas(config, heightF, 0.40869564f),
                        worldXToCanvas(visibleWorldWidthFrac, widthF, 0.153125f),
                        worldYToCanvas(config, heightF, 0.38695650f),
                        worldXToCanvas(visibleWorldWidthFrac, widthF, 0.215625f),
                        worldYToCanvas(config, heightF, 0.35434783f),
                    )
                    cubicTo(
                        worldXToCanvas(visibleWorldWidthFrac, widthF, 0.259375f),
                        worldYToCanvas(config, heightF, 0.33043477f),
                        worldXToCanvas(visibleWorldWidthFrac, widthF, 0.305000f),
                        worldYToCanvas(config, heightF, 0.28478262f),
                        worldXToCanvas(visibleWorldWidthFrac, widthF, 0.345000f),
                        worldYToCanvas(config, heightF, 0.25652173f),
                    )
                    cubicTo(
                        worldXToCanvas(visibleWorldWidthFrac, widthF, 0.340000f),
                        worldYToCanvas(config, heightF, 0.33478260f),
                        worldXToCanvas(visibleWorldWidthFrac, widthF, 0.332500f),
                        worldYToCanvas(config, heightF, 0.41739130f),
                        worldXToCanvas(visibleWorldWidthFrac, widthF, 0.323750f),
                        peakBaseY,
                    )
                    close()
                }
            drawPath(path = northPeakRidge, color = timeConfig.peakRockShadow)

            // The lit face from the summit down to the first peak's crest at x 0.503125 and then
            // along the base. Its last curve reverses northPeakRidge's final curve, so the two
            // fills share one edge with no gap.
            val northSummit =
                Path().apply {
                    moveTo(worldXToCanvas(visibleWorldWidthFrac, widthF, 0.345000f), worldYToCanvas(config, heightF, 0.25652173f))
                    cubicTo(
                        worldXToCanvas(visibleWorldWidthFrac, widthF, 0.388750f),
                        worldYToCanvas(config, heightF, 0.29782608f),
                        worldXToCanvas(visibleWorldWidthFrac, widthF, 0.430000f),
                        worldYToCanvas(config, heightF, 0.35434783f),
                        worldXToCanvas(visibleWorldWidthFrac, widthF, 0.463750f),
                        worldYToCanvas(config, heightF, 0.39782608f),
                    )
                    cubicTo(
                        worldXToCanvas(visibleWorldWidthFrac, widthF, 0.480000f),
                        worldYToCanvas(config, heightF, 0.41739130f),
                        worldXToCanvas(visibleWorldWidthFrac, widthF, 0.492500f),
                        worldYToCanvas(config, heightF, 0.43043480f),
                        worldXToCanvas(visibleWorldWidthFrac, widthF, 0.503125f),
                        worldYToCanvas(config, heightF, 0.43913043f),
                    )
                    lineTo(worldXToCanvas(visibleWorldWidthFrac, widthF, 0.503125f), peakBaseY)
                    lineTo(worldXToCanvas(visibleWorldWidthFrac, widthF, 0.323750f), peakBaseY)
                    cubicTo(
                        worldXToCanvas(visibleWorldWidthFrac, widthF, 0.332500f),
                        worldYToCanvas(config, heightF, 0.41739130f),
                        worldXToCanvas(visibleWorldWidthFrac, widthF, 0.340000f),
                        worldYToCanvas(config, heightF, 0.33478260f),
                        worldXToCanvas(visibleWorldWidthFrac, widthF, 0.345000f),
                        worldYToCanvas(config, heightF, 0.25652173f),
                    )
                    close()
                }
            drawPath(path = northSummit, color = timeConfig.peakRockLit)

            // A thin streak coloured between shadow and lit rock with factor 0.28. northTopLitFace
            // uses 0.55, so the two streaks come out as different tones.
            val northFace =
                Path().apply {
                    moveTo(worldXToCanvas(visibleWorldWidthFrac, widthF, 0.288750f), worldYToCanvas(config, heightF, 0.31086957f))
                    cubicTo(
                        worldXToCanvas(visibleWorldWidthFrac, widthF, 0.298750f),
                        worldYToCanvas(config, heightF, 0.35652173f),
                        worldXToCanvas(visibleWorldWidthFrac, widthF, 0.291250f),
                        worldYToCanvas(config, heightF, 0.40869564f),
                        worldXToCanvas(visibleWorldWidthFrac, widthF, 0.270000f),
                        worldYToCanvas(config, heightF, 0.46086955f),
                    )
                    cubicTo(
                        worldXToCanvas(visibleWorldWidthFrac, widthF, 0.257500f),
                        worldYToCanvas(config, heightF, 0.42608696f),
                        worldXToCanvas(visibleWorldWidthFrac, widthF, 0.262500f),
                        worldYToCanvas(config, heightF, 0.38260868f),
                        worldXToCanvas(visibleWorldWidthFrac, widthF, 0.272500f),
                        worldYToCanvas(config, heightF, 0.33043477f),
                    )
                    close()
                }
            drawPath(path = northFace, color = blendColor(timeConfig.peakRockShadow, timeConfig.peakRockLit, 0.28f))

            val northTopLitFace =
                Path().apply {
                    moveTo(worldXToCanvas(visibleWorldWidthFrac, widthF, 0.380000f), worldYToCanvas(config, heightF, 0.31739130f))
                    cubicTo(
                        worldXToCanvas(visibleWorldWidthFrac, widthF, 0.401250f),
                        worldYToCanvas(config, heightF, 0.36304350f),
                        worldXToCanvas(visibleWorldWidthFrac, widthF, 0.417500f),
                        worldYToCanvas(config, heightF, 0.40869564f),
                        worldXToCanvas(visibleWorldWidthFrac, widthF, 0.430000f),
                        worldYToCanvas(config, heightF, 0.45869565f),
                    )
                    cubicTo(
                        worldXToCanvas(visibleWorldWidthFrac, widthF, 0.403750f),
                        worldYToCanvas(config, heightF, 0.43260870f),
                        worldXToCanvas(visibleWorldWidthFrac, widthF, 0.386250f),
                        worldYToCanvas(config, heightF, 0.39782608f),
                        worldXToCanvas(visibleWorldWidthFrac, widthF, 0.370000f),
                        worldYToCanvas(config, heightF, 0.36304350f),
                    )
                    close()
                }
            drawPath(path = northTopLitFace, color = blendColor(timeConfig.peakRockShadow, timeConfig.peakRockLit, 0.55f))

            // Shadowed snow that runs from the summit back along the left skyline to about x
            // 0.10875 and returns along a jagged lower edge to (0.34, 0.34130436) before closing
            // at the summit.
            val northSnowShadow =
                Path().apply {
                    moveTo(worldXToCanvas(visibleWorldWidthFrac, widthF, 0.345000f), worldYToCanvas(config, heightF, 0.25652173f))
                    cubicTo(
                        worldXToCanvas(visibleWorldWidthFrac, widthF, 0.305000f),
                        worldYToCanvas(config, heightF, 0.28478262f),
                        worldXToCanvas(visibleWorldWidthFrac, widthF, 0.259375f),
                        worldYToCanvas(config, heightF, 0.33043477f),
                        worldXToCanvas(visibleWorldWidthFrac, widthF, 0.215625f),
                        worldYToCanvas(config, heightF, 0.35434783f),
                    )
                    cubicTo(
                        worldXToCanvas(visibleWorldWidthFrac, widthF, 0.172500f),
                        worldYToCanvas(config, heightF, 0.37826088f),
                        worldXToCanvas(visibleWorldWidthFrac, widthF, 0.135000f),
                        worldYToCanvas(config, heightF, 0.39565217f),
                        worldXToCanvas(visibleWorldWidthFrac, widthF, 0.108750f),
                        worldYToCanvas(config, heightF, 0.40434784f),
                    )
                    cubicTo(
                        worldXToCanvas(visibleWorldWidthFrac, widthF, 0.161250f),
                        worldYToCanvas(config, heightF, 0.40652174f),
                        worldXToCanvas(visibleWorldWidthFrac, widthF, 0.205000f),
                        worldYToCanvas(config, heightF, 0.38695650f),
                        worldXToCanvas(visibleWorldWidthFrac, widthF, 0.242500f),
                        worldYToCanvas(config, heightF, 0.40000000f),
                    )
                    cubicTo(
                        worldXToCanvas(visibleWorldWidthFrac, widthF, 0.265000f),
                        worldYToCanvas(config, heightF, 0.37173912f),
                        worldXToCanvas(visibleWorldWidthFrac, widthF, 0.285000f),
                        worldYToCanvas(config, heightF, 0.37391305f),
                        worldXToCanvas(visibleWorldWidthFrac, widthF, 0.301250f),
                        worldYToCanvas(config, heightF, 0.40000000f),
                    )
                    cubicTo(
                        worldXToCanvas(visibleWorldWidthFrac, widthF, 0.317500f),
                        worldYToCanvas(config, heightF, 0.36956522f),
                        worldXToCanvas(visibleWorldWidthFrac, widthF, 0.328750f),
                        worldYToCanvas(config, heightF, 0.35217392f),
                        worldXToCanvas(visibleWorldWidthFrac, widthF, 0.340000f),
                        worldYToCanvas(config, heightF, 0.34130436f),
                    )
                    close()
                }
            drawPath(path = northSnowShadow, color = timeConfig.snowShadow)

            // Lit snow that follows northSummit's upper curve from the summit to (0.46375,
            // 0.39782608) and comes back along a scalloped lower edge. It is drawn last of the
            // peak shapes, so it covers the shadowed snow wherever they meet.
            val northSnowLit =
                Path().apply {
                    moveTo(worldXToCanvas(visibleWorldWidthFrac, widthF, 0.345000f), worldYToCanvas(config, heightF, 0.25652173f))
                    cubicTo(
                        worldXToCanvas(visibleWorldWidthFrac, widthF, 0.388750f),
                        worldYToCanvas(config, heightF, 0.29782608f),
                        worldXToCanvas(visibleWorldWidthFrac, widthF, 0.430000f),
                        worldYToCanvas(config, heightF, 0.35434783f),
                        worldXToCanvas(visibleWorldWidthFrac, widthF, 0.463750f),
                        worldYToCanvas(config, heightF, 0.39782608f),
                    )
                    cubicTo(
                        worldXToCanvas(visibleWorldWidthFrac, widthF, 0.435000f),
                        worldYToCanvas(config, heightF, 0.39565217f),
                        worldXToCanvas(visibleWorldWidthFrac, widthF, 0.415000f),
                        worldYToCanvas(config, heightF, 0.36956522f),
                        worldXToCanvas(visibleWorldWidthFrac, widthF, 0.395000f),
                        worldYToCanvas(config, heightF, 0.38478260f),
                    )
                    cubicTo(
                        worldXToCanvas(visibleWorldWidthFrac, widthF, 0.380000f),
                        worldYToCanvas(config, heightF, 0.35434783f),
                        worldXToCanvas(visibleWorldWidthFrac, widthF, 0.367500f),
                        worldYToCanvas(config, heightF, 0.37826088f),
                        worldXToCanvas(visibleWorldWidthFrac, widthF, 0.355000f),
                        worldYToCanvas(config, heightF, 0.39347827f),
                    )
                    cubicTo(
                        worldXToCanvas(visibleWorldWidthFrac, widthF, 0.346250f),
                        worldYToCanvas(config, heightF, 0.37173912f),
                        worldXToCanvas(visibleWorldWidthFrac, widthF, 0.341250f),
                        worldYToCanvas(config, heightF, 0.35434783f),
                        worldXToCanvas(visibleWorldWidthFrac, widthF, 0.340000f),
                        worldYToCanvas(config, heightF, 0.34130436f),
                    )
                    close()
                }
            drawPath(path = northSnowLit, color = timeConfig.snowLit)

            // The first of three haze veils. They alternate with the far, middle and near ridges
            // and have peak alphas of 0.42, 0.36 and 0.28. Each veil washes out everything already
            // painted, so the farther a layer is, the more haze covers it. Each ridge drawn after
            // a veil keeps a crisp top edge.
            drawVerticalHazeVeil(drawScope, worldYToCanvas(config, heightF, 0.42173913f), worldYToCanvas(config, heightF, 0.52826090f), timeConfig.valleyHaze, 0.42f, widthF)

            // Spans the full width, from the far left edge to the far right edge, with its bottom
            // at peakBaseY. Each following ridge starts lower, at 0.4695652, 0.5043478 and then
            // 0.5478261, so the nearer ridges cover the lower parts of the farther ones.
            val farHazeRidge =
                Path().apply {
                    moveTo(leftEdgeX, peakBaseY)
                    lineTo(leftEdgeX, worldYToCanvas(config, heightF, 0.46956520f))
                    cubicTo(
                        worldXToCanvas(visibleWorldWidthFrac, widthF, 0.180000f),
                        worldYToCanvas(config, heightF, 0.45217392f),
                        worldXToCanvas(visibleWorldWidthFrac, widthF, 0.320000f),
                        worldYToCanvas(config, heightF, 0.46086955f),
                        worldXToCanvas(visibleWorldWidthFrac, widthF, 0.450000f),
                        worldYToCanvas(config, heightF, 0.48043478f),
                    )
                    cubicTo(
                        worldXToCanvas(visibleWorldWidthFrac, widthF, 0.550000f),
                        worldYToCanvas(config, heightF, 0.49130434f),
                        worldXToCanvas(visibleWorldWidthFrac, widthF, 0.680000f),
                        worldYToCanvas(config, heightF, 0.45434782f),
                        worldXToCanvas(visibleWorldWidthFrac, widthF, 0.820000f),
                        worldYToCanvas(config, heightF, 0.45000000f),
                    )
                    cubicTo(
                        worldXToCanvas(visibleWorldWidthFrac, widthF, 0.920000f),
                        worldYToCanvas(config, heightF, 0.44782610f),
                        worldXToCanvas(visibleWorldWidthFrac, widthF, 0.990000f),
                        worldYToCanvas(config, heightF, 0.46521738f),
                        rightEdgeX,
                        worldYToCanvas(config, heightF, 0.47608694f),
                    )
                    lineTo(rightEdgeX, peakBaseY)
                    close()
                }
            drawPath(path = farHazeRidge, color = timeConfig.farHazeRidge)

            drawVerticalHazeVeil(drawScope, worldYToCanvas(config, heightF, 0.46086955f), worldYToCanvas(config, heightF, 0.55217390f), timeConfig.valleyHaze, 0.36f, widthF)

            val midHazeRidge =
                Path().apply {
                    moveTo(leftEdgeX, peakBaseY)
                    lineTo(leftEdgeX, worldYToCanvas(config, heightF, 0.50434780f))
                    cubicTo(
                        worldXToCanvas(visibleWorldWidthFrac, widthF, 0.160000f),
                        worldYToCanvas(config, heightF, 0.48695650f),
                        worldXToCanvas(visibleWorldWidthFrac, widthF, 0.300000f),
                        worldYToCanvas(config, heightF, 0.49782610f),
                        worldXToCanvas(visibleWorldWidthFrac, widthF, 0.440000f),
                        worldYToCanvas(config, heightF, 0.52391300f),
                    )
                    cubicTo(
                        worldXToCanvas(visibleWorldWidthFrac, widthF, 0.540000f),
                        worldYToCanvas(config, heightF, 0.53695655f),
                        worldXToCanvas(visibleWorldWidthFrac, widthF, 0.660000f),
                        worldYToCanvas(config, heightF, 0.50217390f),
                        worldXToCanvas(visibleWorldWidthFrac, widthF, 0.800000f),
                        worldYToCanvas(config, heightF, 0.49130434f),
                    )
                    cubicTo(
                        worldXToCanvas(visibleWorldWidthFrac, widthF, 0.910000f),
                        worldYToCanvas(config, heightF, 0.48478260f),
                        worldXToCanvas(visibleWorldWidthFrac, widthF, 0.980000f),
                        worldYToCanvas(config, heightF, 0.50217390f),
                        rightEdgeX,
                        worldYToCanvas(config, heightF, 0.51304346f),
                    )
                    lineTo(rightEdgeX, peakBaseY)
                    close()
                }
            drawPath(path = midHazeRidge, color = timeConfig.midHazeRidge)

            drawVerticalHazeVeil(drawScope, worldYToCanvas(config, heightF, 0.50434780f), worldYToCanvas(config, heightF, 0.58913046f), timeConfig.valleyHaze, 0.28f, widthF)

            val nearHazeRidge =
                Path().apply {
                    moveTo(leftEdgeX, peakBaseY)
                    lineTo(leftEdgeX, worldYToCanvas(config, heightF, 0.54782610f))
                    cubicTo(
                        worldXToCanvas(visibleWorldWidthFrac, widthF, 0.180000f),
                        worldYToCanvas(config, heightF, 0.53043480f),
                        worldXToCanvas(visibleWorldWidthFrac, widthF, 0.320000f),
                        worldYToCanvas(config, heightF, 0.53695655f),
                        worldXToCanvas(visibleWorldWidthFrac, widthF, 0.450000f),
                        worldYToCanvas(config, heightF, 0.56304350f),
                    )
                    cubicTo(
                        worldXToCanvas(visibleWorldWidthFrac, widthF, 0.510000f),
                        worldYToCanvas(config, heightF, 0.57391304f),
                        worldXToCanvas(visibleWorldWidthFrac, widthF, 0.580000f),
                        worldYToCanvas(config, heightF, 0.56956524f),
                        worldXToCanvas(visibleWorldWidthFrac, widthF, 0.680000f),
                        worldYToCanvas(config, heightF, 0.54347825f),
                    )
                    cubicTo(
                        worldXToCanvas(visibleWorldWidthFrac, widthF, 0.800000f),
                        worldYToCanvas(config, heightF, 0.51739130f),
                        worldXToCanvas(visibleWorldWidthFrac, widthF, 0.920000f),
                        worldYToCanvas(config, heightF, 0.52826090f),
                        rightEdgeX,
                        worldYToCanvas(config, heightF, 0.54565215f),
                    )
                    lineTo(rightEdgeX, peakBaseY)
                    close()
                }
            drawPath(path = nearHazeRidge, color = timeConfig.nearHazeRidge)

            // The ground gradient runs from panelTopY, about 0.681 of the height, to the bottom
            // edge. It hides where every peak and ridge meets peakBaseY, and it is painted last so
            // that it lies over all of them.
            drawRect(
                brush = Brush.verticalGradient(
                    colors = listOf(timeConfig.groundTop, timeConfig.groundBottom),
                    startY = panelTopY,
                    endY = heightF,
                ),
                topLeft = Offset(0f, panelTopY),
                size = Size(widthF, (heightF - panelTopY).coerceAtLeast(0f)),
            )
        } else {
            // The layered copy of the terrain group. It draws the same shapes in the same order as
            // the branch above, and the two must be kept identical or the scene will jump when the
            // fade reaches 0.999.
            layerPaint.alpha = renderTerrainAlpha.coerceIn(0f, 1f)
            drawContext.canvas.saveLayer(Rect(Offset.Zero, size), layerPaint)
            try {
                // The anchors are recomputed inside the layer branch, because the vals of the
                // other branch are out of scope here.
                val peakBaseY = worldYToCanvas(config, heightF, 0.73913044f)
                val leftEdgeX = worldXToCanvas(visibleWorldWidthFrac, widthF, -1f)
                val rightEdgeX = worldXToCanvas(visibleWorldWidthFrac, widthF, 2f)

                val leftPeakRidge =
                    Path().apply {
                        moveTo(worldXToCanvas(visibleWorldWidthFrac, widthF, 0.490625f), peakBaseY)
                        lineTo(worldXToCanvas(visibleWorldWidthFrac, widthF, 0.503125f), worldYToCanvas(config, heightF, 0.43913043f))
                        cubicTo(
                            worldXToCanvas(visibleWorldWidthFrac, widthF, 0.550000f),
                            worldYToCanvas(config, heightF, 0.40869564f),
                            worldXToCanvas(visibleWorldWidthFrac, widthF, 0.596875f),
                            worldYToCanvas(config, heightF, 0.36956522f),
                            worldXToCanvas(visibleWorldWidthFrac, widthF, 0.646250f),
                            worldYToCanvas(config, heightF, 0.34565216f),
                        )
                        cubicTo(
                            worldXToCanvas(visibleWorldWidthFrac, widthF, 0.667500f),
                            worldYToCanvas(config, heightF, 0.36304350f),
                            worldXToCanvas(visibleWorldWidthFrac, widthF, 0.680000f),
                            worldYToCanvas(config, heightF, 0.37826088f),
                            worldXToCanvas(visibleWorldWidthFrac, widthF, 0.695000f),
                            worldYToCanvas(config, heightF, 0.37391305f),
                        )
                        cubicTo(
                            worldXToCanvas(visibleWorldWidthFrac, widthF, 0.710000f),
                            worldYToCanvas(config, heightF, 0.36956522f),
                            worldXToCanvas(visibleWorldWidthFrac, widthF, 0.721250f),
                            worldYToCanvas(config, heightF, 0.35652173f),
                            worldXToCanvas(visibleWorldWidthFrac, widthF, 0.735000f),
                            worldYToCanvas(config, heightF, 0.36086956f),
                        )
                        cubicTo(
                            worldXToCanvas(visibleWorldWidthFrac, widthF, 0.790625f),
                            worldYToCanvas(config, heightF, 0.38478260f),
                            worldXToCanvas(visibleWorldWidthFrac, widthF, 0.871875f),
                            worldYToCanvas(config, heightF, 0.41739130f),
                            rightEdgeX,
                            worldYToCanvas(config, heightF, 0.43695652f),
                        )
                        lineTo(rightEdgeX, peakBaseY)
                        close()
                    }
                drawPath(path = leftPeakRidge, color = timeConfig.peakRockShadow)

                val peakCrestX = worldXToCanvas(visibleWorldWidthFrac, widthF, 0.503125f)
                val peakApexY = worldYToCanvas(config, heightF, 0.43913043f)
                val saddleY = worldYToCanvas(config, heightF, 0.34565216f)
                val sunFront =
                    Path().apply {
                        moveTo(peakCrestX, peakApexY)
                        cubicTo(
                            worldXToCanvas(visibleWorldWidthFrac, widthF, 0.550000f),
                            worldYToCanvas(config, heightF, 0.40869564f),
                            worldXToCanvas(visibleWorldWidthFrac, widthF, 0.596875f),
                            worldYToCanvas(config, heightF, 0.36956522f),
                            worldXToCanvas(visibleWorldWidthFrac, widthF, 0.646250f),
                            saddleY,
                        )
                        cubicTo(
                            worldXToCanvas(visibleWorldWidthFrac, widthF, 0.640000f),
                            worldYToCanvas(config, heightF, 0.39347827f),
                            worldXToCanvas(visibleWorldWidthFrac, widthF, 0.626250f),
                            worldYToCanvas(config, heightF, 0.43913043f),
                            worldXToCanvas(visibleWorldWidthFrac, widthF, 0.603125f),
                            worldYToCanvas(config, heightF, 0.49565217f),
                        )
                        lineTo(worldXToCanvas(visibleWorldWidthFrac, widthF, 0.517500f), worldYToCanvas(config, heightF, 0.49565217f))
                        close()
                    }
                drawPath(path = sunFront, color = timeConfig.peakRockLit)

                val snowRidge =
                    Path().apply {
                        moveTo(worldXToCanvas(visibleWorldWidthFrac, widthF, 0.646250f), saddleY)
                        cubicTo(
                            worldXToCanvas(visibleWorldWidthFrac, widthF, 0.667500f),
                            worldYToCanvas(config, heightF, 0.36304350f),
                            worldXToCanvas(visibleWorldWidthFrac, widthF, 0.680000f),
                            worldYToCanvas(config, heightF, 0.37826088f),
                            worldXToCanvas(visibleWorldWidthFrac, widthF, 0.695000f),
                            worldYToCanvas(config, heightF, 0.37391305f),
                        )
                        cubicTo(
                            worldXToCanvas(visibleWorldWidthFrac, widthF, 0.710000f),
                            worldYToCanvas(config, heightF, 0.36956522f),
                            worldXToCanvas(visibleWorldWidthFrac, widthF, 0.721250f),
                            worldYToCanvas(config, heightF, 0.35652173f),
                            worldXToCanvas(visibleWorldWidthFrac, widthF, 0.735000f),
                            worldYToCanvas(config, heightF, 0.36086956f),
                        )
                        cubicTo(
                            worldXToCanvas(visibleWorldWidthFrac, widthF, 0.767500f),
                            worldYToCanvas(config, heightF, 0.37391305f),
                            worldXToCanvas(visibleWorldWidthFrac, widthF, 0.795000f),
                            worldYToCanvas(config, heightF, 0.38695650f),
                            worldXToCanvas(visibleWorldWidthFrac, widthF, 0.810000f),
                            worldYToCanvas(config, heightF, 0.40000000f),
                        )
                        cubicTo(
                            worldXToCanvas(visibleWorldWidthFrac, widthF, 0.756250f),
                            worldYToCanvas(config, heightF, 0.40000000f),
                            worldXToCanvas(visibleWorldWidthFrac, widthF, 0.706250f),
                            worldYToCanvas(config, heightF, 0.40869564f),
                            worldXToCanvas(visibleWorldWidthFrac, widthF, 0.645000f),
                            worldYToCanvas(config, heightF, 0.40000000f),
                        )
                        close()
                    }
                drawPath(path = snowRidge, color = timeConfig.snowShadow)

                val sunSnowSheet =
                    Path().apply {
                        moveTo(worldXToCanvas(visibleWorldWidthFrac, widthF, 0.567500f), worldYToCanvas(config, heightF, 0.39565217f))
                        cubicTo(
                            worldXToCanvas(visibleWorldWidthFrac, widthF, 0.598750f),
                            worldYToCanvas(config, heightF, 0.36956522f),
                            worldXToCanvas(visibleWorldWidthFrac, widthF, 0.626250f),
                            worldYToCanvas(config, heightF, 0.35217392f),
                            worldXToCanvas(visibleWorldWidthFrac, widthF, 0.646250f),
                            worldYToCanvas(config, heightF, 0.34565216f),
                        )
                        cubicTo(
                            worldXToCanvas(visibleWorldWidthFrac, widthF, 0.642500f),
                            worldYToCanvas(config, heightF, 0.37173912f),
                            worldXToCanvas(visibleWorldWidthFrac, widthF, 0.636250f),
                            worldYToCanvas(config, heightF, 0.38695650f),
                            worldXToCanvas(visibleWorldWidthFrac, widthF, 0.622500f),
                            worldYToCanvas(config, heightF, 0.40000000f),
                        )
                        cubicTo(
                            worldXToCanvas(visibleWorldWidthFrac, widthF, 0.602500f),
                            worldYToCanvas(config, heightF, 0.39347827f),
                            worldXToCanvas(visibleWorldWidthFrac, widthF, 0.585000f),
                            worldYToCanvas(config, heightF, 0.40434784f),
                            worldXToCanvas(visibleWorldWidthFrac, widthF, 0.567500f),
                            worldYToCanvas(config, heightF, 0.39565217f),
                        )
                        close()
                    }
                drawPath(path = sunSnowSheet, color = timeConfig.snowLit)

                val lowerNorthSnow =
                    Path().apply {
                        moveTo(worldXToCanvas(visibleWorldWidthFrac, widthF, 0.695000f), worldYToCanvas(config, heightF, 0.37391305f))
                        cubicTo(
                            worldXToCanvas(visibleWorldWidthFrac, widthF, 0.710000f),
                            worldYToCanvas(config, heightF, 0.36956522f),
                            worldXToCanvas(visibleWorldWidthFrac, widthF, 0.721250f),
                            worldYToCanvas(config, heightF, 0.35652173f),
                            worldXToCanvas(visibleWorldWidthFrac, widthF, 0.735000f),
                            worldYToCanvas(config, heightF, 0.36086956f),
                        )
                        cubicTo(
                            worldXToCanvas(visibleWorldWidthFrac, widthF, 0.726250f),
                            worldYToCanvas(config, heightF, 0.38260868f),
                            worldXToCanvas(visibleWorldWidthFrac, widthF, 0.713750f),
                            worldYToCanvas(config, heightF, 0.39347827f),
                            worldXToCanvas(visibleWorldWidthFrac, widthF, 0.695000f),
                            worldYToCanvas(config, heightF, 0.39565217f),
                        )
                        close()
                    }
                drawPath(path = lowerNorthSnow, color = timeConfig.snowLit)

                val northPeakRidge =
                    Path().apply {
                        moveTo(leftEdgeX, peakBaseY)
                        lineTo(leftEdgeX, worldYToCanvas(config, heightF, 0.42173913f))
                        cubicTo(
                            worldXToCanvas(visibleWorldWidthFrac, widthF, 0.075000f),
                            worldYToCanvas(config, heightF, 0.40869564f),
                            worldXToCanvas(visibleWorldWidthFrac, widthF, 0.153125f),
                            worldYToCanvas(config, heightF, 0.38695650f),
                            worldXToCanvas(visibleWorldWidthFrac, widthF, 0.215625f),
                            worldYToCanvas(config, heightF, 0.35434783f),
                        )
                        cubicTo(
                            worldXToCanvas(visibleWorldWidthFrac, widthF, 0.259375f),
                            worldYToCanvas(config, heightF, 0.33043477f),
                            worldXToCanvas(visibleWorldWidthFrac, widthF, 0.305000f),
                            worldYToCanvas(config, heightF, 0.28478262f),
                            worldXToCanvas(visibleWorldWidthFrac, widthF, 0.345000f),
                            worldYToCanvas(config, heightF, 0.25652173f),
                        )
                        cubicTo(
                            worldXToCanvas(visibleWorldWidthFrac, widthF, 0.340000f),
                            worldYToCanvas(config, heightF, 0.33478260f),
                            worldXToCanvas(visibleWorldWidthFrac, widthF, 0.332500f),
                            worldYToCanvas(config, heightF, 0.41739130f),
                            worldXToCanvas(visibleWorldWidthFrac, widthF, 0.323750f),
                            peakBaseY,
                        )
                        close()
                    }
                drawPath(path = northPeakRidge, color = timeConfig.peakRockShadow)

                val northSummit =
                    Path().apply {
                        moveTo(worldXToCanvas(visibleWorldWidthFrac, widthF, 0.345000f), worldYToCanvas(config, heightF, 0.25652173f))
                        cubicTo(
                            worldXToCanvas(visibleWorldWidthFrac, widthF, 0.388750f),
                            worldYToCanvas(config, heightF, 0.29782608f),
                            worldXToCanvas(visibleWorldWidthFrac, widthF, 0.430000f),
                            worldYToCanvas(config, heightF, 0.35434783f),
                            worldXToCanvas(visibleWorldWidthFrac, widthF, 0.463750f),
                            worldYToCanvas(config, heightF, 0.39782608f),
                        )
                        cubicTo(
                            worldXToCanvas(visibleWorldWidthFrac, widthF, 0.480000f),
                            worldYToCanvas(config, heightF, 0.41739130f),
                            worldXToCanvas(visibleWorldWidthFrac, widthF, 0.492500f),
                            worldYToCanvas(config, heightF, 0.43043480f),
                            worldXToCanvas(visibleWorldWidthFrac, widthF, 0.503125f),
                            worldYToCanvas(config, heightF, 0.43913043f),
                        )
                        lineTo(worldXToCanvas(visibleWorldWidthFrac, widthF, 0.503125f), peakBaseY)
                        lineTo(worldXToCanvas(visibleWorldWidthFrac, widthF, 0.323750f), peakBaseY)
                        cubicTo(
                            worldXToCanvas(visibleWorldWidthFrac, widthF, 0.332500f),
                            worldYToCanvas(config, heightF, 0.41739130f),
                            worldXToCanvas(visibleWorldWidthFrac, widthF, 0.340000f),
                            worldYToCanvas(config, heightF, 0.33478260f),
                            worldXToCanvas(visibleWorldWidthFrac, widthF, 0.345000f),
                            worldYToCanvas(config, heightF, 0.25652173f),
                        )
                        close()
                    }
                drawPath(path = northSummit, color = timeConfig.peakRockLit)

                val northFace =
                    Path().apply {
                        moveTo(worldXToCanvas(visibleWorldWidthFrac, widthF, 0.288750f), worldYToCanvas(config, heightF, 0.31086957f))
                        cubicTo(
                            worldXToCanvas(visibleWorldWidthFrac, widthF, 0.298750f),
                            worldYToCanvas(config, heightF, 0.35652173f),
                            worldXToCanvas(visibleWorldWidthFrac, widthF, 0.291250f),
                            worldYToCanvas(config, heightF, 0.40869564f),
                            worldXToCanvas(visibleWorldWidthFrac, widthF, 0.270000f),
                            worldYToCanvas(config, heightF, 0.46086955f),
                        )
                        cubicTo(
                            worldXToCanvas(visibleWorldWidthFrac, widthF, 0.257500f),
                            worldYToCanvas(config, heightF, 0.42608696f),
                            worldXToCanvas(visibleWorldWidthFrac, widthF, 0.262500f),
                            worldYToCanvas(config, heightF, 0.38260868f),
                            worldXToCanvas(visibleWorldWidthFrac, widthF, 0.272500f),
                            worldYToCanvas(config, heightF, 0.33043477f),
                        )
                        close()
                    }
                drawPath(path = northFace, color = blendColor(timeConfig.peakRockShadow, timeConfig.peakRockLit, 0.28f))

                val northTopLitFace =
                    Path().apply {
                        moveTo(worldXToCanvas(visibleWorldWidthFrac, widthF, 0.380000f), worldYToCanvas(config, heightF, 0.31739130f))
                        cubicTo(
                            worldXToCanvas(visibleWorldWidthFrac, widthF, 0.401250f),
                            worldYToCanvas(config, heightF, 0.36304350f),
                            worldXToCanvas(visibleWorldWidthFrac, widthF, 0.417500f),
                            worldYToCanvas(config, heightF, 0.40869564f),
                            worldXToCanvas(visibleWorldWidthFrac, widthF, 0.430000f),
                            worldYToCanvas(config, heightF, 0.45869565f),
                        )
                        cubicTo(
                            worldXToCanvas(visibleWorldWidthFrac, widthF, 0.403750f),
                            worldYToCanvas(config, heightF, 0.43260870f),
                            worldXToCanvas(visibleWorldWidthFrac, widthF, 0.386250f),
                            worldYToCanvas(config, heightF, 0.39782608f),
                            worldXToCanvas(visibleWorldWidthFrac, widthF, 0.370000f),
                            worldYToCanvas(config, heightF, 0.36304350f),
                        )
                        close()
                    }
                drawPath(path = northTopLitFace, color = blendColor(timeConfig.peakRockShadow, timeConfig.peakRockLit, 0.55f))

                val northSnowShadow =
                    Path().apply {
                        moveTo(worldXToCanvas(visibleWorldWidthFrac, widthF, 0.345000f), worldYToCanvas(config, heightF, 0.25652173f))
                        cubicTo(
                            worldXToCanvas(visibleWorldWidthFrac, widthF, 0.305000f),
                            worldYToCanvas(config, heightF, 0.28478262f),
                            worldXToCanvas(visibleWorldWidthFrac, widthF, 0.259375f),
                            worldYToCanvas(config, heightF, 0.33043477f),
                            worldXToCanvas(visibleWorldWidthFrac, widthF, 0.215625f),
                            worldYToCanvas(config, heightF, 0.35434783f),
                        )
                        cubicTo(
                            worldXToCanvas(visibleWorldWidthFrac, widthF, 0.172500f),
                            worldYToCanvas(config, heightF, 0.37826088f),
                            worldXToCanvas(visibleWorldWidthFrac, widthF, 0.135000f),
                            worldYToCanvas(config, heightF, 0.39565217f),
                            worldXToCanvas(visibleWorldWidthFrac, widthF, 0.108750f),
                            worldYToCanvas(config, heightF, 0.40434784f),
                        )
                        cubicTo(
                            worldXToCanvas(visibleWorldWidthFrac, widthF, 0.161250f),
                            worldYToCanvas(config, heightF, 0.40652174f),
                            worldXToCanvas(visibleWorldWidthFrac, widthF, 0.205000f),
                            worldYToCanvas(config, heightF, 0.38695650f),
                            worldXToCanvas(visibleWorldWidthFrac, widthF, 0.242500f),
                            worldYToCanvas(config, heightF, 0.40000000f),
                        )
                        cubicTo(
                            worldXToCanvas(visibleWorldWidthFrac, widthF, 0.265000f),
                            worldYToCanvas(config, heightF, 0.37173912f),
                            worldXToCanvas(visibleWorldWidthFrac, widthF, 0.285000f),
                            worldYToCanvas(config, heightF, 0.37391305f),
                            worldXToCanvas(visibleWorldWidthFrac, widthF, 0.301250f),
                            worldYToCanvas(config, heightF, 0.40000000f),
                        )
                        cubicTo(
                            worldXToCanvas(visibleWorldWidthFrac, widthF, 0.317500f),
                            worldYToCanvas(config, heightF, 0.36956522f),
                            worldXToCanvas(visibleWorldWidthFrac, widthF, 0.328750f),
                            worldYToCanvas(config, heightF, 0.35217392f),
                            worldXToCanvas(visibleWorldWidthFrac, widthF, 0.340000f),
                            worldYToCanvas(config, heightF, 0.34130436f),
                        )
                        close()
                    }
                drawPath(path = northSnowShadow, color = timeConfig.snowShadow)

                val northSnowLit =
                    Path().apply {
                        moveTo(worldXToCanvas(visibleWorldWidthFrac, widthF, 0.345000f), worldYToCanvas(config, heightF, 0.25652173f))
                        cubicTo(
                            worldXToCanvas(visibleWorldWidthFrac, widthF, 0.388750f),
                            worldYToCanvas(config, heightF, 0.29782608f),
                            worldXToCanvas(visibleWorldWidthFrac, widthF, 0.430000f),
                            worldYToCanvas(config, heightF, 0.35434783f),
                            worldXToCanvas(visibleWorldWidthFrac, widthF, 0.463750f),
                            worldYToCanvas(config, heightF, 0.39782608f),
                        )
                        cubicTo(
                            worldXToCanvas(visibleWorldWidthFrac, widthF, 0.435000f),
                            worldYToCanvas(config, heightF, 0.39565217f),
                            worldXToCanvas(visibleWorldWidthFrac, widthF, 0.415000f),
                            worldYToCanvas(config, heightF, 0.36956522f),
                            worldXToCanvas(visibleWorldWidthFrac, widthF, 0.395000f),
                            worldYToCanvas(config, heightF, 0.38478260f),
                        )
                        cubicTo(
                            worldXToCanvas(visibleWorldWidthFrac, widthF, 0.380000f),
                            worldYToCanvas(config, heightF, 0.35434783f),
                            worldXToCanvas(visibleWorldWidthFrac, widthF, 0.367500f),
                            worldYToCanvas(config, heightF, 0.37826088f),
                            worldXToCanvas(visibleWorldWidthFrac, widthF, 0.355000f),
                            worldYToCanvas(config, heightF, 0.39347827f),
                        )
                        cubicTo(
                            worldXToCanvas(visibleWorldWidthFrac, widthF, 0.346250f),
                            worldYToCanvas(config, heightF, 0.37173912f),
                            worldXToCanvas(visibleWorldWidthFrac, widthF, 0.341250f),
                            worldYToCanvas(config, heightF, 0.35434783f),
                            worldXToCanvas(visibleWorldWidthFrac, widthF, 0.340000f),
                            worldYToCanvas(config, heightF, 0.34130436f),
                        )
                        close()
                    }
                drawPath(path = northSnowLit, color = timeConfig.snowLit)

                // The veil alphas here have to match 0.42, 0.36 and 0.28 in the fully visible
                // branch, or the haze will change at the end of the fade.
                drawVerticalHazeVeil(drawScope, worldYToCanvas(config, heightF, 0.42173913f), worldYToCanvas(config, heightF, 0.52826090f), timeConfig.valleyHaze, 0.42f, widthF)

                val farHazeRidge =
                    Path().apply {
                        moveTo(leftEdgeX, peakBaseY)
                        lineTo(leftEdgeX, worldYToCanvas(config, heightF, 0.46956520f))
                        cubicTo(
                            worldXToCanvas(visibleWorldWidthFrac, widthF, 0.180000f),
                            worldYToCanvas(config, heightF, 0.45217392f),
                            worldXToCanvas(visibleWorldWidthFrac, widthF, 0.320000f),
                            worldYToCanvas(config, heightF, 0.46086955f),
                            worldXToCanvas(visibleWorldWidthFrac, widthF, 0.450000f),
                            worldYToCanvas(config, heightF, 0.48043478f),
                        )
                        cubicTo(
                            worldXToCanvas(visibleWorldWidthFrac, widthF, 0.550000f),
                            worldYToCanvas(config, heightF, 0.49130434f),
                            worldXToCanvas(visibleWorldWidthFrac, widthF, 0.680000f),
                            worldYToCanvas(config, heightF, 0.45434782f),
                            worldXToCanvas(visibleWorldWidthFrac, widthF, 0.820000f),
                            worldYToCanvas(config, heightF, 0.45000000f),
                        )
                        cubicTo(
                            worldXToCanvas(visibleWorldWidthFrac, widthF, 0.920000f),
                            worldYToCanvas(config, heightF, 0.44782610f),
                            worldXToCanvas(visibleWorldWidthFrac, widthF, 0.990000f),
                            worldYToCanvas(config, heightF, 0.46521738f),
                            rightEdgeX,
                            worldYToCanvas(config, heightF, 0.47608694f),
                        )
                        lineTo(rightEdgeX, peakBaseY)
                        close()
                    }
                drawPath(path = farHazeRidge, color = timeConfig.farHazeRidge)

                drawVerticalHazeVeil(drawScope, worldYToCanvas(config, heightF, 0.46086955f), worldYToCanvas(config, heightF, 0.55217390f), timeConfig.valleyHaze, 0.36f, widthF)

                val midHazeRidge =
                    Path().apply {
                        moveTo(leftEdgeX, peakBaseY)
                        lineTo(leftEdgeX, worldYToCanvas(config, heightF, 0.50434780f))
                        cubicTo(
                            worldXToCanvas(visibleWorldWidthFrac, widthF, 0.160000f),
                            worldYToCanvas(config, heightF, 0.48695650f),
                            worldXToCanvas(visibleWorldWidthFrac, widthF, 0.300000f),
                            worldYToCanvas(config, heightF, 0.49782610f),
                            worldXToCanvas(visibleWorldWidthFrac, widthF, 0.440000f),
                            worldYToCanvas(config, heightF, 0.52391300f),
                        )
                        cubicTo(
                            worldXToCanvas(visibleWorldWidthFrac, widthF, 0.540000f),
                            worldYToCanvas(config, heightF, 0.53695655f),
                            worldXToCanvas(visibleWorldWidthFrac, widthF, 0.660000f),
                            worldYToCanvas(config, heightF, 0.50217390f),
                            worldXToCanvas(visibleWorldWidthFrac, widthF, 0.800000f),
                            worldYToCanvas(config, heightF, 0.49130434f),
                        )
                        cubicTo(
                            worldXToCanvas(visibleWorldWidthFrac, widthF, 0.910000f),
                            worldYToCanvas(config, heightF, 0.48478260f),
                            worldXToCanvas(visibleWorldWidthFrac, widthF, 0.980000f),
                            worldYToCanvas(config, heightF, 0.50217390f),
                            rightEdgeX,
                            worldYToCanvas(config, heightF, 0.51304346f),
                        )
                        lineTo(rightEdgeX, peakBaseY)
                        close()
                    }
                drawPath(path = midHazeRidge, color = timeConfig.midHazeRidge)

                drawVerticalHazeVeil(drawScope, worldYToCanvas(config, heightF, 0.50434780f), worldYToCanvas(config, heightF, 0.58913046f), timeConfig.valleyHaze, 0.28f, widthF)

                val nearHazeRidge =
                    Path().apply {
                        moveTo(leftEdgeX, peakBaseY)
                        lineTo(leftEdgeX, worldYToCanvas(config, heightF, 0.54782610f))
                        cubicTo(
                            worldXToCanvas(visibleWorldWidthFrac, widthF, 0.180000f),
                            worldYToCanvas(config, heightF, 0.53043480f),
                            worldXToCanvas(visibleWorldWidthFrac, widthF, 0.320000f),
                            worldYToCanvas(config, heightF, 0.53695655f),
                            worldXToCanvas(visibleWorldWidthFrac, widthF, 0.450000f),
                            worldYToCanvas(config, heightF, 0.56304350f),
                        )
                        cubicTo(
                            worldXToCanvas(visibleWorldWidthFrac, widthF, 0.510000f),
                            worldYToCanvas(config, heightF, 0.57391304f),
                            worldXToCanvas(visibleWorldWidthFrac, widthF, 0.580000f),
                            worldYToCanvas(config, heightF, 0.56956524f),
                            worldXToCanvas(visibleWorldWidthFrac, widthF, 0.680000f),
                            worldYToCanvas(config, heightF, 0.54347825f),
                        )
                        cubicTo(
                            worldXToCanvas(visibleWorldWidthFrac, widthF, 0.800000f),
                            worldYToCanvas(config, heightF, 0.51739130f),
                            worldXToCanvas(visibleWorldWidthFrac, widthF, 0.920000f),
                            worldYToCanvas(config, heightF, 0.52826090f),
                            rightEdgeX,
                            worldYToCanvas(config, heightF, 0.54565215f),
                        )
                        lineTo(rightEdgeX, peakBaseY)
                        close()
                    }
                drawPath(path = nearHazeRidge, color = timeConfig.nearHazeRidge)

                // As in the other branch, this rectangle has to stay the last shape in the layer
                // so that it covers the ridge bases.
                drawRect(
                    brush = Brush.verticalGradient(
                        colors = listOf(timeConfig.groundTop, timeConfig.groundBottom),
                        startY = panelTopY,
                        endY = heightF,
                    ),
                    topLeft = Offset(0f, panelTopY),
                    size = Size(widthF, (heightF - panelTopY).coerceAtLeast(0f)),
                )
            } finally {
                // Composites the whole terrain at renderTerrainAlpha. Until this point, nothing
                // drawn since saveLayer is visible.
                drawContext.canvas.restore()
            }
        }
    }

    // The right frame draws three conifers and then two rhododendrons. Later calls paint over
    // earlier ones, so the shrubs stand in front of the trees. Their bottoms, at world y of about
    // 0.69 to 0.72, map to about 0.76 to 0.81 of the height, below panelTopY, so they are rooted
    // on the ground.
    val renderRightFrameAlpha = rightFrameAlpha.value
    if (renderRightFrameAlpha > 0.001f) {
        val isFullyVisible = renderRightFrameAlpha >= 0.999f
        if (isFullyVisible) {
            // Sizes follow the world mapping. With visibleWorldWidthFrac at 0.45, a width of
            // 0.07375 becomes about 0.164 of the canvas width, and a height of 0.2673913 always
            // becomes about 0.399 of the canvas height.
            drawHimalayanConifer(
                drawScope,
                worldXToCanvas(visibleWorldWidthFrac, widthF, 0.846875f),
                worldYToCanvas(config, heightF, 0.70434785f),
                worldWidthToCanvas(visibleWorldWidthFrac, widthF, 0.073750f),
                worldHeightToCanvas(config, heightF, 0.26739130f),
                timeConfig.coniferLit,
                timeConfig.coniferShadow,
                timeConfig.woodTrunk,
            )
            // The tallest conifer, at 0.30 world height or about 0.447 of the canvas height. It is
            // drawn second, so it overlaps the tree at x 0.846875 where they meet.
            drawHimalayanConifer(
                drawScope,
                worldXToCanvas(visibleWorldWidthFrac, widthF, 0.735000f),
                worldYToCanvas(config, heightF, 0.71521740f),
                worldWidthToCanvas(visibleWorldWidthFrac, widthF, 0.085000f),
                worldHeightToCanvas(config, heightF, 0.30000000f),
                timeConfig.coniferLit,
                timeConfig.coniferShadow,
                timeConfig.woodTrunk,
            )
            drawHimalayanConifer(
                drawScope,
                worldXToCanvas(visibleWorldWidthFrac, widthF, 0.683750f),
                worldYToCanvas(config, heightF, 0.69130430f),
                worldWidthToCanvas(visibleWorldWidthFrac, widthF, 0.066250f),
                worldHeightToCanvas(config, heightF, 0.23260869f),
                timeConfig.coniferLit,
                timeConfig.coniferShadow,
                timeConfig.woodTrunk,
            )
            // The shrubs take the same world placement as the trees and add four colours of their
            // own. drawRhododendronShrub shares woodTrunk with the conifers for its stems.
            drawRhododendronShrub(
                drawScope,
                worldXToCanvas(visibleWorldWidthFrac, widthF, 0.642500f),
                worldYToCanvas(config, heightF, 0.70652175f),
                worldWidthToCanvas(visibleWorldWidthFrac, widthF, 0.065000f),
                worldHeightToCanvas(config, heightF, 0.08913043f),
                timeConfig.rhodoLeafLit,
                timeConfig.rhodoLeafShadow,
                timeConfig.rhodoFlowerBright,
                timeConfig.rhodoFlowerDeep,
                timeConfig.woodTrunk,
            )
            drawRhododendronShrub(
                drawScope,
                worldXToCanvas(visibleWorldWidthFrac, widthF, 0.708750f),
                worldYToCanvas(config, heightF, 0.72173910f),
                worldWidthToCanvas(visibleWorldWidthFrac, widthF, 0.053750f),
                worldHeightToCanvas(config, heightF, 0.073913045f),
                timeConfig.rhodoLeafLit,
                timeConfig.rhodoLeafShadow,
                timeConfig.rhodoFlowerBright,
                timeConfig.rhodoFlowerDeep,
                timeConfig.woodTrunk,
            )
        } else {
            // The layered copy of the right frame. Its positions and sizes must match the fully
            // visible branch one for one.
            layerPaint.alpha = renderRightFrameAlpha.coerceIn(0f, 1f)
            drawContext.canvas.saveLayer(Rect(Offset.Zero, size), layerPaint)
            try {
                drawHimalayanConifer(
                    drawScope,
                    worldXToCanvas(visibleWorldWidthFrac, widthF, 0.846875f),
                    worldYToCanvas(config, heightF, 0.70434785f),
                    worldWidthToCanvas(visibleWorldWidthFrac, widthF, 0.073750f),
                    worldHeightToCanvas(config, heightF, 0.26739130f),
                    timeConfig.coniferLit,
                    timeConfig.coniferShadow,
                    timeConfig.woodTrunk,
                )
                drawHimalayanConifer(
                    drawScope,
                    worldXToCanvas(visibleWorldWidthFrac, widthF, 0.735000f),
                    worldYToCanvas(config, heightF, 0.71521740f),
                    worldWidthToCanvas(visibleWorldWidthFrac, widthF, 0.085000f),
                    worldHeightToCanvas(config, heightF, 0.30000000f),
                    timeConfig.coniferLit,
                    timeConfig.coniferShadow,
                    timeConfig.woodTrunk,
                )
                drawHimalayanConifer(
                    drawScope,
                    worldXToCanvas(visibleWorldWidthFrac, widthF, 0.683750f),
                    worldYToCanvas(config, heightF, 0.69130430f),
                    worldWidthToCanvas(visibleWorldWidthFrac, widthF, 0.066250f),
                    worldHeightToCanvas(config, heightF, 0.23260869f),
                    timeConfig.coniferLit,
                    timeConfig.coniferShadow,
                    timeConfig.woodTrunk,
                )
                drawRhododendronShrub(
                    drawScope,
                    worldXToCanvas(visibleWorldWidthFrac, widthF, 0.642500f),
                    worldYToCanvas(config, heightF, 0.70652175f),
                    worldWidthToCanvas(visibleWorldWidthFrac, widthF, 0.065000f),
                    worldHeightToCanvas(config, heightF, 0.08913043f),
                    timeConfig.rhodoLeafLit,
                    timeConfig.rhodoLeafShadow,
                    timeConfig.rhodoFlowerBright,
                    timeConfig.rhodoFlowerDeep,
                    timeConfig.woodTrunk,
                )
                drawRhododendronShrub(
                    drawScope,
                    worldXToCanvas(visibleWorldWidthFrac, widthF, 0.708750f),
                    worldYToCanvas(config, heightF, 0.72173910f),
                    worldWidthToCanvas(visibleWorldWidthFrac, widthF, 0.053750f),
                    worldHeightToCanvas(config, heightF, 0.073913045f),
                    timeConfig.rhodoLeafLit,
                    timeConfig.rhodoLeafShadow,
                    timeConfig.rhodoFlowerBright,
                    timeConfig.rhodoFlowerDeep,
                    timeConfig.woodTrunk,
                )
            } finally {
                drawContext.canvas.restore()
            }
        }
    }

    // The left frame, revealed at stage 5, holds two bamboo groves. They differ only in placement,
    // size and culm count.
    val renderLeftFrameAlpha = leftFrameAlpha.value
    if (renderLeftFrameAlpha > 0.001f) {
        val isFullyVisible = renderLeftFrameAlpha >= 0.999f
        if (isFullyVisible) {
            // stemCount 4 uses the first four entries of the culm table in drawBambooGrove, which
            // lean from -0.10 to 0.09 of the grove width.
            drawBambooGrove(
                drawScope,
                worldXToCanvas(visibleWorldWidthFrac, widthF, 0.153125f),
                worldYToCanvas(config, heightF, 0.69782610f),
                worldWidthToCanvas(visibleWorldWidthFrac, widthF, 0.068750f),
                worldHeightToCanvas(config, heightF, 0.24347825f),
                timeConfig.bambooCulmLit,
                timeConfig.bambooCulmShadow,
                timeConfig.bambooNode,
                timeConfig.bambooLeafLit,
                timeConfig.bambooLeafShadow,
                stemCount = 4,
            )
            // stemCount 6 uses the whole culm table, so this grove also gets the two rightmost
            // culms leaning 0.14 and 0.18.
            drawBambooGrove(
                drawScope,
                worldXToCanvas(visibleWorldWidthFrac, widthF, 0.297500f),
                worldYToCanvas(config, heightF, 0.72173910f),
                worldWidthToCanvas(visibleWorldWidthFrac, widthF, 0.086250f),
                worldHeightToCanvas(config, heightF, 0.29565218f),
                timeConfig.bambooCulmLit,
                timeConfig.bambooCulmShadow,
                timeConfig.bambooNode,
                timeConfig.bambooLeafLit,
                timeConfig.bambooLeafShadow,
                stemCount = 6,
            )
        } else {
            // The layered copy of the left frame. Its arguments, including the stem counts, must
            // match the fully visible branch.
            layerPaint.alpha = renderLeftFrameAlpha.coerceIn(0f, 1f)
            drawContext.canvas.saveLayer(Rect(Offset.Zero, size), layerPaint)
            try {
                drawBambooGrove(
                    drawScope,
                    worldXToCanvas(visibleWorldWidthFrac, widthF, 0.153125f),
                    worldYToCanvas(config, heightF, 0.69782610f),
                    worldWidthToCanvas(visibleWorldWidthFrac, widthF, 0.068750f),
                    worldHeightToCanvas(config, heightF, 0.24347825f),
                    timeConfig.bambooCulmLit,
                    timeConfig.bambooCulmShadow,
                    timeConfig.bambooNode,
                    timeConfig.bambooLeafLit,
                    timeConfig.bambooLeafShadow,
                    stemCount = 4,
                )
                drawBambooGrove(
                    drawScope,
                    worldXToCanvas(visibleWorldWidthFrac, widthF, 0.297500f),
                    worldYToCanvas(config, heightF, 0.72173910f),
                    worldWidthToCanvas(visibleWorldWidthFrac, widthF, 0.086250f),
                    worldHeightToCanvas(config, heightF, 0.29565218f),
                    timeConfig.bambooCulmLit,
                    timeConfig.bambooCulmShadow,
                    timeConfig.bambooNode,
                    timeConfig.bambooLeafLit,
                    timeConfig.bambooLeafShadow,
                    stemCount = 6,
                )
            } finally {
                drawContext.canvas.restore()
            }
        }
    }

    // Called on every frame with no alpha gate here. The two stage-1 alphas are passed as plain
    // floats, so any fading happens inside the helper. Because it is the last call, the arch and
    // fire sit above every other group.
    drawCanonicalArchAndCampfire(
        creamPanelAlpha = creamPanelAlpha.value,
        fireAlpha = fireAlpha.value,
        grassTopY = panelTopY,
        archFillColor = config.archFillColor,
        reusablePaint = layerPaint,
        fireShadowBitmap = fireShadowBitmap,
        fireFlameBitmap = fireFlameBitmap,
        fireLogsBitmap = fireLogsBitmap,
        fireStonesBitmap = fireStonesBitmap,
    )
}

/**
 * Centres world x 0.5 on the canvas and scales the distance from it by widthF /
 * visibleWorldWidthFrac. With visibleWorldWidthFrac 0.45 and widthF 1000, world x 0.7 gives (0.5 +
 * 0.2 / 0.45) * 1000, about 944 px. visibleWorldWidthFrac must be non-zero, which drawLayeredScene
 * ensures by clamping it to at least 0.45.
 */
fun worldXToCanvas(
    visibleWorldWidthFrac: Float,
    widthF: Float,
    worldXFrac: Float
): Float = (0.5f + (worldXFrac - 0.5f) / visibleWorldWidthFrac) * widthF

/**
 * A linear mapping that puts world y 0.17934783 at the top edge and 0.85 at the bottom edge. With
 * heightF 800, world y 0.5 gives 0.32065217 / 0.6706522 * 800, about 382.5 px. World y outside
 * that band lands off screen, either above 0 or below heightF.
 */
fun worldYToCanvas(
    config: LayeredSceneConfig,
    heightF: Float,
    worldYFrac: Float
): Float = ((worldYFrac - 0.17934783f) / 0.6706522f) * heightF

/**
 * The size counterpart of worldXToCanvas. It applies the same scale but no centring offset, so it
 * fits widths rather than positions. With visibleWorldWidthFrac 0.45 and widthF 1000, a world
 * width of 0.07375 is about 164 px.
 */
fun worldWidthToCanvas(
    visibleWorldWidthFrac: Float,
    widthF: Float,
    worldWidthFrac: Float
): Float = widthF * (worldWidthFrac / visibleWorldWidthFrac)

/**
 * The size counterpart of worldYToCanvas. The 0.17934783 offset cancels out for a length, so only
 * the 0.6706522 scale remains. A world height of 0.3 on an 800 px canvas is about 358 px.
 */
fun worldHeightToCanvas(
    config: LayeredSceneConfig,
    heightF: Float,
    worldHeightFrac: Float
): Float = worldHeightFrac / 0.6706522f * heightF

/**
 * Fills a full-width band from topY to bottomY with a vertical gradient. The band is transparent
 * at both ends, reaches peakAlpha at 46 percent of the way down, and keeps 48 percent of it at 82
 * percent. With peakAlpha 0.42, the 82 percent stop has alpha of about 0.20. copy(alpha = ...)
 * replaces hazeColor's own alpha rather than multiplying it. The 1 px floor keeps the rectangle
 * valid if bottomY does not lie below topY.
 */
private fun drawVerticalHazeVeil(
    drawScope: DrawScope,
    topY: Float,
    bottomY: Float,
    hazeColor: Color,
    peakAlpha: Float,
    widthF: Float
) = with(drawScope) {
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

/**
 * Each culm is a quadratic curve from its base up to a leaning tip. The curve is drawn as six
 * tapering straight segments, each with a highlight stroke, joint rings and leaf sprays, and one
 * more spray sits at the tip. Later culms are painted over earlier ones, so the culm table runs
 * from back to front.
 */
private fun drawBambooGrove(
    drawScope: DrawScope,
    centerX: Float,
    bottomY: Float,
    width: Float,
    height: Float,
    culmLit: Color,
    culmShadow: Color,
    nodeColor: Color,
    leafLit: Color,
    leafShadow: Color,
    stemCount: Int
) = with(drawScope) {
    // The ground shadow is drawn first so that it lies under the culms. Its two sizes, 0.48 and
    // 0.11 of the width, are handed to drawPropGroundShadow.
    drawPropGroundShadow(centerX, bottomY, 0.48f * width, 0.11f * width)
    // Each entry is base shift, length scale and lean, as fractions of width or height. A negative
    // stemCount makes take throw, and counts above 6 still give six culms.
    val culms = listOf(
        Triple(-0.34f, 0.78f, -0.10f),
        Triple(-0.20f, 0.94f, -0.05f),
        Triple(-0.06f, 1.0f, 0.04f),
        Triple(0.09f, 0.90f, 0.09f),
        Triple(0.22f, 0.84f, 0.14f),
        Triple(0.35f, 0.70f, 0.18f)
    ).take(stemCount)

    // Worked example with centerX 100, width 100, height 200 and culm 0 (-0.34, 0.78, -0.10). The
    // base is at x 66, the tip at x 56 and 156 px above bottomY, and the control point at (62.4,
    // bottomY - 81.12). The small control lean gives a gentle bow rather than a straight stalk.
    culms.forEachIndexed { index, (baseShiftFrac, lengthScale, lean) ->
        val baseX = centerX + width * baseShiftFrac
        val topY = bottomY - height * lengthScale
        val tipX = baseX + width * lean
        val curveControlX = baseX + width * lean * 0.36f
        val curveControlY = bottomY - height * lengthScale * 0.52f
        // Culms get thinner with index. At width 100, culm 0 is 4.0 px and culm 5 is 3.0 px, which
        // is lifted to the 3.2 px floor so that narrow groves still show a visible stalk.
        val culmWidth = ((0.040f - 0.002f * index) * width).coerceAtLeast(3.2f)
        val segments = 6
        // Each segment evaluates the curve at its own two ends, so segment i's p1 equals segment
        // i+1's p0 and the straight pieces join without gaps.
        repeat(segments) { segmentIndex ->
            val t0 = segmentIndex / segments.toFloat()
            val t1 = (segmentIndex + 1) / segments.toFloat()
            val p0 = evalQuadBezier(Offset(baseX, bottomY), Offset(curveControlX, curveControlY), Offset(tipX, topY), t0)
            val p1 = evalQuadBezier(Offset(baseX, bottomY), Offset(curveControlX, curveControlY), Offset(tipX, topY), t1)
            // The taper uses the segment's start parameter, so the width runs from the full culm
            // width down to 1 - 0.32 * 5/6, about 73 percent, on the top segment.
            val segmentWidth = culmWidth * (1f - 0.32f * t0)
            // Even-indexed culms use the shadow colour and odd-indexed ones the lit colour, which
            // alternates tones across the grove.
            drawLine(
                color = if (index % 2 == 0) culmShadow else culmLit,
                start = p0,
                end = p1,
                strokeWidth = segmentWidth,
                cap = StrokeCap.Butt
            )
            // A narrow highlight shifted left by 22 percent of the segment width, at least 1.2 px
            // wide. It is drawn over the main stroke, so it survives on the darker culms.
            drawLine(
                color = culmLit.copy(alpha = 0.75f),
                start = Offset(p0.x - segmentWidth * 0.22f, p0.y),
                end = Offset(p1.x - segmentWidth * 0.22f, p1.y),
                strokeWidth = (segmentWidth * 0.34f).coerceAtLeast(1.2f),
                cap = StrokeCap.Butt
            )
            // Skipping segment 0 puts the rings only at the five joints between segments, so there
            // is no ring at ground level.
            if (segmentIndex > 0) {
                drawLine(
                    color = nodeColor,
                    start = Offset(p0.x - segmentWidth * 0.65f, p0.y),
                    end = Offset(p0.x + segmentWidth * 0.65f, p0.y),
                    strokeWidth = (segmentWidth * 0.28f).coerceAtLeast(1.4f),
                    cap = StrokeCap.Round
                )
            }
            // Segments 2 through 5 each sprout a spray from their start point, four per culm. The
            // side alternates with segment + culm index, and the length alternates between 0.14
            // and 0.16 of the grove height.
            if (segmentIndex >= 2) {
                val leafLength = height * (0.14f + (segmentIndex % 2) * 0.02f)
                val spreadSign = if ((segmentIndex + index) % 2 == 0) 1f else -1f
                drawBambooLeafSpray(p0, spreadSign, leafLength, leafLit, leafShadow)
            }
        }
        // The tip spray is drawn after the segments, so it covers the top of the culm. Even culms
        // spray toward negative x and odd culms toward positive x, at 0.16 of the height.
        drawBambooLeafSpray(
            origin = Offset(tipX, topY),
            direction = if (index % 2 == 0) -0.8f else 0.8f,
            length = height * 0.16f,
            litColor = leafLit,
            shadowColor = leafShadow
        )
    }
}

/**
 * Draws three leaves from one point. The sign of direction picks the side, and its size scales the
 * angles, so 0.8 turns 18, 38 and 58 degrees into 14.4, 30.4 and 46.4. Only the first leaf uses
 * the shadow colour, and the two lit leaves are drawn over it.
 */
private fun DrawScope.drawBambooLeafSpray(
    origin: Offset,
    direction: Float,
    length: Float,
    litColor: Color,
    shadowColor: Color
) {
    listOf(18f, 38f, 58f).forEachIndexed { leafIndex, degrees ->
        val radians = Math.toRadians((degrees * direction).toDouble())
        // Reach shrinks by 10 percent per leaf. With direction 1, the sideways reach is about
        // 0.309, 0.554 and 0.678 of length.
        val deltaX = kotlin.math.sin(radians).toFloat() * length * (1f - leafIndex * 0.1f)
        // The 0.4 term pulls the leaves down. With direction 1, the first leaf tip ends about
        // 0.028 * length above the origin, and the third droops about 0.16 * length below it.
        val deltaY = (-kotlin.math.cos(radians).toFloat() * length * 0.45f) + length * 0.4f
        val tip = Offset(origin.x + deltaX, origin.y + deltaY)
        val mid = Offset(
            x = origin.x + deltaX * 0.55f,
            y = origin.y + deltaY * 0.25f - length * 0.08f
        )
        val leafWidth = length * 0.11f
        // The leaf outline is two quadratic curves through the same mid point, bulging 0.11 *
        // length on one side and 0.7 of that on the other, which makes a lopsided blade.
        val path = Path().apply {
            moveTo(origin.x, origin.y)
            quadraticBezierTo(mid.x, mid.y - leafWidth, tip.x, tip.y)
            quadraticBezierTo(mid.x, mid.y + leafWidth * 0.7f, origin.x, origin.y)
            close()
        }
        drawPath(path, if (leafIndex == 0) shadowColor else litColor)
    }
}

/**
 * Draws a ground shadow, a trunk reaching 30 percent of the height, and five tiers from bottom to
 * top. Each tier starts below the previous tier's top, for example 0.32 against 0.42, so the tiers
 * overlap. Because the tiers are painted upward, each higher tier covers the top of the one
 * beneath it.
 */
private fun drawHimalayanConifer(
    drawScope: DrawScope,
    centerX: Float,
    bottomY: Float,
    width: Float,
    height: Float,
    litColor: Color,
    shadowColor: Color,
    trunkColor: Color
) = with(drawScope) {
    drawPropGroundShadow(centerX, bottomY, width * 0.42f, width * 0.10f)
    // The trunk stroke is 9 percent of the width with a 3.5 px floor, so small trees keep a
    // visible trunk.
    drawLine(
        color = trunkColor,
        start = Offset(centerX, bottomY),
        end = Offset(centerX, bottomY - height * 0.30f),
        strokeWidth = (0.09f * width).coerceAtLeast(3.5f),
        cap = StrokeCap.Butt
    )

    // Each entry is a tier's bottom height fraction, top height fraction and width fraction. The
    // widths shrink from 0.98 to 0.30 of the tree width, which gives the tapering outline.
    val tiers = listOf(
        Triple(0.16f, 0.42f, 0.98f),
        Triple(0.32f, 0.58f, 0.84f),
        Triple(0.48f, 0.74f, 0.68f),
        Triple(0.64f, 0.88f, 0.50f),
        Triple(0.79f, 1.0f, 0.30f)
    )
    // Worked example with height 300 and tier 0. The tier bottom is 48 px and the top 126 px above
    // bottomY, and halfWidth is 0.49 of the width.
    tiers.forEachIndexed { index, (tierStartFrac, tierTopFrac, widthFrac) ->
        val tierBottomY = bottomY - tierStartFrac * height
        val tierTopY = bottomY - tierTopFrac * height
        val halfWidth = width * 0.50f * widthFrac
        // The tier apex is nudged 6 percent of halfWidth to alternating sides, so the stacked tops
        // do not line up in a straight spine.
        val drift = if (index % 2 == 0) -halfWidth * 0.06f else halfWidth * 0.06f
        // The full tier outline. Its tips hang 0.02 * height below the tier bottom, and the
        // underside lifts to 0.01 * height above the tier bottom at the centre, which gives
        // drooping bough ends.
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

        // A lit lobe drawn over the shadow fill. It covers the left side and stops just right of
        // centre at 0.12 of halfWidth, so the right side of each tier stays in shadow.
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

/**
 * Layers are painted back to front: ground shadow, two angled stems, three leaf clumps, then five
 * flower trusses. Negative y fractions place items above bottomY. Truss radii scale with width
 * only, so changing the height moves the flowers without resizing them.
 */
private fun drawRhododendronShrub(
    drawScope: DrawScope,
    centerX: Float,
    bottomY: Float,
    width: Float,
    height: Float,
    leafLit: Color,
    leafShadow: Color,
    flowerBright: Color,
    flowerDeep: Color,
    trunkColor: Color
) = with(drawScope) {
    drawPropGroundShadow(centerX, bottomY, width * 0.46f, width * 0.11f)
    // The two stems fan out from one root point, ending 0.18 of the width to the left at 0.42 of
    // the height and 0.16 to the right at 0.46. Round caps soften their ends under the foliage.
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

    // Each entry gives a clump's centre offset and its (width, height) fractions. The centre clump
    // is the highest and largest at 0.60 by 0.54, and it is drawn last so it covers the side
    // clumps.
    listOf(
        Triple(-0.24f, -0.34f, 0.50f to 0.46f),
        Triple(0.24f, -0.32f, 0.50f to 0.46f),
        Triple(0.00f, -0.52f, 0.60f to 0.54f)
    ).forEach { (offsetXFrac, offsetYFrac, sizeFracPair) ->
        val foliageX = centerX + width * offsetXFrac
        val foliageY = bottomY + height * offsetYFrac
        val foliageWidth = width * sizeFracPair.first
        val foliageHeight = height * sizeFracPair.second
        // Each clump is a shadow oval with a smaller lit oval 88 percent of its size on top. The
        // lit oval is raised higher, so the shadow shows along the bottom of the clump.
        drawOval(
            color = leafShadow,
            topLeft = Offset(foliageX - foliageWidth * 0.5f, foliageY - foliageHeight * 0.4f),
            size = Size(foliageWidth, foliageHeight * 0.88f)
        )
        drawOval(
            color = leafLit,
            topLeft = Offset(foliageX - foliageWidth * 0.44f, foliageY - foliageHeight * 0.54f),
            size = Size(foliageWidth * 0.88f, foliageHeight * 0.72f)
        )
    }

    // Each entry gives a truss's centre offset and its radius as a fraction of the width. With
    // width 60, the largest truss, at 0.19, has a radius of 11.4 px.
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
        // Three circles per truss. The deep base is shifted down, the bright circle at 78 percent
        // radius is shifted up and left, and a small highlight of at least 1.2 px sits on top.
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
 * Evaluates the quadratic Bezier from a to c with control b at t using the Bernstein form. t 0
 * returns a, t 1 returns c, and t 0.5 returns 0.25a + 0.5b + 0.25c. t is not clamped, so values
 * outside 0..1 extrapolate beyond the end points.
 */
private fun evalQuadBezier(a: Offset, b: Offset, c: Offset, t: Float): Offset {
    val oneMinusT = 1f - t
    return Offset(
        oneMinusT * oneMinusT * a.x + 2f * oneMinusT * t * b.x + t * t * c.x,
        oneMinusT * oneMinusT * a.y + 2f * oneMinusT * t * b.y + t * t * c.y
    )
}
