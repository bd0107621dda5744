/*
 * Paints a staged landscape into a Compose Canvas. The composable turns a reveal stage into six
 * animated alpha States and passes them, still unread, to one DrawScope routine. That routine
 * paints back to front: a flat backdrop, the sky group, the terrain group, the right and left
 * foreground frames, then the arch and campfire. Later groups cover earlier ones whatever stage
 * revealed them. Each group is skipped near alpha 0, drawn straight to the canvas near alpha 1,
 * and otherwise drawn inside an offscreen layer whose opacity comes from one shared Paint. The
 * prop painters at the end draw canopy puffs, palms, fronds, heliconias, grass tufts and gnarled
 * trees from a base point and a size.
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
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.drawIntoCanvas
import androidx.compose.ui.res.imageResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import com.quaratec.aa.R
import com.quaratec.aa.ui.screens.SouthAmericaSceneConfig
import com.quaratec.aa.ui.screens.WelcomeTimeOfDay
import java.util.Locale
import kotlin.math.cos
import kotlin.math.sin
import kotlin.ranges.coerceIn

/**
 * Animated welcome scene drawn in layers that fade in by reveal stage (stages 0-5).
 *
 * [timeOfDay] selects the scene lighting; defaults to [WelcomeTimeOfDay.DUSK].
 *
 * Accessibility: [Canvas] content is described via [Modifier.semantics] (`contentDescription`).
 */
@Composable
fun SouthAmericaLayeredScene(
    modifier: Modifier = Modifier,
    revealStage: Int = 5,
    timeOfDay: WelcomeTimeOfDay = WelcomeTimeOfDay.DUSK,
    config: SouthAmericaSceneConfig = SouthAmericaSceneConfig,
) {
    // Out-of-range stages are clamped rather than rejected. A value of 7 behaves exactly like 5,
    // so every target alpha below is 1f. A value of -3 behaves like 0, so every target alpha is
    // 0f. The comparisons below can therefore assume a value from 0 to 5.
    val activeStage = revealStage.coerceIn(0, 5)
    // configFor runs only when timeOfDay or config changes. Other recompositions, such as one
    // caused by a new revealStage, reuse the cached palette instead of resolving it again.
    val timeConfig = remember(timeOfDay, config) { config.configFor(timeOfDay) }

    // One 400 ms tween is shared by all six fades. If revealStage jumps by several steps at once,
    // say from 0 to 5, every affected layer fades in together over the same 400 ms rather than one
    // after another. Any staggering has to come from the caller advancing revealStage step by step
    // over time.
    val fadeSpec = tween<Float>(durationMillis = 400)

    // Stage 1 - fire and cream panel.
    val fireAlpha = animateFloatAsState(
        targetValue = if (activeStage >= 1) 1f else 0f,
        animationSpec = fadeSpec,
        label = "sa_stage1_fire_alpha"
    )
    // Uses the same stage threshold and spec as fireAlpha, so the cream panel and the fire always
    // start and finish their fades together. They stay separate States because the arch and
    // campfire painter takes them as two separate arguments.
    val creamPanelAlpha = animateFloatAsState(
        targetValue = if (activeStage >= 1) 1f else 0f,
        animationSpec = fadeSpec,
        label = "sa_stage1_cream_alpha"
    )
    // Stage 2 - terrain.
    val terrainAlpha = animateFloatAsState(
        targetValue = if (activeStage >= 2) 1f else 0f,
        animationSpec = fadeSpec,
        label = "sa_stage2_terrain_alpha"
    )
    // Stage 3 - sky and sun.
    val skyAndSunAlpha = animateFloatAsState(
        targetValue = if (activeStage >= 3) 1f else 0f,
        animationSpec = fadeSpec,
        label = "sa_stage3_sky_alpha"
    )
    // Stage 4 - right frame.
    val rightFrameAlpha = animateFloatAsState(
        targetValue = if (activeStage >= 4) 1f else 0f,
        animationSpec = fadeSpec,
        label = "sa_stage4_right_frame_alpha"
    )
    // Stage 5 - left frame.
    val leftFrameAlpha = animateFloatAsState(
        targetValue = if (activeStage >= 5) 1f else 0f,
        animationSpec = fadeSpec,
        label = "sa_stage5_left_frame_alpha"
    )

    // The four fire sprites are loaded here, during composition, because imageResource is a
    // composable call and cannot run inside DrawScope. The draw routine only forwards them,
    // unchanged, to the arch and campfire painter at the end.
    val fireShadowBitmap = ImageBitmap.imageResource(R.drawable.sprite_fire_shadow)
    val fireFlameBitmap = ImageBitmap.imageResource(R.drawable.sprite_fire_flame)
    val fireLogsBitmap = ImageBitmap.imageResource(R.drawable.sprite_fire_logs)
    val fireStonesBitmap = ImageBitmap.imageResource(R.drawable.sprite_fire_stones)

    // One Paint serves the whole lifetime of this composable. remember keeps it across
    // recompositions, so no Paint is allocated per frame. The draw routine sets its alpha before
    // each saveLayer and also lends it to the cloud painter and the campfire painter.
    val layerPaint = remember { Paint() }

    // The Canvas takes its size entirely from the caller's modifier. The draw routine adapts to
    // whatever size results and floors both dimensions at 1 px.
    Canvas(
        modifier = modifier.semantics {
            contentDescription = "Andes volcanoes and Amazon cloud forest " +
                timeOfDay.label.lowercase(Locale.ROOT) +
                " campsite with palm fronds, heliconia flowers, golden highland grass, gnarled trees, and arrow campfire"
        }
    ) {
        // The alpha States are read inside the draw function, so each fade frame triggers a
        // redraw rather than recomposing the whole function.
        drawSouthAmericaLayeredScene(
            config,
            layerPaint,
            fireShadowBitmap,
            fireFlameBitmap,
            fireLogsBitmap,
            fireStonesBitmap,
            skyAndSunAlpha,
            timeConfig,
            terrainAlpha,
            rightFrameAlpha,
            leftFrameAlpha,
            creamPanelAlpha,
            fireAlpha
        )
    }
}

