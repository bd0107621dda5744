package com.quaratec.aa.ui.components

import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.Paint
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import com.quaratec.aa.ui.screens.AsiaHimalayanSceneConfig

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
    // Width and height are at least one pixel, so canvasAspect never divides by zero. A zero-size
    // canvas still produces finite coordinates.
    val widthF = size.width.coerceAtLeast(1f)
    val heightF = size.height.coerceAtLeast(1f)
    // Width over height: above 1 for landscape, below 1 for portrait. It only feeds the
    // world-width fraction below.
    val canvasAspect = widthF / heightF
    // The world-width fraction grows with the canvas aspect ratio but never drops below 0.45. At
    // 1080x2400 the aspect is 0.45, which gives 0.1735, so it is raised to 0.45. At 2400x1080 the
    // aspect is about 2.222, giving about 0.857. The floor applies to every aspect below about
    // 1.167, which includes square and portrait canvases.
    val visibleWorldWidthFrac = (0.385625f * canvasAspect)
        .coerceAtLeast(0.45f)
    // Top edge of the ground band, at world y 0.636. It is shared by the ground gradient in the
    // terrain group and by the arch and campfire, so both stay aligned when this value changes.
    val panelTopY = worldYToCanvas(config, heightF, 0.63586956f)
    // The backdrop fills the whole canvas first. Faded or skipped groups then reveal this color
    // rather than leftover pixels or the previous frame.
    drawRect(
        color = config.stageEarlyBackdropColor,
        topLeft = Offset.Zero,
        size = Size(widthF, heightF),
    )

    // Each State is read once into a local, so the threshold tests and the layer alpha all use the
    // same value within one frame. Because the read happens while drawing, a change to the
    // animated alpha is picked up on the next draw.
    val renderSkyAndSunAlpha = skyAndSunAlpha.value
    // A group whose alpha is at or below 0.001 is skipped entirely, so a hidden group costs no
    // drawing. A NaN alpha also fails this comparison and is skipped.
    if (renderSkyAndSunAlpha > 0.001f) {
        // Exactly one of two paths draws each group. At 0.999 or above, the shapes go straight to
        // the canvas and skip the cost of an offscreen layer. Any value between the two thresholds
        // takes the layered path in the else branch.
        val isFullyVisible = renderSkyAndSunAlpha >= 0.999f
        if (isFullyVisible) {
            // The gradient runs from world y 0 to world y 1, not over the canvas height. Any
            // canvas area outside that span takes the end colors, because verticalGradient clamps
            // by default.
            drawRect(brush = Brush.verticalGradient(
                colorStops = *timeConfig.skyStops.toTypedArray(),
                startY = worldYToCanvas(config, heightF, 0f),
                endY = worldYToCanvas(config, heightF, 1f),
            ), topLeft = Offset.Zero, size = Size(widthF, heightF))
            // Stars and clouds are drawn after the sky gradient and before the celestial body, so
            // the sun or moon sits on top of them.
            drawSceneStarfield(timeConfig.starAlpha, timeConfig.starColor, { x -> worldXToCanvas(visibleWorldWidthFrac, widthF, x) }, { y -> worldYToCanvas(config, heightF, y) }, { h -> worldHeightToCanvas(config, heightF, h) })
            drawSceneFlankClouds(timeConfig.cloudAlpha, timeConfig.cloudColor, layerPaint, { x -> worldXToCanvas(visibleWorldWidthFrac, widthF, x) }, { y -> worldYToCanvas(config, heightF, y) }, { w -> worldWidthToCanvas(visibleWorldWidthFrac, widthF, w) }, { h -> worldHeightToCanvas(config, heightF, h) })
            // The body is centered at world x 0.503125. That is the same x as the crest of the
            // front peak (peakCrestX), so the disc stays above that crest.
            val celestialCenter = Offset(worldXToCanvas(visibleWorldWidthFrac, widthF, 0.503125f), worldYToCanvas(config, heightF, timeConfig.celestialCenterYFrac))
            // Both radii are at least one pixel, so a zero fraction or a tiny canvas still yields
            // a positive radius for the disc and its glow.
            val celestialRadius = worldHeightToCanvas(config, heightF, timeConfig.celestialDiscRadiusFrac).coerceAtLeast(1f)
            val celestialGlowRadius = worldHeightToCanvas(config, heightF, timeConfig.celestialGlowRadiusFrac).coerceAtLeast(1f)
            drawSceneCelestialBody(center = celestialCenter, discRadius = celestialRadius, glowRadius = celestialGlowRadius, discColor = timeConfig.celestialDiscColor, innerGlowColor = timeConfig.celestialInnerGlowColor, midGlowColor = timeConfig.celestialMidGlowColor, outerGlowColor = timeConfig.celestialOuterGlowColor, isMoon = timeConfig.isMoon)
        } else {
            // layerPaint is shared by every group, so its alpha is overwritten just before each
            // saveLayer. In this branch the value already lies between 0.001 and 0.999. The clamp
            // keeps the paint alpha in the 0..1 range even if those thresholds are changed.
            layerPaint.alpha = renderSkyAndSunAlpha.coerceIn(0f, 1f)
            // A partly faded group is rendered into a full-canvas offscreen layer, then composited
            // once at the paint's alpha. If each shape were drawn with that alpha instead,
            // overlapping shapes would show through each other, such as the rock under the snow or
            // the trunks under the foliage.
            drawContext.canvas.saveLayer(Rect(Offset.Zero, size), layerPaint)
            // The try/finally pairs every saveLayer with exactly one restore. An exception while
            // drawing the group therefore cannot leave the canvas save stack unbalanced for the
            // groups drawn after it.
            try {
                // This layer must draw exactly what the fully visible branch draws. If the two
                // drift apart, the sky visibly changes the moment its fade crosses 0.999.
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
                // Restoring composites the offscreen layer onto the canvas at the paint's alpha,
                // so the group only becomes visible here.
                drawContext.canvas.restore()
            }
        }
    }

    val renderTerrainAlpha = terrainAlpha.value
    if (renderTerrainAlpha > 0.001f) {
        val isFullyVisible = renderTerrainAlpha >= 0.999f
        if (isFullyVisible) {
            // Every ridge and haze shape closes along this world y of 0.739. The ground band
            // starts higher, at world y 0.636, and is drawn last, so it covers these flat bottom
            // edges.
            val peakBaseY = worldYToCanvas(config, heightF, 0.73913044f)
            // World x -1 and 2 lie outside the 0..1 span used by every other point. The filled
            // ridges therefore run out past both sides instead of ending inside the view.
            val leftEdgeX = worldXToCanvas(visibleWorldWidthFrac, widthF, -1f)
            val rightEdgeX = worldXToCanvas(visibleWorldWidthFrac, widthF, 2f)

            // Draw order matters: each path paints over the ones before it. The shadowed rock mass
            // goes down first, and the lit faces and snow are layered on top of it.
            val leftPeakRidge =
                Path().apply {
                    // This mass starts on the base line and climbs to the apex at world x 0.503125
                    // and y 0.439. northSummit ends on that same point, which joins the two peaks
                    // without a gap.
                    moveTo(worldXToCanvas(visibleWorldWidthFrac, widthF, 0.490625f), peakBaseY)
                    lineTo(worldXToCanvas(visibleWorldWidthFrac, widthF, 0.503125f), worldYToCanvas(config, heightF, 0.43913043f))
                    // The four cubics below are the outline of the right-hand massif. sunFront,
                    // snowRidge and lowerNorthSnow repeat some of these curve segments exactly. A
                    // change to a control point here must be copied there, or lit patches will
                    // stick out past the outline.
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

            // These three values are taken out of the path so the lit face starts at the apex and
            // meets the saddle at world y 0.346, both points on the shadow ridge outline above.
            val peakCrestX = worldXToCanvas(visibleWorldWidthFrac, widthF, 0.503125f)
            val peakApexY = worldYToCanvas(config, heightF, 0.43913043f)
            val saddleY = worldYToCanvas(config, heightF, 0.34565216f)
            val sunFront =
                Path().apply {
                    moveTo(peakCrestX, peakApexY)
                    // Repeats the ridge's first cubic point for point, so the lit face's upper
                    // edge lies exactly on the ridge outline.
                    cubicTo(
                        worldXToCanvas(visibleWorldWidthFrac, widthF, 0.550000f),
                        worldYToCanvas(config, heightF, 0.40869564f),
                        worldXToCanvas(visibleWorldWidthFrac, widthF, 0.596875f),
                        worldYToCanvas(config, heightF, 0.36956522f),
                        worldXToCanvas(visibleWorldWidthFrac, widthF, 0.646250f),
                        saddleY,
                    )
                    // Returns from the saddle down to world y 0.496. The closing line back to the
                    // apex bounds the lit face inside the shadow mass.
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

            // The snow cap starts at the saddle, where sunFront ends. It repeats the ridge's
            // second and third cubics, then bulges out to world x 0.81 and returns under the crest
            // line.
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
            // The shadowed snow goes down before the lit snow sheets, so the lit patches cover
            // part of it.
            drawPath(path = snowRidge, color = timeConfig.snowShadow)

            val sunSnowSheet =
                Path().apply {
                    // A closed lit patch that starts and ends at world (0.5675, 0.3957) and
                    // touches the saddle point at 0.34565.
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
                    // This patch repeats the ridge's third cubic, from x 0.695 to 0.735, so its
                    // top edge follows the crest line exactly.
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

            // The left massif is drawn after the right one. Where the two overlap near world x
            // 0.5, this shape lies on top.
            val northPeakRidge =
                Path().apply {
                    moveTo(leftEdgeX, peakBaseY)
                    lineTo(leftEdgeX, worldYToCanvas(config, heightF, 0.42173913f))
                    // The second cubic climbs to the summit at world (0.345, 0.2565), the highest
                    // point of the terrain. northSummit, northSnowShadow and northSnowLit all
                    // start from that same point.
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
                    // Comes back down from the summit to x 0.32375 on the base line. northSummit
                    // traces this same curve in reverse, so the shadowed and lit halves share one
                    // edge.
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

            // The lit half of the left massif, running from the summit down to the shared apex at
            // x 0.503125. It is closed along the base line and the reversed descent curve of
            // northPeakRidge.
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
                    // Straight drop from the apex to the base line, then along the base line to x
                    // 0.32375, where the descent curve of northPeakRidge ends.
                    lineTo(worldXToCanvas(visibleWorldWidthFrac, widthF, 0.503125f), peakBaseY)
                    lineTo(worldXToCanvas(visibleWorldWidthFrac, widthF, 0.323750f), peakBaseY)
                    // The reverse of northPeakRidge's last cubic, with the control points swapped,
                    // so no gap or overlap appears along the boundary.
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
            // A mix of the shadow and lit rock colors at factor 0.28, giving this face a tone
            // between the two. The top face below uses factor 0.55.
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
                    // Starts from the summit and follows northPeakRidge's second cubic in reverse,
                    // with control points 0.305 and 0.259375 swapped. The snow edge lies exactly
                    // on the ridge line.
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
                    // The first cubic is identical to the first cubic of northSummit, so the lit
                    // snow follows the sunlit ridge line from the summit.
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

            // Haze veils alternate with the ridges: veil, far ridge, veil, mid ridge, veil, near
            // ridge. Each veil tints everything drawn before it and is covered by the ridge that
            // follows. This one spans world y 0.422 to 0.528 at strength 0.42.
            drawVerticalHazeVeil(drawScope, worldYToCanvas(config, heightF, 0.42173913f), worldYToCanvas(config, heightF, 0.52826090f), timeConfig.valleyHaze, 0.42f, widthF)

            // Each haze ridge is bounded by the same two off-canvas edges and the same base line.
            // Only the crest curve differs, and it sits lower for each nearer ridge: left edge at
            // world y 0.470, then 0.504, then 0.548.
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

            // The second veil lies lower, at world y 0.461 to 0.552, with the weaker strength of
            // 0.36. The veil strengths drop from 0.42 to 0.36 to 0.28 toward the ground.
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

            // The third and weakest veil, strength 0.28, at world y 0.504 to 0.589. Its top equals
            // the left edge height of midHazeRidge.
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

            // The ground is the last terrain shape and covers the bottom of every ridge from
            // panelTopY down. The height is clamped at zero, so a panel top below the canvas gives
            // an empty rectangle, not a negative size.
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
            layerPaint.alpha = renderTerrainAlpha.coerceIn(0f, 1f)
            drawContext.canvas.saveLayer(Rect(Offset.Zero, size), layerPaint)
            try {
                // Everything from here to the ground rectangle must match the fully visible
                // terrain branch above, shape for shape and in the same order. Otherwise the
                // terrain jumps when its alpha crosses 0.999.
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
                drawContext.canvas.restore()
            }
        }
    }

    val renderRightFrameAlpha = rightFrameAlpha.value
    // The right frame is drawn before the left frame. Where the two meet, the bamboo covers the
    // trees.
    if (renderRightFrameAlpha > 0.001f) {
        val isFullyVisible = renderRightFrameAlpha >= 0.999f
        if (isFullyVisible) {
            // The three conifers are drawn in call order, so each later one covers the earlier
            // ones where they overlap. They are placed at world x 0.847, 0.735 and 0.684, with
            // heights 0.267, 0.300 and 0.233.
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
            // The shrubs come after the conifers, so they sit in front of the trunks and lower
            // branches.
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
            layerPaint.alpha = renderRightFrameAlpha.coerceIn(0f, 1f)
            drawContext.canvas.saveLayer(Rect(Offset.Zero, size), layerPaint)
            try {
                // Same trees and shrubs, with the same arguments, as the fully visible branch.
                // Keep the two lists identical.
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

    val renderLeftFrameAlpha = leftFrameAlpha.value
    if (renderLeftFrameAlpha > 0.001f) {
        val isFullyVisible = renderLeftFrameAlpha >= 0.999f
        if (isFullyVisible) {
            // The smaller grove has 4 stems at world x 0.153. The larger one, drawn after it and
            // therefore in front, has 6 stems at x 0.2975.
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
        } else {
            layerPaint.alpha = renderLeftFrameAlpha.coerceIn(0f, 1f)
            drawContext.canvas.saveLayer(Rect(Offset.Zero, size), layerPaint)
            try {
                // Same two groves as the fully visible branch. Keep stem counts and placement
                // identical in both.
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

    // The arch and campfire are always drawn last, over every group. Unlike the groups above, they
    // get no threshold test and no layer here. The raw alpha values, layerPaint and panelTopY are
    // passed on to drawCanonicalArchAndCampfire.
    drawCanonicalArchAndCampfire(
        drawScope = drawScope,
        creamPanelAlpha = creamPanelAlpha.value,
        fireAlpha = fireAlpha.value,
        panelTopY = panelTopY,
        panelFillColor = config.archFillColor,
        layerPaint = layerPaint,
        fireShadowBitmap = fireShadowBitmap,
        fireFlameBitmap = fireFlameBitmap,
        fireLogsBitmap = fireLogsBitmap,
        fireStonesBitmap = fireStonesBitmap,
    )
}