// Draws the South America layered scene: the sky, the distant and near terrain ridges,
// the side frames and the campfire layer. Layers with a partial alpha are drawn into
// an offscreen layer that uses layerPaint's alpha.
private fun DrawScope.drawSouthAmericaLayeredScene(
    config: SouthAmericaSceneConfig,
    layerPaint: Paint,
    fireShadowBitmap: ImageBitmap,
    fireFlameBitmap: ImageBitmap,
    fireLogsBitmap: ImageBitmap,
    fireStonesBitmap: ImageBitmap,
    skyAndSunAlpha: State<Float>,
    timeConfig: SouthAmericaSceneConfig.TimeOfDaySouthAmericaConfig,
    terrainAlpha: State<Float>,
    rightFrameAlpha: State<Float>,
    leftFrameAlpha: State<Float>,
    creamPanelAlpha: State<Float>,
    fireAlpha: State<Float>
) {
    // Flooring both sides at 1 px keeps aspect finite when the Canvas is measured at zero width or
    // height. It also keeps a zero extent out of every later helper call.
    val w = size.width.coerceAtLeast(1f)
    val h = size.height.coerceAtLeast(1f)
    // aspect is width over height: 1080 x 540 gives 2.0. From it, visibleWorldWidthFrac is
    // 0.385625 * 2.0 = 0.77125, while aspect 1.0 gives 0.385625, which is raised to the 0.45
    // floor. The floor applies below about 1.167 (0.45 / 0.385625), so portrait and near-square
    // canvases all use 0.45.
    val aspect = w / h
    // Share of the world width that is visible at the canvas aspect ratio.
    val visibleWorldWidthFrac = (0.385625f * aspect).coerceAtLeast(0.45f)
    // grassTopY is computed once and used twice: as the top edge of the ground gradient in the
    // terrain group, and as an argument to the arch and campfire painter. Both therefore work from
    // the same value.
    val grassTopY = worldYToCanvas(config, h, 0.63586956f)
    // The backdrop is painted first and on every frame. Stage 2 reveals terrain before stage 3
    // reveals the sky, so in that interval the area above the ridges shows stageEarlyBackdropColor
    // rather than whatever lies behind the Canvas.
    drawRect(config.stageEarlyBackdropColor, Offset.Zero, androidx.compose.ui.geometry.Size(w, h))

    // Reading the State here, inside the draw phase, means an alpha change only invalidates
    // drawing. Every group below splits three ways. At or under 0.001 nothing is drawn, at or over
    // 0.999 it goes straight to the canvas, and anything between is composited through an
    // offscreen layer.
    val skyAlpha = skyAndSunAlpha.value
    when {
        // Skipping near-zero values avoids allocating a layer and building shapes that would be
        // invisible. 0.001 is well under one 8-bit alpha step (1/255, about 0.0039).
        skyAlpha <= 0.001f -> Unit
        // Near-opaque values skip saveLayer entirely. This is the path the settled scene takes on
        // every frame. A value of 0.999 differs from full opacity by less than one 8-bit alpha
        // step.
        skyAlpha >= 0.999f -> {
            // The gradient runs from world y 0 to world y 1, not from 0 to h, so its stops follow
            // the world mapping. The rect covers the whole canvas, and rows outside the mapped
            // range take the nearest end colour, because Brush.verticalGradient clamps by default.
            // The spread operator passes skyStops as the vararg of offset-to-colour pairs.
            drawRect(
                Brush.verticalGradient(
                    *timeConfig.skyStops.toTypedArray(),
                    startY = worldYToCanvas(config, h, 0f),
                    endY = worldYToCanvas(config, h, 1f)
                ),
                Offset.Zero,
                androidx.compose.ui.geometry.Size(w, h)
            )
            // The starfield goes over the gradient but before the clouds and the celestial disc,
            // so both cover stars where they overlap. The mapping objects it receives are built
            // from the same inputs the lowercase helpers take: visibleWorldWidthFrac with w, and
            // config with h.
            drawSceneStarfield(
                timeConfig.starAlpha,
                timeConfig.starColor,
                WorldXToCanvas(visibleWorldWidthFrac, w),
                WorldYToCanvas(config, h),
                WorldHeightToCanvas(config, h)
            )
            // The cross is drawn only when the palette's showSouthernCross is true. All six points
            // are placed relative to one anchor, so moving the whole group means editing crossX
            // and crossY only.
            if (timeConfig.showSouthernCross) {
                val crossX = worldXToCanvas(visibleWorldWidthFrac, w, 0.66375f)
                val crossY = worldYToCanvas(config, h, 0.24347825f)
                // crossW and crossH are not a drawn size but units for the offsets below. Each
                // star sits at the anchor plus multiples of them; the first, for example, is at
                // +0.16 crossW and -0.9 crossH. Each star's radius comes from its own world-height
                // fraction.
                val crossW = worldWidthToCanvas(visibleWorldWidthFrac, w, 0.0175f)
                val crossH = worldHeightToCanvas(config, h, 0.034782607f)
                // The star colour is a fixed constant here rather than a palette entry, so it does
                // not change between times of day.
                val crossColor = Color(0xFFF4F7FF)
                // The first four points form a group spanning -0.85 to +0.88 crossW horizontally
                // and -0.9 to +0.95 crossH vertically around the anchor.
                drawSceneSparkleStar(
                    Offset(crossX + 0.16f * crossW, crossY - 0.9f * crossH),
                    worldHeightToCanvas(config, h, 0.0052173915f),
                    crossColor
                )
                drawSceneSparkleStar(
                    Offset(crossX - 0.12f * crossW, crossY + 0.95f * crossH),
                    worldHeightToCanvas(config, h, 0.0058695655f),
                    crossColor
                )
                drawSceneSparkleStar(
                    Offset(crossX - 0.85f * crossW, crossY - 0.12f * crossH),
                    worldHeightToCanvas(config, h, 0.0047826087f),
                    crossColor
                )
                drawSceneSparkleStar(
                    Offset(crossX + 0.88f * crossW, crossY + 0.08f * crossH),
                    worldHeightToCanvas(config, h, 0.004347826f),
                    crossColor
                )
                // The last two points, at 1.95 and 2.55 crossW, lie to the right of the four-point
                // group and slightly below the anchor.
                drawSceneSparkleStar(
                    Offset(crossX + 1.95f * crossW, crossY + 0.72f * crossH),
                    worldHeightToCanvas(config, h, 0.006304348f),
                    crossColor
                )
                drawSceneSparkleStar(
                    Offset(crossX + 2.55f * crossW, crossY + 0.34f * crossH),
                    worldHeightToCanvas(config, h, 0.0054347827f),
                    crossColor
                )
            }
            // The cloud painter also receives layerPaint and may change it. Any alpha it leaves
            // behind does not leak into another group, because each group assigns layerPaint.alpha
            // just before its own saveLayer.
            drawSceneFlankClouds(
                timeConfig.cloudAlpha,
                timeConfig.cloudColor,
                layerPaint,
                WorldXToCanvas2(visibleWorldWidthFrac, w),
                WorldYToCanvas2(config, h),
                WorldWidthToCanvas(visibleWorldWidthFrac, w),
                WorldHeightToCanvas2(config, h)
            )
            // The disc comes last in the sky group, so it sits over stars and clouds. Its x is
            // fixed at world 0.503125, while its y, radii and colours come from the palette. Both
            // radii are floored at 1 px so that very small fractions or canvases still produce a
            // drawable disc and glow. isMoon is passed through unchanged.
            drawSceneCelestialBody(
                Offset(
                    worldXToCanvas(visibleWorldWidthFrac, w, 0.503125f),
                    worldYToCanvas(config, h, timeConfig.celestialCenterYFrac)
                ),
                worldHeightToCanvas(config, h, timeConfig.celestialDiscRadiusFrac).coerceAtLeast(1f),
                worldHeightToCanvas(config, h, timeConfig.celestialGlowRadiusFrac).coerceAtLeast(1f),
                timeConfig.celestialDiscColor,
                timeConfig.celestialInnerGlowColor,
                timeConfig.celestialMidGlowColor,
                timeConfig.celestialOuterGlowColor,
                timeConfig.isMoon
            )
        }
        else -> {
            // The layer alpha is the animated value, clamped to 0..1 before it reaches the Paint.
            // A value of 0.5 halves the opacity of the whole sky group.
            layerPaint.alpha = skyAlpha.coerceIn(0f, 1f)
            // drawIntoCanvas exposes the underlying Canvas so saveLayer can take a Paint.
            // Everything drawn until restore lands in an offscreen buffer that is composited once
            // with layerPaint's alpha. Overlapping pieces, such as the disc over clouds over
            // gradient, therefore fade as one picture instead of showing through each other.
            drawIntoCanvas { canvas ->
                canvas.saveLayer(Rect(Offset.Zero, size), layerPaint)
                // try/finally keeps save and restore paired. If any painter throws, the layer is
                // still popped, so later groups are not drawn into it and the canvas save stack
                // stays balanced.
                try {
                    // From here to the restore, the drawing repeats the opaque branch call for
                    // call. Any edit there has to be copied here; otherwise the scene visibly
                    // changes at the moment the fade crosses 0.999.
                    drawRect(
                        Brush.verticalGradient(
                            *timeConfig.skyStops.toTypedArray(),
                            startY = worldYToCanvas(config, h, 0f),
                            endY = worldYToCanvas(config, h, 1f)
                        ),
                        Offset.Zero,
                        androidx.compose.ui.geometry.Size(w, h)
                    )
                    // Same starfield arguments as the opaque branch; only the target differs,
                    // since these pixels go into the offscreen layer.
                    drawSceneStarfield(
                        timeConfig.starAlpha,
                        timeConfig.starColor,
                        WorldXToCanvas(visibleWorldWidthFrac, w),
                        WorldYToCanvas(config, h),
                        WorldHeightToCanvas(config, h)
                    )
                    // The cross offsets and radii here must match the opaque branch. Otherwise the
                    // stars jump when the fade completes.
                    if (timeConfig.showSouthernCross) {
                        val crossX = worldXToCanvas(visibleWorldWidthFrac, w, 0.66375f)
                        val crossY = worldYToCanvas(config, h, 0.24347825f)
                        val crossW = worldWidthToCanvas(visibleWorldWidthFrac, w, 0.0175f)
                        val crossH = worldHeightToCanvas(config, h, 0.034782607f)
                        val crossColor = Color(0xFFF4F7FF)
                        drawSceneSparkleStar(
                            Offset(crossX + 0.16f * crossW, crossY - 0.9f * crossH),
                            worldHeightToCanvas(config, h, 0.0052173915f),
                            crossColor
                        )
                        drawSceneSparkleStar(
                            Offset(crossX - 0.12f * crossW, crossY + 0.95f * crossH),
                            worldHeightToCanvas(config, h, 0.0058695655f),
                            crossColor
                        )
                        drawSceneSparkleStar(
                            Offset(crossX - 0.85f * crossW, crossY - 0.12f * crossH),
                            worldHeightToCanvas(config, h, 0.0047826087f),
                            crossColor
                        )
                        drawSceneSparkleStar(
                            Offset(crossX + 0.88f * crossW, crossY + 0.08f * crossH),
                            worldHeightToCanvas(config, h, 0.004347826f),
                            crossColor
                        )
                        drawSceneSparkleStar(
                            Offset(crossX + 1.95f * crossW, crossY + 0.72f * crossH),
                            worldHeightToCanvas(config, h, 0.006304348f),
                            crossColor
                        )
                        drawSceneSparkleStar(
                            Offset(crossX + 2.55f * crossW, crossY + 0.34f * crossH),
                            worldHeightToCanvas(config, h, 0.0054347827f),
                            crossColor
                        )
                    }
                    // layerPaint has already been consumed by saveLayer above when the cloud
                    // painter receives it.
                    drawSceneFlankClouds(
                        timeConfig.cloudAlpha,
                        timeConfig.cloudColor,
                        layerPaint,
                        WorldXToCanvas2(visibleWorldWidthFrac, w),
                        WorldYToCanvas2(config, h),
                        WorldWidthToCanvas(visibleWorldWidthFrac, w),
                        WorldHeightToCanvas2(config, h)
                    )
                    // The celestial disc here uses the same palette fields and the same 1 px
                    // radius floors as the opaque branch.
                    drawSceneCelestialBody(
                        Offset(
                            worldXToCanvas(visibleWorldWidthFrac, w, 0.503125f),
                            worldYToCanvas(config, h, timeConfig.celestialCenterYFrac)
                        ),
                        worldHeightToCanvas(config, h, timeConfig.celestialDiscRadiusFrac).coerceAtLeast(1f),
                        worldHeightToCanvas(config, h, timeConfig.celestialGlowRadiusFrac).coerceAtLeast(1f),
                        timeConfig.celestialDiscColor,
                        timeConfig.celestialInnerGlowColor,
                        timeConfig.celestialMidGlowColor,
                        timeConfig.celestialOuterGlowColor,
                        timeConfig.isMoon
                    )
                } finally {
                    // restore composites the offscreen buffer onto the canvas using the alpha set
                    // above, then discards the buffer.
                    canvas.restore()
                }
            }
        }
    }

    // Terrain is stage 2, one stage before the sky. While only terrain is visible, its ridges
    // stand against the flat backdrop colour.
    val terrainAlpha0 = terrainAlpha.value
    when {
        // Skipping here also avoids building the many Path objects below, which are created anew
        // on every frame this group draws.
        terrainAlpha0 <= 0.001f -> Unit
        // Opaque terrain branch. Shapes are painted in a fixed order: far ridge, central massif,
        // left massif and snowcaps, forest discs, mid surface, mist, near ridge, and finally the
        // ground. Each later shape covers earlier ones where they overlap.
        terrainAlpha0 >= 0.999f -> {
            // mtBaseY, at world y 0.739, is the shared bottom edge: mountain paths drop to it and
            // close along it. Its world value is larger than the ground's 0.636, and the ground
            // rect is drawn last in this group.
            val mtBaseY = worldYToCanvas(config, h, 0.73913044f)

            // Far back stage: broad softer silhouettes that complete the panorama.
            val farRidgeLeft = worldXToCanvas(visibleWorldWidthFrac, w, -1f)
            // farRidgeLeft (world x -1) and farRidgeRight (world x 2) are reused as the outer
            // edges of several full-width paths. Interior points only use fractions from 0.06 to
            // 0.99, so the vertical end edges sit well outside that span.
            val farRidgeRight = worldXToCanvas(visibleWorldWidthFrac, w, 2f)
            // The far ridge rises at the left edge to world y 0.4696, crosses in three cubics
            // through (0.42, 0.4283) and (0.76, 0.3978), and reaches the right edge at 0.4370. It
            // then drops to the base and closes along it.
            val farRidge = Path().apply {
                moveTo(farRidgeLeft, mtBaseY)
                lineTo(farRidgeLeft, worldYToCanvas(config, h, 0.4695652f))
                cubicTo(
                    worldXToCanvas(visibleWorldWidthFrac, w, 0.14f),
                    worldYToCanvas(config, h, 0.4456522f),
                    worldXToCanvas(visibleWorldWidthFrac, w, 0.28f),
                    worldYToCanvas(config, h, 0.40869564f),
                    worldXToCanvas(visibleWorldWidthFrac, w, 0.42f),
                    worldYToCanvas(config, h, 0.42826086f)
                )
                cubicTo(
                    worldXToCanvas(visibleWorldWidthFrac, w, 0.50f),
                    worldYToCanvas(config, h, 0.43913043f),
                    worldXToCanvas(visibleWorldWidthFrac, w, 0.60f),
                    worldYToCanvas(config, h, 0.42173913f),
                    worldXToCanvas(visibleWorldWidthFrac, w, 0.76f),
                    worldYToCanvas(config, h, 0.39782608f)
                )
                cubicTo(
                    worldXToCanvas(visibleWorldWidthFrac, w, 0.88f),
                    worldYToCanvas(config, h, 0.38260868f),
                    worldXToCanvas(visibleWorldWidthFrac, w, 0.98f),
                    worldYToCanvas(config, h, 0.42173913f),
                    farRidgeRight,
                    worldYToCanvas(config, h, 0.43695652f)
                )
                lineTo(farRidgeRight, mtBaseY)
                close()
            }
            // The far ridge's colour is blendColor of horizon and rockShadow with factor 0.55.
            // Changing either palette entry therefore changes this colour too.
            drawPath(farRidge, blendColor(timeConfig.horizon, timeConfig.rockShadow, 0.55f))

            // The cap starts on the base at 0.485 and climbs straight to (0.503, 0.4326).
            // centerPeak starts at that same vertex and leftLitFace ends its slope there, so the
            // left slope and the central summit join at one point.
            val capLeft = worldXToCanvas(visibleWorldWidthFrac, w, 0.485f)
            val cap = Path().apply {
                moveTo(capLeft, mtBaseY)
                lineTo(worldXToCanvas(visibleWorldWidthFrac, w, 0.503f), worldYToCanvas(config, h, 0.4326087f))
                // The first two cubics, ending at (0.644, 0.3304), reappear unchanged at the start
                // of centerPeak. As a result, the peak's upper edge lies exactly on the cap
                // outline.
                cubicTo(
                    worldXToCanvas(visibleWorldWidthFrac, w, 0.542f),
                    worldYToCanvas(config, h, 0.4173913f),
                    worldXToCanvas(visibleWorldWidthFrac, w, 0.578f),
                    worldYToCanvas(config, h, 0.3869565f),
                    worldXToCanvas(visibleWorldWidthFrac, w, 0.608f),
                    worldYToCanvas(config, h, 0.3630435f)
                )
                cubicTo(
                    worldXToCanvas(visibleWorldWidthFrac, w, 0.624f),
                    worldYToCanvas(config, h, 0.350f),
                    worldXToCanvas(visibleWorldWidthFrac, w, 0.634f),
                    worldYToCanvas(config, h, 0.3326087f),
                    worldXToCanvas(visibleWorldWidthFrac, w, 0.644f),
                    worldYToCanvas(config, h, 0.33043477f)
                )
                // This cubic and the next end at (0.678, 0.3522) and (0.716, 0.3391). rightSamMass
                // starts at the first of these points and copies the second curve, so the sliver
                // hugs this stretch of ridge.
                cubicTo(
                    worldXToCanvas(visibleWorldWidthFrac, w, 0.658f),
                    worldYToCanvas(config, h, 0.34130436f),
                    worldXToCanvas(visibleWorldWidthFrac, w, 0.664f),
                    worldYToCanvas(config, h, 0.35652173f),
                    worldXToCanvas(visibleWorldWidthFrac, w, 0.678f),
                    worldYToCanvas(config, h, 0.35217392f)
                )
                cubicTo(
                    worldXToCanvas(visibleWorldWidthFrac, w, 0.692f),
                    worldYToCanvas(config, h, 0.3478261f),
                    worldXToCanvas(visibleWorldWidthFrac, w, 0.702f),
                    worldYToCanvas(config, h, 0.33695653f),
                    worldXToCanvas(visibleWorldWidthFrac, w, 0.716f),
                    worldYToCanvas(config, h, 0.33913043f)
                )
                // The last two cubics descend to farRidgeRight at world y 0.4413. The path then
                // drops to mtBaseY, and close() runs along the base back to capLeft.
                cubicTo(
                    worldXToCanvas(visibleWorldWidthFrac, w, 0.762f),
                    worldYToCanvas(config, h, 0.35217392f),
                    worldXToCanvas(visibleWorldWidthFrac, w, 0.818f),
                    worldYToCanvas(config, h, 0.3869565f),
                    worldXToCanvas(visibleWorldWidthFrac, w, 0.875f),
                    worldYToCanvas(config, h, 0.40869564f)
                )
                cubicTo(
                    worldXToCanvas(visibleWorldWidthFrac, w, 0.935f),
                    worldYToCanvas(config, h, 0.42826086f),
                    worldXToCanvas(visibleWorldWidthFrac, w, 0.99f),
                    worldYToCanvas(config, h, 0.42608696f),
                    farRidgeRight,
                    worldYToCanvas(config, h, 0.44130436f)
                )
                lineTo(farRidgeRight, mtBaseY)
                close()
            }
            // The cap is filled in plain rockShadow over the far ridge. The pieces after it add
            // lighter facets on top.
            drawPath(cap, timeConfig.rockShadow)

            // centerPeak follows the cap's ridge up to the summit at 0.644. It then comes down
            // inside the cap through two cubics to the base at 0.525 and closes back to 0.495
            // along the base.
            val centerPeak = Path().apply {
                moveTo(worldXToCanvas(visibleWorldWidthFrac, w, 0.503f), worldYToCanvas(config, h, 0.4326087f))
                cubicTo(
                    worldXToCanvas(visibleWorldWidthFrac, w, 0.542f),
                    worldYToCanvas(config, h, 0.4173913f),
                    worldXToCanvas(visibleWorldWidthFrac, w, 0.578f),
                    worldYToCanvas(config, h, 0.3869565f),
                    worldXToCanvas(visibleWorldWidthFrac, w, 0.608f),
                    worldYToCanvas(config, h, 0.3630435f)
                )
                cubicTo(
                    worldXToCanvas(visibleWorldWidthFrac, w, 0.624f),
                    worldYToCanvas(config, h, 0.350f),
                    worldXToCanvas(visibleWorldWidthFrac, w, 0.634f),
                    worldYToCanvas(config, h, 0.3326087f),
                    worldXToCanvas(visibleWorldWidthFrac, w, 0.644f),
                    worldYToCanvas(config, h, 0.33043477f)
                )
                // This cubic turns back left from the summit. Its end point, (0.622, 0.4326), has
                // the same world y as the peak's starting vertex.
                cubicTo(
                    worldXToCanvas(visibleWorldWidthFrac, w, 0.636f),
                    worldYToCanvas(config, h, 0.3652174f),
                    worldXToCanvas(visibleWorldWidthFrac, w, 0.648f),
                    worldYToCanvas(config, h, 0.38913044f),
                    worldXToCanvas(visibleWorldWidthFrac, w, 0.622f),
                    worldYToCanvas(config, h, 0.4326087f)
                )
                cubicTo(
                    worldXToCanvas(visibleWorldWidthFrac, w, 0.594f),
                    worldYToCanvas(config, h, 0.47608694f),
                    worldXToCanvas(visibleWorldWidthFrac, w, 0.558f),
                    worldYToCanvas(config, h, 0.51304346f),
                    worldXToCanvas(visibleWorldWidthFrac, w, 0.525f),
                    mtBaseY
                )
                lineTo(worldXToCanvas(visibleWorldWidthFrac, w, 0.495f), mtBaseY)
                close()
            }
            // centerPeak is filled with blendColor of rockShadow and rockLit at factor 0.72.
            drawPath(centerPeak, blendColor(timeConfig.rockShadow, timeConfig.rockLit, 0.72f))

            // A closed sliver that never reaches mtBaseY. It starts and ends at (0.678, 0.3522),
            // runs along the cap outline to (0.716, 0.3391), then dips to (0.662, 0.4609) and
            // climbs back.
            val rightSamMass = Path().apply {
                moveTo(worldXToCanvas(visibleWorldWidthFrac, w, 0.678f), worldYToCanvas(config, h, 0.35217392f))
                cubicTo(
                    worldXToCanvas(visibleWorldWidthFrac, w, 0.692f),
                    worldYToCanvas(config, h, 0.3478261f),
                    worldXToCanvas(visibleWorldWidthFrac, w, 0.702f),
                    worldYToCanvas(config, h, 0.33695653f),
                    worldXToCanvas(visibleWorldWidthFrac, w, 0.716f),
                    worldYToCanvas(config, h, 0.33913043f)
                )
                cubicTo(
                    worldXToCanvas(visibleWorldWidthFrac, w, 0.704f),
                    worldYToCanvas(config, h, 0.37826088f),
                    worldXToCanvas(visibleWorldWidthFrac, w, 0.688f),
                    worldYToCanvas(config, h, 0.41304347f),
                    worldXToCanvas(visibleWorldWidthFrac, w, 0.662f),
                    worldYToCanvas(config, h, 0.46086955f)
                )
                cubicTo(
                    worldXToCanvas(visibleWorldWidthFrac, w, 0.666f),
                    worldYToCanvas(config, h, 0.41086957f),
                    worldXToCanvas(visibleWorldWidthFrac, w, 0.672f),
                    worldYToCanvas(config, h, 0.37826088f),
                    worldXToCanvas(visibleWorldWidthFrac, w, 0.678f),
                    worldYToCanvas(config, h, 0.35217392f)
                )
                close()
            }
            drawPath(rightSamMass, timeConfig.rockRidgeAccent)

            // A free-standing sliver from (0.752, 0.3543) out to (0.858, 0.45) and back to (0.735,
            // 0.40). Its fill blends the same two rock colours as centerPeak, but at factor 0.34.
            val rightLeeSlope = Path().apply {
                moveTo(worldXToCanvas(visibleWorldWidthFrac, w, 0.752f), worldYToCanvas(config, h, 0.35434783f))
                cubicTo(
                    worldXToCanvas(visibleWorldWidthFrac, w, 0.785f),
                    worldYToCanvas(config, h, 0.37608695f),
                    worldXToCanvas(visibleWorldWidthFrac, w, 0.818f),
                    worldYToCanvas(config, h, 0.40869564f),
                    worldXToCanvas(visibleWorldWidthFrac, w, 0.858f),
                    worldYToCanvas(config, h, 0.450f)
                )
                cubicTo(
                    worldXToCanvas(visibleWorldWidthFrac, w, 0.805f),
                    worldYToCanvas(config, h, 0.4304348f),
                    worldXToCanvas(visibleWorldWidthFrac, w, 0.770f),
                    worldYToCanvas(config, h, 0.40652174f),
                    worldXToCanvas(visibleWorldWidthFrac, w, 0.735f),
                    worldYToCanvas(config, h, 0.400f)
                )
                // close() adds the short straight edge from (0.735, 0.40) back to the start at
                // (0.752, 0.3543).
                close()
            }
            drawPath(rightLeeSlope, blendColor(timeConfig.rockShadow, timeConfig.rockLit, 0.34f))

            // The shadow face is a lower band. It rises from the base at x 0.502 to y 0.4870, then
            // runs right through four cubics to farRidgeRight. It covers the lower parts of the
            // cap, the peak and the slivers.
            val centralShadowFace = Path().apply {
                moveTo(worldXToCanvas(visibleWorldWidthFrac, w, 0.502f), mtBaseY)
                lineTo(worldXToCanvas(visibleWorldWidthFrac, w, 0.502f), worldYToCanvas(config, h, 0.4869565f))
                cubicTo(
                    worldXToCanvas(visibleWorldWidthFrac, w, 0.548f),
                    worldYToCanvas(config, h, 0.47391304f),
                    worldXToCanvas(visibleWorldWidthFrac, w, 0.585f),
                    worldYToCanvas(config, h, 0.450f),
                    worldXToCanvas(visibleWorldWidthFrac, w, 0.624f),
                    worldYToCanvas(config, h, 0.43913043f)
                )
                cubicTo(
                    worldXToCanvas(visibleWorldWidthFrac, w, 0.654f),
                    worldYToCanvas(config, h, 0.4304348f),
                    worldXToCanvas(visibleWorldWidthFrac, w, 0.684f),
                    worldYToCanvas(config, h, 0.41086957f),
                    worldXToCanvas(visibleWorldWidthFrac, w, 0.718f),
                    worldYToCanvas(config, h, 0.4152174f)
                )
                cubicTo(
                    worldXToCanvas(visibleWorldWidthFrac, w, 0.764f),
                    worldYToCanvas(config, h, 0.42173913f),
                    worldXToCanvas(visibleWorldWidthFrac, w, 0.808f),
                    worldYToCanvas(config, h, 0.4478261f),
                    worldXToCanvas(visibleWorldWidthFrac, w, 0.858f),
                    worldYToCanvas(config, h, 0.45434782f)
                )
                cubicTo(
                    worldXToCanvas(visibleWorldWidthFrac, w, 0.922f),
                    worldYToCanvas(config, h, 0.46304348f),
                    worldXToCanvas(visibleWorldWidthFrac, w, 0.985f),
                    worldYToCanvas(config, h, 0.4695652f),
                    farRidgeRight,
                    worldYToCanvas(config, h, 0.48043478f)
                )
                lineTo(farRidgeRight, mtBaseY)
                close()
            }
            // The band is filled with peakShadow. Both forest discs further down and three of the
            // central canopy clusters reuse that colour.
            drawPath(centralShadowFace, timeConfig.peakShadow)

            // The lit face is a wedge over the left part of the shadow face. Its top runs from
            // (0.502, 0.4957) to (0.634, 0.4522), it turns down to (0.608, 0.5717), and then a
            // straight line returns to its starting corner on the base.
            val centralLitFace = Path().apply {
                moveTo(worldXToCanvas(visibleWorldWidthFrac, w, 0.502f), mtBaseY)
                lineTo(worldXToCanvas(visibleWorldWidthFrac, w, 0.502f), worldYToCanvas(config, h, 0.49565217f))
                cubicTo(
                    worldXToCanvas(visibleWorldWidthFrac, w, 0.556f),
                    worldYToCanvas(config, h, 0.48043478f),
                    worldXToCanvas(visibleWorldWidthFrac, w, 0.598f),
                    worldYToCanvas(config, h, 0.4478261f),
                    worldXToCanvas(visibleWorldWidthFrac, w, 0.634f),
                    worldYToCanvas(config, h, 0.45217392f)
                )
                cubicTo(
                    worldXToCanvas(visibleWorldWidthFrac, w, 0.652f),
                    worldYToCanvas(config, h, 0.47391304f),
                    worldXToCanvas(visibleWorldWidthFrac, w, 0.625f),
                    worldYToCanvas(config, h, 0.5173913f),
                    worldXToCanvas(visibleWorldWidthFrac, w, 0.608f),
                    worldYToCanvas(config, h, 0.57173914f)
                )
                // This is a straight diagonal back to the base at x 0.502, not a vertical drop.
                // The wedge's right side therefore slopes.
                lineTo(worldXToCanvas(visibleWorldWidthFrac, w, 0.502f), mtBaseY)
                close()
            }
            drawPath(centralLitFace, timeConfig.peakLitFace)

            // Four canopy clusters sit on the central faces. The clusters at 0.576, 0.712 and
            // 0.798 use peakShadow with peakLitFace highlights. The cluster at 0.636 is one tone
            // lighter throughout, using peakLitFace with mountainCanopyHighlight.
            drawOrganicCanopyCluster(
                worldXToCanvas(visibleWorldWidthFrac, w, 0.576f),
                worldYToCanvas(config, h, 0.4826087f),
                worldWidthToCanvas(visibleWorldWidthFrac, w, 0.0425f),
                worldHeightToCanvas(config, h, 0.02826087f),
                timeConfig.mountainCanopyDeep,
                timeConfig.peakShadow,
                timeConfig.peakLitFace
            )
            // Each cluster's centre and size go through the same world helpers as the paths. Their
            // footprints therefore scale with the canvas just as the mountains do.
            drawOrganicCanopyCluster(
                worldXToCanvas(visibleWorldWidthFrac, w, 0.636f),
                worldYToCanvas(config, h, 0.4478261f),
                worldWidthToCanvas(visibleWorldWidthFrac, w, 0.05125f),
                worldHeightToCanvas(config, h, 0.034782607f),
                timeConfig.mountainCanopyDeep,
                timeConfig.peakLitFace,
                timeConfig.mountainCanopyHighlight
            )
            drawOrganicCanopyCluster(
                worldXToCanvas(visibleWorldWidthFrac, w, 0.712f),
                worldYToCanvas(config, h, 0.42826086f),
                worldWidthToCanvas(visibleWorldWidthFrac, w, 0.05875f),
                worldHeightToCanvas(config, h, 0.036956523f),
                timeConfig.mountainCanopyDeep,
                timeConfig.peakShadow,
                timeConfig.peakLitFace
            )
            drawOrganicCanopyCluster(
                worldXToCanvas(visibleWorldWidthFrac, w, 0.798f),
                worldYToCanvas(config, h, 0.45434782f),
                worldWidthToCanvas(visibleWorldWidthFrac, w, 0.0700f),
                worldHeightToCanvas(config, h, 0.041304346f),
                timeConfig.mountainCanopyDeep,
                timeConfig.peakShadow,
                timeConfig.peakLitFace
            )

            // The left massif rises from the left edge to the main summit at (0.3725, 0.2674). It
            // then falls along its right flank to (0.346, 0.5109) and drops straight to the base.
            val leftMass = Path().apply {
                moveTo(farRidgeLeft, mtBaseY)
                lineTo(farRidgeLeft, worldYToCanvas(config, h, 0.4326087f))
                cubicTo(
                    worldXToCanvas(visibleWorldWidthFrac, w, 0.06f),
                    worldYToCanvas(config, h, 0.42608696f),
                    worldXToCanvas(visibleWorldWidthFrac, w, 0.14f),
                    worldYToCanvas(config, h, 0.4173913f),
                    worldXToCanvas(visibleWorldWidthFrac, w, 0.21f),
                    worldYToCanvas(config, h, 0.40869564f)
                )
                cubicTo(
                    worldXToCanvas(visibleWorldWidthFrac, w, 0.258f),
                    worldYToCanvas(config, h, 0.39565217f),
                    worldXToCanvas(visibleWorldWidthFrac, w, 0.292f),
                    worldYToCanvas(config, h, 0.37173912f),
                    worldXToCanvas(visibleWorldWidthFrac, w, 0.320f),
                    worldYToCanvas(config, h, 0.34130436f)
                )
                cubicTo(
                    worldXToCanvas(visibleWorldWidthFrac, w, 0.338f),
                    worldYToCanvas(config, h, 0.32173914f),
                    worldXToCanvas(visibleWorldWidthFrac, w, 0.354f),
                    worldYToCanvas(config, h, 0.29130435f),
                    worldXToCanvas(visibleWorldWidthFrac, w, 0.3725f),
                    worldYToCanvas(config, h, 0.2673913f)
                )
                cubicTo(
                    worldXToCanvas(visibleWorldWidthFrac, w, 0.368f),
                    worldYToCanvas(config, h, 0.33913043f),
                    worldXToCanvas(visibleWorldWidthFrac, w, 0.358f),
                    worldYToCanvas(config, h, 0.4152174f),
                    worldXToCanvas(visibleWorldWidthFrac, w, 0.346f),
                    worldYToCanvas(config, h, 0.51086956f)
                )
                lineTo(worldXToCanvas(visibleWorldWidthFrac, w, 0.346f), mtBaseY)
                close()
            }
            // Filled in rockShadow. The lit face, pinnacle and slivers that follow are painted
            // over parts of it.
            drawPath(leftMass, timeConfig.rockShadow)

            // The lit face fills the ground to the right of the summit. It runs down the slope to
            // (0.503, 0.4326), which is the cap's climb point, then along the base back to 0.346,
            // and up leftMass's right flank.
            val leftLitFace = Path().apply {
                moveTo(worldXToCanvas(visibleWorldWidthFrac, w, 0.3725f), worldYToCanvas(config, h, 0.2673913f))
                cubicTo(
                    worldXToCanvas(visibleWorldWidthFrac, w, 0.398f),
                    worldYToCanvas(config, h, 0.300f),
                    worldXToCanvas(visibleWorldWidthFrac, w, 0.422f),
                    worldYToCanvas(config, h, 0.3347826f),
                    worldXToCanvas(visibleWorldWidthFrac, w, 0.445f),
                    worldYToCanvas(config, h, 0.36739132f)
                )
                cubicTo(
                    worldXToCanvas(visibleWorldWidthFrac, w, 0.464f),
                    worldYToCanvas(config, h, 0.39565217f),
                    worldXToCanvas(visibleWorldWidthFrac, w, 0.484f),
                    worldYToCanvas(config, h, 0.4173913f),
                    worldXToCanvas(visibleWorldWidthFrac, w, 0.503f),
                    worldYToCanvas(config, h, 0.4326087f)
                )
                lineTo(worldXToCanvas(visibleWorldWidthFrac, w, 0.503f), mtBaseY)
                lineTo(worldXToCanvas(visibleWorldWidthFrac, w, 0.346f), mtBaseY)
                lineTo(worldXToCanvas(visibleWorldWidthFrac, w, 0.346f), worldYToCanvas(config, h, 0.51086956f))
                // The control points of leftMass's last cubic are repeated here in reverse order.
                // The lit face and the shadow mass therefore share that flank exactly, with no
                // sliver of background between them.
                cubicTo(
                    worldXToCanvas(visibleWorldWidthFrac, w, 0.358f),
                    worldYToCanvas(config, h, 0.4152174f),
                    worldXToCanvas(visibleWorldWidthFrac, w, 0.368f),
                    worldYToCanvas(config, h, 0.33913043f),
                    worldXToCanvas(visibleWorldWidthFrac, w, 0.3725f),
                    worldYToCanvas(config, h, 0.2673913f)
                )
                close()
            }
            drawPath(leftLitFace, timeConfig.rockLit)

            // The pinnacle starts at leftMass's vertex (0.320, 0.3413), bulges out to (0.326,
            // 0.4413), and returns to (0.268, 0.3957). close() then joins that point back to the
            // start.
            val leftPinnacle = Path().apply {
                moveTo(worldXToCanvas(visibleWorldWidthFrac, w, 0.320f), worldYToCanvas(config, h, 0.34130436f))
                cubicTo(
                    worldXToCanvas(visibleWorldWidthFrac, w, 0.335f),
                    worldYToCanvas(config, h, 0.3630435f),
                    worldXToCanvas(visibleWorldWidthFrac, w, 0.342f),
                    worldYToCanvas(config, h, 0.39782608f),
                    worldXToCanvas(visibleWorldWidthFrac, w, 0.326f),
                    worldYToCanvas(config, h, 0.44130436f)
                )
                cubicTo(
                    worldXToCanvas(visibleWorldWidthFrac, w, 0.304f),
                    worldYToCanvas(config, h, 0.42391303f),
                    worldXToCanvas(visibleWorldWidthFrac, w, 0.285f),
                    worldYToCanvas(config, h, 0.40869564f),
                    worldXToCanvas(visibleWorldWidthFrac, w, 0.268f),
                    worldYToCanvas(config, h, 0.39565217f)
                )
                close()
            }
            drawPath(leftPinnacle, timeConfig.rockRidgeAccent)

            // A thin accent strip on the lit face, running from (0.382, 0.3174) down to (0.456,
            // 0.4391) and back. Like the other slivers, it stops short of the base.
            val leftSamMass = Path().apply {
                moveTo(worldXToCanvas(visibleWorldWidthFrac, w, 0.382f), worldYToCanvas(config, h, 0.3173913f))
                cubicTo(
                    worldXToCanvas(visibleWorldWidthFrac, w, 0.410f),
                    worldYToCanvas(config, h, 0.35434783f),
                    worldXToCanvas(visibleWorldWidthFrac, w, 0.432f),
                    worldYToCanvas(config, h, 0.39347827f),
                    worldXToCanvas(visibleWorldWidthFrac, w, 0.456f),
                    worldYToCanvas(config, h, 0.43913043f)
                )
                cubicTo(
                    worldXToCanvas(visibleWorldWidthFrac, w, 0.424f),
                    worldYToCanvas(config, h, 0.41956523f),
                    worldXToCanvas(visibleWorldWidthFrac, w, 0.398f),
                    worldYToCanvas(config, h, 0.39565217f),
                    worldXToCanvas(visibleWorldWidthFrac, w, 0.374f),
                    worldYToCanvas(config, h, 0.37826088f)
                )
                close()
            }
            drawPath(leftSamMass, timeConfig.rockRidgeAccent)

            // A second strip, parallel to the previous one and further right: from (0.426, 0.3457)
            // down to (0.494, 0.45) and back. Its fill blends rockLit and rockRidgeAccent at 0.55.
            val leftMassLit = Path().apply {
                moveTo(worldXToCanvas(visibleWorldWidthFrac, w, 0.426f), worldYToCanvas(config, h, 0.34565216f))
                cubicTo(
                    worldXToCanvas(visibleWorldWidthFrac, w, 0.452f),
                    worldYToCanvas(config, h, 0.37608695f),
                    worldXToCanvas(visibleWorldWidthFrac, w, 0.476f),
                    worldYToCanvas(config, h, 0.40869564f),
                    worldXToCanvas(visibleWorldWidthFrac, w, 0.494f),
                    worldYToCanvas(config, h, 0.450f)
                )
                cubicTo(
                    worldXToCanvas(visibleWorldWidthFrac, w, 0.464f),
                    worldYToCanvas(config, h, 0.42826086f),
                    worldXToCanvas(visibleWorldWidthFrac, w, 0.442f),
                    worldYToCanvas(config, h, 0.40434784f),
                    worldXToCanvas(visibleWorldWidthFrac, w, 0.422f),
                    worldYToCanvas(config, h, 0.3847826f)
                )
                close()
            }
            drawPath(leftMassLit, blendColor(timeConfig.rockLit, timeConfig.rockRidgeAccent, 0.55f))

            // Both snowcaps begin at the summit (0.3725, 0.2674) and end at (0.371, 0.300) before
            // closing. The shadow cap spreads left to 0.324, and its lower edge is scalloped by
            // two cubics.
            val snowcapBgLeft = Path().apply {
                moveTo(worldXToCanvas(visibleWorldWidthFrac, w, 0.3725f), worldYToCanvas(config, h, 0.2673913f))
                cubicTo(
                    worldXToCanvas(visibleWorldWidthFrac, w, 0.354f),
                    worldYToCanvas(config, h, 0.28913045f),
                    worldXToCanvas(visibleWorldWidthFrac, w, 0.338f),
                    worldYToCanvas(config, h, 0.31086957f),
                    worldXToCanvas(visibleWorldWidthFrac, w, 0.324f),
                    worldYToCanvas(config, h, 0.33043477f)
                )
                cubicTo(
                    worldXToCanvas(visibleWorldWidthFrac, w, 0.338f),
                    worldYToCanvas(config, h, 0.3326087f),
                    worldXToCanvas(visibleWorldWidthFrac, w, 0.348f),
                    worldYToCanvas(config, h, 0.3173913f),
                    worldXToCanvas(visibleWorldWidthFrac, w, 0.356f),
                    worldYToCanvas(config, h, 0.3347826f)
                )
                cubicTo(
                    worldXToCanvas(visibleWorldWidthFrac, w, 0.364f),
                    worldYToCanvas(config, h, 0.32608697f),
                    worldXToCanvas(visibleWorldWidthFrac, w, 0.368f),
                    worldYToCanvas(config, h, 0.31086957f),
                    worldXToCanvas(visibleWorldWidthFrac, w, 0.371f),
                    worldYToCanvas(config, h, 0.300f)
                )
                close()
            }
            drawPath(snowcapBgLeft, timeConfig.snowcapShadow)

            // The lit cap spreads right to 0.422. It is drawn after the shadow cap, so it wins
            // wherever the two overlap near the summit.
            val snowcapLit = Path().apply {
                moveTo(worldXToCanvas(visibleWorldWidthFrac, w, 0.3725f), worldYToCanvas(config, h, 0.2673913f))
                cubicTo(
                    worldXToCanvas(visibleWorldWidthFrac, w, 0.392f),
                    worldYToCanvas(config, h, 0.29130435f),
                    worldXToCanvas(visibleWorldWidthFrac, w, 0.408f),
                    worldYToCanvas(config, h, 0.31304348f),
                    worldXToCanvas(visibleWorldWidthFrac, w, 0.422f),
                    worldYToCanvas(config, h, 0.3347826f)
                )
                cubicTo(
                    worldXToCanvas(visibleWorldWidthFrac, w, 0.405f),
                    worldYToCanvas(config, h, 0.33695653f),
                    worldXToCanvas(visibleWorldWidthFrac, w, 0.396f),
                    worldYToCanvas(config, h, 0.3195652f),
                    worldXToCanvas(visibleWorldWidthFrac, w, 0.386f),
                    worldYToCanvas(config, h, 0.33913043f)
                )
                cubicTo(
                    worldXToCanvas(visibleWorldWidthFrac, w, 0.378f),
                    worldYToCanvas(config, h, 0.32826087f),
                    worldXToCanvas(visibleWorldWidthFrac, w, 0.374f),
                    worldYToCanvas(config, h, 0.31304348f),
                    worldXToCanvas(visibleWorldWidthFrac, w, 0.371f),
                    worldYToCanvas(config, h, 0.300f)
                )
                close()
            }
            drawPath(snowcapLit, timeConfig.snowcapLit)

            /** --- Selva / cloud forest transition disc --- */
            val selvaDiscLeft = Path().apply {
                // selvaDiscLeft climbs the left edge to y 0.4761 and curves up to (0.354, 0.4196).
                // It then falls to (0.344, mtBaseY). There is no lineTo back; close() runs along
                // the base to the start.
                moveTo(farRidgeLeft, mtBaseY)
                lineTo(farRidgeLeft, worldYToCanvas(config, h, 0.47608694f))
                cubicTo(
                    worldXToCanvas(visibleWorldWidthFrac, w, 0.110f),
                    worldYToCanvas(config, h, 0.4673913f),
                    worldXToCanvas(visibleWorldWidthFrac, w, 0.200f),
                    worldYToCanvas(config, h, 0.450f),
                    worldXToCanvas(visibleWorldWidthFrac, w, 0.275f),
                    worldYToCanvas(config, h, 0.42826086f)
                )
                cubicTo(
                    worldXToCanvas(visibleWorldWidthFrac, w, 0.312f),
                    worldYToCanvas(config, h, 0.4173913f),
                    worldXToCanvas(visibleWorldWidthFrac, w, 0.334f),
                    worldYToCanvas(config, h, 0.40869564f),
                    worldXToCanvas(visibleWorldWidthFrac, w, 0.354f),
                    worldYToCanvas(config, h, 0.41956523f)
                )
                cubicTo(
                    worldXToCanvas(visibleWorldWidthFrac, w, 0.350f),
                    worldYToCanvas(config, h, 0.4673913f),
                    worldXToCanvas(visibleWorldWidthFrac, w, 0.346f),
                    worldYToCanvas(config, h, 0.51304346f),
                    worldXToCanvas(visibleWorldWidthFrac, w, 0.344f),
                    mtBaseY
                )
                close()
            }
            drawPath(selvaDiscLeft, timeConfig.peakShadow)

            // selvaDiscRight starts on the base at 0.344, where selvaDiscLeft ends. It rejoins the
            // peak point (0.354, 0.4196) and falls right to 0.506 before dropping to the base. The
            // shadow half and the lit half therefore meet along a seam near x 0.344 to 0.354.
            val selvaDiscRight = Path().apply {
                moveTo(worldXToCanvas(visibleWorldWidthFrac, w, 0.344f), mtBaseY)
                lineTo(worldXToCanvas(visibleWorldWidthFrac, w, 0.344f), worldYToCanvas(config, h, 0.51304346f))
                cubicTo(
                    worldXToCanvas(visibleWorldWidthFrac, w, 0.348f),
                    worldYToCanvas(config, h, 0.4673913f),
                    worldXToCanvas(visibleWorldWidthFrac, w, 0.352f),
                    worldYToCanvas(config, h, 0.42173913f),
                    worldXToCanvas(visibleWorldWidthFrac, w, 0.354f),
                    worldYToCanvas(config, h, 0.41956523f)
                )
                cubicTo(
                    worldXToCanvas(visibleWorldWidthFrac, w, 0.388f),
                    worldYToCanvas(config, h, 0.42826086f),
                    worldXToCanvas(visibleWorldWidthFrac, w, 0.422f),
                    worldYToCanvas(config, h, 0.45217392f),
                    worldXToCanvas(visibleWorldWidthFrac, w, 0.458f),
                    worldYToCanvas(config, h, 0.4695652f)
                )
                cubicTo(
                    worldXToCanvas(visibleWorldWidthFrac, w, 0.478f),
                    worldYToCanvas(config, h, 0.48043478f),
                    worldXToCanvas(visibleWorldWidthFrac, w, 0.494f),
                    worldYToCanvas(config, h, 0.4869565f),
                    worldXToCanvas(visibleWorldWidthFrac, w, 0.506f),
                    worldYToCanvas(config, h, 0.49565217f)
                )
                lineTo(worldXToCanvas(visibleWorldWidthFrac, w, 0.506f), mtBaseY)
                close()
            }
            drawPath(selvaDiscRight, timeConfig.peakLitFace)

            // Four canopy clusters on the forest discs, spaced from 0.242 to 0.448. They keep the
            // mountains' darker pairing on the left.
            drawOrganicCanopyCluster(
                worldXToCanvas(visibleWorldWidthFrac, w, 0.242f),
                worldYToCanvas(config, h, 0.44130436f),
                worldWidthToCanvas(visibleWorldWidthFrac, w, 0.0650f),
                worldHeightToCanvas(config, h, 0.039130434f),
                timeConfig.mountainCanopyDeep,
                timeConfig.peakShadow,
                timeConfig.peakLitFace
            )
            drawOrganicCanopyCluster(
                worldXToCanvas(visibleWorldWidthFrac, w, 0.312f),
                worldYToCanvas(config, h, 0.42173913f),
                worldWidthToCanvas(visibleWorldWidthFrac, w, 0.0550f),
                worldHeightToCanvas(config, h, 0.034782607f),
                timeConfig.mountainCanopyDeep,
                timeConfig.peakShadow,
                timeConfig.peakLitFace
            )
            // The two right-hand clusters, at 0.378 and 0.448, use the lighter pairing:
            // peakLitFace with mountainCanopyHighlight. They match the lit half of the disc
            // beneath them.
            drawOrganicCanopyCluster(
                worldXToCanvas(visibleWorldWidthFrac, w, 0.378f),
                worldYToCanvas(config, h, 0.42826086f),
                worldWidthToCanvas(visibleWorldWidthFrac, w, 0.05625f),
                worldHeightToCanvas(config, h, 0.036956523f),
                timeConfig.mountainCanopyDeep,
                timeConfig.peakLitFace,
                timeConfig.mountainCanopyHighlight
            )
            drawOrganicCanopyCluster(
                worldXToCanvas(visibleWorldWidthFrac, w, 0.448f),
                worldYToCanvas(config, h, 0.4695652f),
                worldWidthToCanvas(visibleWorldWidthFrac, w, 0.0525f),
                worldHeightToCanvas(config, h, 0.032608695f),
                timeConfig.mountainCanopyDeep,
                timeConfig.peakLitFace,
                timeConfig.mountainCanopyHighlight
            )

            // The mid surface is a full-width band whose top passes through (0.370, 0.5370) and
            // (0.620, 0.5391). It paints over every earlier mountain shape below that edge,
            // including the lower end of centralLitFace.
            val midSurface = Path().apply {
                moveTo(farRidgeLeft, mtBaseY)
                lineTo(farRidgeLeft, worldYToCanvas(config, h, 0.54565215f))
                cubicTo(
                    worldXToCanvas(visibleWorldWidthFrac, w, 0.140f),
                    worldYToCanvas(config, h, 0.5282609f),
                    worldXToCanvas(visibleWorldWidthFrac, w, 0.260f),
                    worldYToCanvas(config, h, 0.51086956f),
                    worldXToCanvas(visibleWorldWidthFrac, w, 0.370f),
                    worldYToCanvas(config, h, 0.53695655f)
                )
                cubicTo(
                    worldXToCanvas(visibleWorldWidthFrac, w, 0.440f),
                    worldYToCanvas(config, h, 0.5543478f),
                    worldXToCanvas(visibleWorldWidthFrac, w, 0.540f),
                    worldYToCanvas(config, h, 0.5630435f),
                    worldXToCanvas(visibleWorldWidthFrac, w, 0.620f),
                    worldYToCanvas(config, h, 0.53913045f)
                )
                cubicTo(
                    worldXToCanvas(visibleWorldWidthFrac, w, 0.740f),
                    worldYToCanvas(config, h, 0.50869566f),
                    worldXToCanvas(visibleWorldWidthFrac, w, 0.880f),
                    worldYToCanvas(config, h, 0.5217391f),
                    farRidgeRight,
                    worldYToCanvas(config, h, 0.54130435f)
                )
                lineTo(farRidgeRight, mtBaseY)
                close()
            }
            drawPath(midSurface, timeConfig.midRidge)

            // The mist band starts at the same world y as the mid surface's left edge (0.5457) and
            // ends at 0.6391. That is slightly past the ground's 0.6359, and the ground rect drawn
            // afterwards covers the overlap.
            val mistTop = worldYToCanvas(config, h, 0.54565215f)
            val mistBottom = worldYToCanvas(config, h, 0.6391304f)
            // For a band 100 px tall, the mist is clear at the top, reaches alpha 0.34 at 42 px,
            // eases to 0.22 at 76 px, and is clear again at 100 px. copy sets the alpha outright
            // rather than multiplying the mist colour's own alpha. The 1 px height floor keeps a
            // collapsed band drawable.
            drawRect(
                brush = Brush.verticalGradient(
                    *arrayOf(
                        0f to Color.Transparent,
                        0.42f to timeConfig.mist.copy(alpha = 0.34f),
                        0.76f to timeConfig.mist.copy(alpha = 0.22f),
                        1f to Color.Transparent
                    ),
                    startY = mistTop,
                    endY = mistBottom
                ),
                topLeft = Offset(0f, mistTop),
                size = androidx.compose.ui.geometry.Size(w, (mistBottom - mistTop).coerceAtLeast(1f))
            )

            // The near ridge is the last silhouette before the ground. It sits at world y 0.600 at
            // the left edge, dips to its deepest near the middle, where the control points reach
            // 0.6283, and returns to 0.6022 at the right.
            val nearRainforestRidge = Path().apply {
                moveTo(farRidgeLeft, mtBaseY)
                lineTo(farRidgeLeft, worldYToCanvas(config, h, 0.600f))
                cubicTo(
                    worldXToCanvas(visibleWorldWidthFrac, w, 0.180f),
                    worldYToCanvas(config, h, 0.59130436f),
                    worldXToCanvas(visibleWorldWidthFrac, w, 0.320f),
                    worldYToCanvas(config, h, 0.59565216f),
                    worldXToCanvas(visibleWorldWidthFrac, w, 0.440f),
                    worldYToCanvas(config, h, 0.6195652f)
                )
                // Both control points share y 0.6283, which flattens the bottom of the dip between
                // the end points at 0.440 and 0.580.
                cubicTo(
                    worldXToCanvas(visibleWorldWidthFrac, w, 0.490f),
                    worldYToCanvas(config, h, 0.62826085f),
                    worldXToCanvas(visibleWorldWidthFrac, w, 0.530f),
                    worldYToCanvas(config, h, 0.62826085f),
                    worldXToCanvas(visibleWorldWidthFrac, w, 0.580f),
                    worldYToCanvas(config, h, 0.6173913f)
                )
                cubicTo(
                    worldXToCanvas(visibleWorldWidthFrac, w, 0.700f),
                    worldYToCanvas(config, h, 0.59347826f),
                    worldXToCanvas(visibleWorldWidthFrac, w, 0.860f),
                    worldYToCanvas(config, h, 0.58913046f),
                    farRidgeRight,
                    worldYToCanvas(config, h, 0.6021739f)
                )
                lineTo(farRidgeRight, mtBaseY)
                close()
            }
            drawPath(nearRainforestRidge, timeConfig.midRidgeDeep)

            // Two clusters flank the dip at 0.315 and 0.692. They take midRidgeDeep and midRidge
            // so they blend into the near ridge rather than the mountains.
            drawOrganicCanopyCluster(
                worldXToCanvas(visibleWorldWidthFrac, w, 0.315f),
                worldYToCanvas(config, h, 0.6043478f),
                worldWidthToCanvas(visibleWorldWidthFrac, w, 0.06125f),
                worldHeightToCanvas(config, h, 0.034782607f),
                timeConfig.mountainCanopyDeep,
                timeConfig.midRidgeDeep,
                timeConfig.midRidge
            )
            drawOrganicCanopyCluster(
                worldXToCanvas(visibleWorldWidthFrac, w, 0.692f),
                worldYToCanvas(config, h, 0.6043478f),
                worldWidthToCanvas(visibleWorldWidthFrac, w, 0.06625f),
                worldHeightToCanvas(config, h, 0.036956523f),
                timeConfig.mountainCanopyDeep,
                timeConfig.midRidgeDeep,
                timeConfig.midRidge
            )

            // The ground gradient runs from grassTopY to the canvas bottom, from groundTop to
            // groundBottom. The height floor of 0 turns a grassTopY below the canvas into an empty
            // rect instead of a negative size.
            drawRect(
                Brush.verticalGradient(
                    colors = listOf(timeConfig.groundTop, timeConfig.groundBottom),
                    startY = grassTopY,
                    endY = h
                ),
                Offset(0f, grassTopY),
                androidx.compose.ui.geometry.Size(w, (h - grassTopY).coerceAtLeast(0f))
            )
        }
        else -> {
            // Partial terrain branch. Compositing the whole group once means overlapping shapes,
            // such as the snowcaps over the lit face, stay opaque relative to each other while the
            // group as a whole fades.
            layerPaint.alpha = terrainAlpha0.coerceIn(0f, 1f)
            // The layer spans the full canvas, so the ground rect and the full-width ridges are
            // captured whole.
            drawIntoCanvas { canvas ->
                canvas.saveLayer(Rect(Offset.Zero, size), layerPaint)
                try {
                    // Everything from here to the restore repeats the opaque terrain branch. A
                    // coordinate or colour edited in one branch must be edited in the other, or
                    // the terrain will shift visibly at the end of the fade.
                    val mtBaseY = worldYToCanvas(config, h, 0.73913044f)

                    // Far back stage: broad softer silhouettes that complete the panorama.
                    val farRidgeLeft = worldXToCanvas(visibleWorldWidthFrac, w, -1f)
                    val farRidgeRight = worldXToCanvas(visibleWorldWidthFrac, w, 2f)
                    // Same far-ridge path as the opaque branch, closing at the same mtBaseY.
                    val farRidge = Path().apply {
                        moveTo(farRidgeLeft, mtBaseY)
                        lineTo(farRidgeLeft, worldYToCanvas(config, h, 0.4695652f))
                        cubicTo(
                            worldXToCanvas(visibleWorldWidthFrac, w, 0.14f),
                            worldYToCanvas(config, h, 0.4456522f),
                            worldXToCanvas(visibleWorldWidthFrac, w, 0.28f),
                            worldYToCanvas(config, h, 0.40869564f),
                            worldXToCanvas(visibleWorldWidthFrac, w, 0.42f),
                            worldYToCanvas(config, h, 0.42826086f)
                        )
                        cubicTo(
                            worldXToCanvas(visibleWorldWidthFrac, w, 0.50f),
                            worldYToCanvas(config, h, 0.43913043f),
                            worldXToCanvas(visibleWorldWidthFrac, w, 0.60f),
                            worldYToCanvas(config, h, 0.42173913f),
                            worldXToCanvas(visibleWorldWidthFrac, w, 0.76f),
                            worldYToCanvas(config, h, 0.39782608f)
                        )
                        cubicTo(
                            worldXToCanvas(visibleWorldWidthFrac, w, 0.88f),
                            worldYToCanvas(config, h, 0.38260868f),
                            worldXToCanvas(visibleWorldWidthFrac, w, 0.98f),
                            worldYToCanvas(config, h, 0.42173913f),
                            farRidgeRight,
                            worldYToCanvas(config, h, 0.43695652f)
                        )
                        lineTo(farRidgeRight, mtBaseY)
                        close()
                    }
                    // Same blend of horizon and rockShadow at 0.55 as the opaque branch.
                    drawPath(farRidge, blendColor(timeConfig.horizon, timeConfig.rockShadow, 0.55f))

                    val capLeft = worldXToCanvas(visibleWorldWidthFrac, w, 0.485f)
                    val cap = Path().apply {
                        moveTo(capLeft, mtBaseY)
                        lineTo(worldXToCanvas(visibleWorldWidthFrac, w, 0.503f), worldYToCanvas(config, h, 0.4326087f))
                        cubicTo(
                            worldXToCanvas(visibleWorldWidthFrac, w, 0.542f),
                            worldYToCanvas(config, h, 0.4173913f),
                            worldXToCanvas(visibleWorldWidthFrac, w, 0.578f),
                            worldYToCanvas(config, h, 0.3869565f),
                            worldXToCanvas(visibleWorldWidthFrac, w, 0.608f),
                            worldYToCanvas(config, h, 0.3630435f)
                        )
                        cubicTo(
                            worldXToCanvas(visibleWorldWidthFrac, w, 0.624f),
                            worldYToCanvas(config, h, 0.350f),
                            worldXToCanvas(visibleWorldWidthFrac, w, 0.634f),
                            worldYToCanvas(config, h, 0.3326087f),
                            worldXToCanvas(visibleWorldWidthFrac, w, 0.644f),
                            worldYToCanvas(config, h, 0.33043477f)
                        )
                        cubicTo(
                            worldXToCanvas(visibleWorldWidthFrac, w, 0.658f),
                            worldYToCanvas(config, h, 0.34130436f),
                            worldXToCanvas(visibleWorldWidthFrac, w, 0.664f),
                            worldYToCanvas(config, h, 0.35652173f),
                            worldXToCanvas(visibleWorldWidthFrac, w, 0.678f),
                            worldYToCanvas(config, h, 0.35217392f)
                        )
                        cubicTo(
                            worldXToCanvas(visibleWorldWidthFrac, w, 0.692f),
                            worldYToCanvas(config, h, 0.3478261f),
                            worldXToCanvas(visibleWorldWidthFrac, w, 0.702f),
                            worldYToCanvas(config, h, 0.33695653f),
                            worldXToCanvas(visibleWorldWidthFrac, w, 0.716f),
                            worldYToCanvas(config, h, 0.33913043f)
                        )
                        cubicTo(
                            worldXToCanvas(visibleWorldWidthFrac, w, 0.762f),
                            worldYToCanvas(config, h, 0.35217392f),
                            worldXToCanvas(visibleWorldWidthFrac, w, 0.818f),
                            worldYToCanvas(config, h, 0.3869565f),
                            worldXToCanvas(visibleWorldWidthFrac, w, 0.875f),
                            worldYToCanvas(config, h, 0.40869564f)
                        )
                        cubicTo(
                            worldXToCanvas(visibleWorldWidthFrac, w, 0.935f),
                            worldYToCanvas(config, h, 0.42826086f),
                            worldXToCanvas(visibleWorldWidthFrac, w, 0.99f),
                            worldYToCanvas(config, h, 0.42608696f),
                            farRidgeRight,
                            worldYToCanvas(config, h, 0.44130436f)
                        )
                        lineTo(farRidgeRight, mtBaseY)
                        close()
                    }
                    // The cap's ridge here still has to match centerPeak's first two cubics below.
                    drawPath(cap, timeConfig.rockShadow)

                    val centerPeak = Path().apply {
                        moveTo(worldXToCanvas(visibleWorldWidthFrac, w, 0.503f), worldYToCanvas(config, h, 0.4326087f))
                        cubicTo(
                            worldXToCanvas(visibleWorldWidthFrac, w, 0.542f),
                            worldYToCanvas(config, h, 0.4173913f),
                            worldXToCanvas(visibleWorldWidthFrac, w, 0.578f),
                            worldYToCanvas(config, h, 0.3869565f),
                            worldXToCanvas(visibleWorldWidthFrac, w, 0.608f),
                            worldYToCanvas(config, h, 0.3630435f)
                        )
                        cubicTo(
                            worldXToCanvas(visibleWorldWidthFrac, w, 0.624f),
                            worldYToCanvas(config, h, 0.350f),
                            worldXToCanvas(visibleWorldWidthFrac, w, 0.634f),
                            worldYToCanvas(config, h, 0.3326087f),
                            worldXToCanvas(visibleWorldWidthFrac, w, 0.644f),
                            worldYToCanvas(config, h, 0.33043477f)
                        )
                        cubicTo(
                            worldXToCanvas(visibleWorldWidthFrac, w, 0.636f),
                            worldYToCanvas(config, h, 0.3652174f),
                            worldXToCanvas(visibleWorldWidthFrac, w, 0.648f),
                            worldYToCanvas(config, h, 0.38913044f),
                            worldXToCanvas(visibleWorldWidthFrac, w, 0.622f),
                            worldYToCanvas(config, h, 0.4326087f)
                        )
                        cubicTo(
                            worldXToCanvas(visibleWorldWidthFrac, w, 0.594f),
                            worldYToCanvas(config, h, 0.47608694f),
                            worldXToCanvas(visibleWorldWidthFrac, w, 0.558f),
                            worldYToCanvas(config, h, 0.51304346f),
                            worldXToCanvas(visibleWorldWidthFrac, w, 0.525f),
                            mtBaseY
                        )
                        lineTo(worldXToCanvas(visibleWorldWidthFrac, w, 0.495f), mtBaseY)
                        close()
                    }
                    // centerPeak uses the same 0.72 blend of rockShadow and rockLit as the opaque
                    // branch.
                    drawPath(centerPeak, blendColor(timeConfig.rockShadow, timeConfig.rockLit, 0.72f))

                    val rightSamMass = Path().apply {
                        moveTo(worldXToCanvas(visibleWorldWidthFrac, w, 0.678f), worldYToCanvas(config, h, 0.35217392f))
                        cubicTo(
                            worldXToCanvas(visibleWorldWidthFrac, w, 0.692f),
                            worldYToCanvas(config, h, 0.3478261f),
                            worldXToCanvas(visibleWorldWidthFrac, w, 0.702f),
                            worldYToCanvas(config, h, 0.33695653f),
                            worldXToCanvas(visibleWorldWidthFrac, w, 0.716f),
                            worldYToCanvas(config, h, 0.33913043f)
                        )
                        cubicTo(
                            worldXToCanvas(visibleWorldWidthFrac, w, 0.704f),
                            worldYToCanvas(config, h, 0.37826088f),
                            worldXToCanvas(visibleWorldWidthFrac, w, 0.688f),
                            worldYToCanvas(config, h, 0.41304347f),
                            worldXToCanvas(visibleWorldWidthFrac, w, 0.662f),
                            worldYToCanvas(config, h, 0.46086955f)
                        )
                        cubicTo(
                            worldXToCanvas(visibleWorldWidthFrac, w, 0.666f),
                            worldYToCanvas(config, h, 0.41086957f),
                            worldXToCanvas(visibleWorldWidthFrac, w, 0.672f),
                            worldYToCanvas(config, h, 0.37826088f),
                            worldXToCanvas(visibleWorldWidthFrac, w, 0.678f),
                            worldYToCanvas(config, h, 0.35217392f)
                        )
                        close()
                    }
                    drawPath(rightSamMass, timeConfig.rockRidgeAccent)

                    val rightLeeSlope = Path().apply {
                        moveTo(worldXToCanvas(visibleWorldWidthFrac, w, 0.752f), worldYToCanvas(config, h, 0.35434783f))
                        cubicTo(
                            worldXToCanvas(visibleWorldWidthFrac, w, 0.785f),
                            worldYToCanvas(config, h, 0.37608695f),
                            worldXToCanvas(visibleWorldWidthFrac, w, 0.818f),
                            worldYToCanvas(config, h, 0.40869564f),
                            worldXToCanvas(visibleWorldWidthFrac, w, 0.858f),
                            worldYToCanvas(config, h, 0.450f)
                        )
                        cubicTo(
                            worldXToCanvas(visibleWorldWidthFrac, w, 0.805f),
                            worldYToCanvas(config, h, 0.4304348f),
                            worldXToCanvas(visibleWorldWidthFrac, w, 0.770f),
                            worldYToCanvas(config, h, 0.40652174f),
                            worldXToCanvas(visibleWorldWidthFrac, w, 0.735f),
                            worldYToCanvas(config, h, 0.400f)
                        )
                        close()
                    }
                    drawPath(rightLeeSlope, blendColor(timeConfig.rockShadow, timeConfig.rockLit, 0.34f))

                    val centralShadowFace = Path().apply {
                        moveTo(worldXToCanvas(visibleWorldWidthFrac, w, 0.502f), mtBaseY)
                        lineTo(worldXToCanvas(visibleWorldWidthFrac, w, 0.502f), worldYToCanvas(config, h, 0.4869565f))
                        cubicTo(
                            worldXToCanvas(visibleWorldWidthFrac, w, 0.548f),
                            worldYToCanvas(config, h, 0.47391304f),
                            worldXToCanvas(visibleWorldWidthFrac, w, 0.585f),
                            worldYToCanvas(config, h, 0.450f),
                            worldXToCanvas(visibleWorldWidthFrac, w, 0.624f),
                            worldYToCanvas(config, h, 0.43913043f)
                        )
                        cubicTo(
                            worldXToCanvas(visibleWorldWidthFrac, w, 0.654f),
                            worldYToCanvas(config, h, 0.4304348f),
                            worldXToCanvas(visibleWorldWidthFrac, w, 0.684f),
                            worldYToCanvas(config, h, 0.41086957f),
                            worldXToCanvas(visibleWorldWidthFrac, w, 0.718f),
                            worldYToCanvas(config, h, 0.4152174f)
                        )
                        cubicTo(
                            worldXToCanvas(visibleWorldWidthFrac, w, 0.764f),
                            worldYToCanvas(config, h, 0.42173913f),
                            worldXToCanvas(visibleWorldWidthFrac, w, 0.808f),
                            worldYToCanvas(config, h, 0.4478261f),
                            worldXToCanvas(visibleWorldWidthFrac, w, 0.858f),
                            worldYToCanvas(config, h, 0.45434782f)
                        )
                        cubicTo(
                            worldXToCanvas(visibleWorldWidthFrac, w, 0.922f),
                            worldYToCanvas(config, h, 0.46304348f),
                            worldXToCanvas(visibleWorldWidthFrac, w, 0.985f),
                            worldYToCanvas(config, h, 0.4695652f),
                            farRidgeRight,
                            worldYToCanvas(config, h, 0.48043478f)
                        )
                        lineTo(farRidgeRight, mtBaseY)
                        close()
                    }
                    // Shadow face in peakShadow, drawn before the lit wedge exactly as in the
                    // opaque branch.
                    drawPath(centralShadowFace, timeConfig.peakShadow)

                    val centralLitFace = Path().apply {
                        moveTo(worldXToCanvas(visibleWorldWidthFrac, w, 0.502f), mtBaseY)
                        lineTo(worldXToCanvas(visibleWorldWidthFrac, w, 0.502f), worldYToCanvas(config, h, 0.49565217f))
                        cubicTo(
                            worldXToCanvas(visibleWorldWidthFrac, w, 0.556f),
                            worldYToCanvas(config, h, 0.48043478f),
                            worldXToCanvas(visibleWorldWidthFrac, w, 0.598f),
                            worldYToCanvas(config, h, 0.4478261f),
                            worldXToCanvas(visibleWorldWidthFrac, w, 0.634f),
                            worldYToCanvas(config, h, 0.45217392f)
                        )
                        cubicTo(
                            worldXToCanvas(visibleWorldWidthFrac, w, 0.652f),
                            worldYToCanvas(config, h, 0.47391304f),
                            worldXToCanvas(visibleWorldWidthFrac, w, 0.625f),
                            worldYToCanvas(config, h, 0.5173913f),
                            worldXToCanvas(visibleWorldWidthFrac, w, 0.608f),
                            worldYToCanvas(config, h, 0.57173914f)
                        )
                        lineTo(worldXToCanvas(visibleWorldWidthFrac, w, 0.502f), mtBaseY)
                        close()
                    }
                    drawPath(centralLitFace, timeConfig.peakLitFace)

                    drawOrganicCanopyCluster(
                        worldXToCanvas(visibleWorldWidthFrac, w, 0.576f),
                        worldYToCanvas(config, h, 0.4826087f),
                        worldWidthToCanvas(visibleWorldWidthFrac, w, 0.0425f),
                        worldHeightToCanvas(config, h, 0.02826087f),
                        timeConfig.mountainCanopyDeep,
                        timeConfig.peakShadow,
                        timeConfig.peakLitFace
                    )
                    drawOrganicCanopyCluster(
                        worldXToCanvas(visibleWorldWidthFrac, w, 0.636f),
                        worldYToCanvas(config, h, 0.4478261f),
                        worldWidthToCanvas(visibleWorldWidthFrac, w, 0.05125f),
                        worldHeightToCanvas(config, h, 0.034782607f),
                        timeConfig.mountainCanopyDeep,
                        timeConfig.peakLitFace,
                        timeConfig.mountainCanopyHighlight
                    )
                    drawOrganicCanopyCluster(
                        worldXToCanvas(visibleWorldWidthFrac, w, 0.712f),
                        worldYToCanvas(config, h, 0.42826086f),
                        worldWidthToCanvas(visibleWorldWidthFrac, w, 0.05875f),
                        worldHeightToCanvas(config, h, 0.036956523f),
                        timeConfig.mountainCanopyDeep,
                        timeConfig.peakShadow,
                        timeConfig.peakLitFace
                    )
                    drawOrganicCanopyCluster(
                        worldXToCanvas(visibleWorldWidthFrac, w, 0.798f),
                        worldYToCanvas(config, h, 0.45434782f),
                        worldWidthToCanvas(visibleWorldWidthFrac, w, 0.0700f),
                        worldHeightToCanvas(config, h, 0.041304346f),
                        timeConfig.mountainCanopyDeep,
                        timeConfig.peakShadow,
                        timeConfig.peakLitFace
                    )

                    // The left massif's flank here must stay identical to the reversed flank in
                    // leftLitFace below, so the two still share an edge.
                    val leftMass = Path().apply {
                        moveTo(farRidgeLeft, mtBaseY)
                        lineTo(farRidgeLeft, worldYToCanvas(config, h, 0.4326087f))
                        cubicTo(
                            worldXToCanvas(visibleWorldWidthFrac, w, 0.06f),
                            worldYToCanvas(config, h, 0.42608696f),
                            worldXToCanvas(visibleWorldWidthFrac, w, 0.14f),
                            worldYToCanvas(config, h, 0.4173913f),
                            worldXToCanvas(visibleWorldWidthFrac, w, 0.21f),
                            worldYToCanvas(config, h, 0.40869564f)
                        )
                        cubicTo(
                            worldXToCanvas(visibleWorldWidthFrac, w, 0.258f),
                            worldYToCanvas(config, h, 0.39565217f),
                            worldXToCanvas(visibleWorldWidthFrac, w, 0.292f),
                            worldYToCanvas(config, h, 0.37173912f),
                            worldXToCanvas(visibleWorldWidthFrac, w, 0.320f),
                            worldYToCanvas(config, h, 0.34130436f)
                        )
                        cubicTo(
                            worldXToCanvas(visibleWorldWidthFrac, w, 0.338f),
                            worldYToCanvas(config, h, 0.32173914f),
                            worldXToCanvas(visibleWorldWidthFrac, w, 0.354f),
                            worldYToCanvas(config, h, 0.29130435f),
                            worldXToCanvas(visibleWorldWidthFrac, w, 0.3725f),
                            worldYToCanvas(config, h, 0.2673913f)
                        )
                        cubicTo(
                            worldXToCanvas(visibleWorldWidthFrac, w, 0.368f),
                            worldYToCanvas(config, h, 0.33913043f),
                            worldXToCanvas(visibleWorldWidthFrac, w, 0.358f),
                            worldYToCanvas(config, h, 0.4152174f),
                            worldXToCanvas(visibleWorldWidthFrac, w, 0.346f),
                            worldYToCanvas(config, h, 0.51086956f)
                        )
                        lineTo(worldXToCanvas(visibleWorldWidthFrac, w, 0.346f), mtBaseY)
                        close()
                    }
                    drawPath(leftMass, timeConfig.rockShadow)

                    val leftLitFace = Path().apply {
                        moveTo(worldXToCanvas(visibleWorldWidthFrac, w, 0.3725f), worldYToCanvas(config, h, 0.2673913f))
                        cubicTo(
                            worldXToCanvas(visibleWorldWidthFrac, w, 0.398f),
                            worldYToCanvas(config, h, 0.300f),
                            worldXToCanvas(visibleWorldWidthFrac, w, 0.422f),
                            worldYToCanvas(config, h, 0.3347826f),
                            worldXToCanvas(visibleWorldWidthFrac, w, 0.445f),
                            worldYToCanvas(config, h, 0.36739132f)
                        )
                        cubicTo(
                            worldXToCanvas(visibleWorldWidthFrac, w, 0.464f),
                            worldYToCanvas(config, h, 0.39565217f),
                            worldXToCanvas(visibleWorldWidthFrac, w, 0.484f),
                            worldYToCanvas(config, h, 0.4173913f),
                            worldXToCanvas(visibleWorldWidthFrac, w, 0.503f),
                            worldYToCanvas(config, h, 0.4326087f)
                        )
                        lineTo(worldXToCanvas(visibleWorldWidthFrac, w, 0.503f), mtBaseY)
                        lineTo(worldXToCanvas(visibleWorldWidthFrac, w, 0.346f), mtBaseY)
                        lineTo(worldXToCanvas(visibleWorldWidthFrac, w, 0.346f), worldYToCanvas(config, h, 0.51086956f))
                        cubicTo(
                            worldXToCanvas(visibleWorldWidthFrac, w, 0.358f),
                            worldYToCanvas(config, h, 0.4152174f),
                            worldXToCanvas(visibleWorldWidthFrac, w, 0.368f),
                            worldYToCanvas(config, h, 0.33913043f),
                            worldXToCanvas(visibleWorldWidthFrac, w, 0.3725f),
                            worldYToCanvas(config, h, 0.2673913f)
                        )
                        close()
                    }
                    // The lit face goes over leftMass, in the same order as the opaque branch.
                    drawPath(leftLitFace, timeConfig.rockLit)

                    val leftPinnacle = Path().apply {
                        moveTo(worldXToCanvas(visibleWorldWidthFrac, w, 0.320f), worldYToCanvas(config, h, 0.34130436f))
                        cubicTo(
                            worldXToCanvas(visibleWorldWidthFrac, w, 0.335f),
                            worldYToCanvas(config, h, 0.3630435f),
                            worldXToCanvas(visibleWorldWidthFrac, w, 0.342f),
                            worldYToCanvas(config, h, 0.39782608f),
                            worldXToCanvas(visibleWorldWidthFrac, w, 0.326f),
                            worldYToCanvas(config, h, 0.44130436f)
                        )
                        cubicTo(
                            worldXToCanvas(visibleWorldWidthFrac, w, 0.304f),
                            worldYToCanvas(config, h, 0.42391303f),
                            worldXToCanvas(visibleWorldWidthFrac, w, 0.285f),
                            worldYToCanvas(config, h, 0.40869564f),
                            worldXToCanvas(visibleWorldWidthFrac, w, 0.268f),
                            worldYToCanvas(config, h, 0.39565217f)
                        )
                        close()
                    }
                    drawPath(leftPinnacle, timeConfig.rockRidgeAccent)

                    val leftSamMass = Path().apply {
                        moveTo(worldXToCanvas(visibleWorldWidthFrac, w, 0.382f), worldYToCanvas(config, h, 0.3173913f))
                        cubicTo(
                            worldXToCanvas(visibleWorldWidthFrac, w, 0.410f),
                            worldYToCanvas(config, h, 0.35434783f),
                            worldXToCanvas(visibleWorldWidthFrac, w, 0.432f),
                            worldYToCanvas(config, h, 0.39347827f),
                            worldXToCanvas(visibleWorldWidthFrac, w, 0.456f),
                            worldYToCanvas(config, h, 0.43913043f)
                        )
                        cubicTo(
                            worldXToCanvas(visibleWorldWidthFrac, w, 0.424f),
                            worldYToCanvas(config, h, 0.41956523f),
                            worldXToCanvas(visibleWorldWidthFrac, w, 0.398f),
                            worldYToCanvas(config, h, 0.39565217f),
                            worldXToCanvas(visibleWorldWidthFrac, w, 0.374f),
                            worldYToCanvas(config, h, 0.37826088f)
                        )
                        close()
                    }
                    drawPath(leftSamMass, timeConfig.rockRidgeAccent)

                    val leftMassLit = Path().apply {
                        moveTo(worldXToCanvas(visibleWorldWidthFrac, w, 0.426f), worldYToCanvas(config, h, 0.34565216f))
                        cubicTo(
                            worldXToCanvas(visibleWorldWidthFrac, w, 0.452f),
                            worldYToCanvas(config, h, 0.37608695f),
                            worldXToCanvas(visibleWorldWidthFrac, w, 0.476f),
                            worldYToCanvas(config, h, 0.40869564f),
                            worldXToCanvas(visibleWorldWidthFrac, w, 0.494f),
                            worldYToCanvas(config, h, 0.450f)
                        )
                        cubicTo(
                            worldXToCanvas(visibleWorldWidthFrac, w, 0.464f),
                            worldYToCanvas(config, h, 0.42826086f),
                            worldXToCanvas(visibleWorldWidthFrac, w, 0.442f),
                            worldYToCanvas(config, h, 0.40434784f),
                            worldXToCanvas(visibleWorldWidthFrac, w, 0.422f),
                            worldYToCanvas(config, h, 0.3847826f)
                        )
                        close()
                    }
                    drawPath(leftMassLit, blendColor(timeConfig.rockLit, timeConfig.rockRidgeAccent, 0.55f))

                    val snowcapBgLeft = Path().apply {
                        moveTo(worldXToCanvas(visibleWorldWidthFrac, w, 0.3725f), worldYToCanvas(config, h, 0.2673913f))
                        cubicTo(
                            worldXToCanvas(visibleWorldWidthFrac, w, 0.354f),
                            worldYToCanvas(config, h, 0.28913045f),
                            worldXToCanvas(visibleWorldWidthFrac, w, 0.338f),
                            worldYToCanvas(config, h, 0.31086957f),
                            worldXToCanvas(visibleWorldWidthFrac, w, 0.324f),
                            worldYToCanvas(config, h, 0.33043477f)
                        )
                        cubicTo(
                            worldXToCanvas(visibleWorldWidthFrac, w, 0.338f),
                            worldYToCanvas(config, h, 0.3326087f),
                            worldXToCanvas(visibleWorldWidthFrac, w, 0.348f),
                            worldYToCanvas(config, h, 0.3173913f),
                            worldXToCanvas(visibleWorldWidthFrac, w, 0.356f),
                            worldYToCanvas(config, h, 0.3347826f)
                        )
                        cubicTo(
                            worldXToCanvas(visibleWorldWidthFrac, w, 0.364f),
                            worldYToCanvas(config, h, 0.32608697f),
                            worldXToCanvas(visibleWorldWidthFrac, w, 0.368f),
                            worldYToCanvas(config, h, 0.31086957f),
                            worldXToCanvas(visibleWorldWidthFrac, w, 0.371f),
                            worldYToCanvas(config, h, 0.300f)
                        )
                        close()
                    }
                    // The shadow snowcap is drawn before the lit cap here as well, so the lit cap
                    // stays on top.
                    drawPath(snowcapBgLeft, timeConfig.snowcapShadow)

                    val snowcapLit = Path().apply {
                        moveTo(worldXToCanvas(visibleWorldWidthFrac, w, 0.3725f), worldYToCanvas(config, h, 0.2673913f))
                        cubicTo(
                            worldXToCanvas(visibleWorldWidthFrac, w, 0.392f),
                            worldYToCanvas(config, h, 0.29130435f),
                            worldXToCanvas(visibleWorldWidthFrac, w, 0.408f),
                            worldYToCanvas(config, h, 0.31304348f),
                            worldXToCanvas(visibleWorldWidthFrac, w, 0.422f),
                            worldYToCanvas(config, h, 0.3347826f)
                        )
                        cubicTo(
                            worldXToCanvas(visibleWorldWidthFrac, w, 0.405f),
                            worldYToCanvas(config, h, 0.33695653f),
                            worldXToCanvas(visibleWorldWidthFrac, w, 0.396f),
                            worldYToCanvas(config, h, 0.3195652f),
                            worldXToCanvas(visibleWorldWidthFrac, w, 0.386f),
                            worldYToCanvas(config, h, 0.33913043f)
                        )
                        cubicTo(
                            worldXToCanvas(visibleWorldWidthFrac, w, 0.378f),
                            worldYToCanvas(config, h, 0.32826087f),
                            worldXToCanvas(visibleWorldWidthFrac, w, 0.374f),
                            worldYToCanvas(config, h, 0.31304348f),
                            worldXToCanvas(visibleWorldWidthFrac, w, 0.371f),
                            worldYToCanvas(config, h, 0.300f)
                        )
                        close()
                    }
                    drawPath(snowcapLit, timeConfig.snowcapLit)

                    /** --- Selva / cloud forest transition disc --- */
                    val selvaDiscLeft = Path().apply {
                        // The forest discs here keep the same seam at x 0.344 to 0.354 as the
                        // opaque branch.
                        moveTo(farRidgeLeft, mtBaseY)
                        lineTo(farRidgeLeft, worldYToCanvas(config, h, 0.47608694f))
                        cubicTo(
                            worldXToCanvas(visibleWorldWidthFrac, w, 0.110f),
                            worldYToCanvas(config, h, 0.4673913f),
                            worldXToCanvas(visibleWorldWidthFrac, w, 0.200f),
                            worldYToCanvas(config, h, 0.450f),
                            worldXToCanvas(visibleWorldWidthFrac, w, 0.275f),
                            worldYToCanvas(config, h, 0.42826086f)
                        )
                        cubicTo(
                            worldXToCanvas(visibleWorldWidthFrac, w, 0.312f),
                            worldYToCanvas(config, h, 0.4173913f),
                            worldXToCanvas(visibleWorldWidthFrac, w, 0.334f),
                            worldYToCanvas(config, h, 0.40869564f),
                            worldXToCanvas(visibleWorldWidthFrac, w, 0.354f),
                            worldYToCanvas(config, h, 0.41956523f)
                        )
                        cubicTo(
                            worldXToCanvas(visibleWorldWidthFrac, w, 0.350f),
                            worldYToCanvas(config, h, 0.4673913f),
                            worldXToCanvas(visibleWorldWidthFrac, w, 0.346f),
                            worldYToCanvas(config, h, 0.51304346f),
                            worldXToCanvas(visibleWorldWidthFrac, w, 0.344f),
                            mtBaseY
                        )
                        close()
                    }
                    drawPath(selvaDiscLeft, timeConfig.peakShadow)

                    val selvaDiscRight = Path().apply {
                        moveTo(worldXToCanvas(visibleWorldWidthFrac, w, 0.344f), mtBaseY)
                        lineTo(worldXToCanvas(visibleWorldWidthFrac, w, 0.344f), worldYToCanvas(config, h, 0.51304346f))
                        cubicTo(
                            worldXToCanvas(visibleWorldWidthFrac, w, 0.348f),
                            worldYToCanvas(config, h, 0.4673913f),
                            worldXToCanvas(visibleWorldWidthFrac, w, 0.352f),
                            worldYToCanvas(config, h, 0.42173913f),
                            worldXToCanvas(visibleWorldWidthFrac, w, 0.354f),
                            worldYToCanvas(config, h, 0.41956523f)
                        )
                        cubicTo(
                            worldXToCanvas(visibleWorldWidthFrac, w, 0.388f),
                            worldYToCanvas(config, h, 0.42826086f),
                            worldXToCanvas(visibleWorldWidthFrac, w, 0.422f),
                            worldYToCanvas(config, h, 0.45217392f),
                            worldXToCanvas(visibleWorldWidthFrac, w, 0.458f),
                            worldYToCanvas(config, h, 0.4695652f)
                        )
                        cubicTo(
                            worldXToCanvas(visibleWorldWidthFrac, w, 0.478f),
                            worldYToCanvas(config, h, 0.48043478f),
                            worldXToCanvas(visibleWorldWidthFrac, w, 0.494f),
                            worldYToCanvas(config, h, 0.4869565f),
                            worldXToCanvas(visibleWorldWidthFrac, w, 0.506f),
                            worldYToCanvas(config, h, 0.49565217f)
                        )
                        lineTo(worldXToCanvas(visibleWorldWidthFrac, w, 0.506f), mtBaseY)
                        close()
                    }
                    drawPath(selvaDiscRight, timeConfig.peakLitFace)

                    drawOrganicCanopyCluster(
                        worldXToCanvas(visibleWorldWidthFrac, w, 0.242f),
                        worldYToCanvas(config, h, 0.44130436f),
                        worldWidthToCanvas(visibleWorldWidthFrac, w, 0.0650f),
                        worldHeightToCanvas(config, h, 0.039130434f),
                        timeConfig.mountainCanopyDeep,
                        timeConfig.peakShadow,
                        timeConfig.peakLitFace
                    )
                    drawOrganicCanopyCluster(
                        worldXToCanvas(visibleWorldWidthFrac, w, 0.312f),
                        worldYToCanvas(config, h, 0.42173913f),
                        worldWidthToCanvas(visibleWorldWidthFrac, w, 0.0550f),
                        worldHeightToCanvas(config, h, 0.034782607f),
                        timeConfig.mountainCanopyDeep,
                        timeConfig.peakShadow,
                        timeConfig.peakLitFace
                    )
                    drawOrganicCanopyCluster(
                        worldXToCanvas(visibleWorldWidthFrac, w, 0.378f),
                        worldYToCanvas(config, h, 0.42826086f),
                        worldWidthToCanvas(visibleWorldWidthFrac, w, 0.05625f),
                        worldHeightToCanvas(config, h, 0.036956523f),
                        timeConfig.mountainCanopyDeep,
                        timeConfig.peakLitFace,
                        timeConfig.mountainCanopyHighlight
                    )
                    drawOrganicCanopyCluster(
                        worldXToCanvas(visibleWorldWidthFrac, w, 0.448f),
                        worldYToCanvas(config, h, 0.4695652f),
                        worldWidthToCanvas(visibleWorldWidthFrac, w, 0.0525f),
                        worldHeightToCanvas(config, h, 0.032608695f),
                        timeConfig.mountainCanopyDeep,
                        timeConfig.peakLitFace,
                        timeConfig.mountainCanopyHighlight
                    )

                    // The mid surface again covers the lower mountain shapes before the mist is
                    // laid over it.
                    val midSurface = Path().apply {
                        moveTo(farRidgeLeft, mtBaseY)
                        lineTo(farRidgeLeft, worldYToCanvas(config, h, 0.54565215f))
                        cubicTo(
                            worldXToCanvas(visibleWorldWidthFrac, w, 0.140f),
                            worldYToCanvas(config, h, 0.5282609f),
                            worldXToCanvas(visibleWorldWidthFrac, w, 0.260f),
                            worldYToCanvas(config, h, 0.51086956f),
                            worldXToCanvas(visibleWorldWidthFrac, w, 0.370f),
                            worldYToCanvas(config, h, 0.53695655f)
                        )
                        cubicTo(
                            worldXToCanvas(visibleWorldWidthFrac, w, 0.440f),
                            worldYToCanvas(config, h, 0.5543478f),
                            worldXToCanvas(visibleWorldWidthFrac, w, 0.540f),
                            worldYToCanvas(config, h, 0.5630435f),
                            worldXToCanvas(visibleWorldWidthFrac, w, 0.620f),
                            worldYToCanvas(config, h, 0.53913045f)
                        )
                        cubicTo(
                            worldXToCanvas(visibleWorldWidthFrac, w, 0.740f),
                            worldYToCanvas(config, h, 0.50869566f),
                            worldXToCanvas(visibleWorldWidthFrac, w, 0.880f),
                            worldYToCanvas(config, h, 0.5217391f),
                            farRidgeRight,
                            worldYToCanvas(config, h, 0.54130435f)
                        )
                        lineTo(farRidgeRight, mtBaseY)
                        close()
                    }
                    drawPath(midSurface, timeConfig.midRidge)

                    // The mist band is drawn inside the layer, so its own 0.34 and 0.22 alphas are
                    // further multiplied by the terrain fade.
                    val mistTop = worldYToCanvas(config, h, 0.54565215f)
                    val mistBottom = worldYToCanvas(config, h, 0.6391304f)
                    drawRect(
                        brush = Brush.verticalGradient(
                            *arrayOf(
                                0f to Color.Transparent,
                                0.42f to timeConfig.mist.copy(alpha = 0.34f),
                                0.76f to timeConfig.mist.copy(alpha = 0.22f),
                                1f to Color.Transparent
                            ),
                            startY = mistTop,
                            endY = mistBottom
                        ),
                        topLeft = Offset(0f, mistTop),
                        size = androidx.compose.ui.geometry.Size(w, (mistBottom - mistTop).coerceAtLeast(1f))
                    )

                    // The near ridge and its two clusters follow the mist, as in the opaque
                    // branch.
                    val nearRainforestRidge = Path().apply {
                        moveTo(farRidgeLeft, mtBaseY)
                        lineTo(farRidgeLeft, worldYToCanvas(config, h, 0.600f))
                        cubicTo(
                            worldXToCanvas(visibleWorldWidthFrac, w, 0.180f),
                            worldYToCanvas(config, h, 0.59130436f),
                            worldXToCanvas(visibleWorldWidthFrac, w, 0.320f),
                            worldYToCanvas(config, h, 0.59565216f),
                            worldXToCanvas(visibleWorldWidthFrac, w, 0.440f),
                            worldYToCanvas(config, h, 0.6195652f)
                        )
                        cubicTo(
                            worldXToCanvas(visibleWorldWidthFrac, w, 0.490f),
                            worldYToCanvas(config, h, 0.62826085f),
                            worldXToCanvas(visibleWorldWidthFrac, w, 0.530f),
                            worldYToCanvas(config, h, 0.62826085f),
                            worldXToCanvas(visibleWorldWidthFrac, w, 0.580f),
                            worldYToCanvas(config, h, 0.6173913f)
                        )
                        cubicTo(
                            worldXToCanvas(visibleWorldWidthFrac, w, 0.700f),
                            worldYToCanvas(config, h, 0.59347826f),
                            worldXToCanvas(visibleWorldWidthFrac, w, 0.860f),
                            worldYToCanvas(config, h, 0.58913046f),
                            farRidgeRight,
                            worldYToCanvas(config, h, 0.6021739f)
                        )
                        lineTo(farRidgeRight, mtBaseY)
                        close()
                    }
                    drawPath(nearRainforestRidge, timeConfig.midRidgeDeep)

                    drawOrganicCanopyCluster(
                        worldXToCanvas(visibleWorldWidthFrac, w, 0.315f),
                        worldYToCanvas(config, h, 0.6043478f),
                        worldWidthToCanvas(visibleWorldWidthFrac, w, 0.06125f),
                        worldHeightToCanvas(config, h, 0.034782607f),
                        timeConfig.mountainCanopyDeep,
                        timeConfig.midRidgeDeep,
                        timeConfig.midRidge
                    )
                    drawOrganicCanopyCluster(
                        worldXToCanvas(visibleWorldWidthFrac, w, 0.692f),
                        worldYToCanvas(config, h, 0.6043478f),
                        worldWidthToCanvas(visibleWorldWidthFrac, w, 0.06625f),
                        worldHeightToCanvas(config, h, 0.036956523f),
                        timeConfig.mountainCanopyDeep,
                        timeConfig.midRidgeDeep,
                        timeConfig.midRidge
                    )

                    // The ground rect is the last thing drawn into the terrain layer. Its top uses
                    // the grassTopY shared with the campfire call.
                    drawRect(
                        Brush.verticalGradient(
                            colors = listOf(timeConfig.groundTop, timeConfig.groundBottom),
                            startY = grassTopY,
                            endY = h
                        ),
                        Offset(0f, grassTopY),
                        androidx.compose.ui.geometry.Size(w, (h - grassTopY).coerceAtLeast(0f))
                    )
                } finally {
                    // Composites the terrain buffer with the current fade alpha.
                    canvas.restore()
                }
            }
        }
    }

    // The right frame is stage 4. It draws after the terrain, so its trees and tufts stand in
    // front of the ridges and the ground.
    val rightAlpha = rightFrameAlpha.value
    when {
        rightAlpha <= 0.001f -> Unit
        // Two gnarled trees and four grass tufts, drawn in that order. The tufts therefore overlap
        // the tree bases rather than the other way round.
        rightAlpha >= 0.999f -> {
            /** --- Right gnarled rainforest framing --- */
            drawDetailedGnarledTree(
                worldXToCanvas(visibleWorldWidthFrac, w, 0.64875f),
                worldYToCanvas(config, h, 0.6913043f),
                worldWidthToCanvas(visibleWorldWidthFrac, w, 0.07f),
                worldHeightToCanvas(config, h, 0.14347826f),
                timeConfig.gnarledLit,
                timeConfig.gnarledShadow,
                timeConfig.rainforestTrunk
            )
            // The second tree is larger (0.0825 x 0.1674 against 0.07 x 0.1435) and stands at
            // world y 0.713. Being drawn second, it covers the first where they overlap.
            drawDetailedGnarledTree(
                worldXToCanvas(visibleWorldWidthFrac, w, 0.72125f),
                worldYToCanvas(config, h, 0.71304345f),
                worldWidthToCanvas(visibleWorldWidthFrac, w, 0.0825f),
                worldHeightToCanvas(config, h, 0.1673913f),
                timeConfig.gnarledLit,
                timeConfig.gnarledShadow,
                timeConfig.rainforestTrunk
            )
            // Each Triple is the x, bottom y and width of one tuft in world fractions. All four
            // share the height 0.03696, so only width varies. Adding a tuft means adding a Triple
            // here and in the faded branch.
            listOf(
                Triple(0.6075f, 0.7021739f, 0.02875f),
                Triple(0.68f, 0.70652175f, 0.0325f),
                Triple(0.765f, 0.6913043f, 0.0275f),
                Triple(0.840625f, 0.70434785f, 0.0325f)
            ).forEach { (nx, ny, nw) ->
                drawDetailedHighlandTuft(
                    worldXToCanvas(visibleWorldWidthFrac, w, nx),
                    worldYToCanvas(config, h, ny),
                    worldWidthToCanvas(visibleWorldWidthFrac, w, nw),
                    worldHeightToCanvas(config, h, 0.036956523f),
                    timeConfig.highlandGrassLit,
                    timeConfig.highlandGrassShadow
                )
            }
        }
        else -> {
            // Faded right frame. The trees and tufts are composited as one layer, so a tuft's
            // blades over a trunk do not reveal the trunk through them mid-fade.
            layerPaint.alpha = rightAlpha.coerceIn(0f, 1f)
            drawIntoCanvas { canvas ->
                canvas.saveLayer(Rect(Offset.Zero, size), layerPaint)
                try {
                    // Same tree positions and sizes as the opaque branch; both branches must
                    // change together.
                    drawDetailedGnarledTree(
                        worldXToCanvas(visibleWorldWidthFrac, w, 0.64875f),
                        worldYToCanvas(config, h, 0.6913043f),
                        worldWidthToCanvas(visibleWorldWidthFrac, w, 0.07f),
                        worldHeightToCanvas(config, h, 0.14347826f),
                        timeConfig.gnarledLit,
                        timeConfig.gnarledShadow,
                        timeConfig.rainforestTrunk
                    )
                    drawDetailedGnarledTree(
                        worldXToCanvas(visibleWorldWidthFrac, w, 0.72125f),
                        worldYToCanvas(config, h, 0.71304345f),
                        worldWidthToCanvas(visibleWorldWidthFrac, w, 0.0825f),
                        worldHeightToCanvas(config, h, 0.1673913f),
                        timeConfig.gnarledLit,
                        timeConfig.gnarledShadow,
                        timeConfig.rainforestTrunk
                    )
                    // This tuft list must stay identical to the opaque branch's list.
                    listOf(
                        Triple(0.6075f, 0.7021739f, 0.02875f),
                        Triple(0.68f, 0.70652175f, 0.0325f),
                        Triple(0.765f, 0.6913043f, 0.0275f),
                        Triple(0.840625f, 0.70434785f, 0.0325f)
                    ).forEach { (nx, ny, nw) ->
                        drawDetailedHighlandTuft(
                            worldXToCanvas(visibleWorldWidthFrac, w, nx),
                            worldYToCanvas(config, h, ny),
                            worldWidthToCanvas(visibleWorldWidthFrac, w, nw),
                            worldHeightToCanvas(config, h, 0.036956523f),
                            timeConfig.highlandGrassLit,
                            timeConfig.highlandGrassShadow
                        )
                    }
                } finally {
                    // Composites the right-frame buffer with the alpha assigned above.
                    canvas.restore()
                }
            }
        }
    }

    // The left frame is stage 5, the last one. It draws after the right frame, so at full reveal
    // it sits above everything except the arch and campfire.
    val leftAlpha = leftFrameAlpha.value
    when {
        leftAlpha <= 0.001f -> Unit
        // Two palms, a heliconia clump and optional fireflies. The fireflies come last, so they
        // glow over the foliage.
        leftAlpha >= 0.999f -> {
            /** --- Left lush rainforest framing + fauna --- */
            drawDetailedRainforestPalm(
                worldXToCanvas(visibleWorldWidthFrac, w, 0.153125f),
                worldYToCanvas(config, h, 0.7021739f),
                worldWidthToCanvas(visibleWorldWidthFrac, w, 0.01125f),
                worldHeightToCanvas(config, h, 0.20434782f),
                timeConfig.palmLit,
                timeConfig.palmShadow,
                timeConfig.rainforestTrunk,
                false
            )
            // Only this palm passes true for isFront, so only this palm gets the hanging vine. Its
            // third size argument, a world width of 0.0175, goes to the palm's xOffset, which
            // moves the crown sideways from the trunk base.
            drawDetailedRainforestPalm(
                worldXToCanvas(visibleWorldWidthFrac, w, 0.290625f),
                worldYToCanvas(config, h, 0.726087f),
                worldWidthToCanvas(visibleWorldWidthFrac, w, 0.0175f),
                worldHeightToCanvas(config, h, 0.2521739f),
                timeConfig.palmLit,
                timeConfig.palmShadow,
                timeConfig.rainforestTrunk,
                true
            )
            // The heliconia's leaves reuse the palm colours, so the clump matches the palms'
            // foliage. The flower colours come from the palette's two heliconia entries.
            drawHeliconiaCluster(
                worldXToCanvas(visibleWorldWidthFrac, w, 0.33625f),
                worldYToCanvas(config, h, 0.70652175f),
                worldWidthToCanvas(visibleWorldWidthFrac, w, 0.05875f),
                worldHeightToCanvas(config, h, 0.08913043f),
                timeConfig.palmLit,
                timeConfig.palmShadow,
                timeConfig.heliconiaBright,
                timeConfig.heliconiaDeep
            )
            // Fireflies appear only when the palette sets showFireflies. Each position is written
            // as a pair divided by 1600 and 920. For example, 425 to 562 becomes the world point
            // (0.265625, about 0.6109).
            if (timeConfig.showFireflies) {
                // A fixed glow colour, independent of the palette. The two circles below differ
                // only in the alpha copied onto it.
                val glow = Color(0xFFD9F27A)
                listOf(
                    425f to 562f,
                    456f to 528f,
                    512f to 548f,
                    558f to 584f,
                    588f to 554f,
                    368f to 592f
                ).forEach { (ux, uy) ->
                    val cx = worldXToCanvas(visibleWorldWidthFrac, w, ux / 1600f)
                    // The same conversion applies to every pair. For 368 to 592, the leftmost
                    // firefly, that is 0.23 horizontally and about 0.6435 vertically.
                    val cy = worldYToCanvas(config, h, uy / 920f)
                    // The halo is translucent at alpha 0.28, with a radius from world height
                    // 0.00707. It is drawn first so the core lands on top.
                    drawCircle(
                        glow.copy(alpha = 0.28f),
                        worldHeightToCanvas(config, h, 0.0070652175f),
                        Offset(cx, cy)
                    )
                    // The core is brighter and smaller. It is floored at 1.5 px so it stays
                    // visible on small canvases, where its world-height radius could fall below a
                    // pixel.
                    drawCircle(
                        glow.copy(alpha = 0.92f),
                        worldHeightToCanvas(config, h, 0.0026086958f).coerceAtLeast(1.5f),
                        Offset(cx, cy)
                    )
                }
            }
        }
        else -> {
            // Faded left frame. The layer keeps the palm fronds, vine and flowers from blending
            // into each other while their alpha is partial.
            layerPaint.alpha = leftAlpha.coerceIn(0f, 1f)
            drawIntoCanvas { canvas ->
                canvas.saveLayer(Rect(Offset.Zero, size), layerPaint)
                try {
                    // Same palm placements as the opaque branch, including the false and true
                    // isFront flags.
                    drawDetailedRainforestPalm(
                        worldXToCanvas(visibleWorldWidthFrac, w, 0.153125f),
                        worldYToCanvas(config, h, 0.7021739f),
                        worldWidthToCanvas(visibleWorldWidthFrac, w, 0.01125f),
                        worldHeightToCanvas(config, h, 0.20434782f),
                        timeConfig.palmLit,
                        timeConfig.palmShadow,
                        timeConfig.rainforestTrunk,
                        false
                    )
                    drawDetailedRainforestPalm(
                        worldXToCanvas(visibleWorldWidthFrac, w, 0.290625f),
                        worldYToCanvas(config, h, 0.726087f),
                        worldWidthToCanvas(visibleWorldWidthFrac, w, 0.0175f),
                        worldHeightToCanvas(config, h, 0.2521739f),
                        timeConfig.palmLit,
                        timeConfig.palmShadow,
                        timeConfig.rainforestTrunk,
                        true
                    )
                    drawHeliconiaCluster(
                        worldXToCanvas(visibleWorldWidthFrac, w, 0.33625f),
                        worldYToCanvas(config, h, 0.70652175f),
                        worldWidthToCanvas(visibleWorldWidthFrac, w, 0.05875f),
                        worldHeightToCanvas(config, h, 0.08913043f),
                        timeConfig.palmLit,
                        timeConfig.palmShadow,
                        timeConfig.heliconiaBright,
                        timeConfig.heliconiaDeep
                    )
                    // The firefly positions and radii here must match the opaque branch.
                    if (timeConfig.showFireflies) {
                        val glow = Color(0xFFD9F27A)
                        listOf(
                            425f to 562f,
                            456f to 528f,
                            512f to 548f,
                            558f to 584f,
                            588f to 554f,
                            368f to 592f
                        ).forEach { (ux, uy) ->
                            val cx = worldXToCanvas(visibleWorldWidthFrac, w, ux / 1600f)
                            val cy = worldYToCanvas(config, h, uy / 920f)
                            drawCircle(
                                glow.copy(alpha = 0.28f),
                                worldHeightToCanvas(config, h, 0.0070652175f),
                                Offset(cx, cy)
                            )
                            drawCircle(
                                glow.copy(alpha = 0.92f),
                                worldHeightToCanvas(config, h, 0.0026086958f).coerceAtLeast(1.5f),
                                Offset(cx, cy)
                            )
                        }
                    }
                } finally {
                    // Composites the left-frame buffer. After this, no layer opened by this
                    // routine remains on the save stack.
                    canvas.restore()
                }
            }
        }
    }

    // The arch and campfire go last, outside any layer opened here. They receive the raw alpha
    // values, the shared layerPaint and the same grassTopY the ground uses. The four fire bitmaps
    // are passed on as given.
    drawCanonicalArchAndCampfire(
        creamPanelAlpha = creamPanelAlpha.value,
        fireAlpha = fireAlpha.value,
        grassTopY = grassTopY,
        archFillColor = config.archFillColor,
        reusablePaint = layerPaint,
        fireShadowBitmap = fireShadowBitmap,
        fireFlameBitmap = fireFlameBitmap,
        fireLogsBitmap = fireLogsBitmap,
        fireStonesBitmap = fireStonesBitmap
    )
}

/**
 * Draws one tree crown as four overlapping puffs. Each Triple gives the puff's offset from the
 * centre as fractions of w and h, plus its width and height fractions. Every puff is three ovals:
 * deep, then main, then a lighter top at alpha 0.82. For w 100 and h 50, the first puff centres at
 * (cx - 32, cy + 7) with a 46 x 35 footprint.
 */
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
    // Inside this loop, size is the destructured Pair, not DrawScope's size. The ovals below use
    // Size(...) explicitly for that reason.
    for ((dx, dy, size) in puffs) {
        val px = cx + dx * w
        val py = cy + dy * h
        val pw = size.first * w
        val ph = size.second * h
        // The deep oval is the full puff width and 92% of its height. For the 46 x 35 example it
        // starts at (px - 23, py - 14.7) and measures 46 x 32.2, so it peeks out below the others.
        drawOval(deep, Offset(px - pw * 0.50f, py - ph * 0.42f), Size(pw, ph * 0.92f))
        // The main oval is 90% wide and 80% tall and is raised: 41.4 x 28 at (px - 20.7, py -
        // 19.25) in the example.
        drawOval(main, Offset(px - pw * 0.45f, py - ph * 0.55f), Size(pw * 0.90f, ph * 0.80f))
        // The highlight is the smallest and highest oval: 31.28 x 16.1 at (px - 15.64, py - 20.3).
        // copy replaces the light colour's alpha with 0.82.
        drawOval(light.copy(alpha = 0.82f), Offset(px - pw * 0.34f, py - ph * 0.58f), Size(pw * 0.68f, ph * 0.46f))
    }
}

/**
 * Draws a palm at baseX/bottomY: a ground shadow, then a tapered trunk curving to a crown shifted
 * by xOffset, an optional vine, and seven fronds. For height 200, the crown sits 160 px up, the
 * trunk is 7.2 px wide at the base and 3.6 px at the top, and the full frond length is 88 px.
 */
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
    // The crown sits at 80% of height. The remaining 20% is taken up by the fronds, which are
    // measured from this point.
    val topY = bottomY - height * 0.80f

    val baseRadiusX = height * 0.24f
    // The shadow radii scale with height only: 48 by 12.48 px for height 200. A taller palm
    // therefore casts a wider shadow regardless of its lean.
    drawPropGroundShadow(baseX, bottomY, radiusX = baseRadiusX, radiusY = baseRadiusX * 0.26f)

    // The floors of 3.5 px and 2.0 px keep short palms from collapsing into hairlines. At height
    // 50, the computed widths of 1.8 and 0.9 are raised to those floors.
    val trunkW = (height * 0.036f).coerceAtLeast(3.5f)
    val trunkWTop = (height * 0.018f).coerceAtLeast(2.0f)
    // The trunk is a closed outline. It goes up the left side with a quadratic curve, across the
    // top, and back down the right. Both control points sit at 42% of height and 35% of the lean,
    // so the trunk bends gradually toward the crown.
    val bent = Path().apply {
        moveTo(baseX - trunkW, bottomY)
        quadraticBezierTo(baseX + xOffset * 0.35f - trunkW * 0.6f, bottomY - height * 0.42f, topX - trunkWTop, topY)
        lineTo(topX + trunkWTop, topY)
        quadraticBezierTo(baseX + xOffset * 0.35f + trunkW * 0.7f, bottomY - height * 0.42f, baseX + trunkW, bottomY)
        close()
    }
    drawPath(bent, trunk)

    // Hanging vine with small leaves splits the trunk silhouette a bit.
    if (isFront) {
        // The vine hangs from just right of the crown (12 px across, 6 px down, at height 200) to
        // a point 24% of height above the ground.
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
        // The stroke width is a fixed 2.4 px rather than scaled, so the vine keeps the same
        // thickness on every canvas size.
        drawPath(vine, shadow, style = Stroke(width = 2.4f, cap = StrokeCap.Round))
        // Three leaves sit at 28%, 54% and 80% along the straight line between the vine's ends,
        // not on the curve itself. They alternate 3 px right and 3 px left, by index.
        for ((i, t) in listOf(0.28f, 0.54f, 0.80f).withIndex()) {
            // At height 200 the first leaf is offset 7.48 px right of vineTop (16 px * 0.28 + 3)
            // and 29.68 px below it (106 px * 0.28).
            val lx = vineTop.x + (vineBot.x - vineTop.x) * t + if (i % 2 == 0) 3f else -3f
            val ly = vineTop.y + (vineBot.y - vineTop.y) * t
            // Each leaf is a fixed 8 x 6 px oval centred on its point, so leaf size does not scale
            // with the palm.
            drawOval(lit, Offset(lx - 4f, ly - 3f), Size(8f, 6f))
        }
    }

    // frondLen is 44% of height. The back fronds below use 92% of it, for example 80.96 px against
    // 88 px at height 200.
    val frondLen = height * 0.44f
    val crownCenter = Offset(topX, topY)
    // Back fan first (darker), then a brighter front ring for depth.
    for (angle in listOf(-140f, -95f, 88f, 138f)) {
        // The back fan is drawn first, in the shadow colour. At -140 and -95 degrees the fronds
        // point down-left and left; at 88 and 138 they point right and down-right, using
        // drawFilledPalmFrond's angle convention.
        drawFilledPalmFrond(crownCenter, angle, frondLen * 0.92f, shadow)
    }
    // The three front fronds, at -52, -15 and 38 degrees, spread across the top. They are drawn
    // last in the lit colour, so they cover the back fan.
    for (angle in listOf(-52f, -15f, 38f)) {
        drawFilledPalmFrond(crownCenter, angle, frondLen, lit)
    }
}

/**
 * Fills one leaf-shaped frond from origin toward angleDegrees. The tip is pushed down by a droop,
 * and the two sides bulge unevenly to either side of the midpoint. For angle 0 and length 100 at
 * the origin, the tip is (0, -72), the midpoint (0, -64), and the side control points (22, -64)
 * and (-15.84, -64).
 */
private fun DrawScope.drawFilledPalmFrond(
    origin: Offset,
    angleDegrees: Float,
    length: Float,
    color: Color,
) {
    // toRadians converts degrees, and the sin and cos below take a Double. The results are
    // converted back to Float for the path.
    val rad = Math.toRadians(angleDegrees.toDouble())
    // Angle 0 points straight up; positive angles turn clockwise.
    val dirX = sin(rad).toFloat()
    // The sign flip on cos makes angle 0 point toward negative y, which is up on screen, and makes
    // positive angles turn clockwise. At -140 degrees, dirX is about -0.643 and dirY about 0.766,
    // so that frond points down-left.
    val dirY = (-cos(rad)).toFloat()
    // The droop is always added in +y, so every frond tip sags downward by 28% of the length
    // whichever way it points.
    val droop = length * 0.28f
    val endX = origin.x + dirX * length
    val endY = origin.y + dirY * length + droop
    val midX = origin.x + dirX * length * 0.56f
    // The midpoint sits 56% of the way out and is lifted by 8% of the length. The leaf's widest
    // part therefore rises above the straight stem line before the tip sags.
    val midY = origin.y + dirY * length * 0.56f - length * 0.08f

    // (perpX, perpY) is the direction vector turned 90 degrees. It offsets the two side control
    // points away from the midline.
    val perpX = -dirY
    val perpY = dirX
    // widthF is 22% of the length. One side uses its full value and the other 72% of it, which
    // gives the leaf an asymmetric, curled profile.
    val widthF = length * 0.22f

    val leaf = Path().apply {
        moveTo(origin.x, origin.y)
        // The outward edge bulges toward +perp by the full widthF and ends at the drooped tip.
        quadraticBezierTo(midX + perpX * widthF, midY + perpY * widthF, endX, endY)
        // The return edge bulges toward -perp by 0.72 widthF and comes back to the origin, closing
        // the leaf outline.
        quadraticBezierTo(midX - perpX * widthF * 0.72f, midY - perpY * widthF * 0.72f, origin.x, origin.y)
        close()
    }
    drawPath(leaf, color)
}

/**
 * Draws a heliconia clump: a ground shadow, four leaves fanning up from one base point, and three
 * upright stems. Each stem carries three triangular bracts that alternate sides. For w 60 and h
 * 100, the stem tips rise 68, 86 and 62 px above the base, and each bract is 14 px high.
 */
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
    // The shadow radii scale with width only: 26.4 by 7.2 px for w 60.
    drawPropGroundShadow(centerX, bottomY, radiusX = w * 0.44f, radiusY = w * 0.12f)

    // Each Triple is a leaf tip offset from the base (negative dy is upward) and the leaf's
    // colour. The two outer, lower leaves are shadowed; the two inner, taller ones are lit and
    // drawn last.
    for ((dx, dy, c) in listOf(
        Triple(-w * 0.34f, -h * 0.58f, leafShadow),
        Triple(w * 0.32f, -h * 0.55f, leafShadow),
        Triple(-w * 0.14f, -h * 0.80f, leafLit),
        Triple(w * 0.16f, -h * 0.74f, leafLit),
    )) {
        val leaf = Path().apply {
            moveTo(centerX, bottomY)
            // The first curve runs out to the tip through a control point near the tip's x but at
            // only 45% of its height. For the first leaf at w 60 and h 100, the control point is
            // (cx - 18.36, bottom - 26.1) and the tip (cx - 20.4, bottom - 58).
            quadraticBezierTo(centerX + dx * 0.90f, bottomY + dy * 0.45f, centerX + dx, bottomY + dy)
            // The return curve comes back through a control point near the centre line but high
            // up, at 25% of dx and 85% of dy. That gives the leaf a curved inner edge.
            quadraticBezierTo(centerX + dx * 0.25f, bottomY + dy * 0.85f, centerX, bottomY)
            close()
        }
        drawPath(leaf, c)
    }

    // Upright flower spikes rising out of the leaf clump.
    for ((i, stemX) in listOf(-w * 0.16f, 0f, w * 0.18f).withIndex()) {
        val tipX = centerX + stemX
        // The tip height is picked by index, so the middle stem, at 86%, is the tallest. The stem
        // list and this height list must keep the same length.
        val tipY = bottomY - h * listOf(0.68f, 0.86f, 0.62f)[i]
        // Each stem starts at 30% of its tip offset from the centre, so the stems splay slightly
        // outward. Line width is a fixed 2.6 px.
        drawLine(
            leafLit,
            Offset(centerX + stemX * 0.30f, bottomY),
            Offset(tipX, tipY),
            strokeWidth = 2.6f,
            cap = StrokeCap.Round,
        )
        // bractH is 14% of the clump height. It sets the size of each triangle and, at 90% of its
        // value, the spacing between them.
        val bractH = h * 0.14f
        for (b in 0..2) {
            // Bracts stack downward from the tip. With bractH 14, the second starts 12.6 px below
            // the first and the third 25.2 px below it.
            val by = tipY + b * bractH * 0.9f
            // Even indices point right and odd ones left, so the three bracts zigzag down the
            // stem.
            val side = if (b % 2 == 0) 1f else -1f
            val bract = Path().apply {
                moveTo(tipX, by + bractH * 0.4f)
                lineTo(tipX + side * bractH * 1.15f, by - bractH * 0.25f)
                lineTo(tipX + side * bractH * 0.55f, by + bractH * 0.55f)
                close()
            }
            // Only the top bract uses the bright colour; the two below it use the deep one.
            drawPath(bract, if (b == 0) flowerBright else flowerDeep)
        }
    }
}

/**
 * Draws a grass tuft of six blades from one base. Each Pair gives the blade tip's horizontal
 * offset as a fraction of w and its height as a fraction of h. For w 40 and h 30, the first
 * blade's tip is 20 px left and 18.6 px up.
 */
private fun DrawScope.drawDetailedHighlandTuft(
    centerX: Float,
    bottomY: Float,
    w: Float,
    h: Float,
    lit: Color,
    shadow: Color,
) {
    // The tuft's ground shadow uses the same width-only radii as the gnarled tree's: 42% and 10%
    // of w.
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
        // The floor of 2.2 px keeps narrow tufts from producing blades with almost no base. For w
        // 40, 3.2 px is used as is.
        val baseHalf = (w * 0.08f).coerceAtLeast(2.2f)
        // Each blade's base is shifted by 18% of its tip offset, so the blades fan from a narrow
        // spread. The first blade in the example starts at cx - 3.6.
        val baseX = centerX + tip.first * w * 0.18f
        val blade = Path().apply {
            moveTo(baseX - baseHalf * 0.5f, bottomY)
            // The blade is outlined by two quadratics: up to the tip through a point at 45% of the
            // offset and half the height, and back down through 55% and 45%. The two edges differ
            // slightly, which gives each blade some width.
            quadraticBezierTo(centerX + tip.first * w * 0.45f, bottomY - tip.second * h * 0.5f, tipX, tipY)
            quadraticBezierTo(centerX + tip.first * w * 0.55f, bottomY - tip.second * h * 0.45f, baseX + baseHalf * 0.5f, bottomY)
            close()
        }
        // Colours alternate by index, so indices 0, 2 and 4 are lit and 1, 3 and 5 are shadowed.
        drawPath(blade, if (i % 2 == 0) lit else shadow)
    }
}

/**
 * Draws a gnarled tree: a ground shadow, a curved stroked trunk up to a fork at 42% of height, two
 * straight branches, and three two-tone crown blobs. For w 80 and h 120, the fork is 50.4 px up,
 * the trunk is 6.4 px wide and the branches 4.608 px.
 */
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
    // The fork point sits at 42% of height and 2% of w left of centre. Both branches start there,
    // so the trunk's end and the branch roots meet.
    val forkY = bottomY - h * 0.42f
    // The trunk width is 8% of w with a floor of 3.5 px. The branches use 72% of this width, so
    // they always stay thinner than the trunk.
    val trunkW = (w * 0.08f).coerceAtLeast(3.5f)
    // The trunk is drawn as a stroke, not a fill. Its S-bend comes from control points 10% of w to
    // the left and then to the right, at 18% and 30% of height.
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
    // The left branch runs from the fork up to (cx - 0.24 w, 68% height), which is (cx - 19.2,
    // bottom - 81.6) in the example. It ends under the left crown blob.
    drawLine(trunk, Offset(centerX - w * 0.02f, forkY), Offset(centerX - w * 0.24f, bottomY - h * 0.68f), strokeWidth = trunkW * 0.72f, cap = StrokeCap.Round)
    drawLine(trunk, Offset(centerX - w * 0.02f, forkY), Offset(centerX + w * 0.22f, bottomY - h * 0.64f), strokeWidth = trunkW * 0.72f, cap = StrokeCap.Round)
    // Inside this loop, size is the destructured Pair rather than DrawScope's size. The three
    // blobs sit left, right and on top, and the top one is the largest and drawn last.
    for ((cx, cy, size) in listOf(
        Triple(centerX - w * 0.22f, bottomY - h * 0.72f, Pair(w * 0.46f, h * 0.24f)),
        Triple(centerX + w * 0.20f, bottomY - h * 0.68f, Pair(w * 0.48f, h * 0.25f)),
        Triple(centerX, bottomY - h * 0.86f, Pair(w * 0.56f, h * 0.28f)),
    )) {
        // The shadow oval is the blob's full width and 85% of its height, shifted down slightly.
        // For the top blob in the example (44.8 x 33.6), it measures 44.8 x 28.56 and starts 11.76
        // px above the blob centre.
        drawOval(shadow, Offset(cx - size.first * 0.50f, cy - size.second * 0.35f), Size(size.first, size.second * 0.85f))
        // The lit oval is a little narrower and higher, 41.216 x 26.208 starting 18.48 px above
        // the centre, so a rim of shadow shows along the bottom.
        drawOval(lit, Offset(cx - size.first * 0.46f, cy - size.second * 0.55f), Size(size.first * 0.92f, size.second * 0.78f))
    }
}
