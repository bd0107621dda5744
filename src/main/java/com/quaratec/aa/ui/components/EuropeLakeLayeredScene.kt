/*
 * Draws an animated, layered landscape on one Compose Canvas and reveals groups of layers one
 * after another as revealStage rises from 0 to 5. EuropeLakeLayeredScene turns the stage into six
 * animated opacities and takes per-time-of-day colors from the scene config. Inside the Canvas it
 * maps a fixed world space (fractions of a 1600×920 grid) onto the canvas. It then paints, back to
 * front, the backdrop, sky, terrain and lake, right-frame trees, left-frame trees, and finally the
 * arch and campfire. A group is drawn directly when fully opaque, skipped when invisible, and
 * otherwise drawn into an offscreen layer whose paint alpha fades the whole group as one image.
 * The private helpers below build the ridge outline and draw the three tree kinds from a base
 * center, width and height given in canvas pixels.
 */
package com.quaratec.aa.ui.components

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.animation.core.TweenSpec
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
import androidx.compose.ui.res.imageResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics

import com.quaratec.aa.R
import com.quaratec.aa.ui.screens.EuropeLakeSceneConfig
import com.quaratec.aa.ui.screens.WelcomeTimeOfDay

import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.sin

/**
 * Draws the scene at one reveal stage. Stage 1 raises the fire and cream-panel alphas, 2 the
 * terrain, 3 the sky and celestial body, 4 the right-frame trees and 5 the left-frame trees. Each
 * threshold drives its own 400 ms fade, so a step from stage 2 to stage 4 fades the sky and the
 * right frame in together. Colors come from config.configFor(timeOfDay), except the backdrop and
 * arch fill, which are read from config directly.
 */
@Composable
fun EuropeLakeLayeredScene(
    modifier: Modifier = Modifier,
    revealStage: Int = 5,
    timeOfDay: WelcomeTimeOfDay = WelcomeTimeOfDay.DUSK,
    config: EuropeLakeSceneConfig = EuropeLakeSceneConfig,
) {
    // Out-of-range stages are clamped, so -3 behaves like 0 (every alpha targets 0) and 9 behaves
    // like 5 (every alpha targets 1).
    val activeStage = revealStage.coerceIn(0, 5)
    // Recomputed only when timeOfDay or config changes, so the lookup does not rerun on every
    // recomposition or animation frame.
    val timeConfig = remember(timeOfDay, config) { config.configFor(timeOfDay) }

    // One spec is shared by all six fades. Because each target flips on its own, a jump of several
    // stages starts several fades at the same time rather than one after another.
    val fadeSpec: TweenSpec<Float> = tween(durationMillis = 400)
    // Stage 1 drives two animations with identical targets and spec, so their values stay equal,
    // but they are passed separately to the arch and campfire drawer at the end.
    val fireAlpha by animateFloatAsState(
        targetValue = if (activeStage >= 1) 1f else 0f,
        animationSpec = fadeSpec,
        label = "europe_stage1_fire_alpha",
    )
    val creamPanelAlpha by animateFloatAsState(
        targetValue = if (activeStage >= 1) 1f else 0f,
        animationSpec = fadeSpec,
        label = "europe_stage1_cream_alpha",
    )
    // Every threshold uses >=, so a layer stays visible at all higher stages; lowering revealStage
    // fades layers back out over the same 400 ms.
    val terrainAlpha by animateFloatAsState(
        targetValue = if (activeStage >= 2) 1f else 0f,
        animationSpec = fadeSpec,
        label = "europe_stage2_terrain_alpha",
    )
    val skyAndSunAlpha by animateFloatAsState(
        targetValue = if (activeStage >= 3) 1f else 0f,
        animationSpec = fadeSpec,
        label = "europe_stage3_sky_alpha",
    )
    val rightFrameAlpha by animateFloatAsState(
        targetValue = if (activeStage >= 4) 1f else 0f,
        animationSpec = fadeSpec,
        label = "europe_stage4_right_frame_alpha",
    )
    val leftFrameAlpha by animateFloatAsState(
        targetValue = if (activeStage >= 5) 1f else 0f,
        animationSpec = fadeSpec,
        label = "europe_stage5_left_frame_alpha",
    )
    // The four fire bitmaps are used only by drawCanonicalArchAndCampfire at the end of the draw
    // block.
    val fireShadow = ImageBitmap.imageResource(R.drawable.sprite_fire_shadow)
    val fireFlame = ImageBitmap.imageResource(R.drawable.sprite_fire_flame)
    val fireLogs = ImageBitmap.imageResource(R.drawable.sprite_fire_logs)
    val fireStones = ImageBitmap.imageResource(R.drawable.sprite_fire_stones)
    // Remembered so one Paint instance survives recomposition. Every layered branch below
    // overwrites its alpha just before saveLayer, and the same instance is lent to the cloud
    // drawer and to the arch and campfire drawer, so no branch relies on a value another one left
    // behind.
    val compositePaint = remember { Paint() }

    Canvas(
        modifier = modifier.semantics {
            // The description changes only with the time-of-day label, not with revealStage, so it
            // names every element even while some are still faded out.
            contentDescription =
                "European Alpine valley ${timeOfDay.label.lowercase()} campsite with lopsided limestone peak, right-side alpine lake, spruce, golden larches, cypress, olive tree, and arrow campfire"
        },
    ) {
        // Flooring both sizes at 1 px keeps canvasAspect and every mapping below finite when the
        // canvas has zero width or height.
        val widthF = size.width.coerceAtLeast(1f)
        val heightF = size.height.coerceAtLeast(1f)
        val canvasAspect = widthF / heightF
        // Horizontal slice of the world that stays visible; wider canvases show more of it.
        val visibleWorldWidthFrac = (0.385625f * canvasAspect).coerceAtLeast(0.45f)

        // The constant 0.385625 equals 0.6706522 × 920 / 1600 (617 / 1600). While the floor is not
        // reached, one grid unit therefore spans the same number of pixels horizontally and
        // vertically. Below an aspect of about 1.167 (0.45 / 0.385625), the floor holds the
        // visible width at 0.45, and the scene is squeezed horizontally instead of cropped
        // further. World x 0.5 always lands at the canvas center. Example on 2000×1000: visible
        // width 0.77125, so world x 0.115625 maps to (-0.384375 / 0.77125 + 0.5) × 2000 ≈ 3 px.
        fun worldXToCanvas(worldXFrac: Float): Float =
            ((worldXFrac - 0.5f) / visibleWorldWidthFrac + 0.5f) * widthF

        // World y 0.17934783 (165/920) maps to the top edge and 0.85 (782/920) to the bottom edge.
        // The vertical mapping depends only on height, so the vertical framing is fixed and a
        // change in width changes only the horizontal crop.
        fun worldYToCanvas(worldYFrac: Float): Float =
            (worldYFrac - 0.17934783f) / 0.6706522f * heightF

        // These are scale-only counterparts with no centering offset, used for widths and radii so
        // sizes follow the same scale as positions. Widths are therefore squeezed too when the
        // 0.45 floor applies.
        fun worldWidthToCanvas(worldWidthFrac: Float): Float =
            worldWidthFrac / visibleWorldWidthFrac * widthF

        fun worldHeightToCanvas(worldHeightFrac: Float): Float =
            worldHeightFrac / 0.6706522f * heightF

        // Grass starts at (0.63586956 - 0.17934783) / 0.6706522 ≈ 68.1% of the canvas height at
        // any aspect. It is computed outside the terrain branch because the arch and campfire
        // drawer also receives it.
        val grassTopY = worldYToCanvas(0.63586956f)

        // Background base
        drawRect(
            config.stageEarlyBackdropColor,
            topLeft = Offset.Zero,
            size = androidx.compose.ui.geometry.Size(widthF, heightF),
        )

        // ── SKY REVEAL — sky gradient, stars, clouds and celestial body ──
        if (skyAndSunAlpha > 0.001f) {
            // Alpha at or below 0.001 draws nothing. Alpha at or above 0.999 draws straight onto
            // the canvas with no offscreen layer. Anything in between takes the layered else
            // branch.
            if (skyAndSunAlpha >= 0.999f) {
                // The gradient spans world y 0 to 1, which reaches past both canvas edges. On a
                // 1000 px tall canvas, startY ≈ -267 and endY ≈ 1224, so only the part of the ramp
                // from about 0.18 to 0.85 is on screen.
                drawRect(
                    brush = Brush.verticalGradient(
                        colorStops = *timeConfig.skyStops.toTypedArray(),
                        startY = worldYToCanvas(0f),
                        endY = worldYToCanvas(1f),
                    ),
                    topLeft = Offset.Zero,
                    size = androidx.compose.ui.geometry.Size(widthF, heightF),
                )
                // Drawn after the gradient so stars sit on top of it. The mapping lambdas let the
                // helper place points in world units without knowing the canvas size.
                drawSceneStarfield(
                    starAlpha = timeConfig.starAlpha,
                    starColor = timeConfig.starColor,
                    worldXToCanvas = { worldXToCanvas(it) },
                    worldYToCanvas = { worldYToCanvas(it) },
                    worldHeightToCanvas = { worldHeightToCanvas(it) },
                )
                // Clouds follow the stars in paint order and cover any star they overlap.
                // compositePaint is lent here as a scratch paint.
                drawSceneFlankClouds(
                    cloudAlpha = timeConfig.cloudAlpha,
                    cloudColor = timeConfig.cloudColor,
                    reusablePaint = compositePaint,
                    worldXToCanvas = { worldXToCanvas(it) },
                    worldYToCanvas = { worldYToCanvas(it) },
                    worldWidthToCanvas = { worldWidthToCanvas(it) },
                    worldHeightToCanvas = { worldHeightToCanvas(it) },
                )
                // The disc is centered at world x 0.503125, the same x as the right edge of the
                // lit peak face drawn later. Its height and radii come from the time-of-day
                // config.
                val celestialCx = worldXToCanvas(0.503125f)
                val celestialCy = worldYToCanvas(timeConfig.celestialCenterYFrac)
                // Both radii are floored at 1 px, so a very small canvas still gets a disc and
                // glow of nonzero size.
                val discRad = worldHeightToCanvas(timeConfig.celestialDiscRadiusFrac).coerceAtLeast(1f)
                val glowRad = worldHeightToCanvas(timeConfig.celestialGlowRadiusFrac).coerceAtLeast(1f)
                drawSceneCelestialBody(
                    center = Offset(celestialCx, celestialCy),
                    discRadius = discRad,
                    glowRadius = glowRad,
                    discColor = timeConfig.celestialDiscColor,
                    innerGlowColor = timeConfig.celestialInnerGlowColor,
                    midGlowColor = timeConfig.celestialMidGlowColor,
                    outerGlowColor = timeConfig.celestialOuterGlowColor,
                    isMoon = timeConfig.isMoon,
                )
            } else {
                // The paint alpha is applied to the whole layer when it is restored. Everything
                // drawn until then fades as one image, so overlapping parts (clouds over stars,
                // disc over gradient) do not show through each other during the fade, as they
                // would if each shape were faded on its own.
                compositePaint.alpha = skyAndSunAlpha.coerceIn(0f, 1f)
                // The layer covers the whole canvas, so anything the sky helpers draw outside it
                // is clipped.
                drawContext.canvas.saveLayer(Rect(offset = Offset.Zero, size = size), compositePaint)
                // Everything from here to the finally block repeats the opaque branch above. A
                // change to either must be copied into the other, or the picture will jump when
                // the fade reaches 0.999.
                try {
                    drawRect(
                        brush = Brush.verticalGradient(
                            colorStops = *timeConfig.skyStops.toTypedArray(),
                            startY = worldYToCanvas(0f),
                            endY = worldYToCanvas(1f),
                        ),
                        topLeft = Offset.Zero,
                        size = androidx.compose.ui.geometry.Size(widthF, heightF),
                    )
                    drawSceneStarfield(
                        starAlpha = timeConfig.starAlpha,
                        starColor = timeConfig.starColor,
                        worldXToCanvas = { worldXToCanvas(it) },
                        worldYToCanvas = { worldYToCanvas(it) },
                        worldHeightToCanvas = { worldHeightToCanvas(it) },
                    )
                    drawSceneFlankClouds(
                        cloudAlpha = timeConfig.cloudAlpha,
                        cloudColor = timeConfig.cloudColor,
                        reusablePaint = compositePaint,
                        worldXToCanvas = { worldXToCanvas(it) },
                        worldYToCanvas = { worldYToCanvas(it) },
                        worldWidthToCanvas = { worldWidthToCanvas(it) },
                        worldHeightToCanvas = { worldHeightToCanvas(it) },
                    )
                    val celestialCx = worldXToCanvas(0.503125f)
                    val celestialCy = worldYToCanvas(timeConfig.celestialCenterYFrac)
                    val discRad = worldHeightToCanvas(timeConfig.celestialDiscRadiusFrac).coerceAtLeast(1f)
                    val glowRad = worldHeightToCanvas(timeConfig.celestialGlowRadiusFrac).coerceAtLeast(1f)
                    drawSceneCelestialBody(
                        center = Offset(celestialCx, celestialCy),
                        discRadius = discRad,
                        glowRadius = glowRad,
                        discColor = timeConfig.celestialDiscColor,
                        innerGlowColor = timeConfig.celestialInnerGlowColor,
                        midGlowColor = timeConfig.celestialMidGlowColor,
                        outerGlowColor = timeConfig.celestialOuterGlowColor,
                        isMoon = timeConfig.isMoon,
                    )
                } finally {
                    // restore runs even if a draw call throws, so the save/restore stack stays
                    // balanced for the layers drawn later in this frame.
                    drawContext.canvas.restore()
                }
            }
        }

        // ── TERRAIN REVEAL — peak, ridges, ground and lake ───────────────
        if (terrainAlpha > 0.001f) {
            // Terrain is painted back to front: peak shadow body, shoulder pocket, left skirt, lit
            // face, fissures, snowcap, valley lights, back ridge, mid ridge, ground, lake, two
            // strokes and the dots. Each later shape covers earlier ones where they overlap.
            if (terrainAlpha >= 0.999f) {
                // World y 0.73913044 (680/920) is the shared floor for the peak shapes and both
                // ridges. It lies below grassTopY, so the ground rect drawn later hides their
                // bottoms.
                val terrainBaseY = worldYToCanvas(0.73913044f)
                // World x -1 and 2 reach far past the visible slice. The slice stays inside [-1,
                // 2] while the visible width is at most 3, which holds up to an aspect of about
                // 7.8 (3 / 0.385625).
                val terrainLeftX = worldXToCanvas(-1f)
                val terrainRightX = worldXToCanvas(2f)

                // Shadow/depth body
                val shadowPath = Path().apply {
                    // The body starts at x 0.490625, slightly left of the lit face's right edge at
                    // 0.503125, so the lit face painted later overlaps it along that edge. From
                    // the shoulder point, two cubic curves trace the long right slope out to x
                    // 0.975, and the outline then runs to the right world edge.
                    moveTo(worldXToCanvas(0.490625f), terrainBaseY)
                    lineTo(worldXToCanvas(0.503125f), worldYToCanvas(0.4326087f))
                    cubicTo(
                        worldXToCanvas(0.546875f),
                        worldYToCanvas(0.40869564f),
                        worldXToCanvas(0.615625f),
                        worldYToCanvas(0.34565216f),
                        worldXToCanvas(0.68125f),
                        worldYToCanvas(0.34347826f),
                    )
                    cubicTo(
                        worldXToCanvas(0.75625f),
                        worldYToCanvas(0.34130436f),
                        worldXToCanvas(0.846875f),
                        worldYToCanvas(0.38260868f),
                        worldXToCanvas(0.975f),
                        worldYToCanvas(0.40652174f),
                    )
                    lineTo(terrainRightX, worldYToCanvas(0.42173913f))
                    lineTo(terrainRightX, terrainBaseY)
                    close()
                }
                // peakShadow fills both this body and the left skirt, so both flanks share one
                // color.
                drawPath(shadowPath, timeConfig.peakShadow)

                // Lower shoulder shadow pocket
                val lowerShoulderShadow = Path().apply {
                    // This pocket hugs the upper slope just under the shadow body's first curve.
                    // Its end point (0.675, 0.34347826) lies at the same height as that curve's
                    // end, (0.68125, 0.34347826).
                    moveTo(worldXToCanvas(0.51875f), worldYToCanvas(0.42391303f))
                    cubicTo(
                        worldXToCanvas(0.565625f),
                        worldYToCanvas(0.3869565f),
                        worldXToCanvas(0.621875f),
                        worldYToCanvas(0.34673914f),
                        worldXToCanvas(0.675f),
                        worldYToCanvas(0.34347826f),
                    )
                    lineTo(worldXToCanvas(0.6375f), worldYToCanvas(0.3869565f))
                    lineTo(worldXToCanvas(0.54375f), worldYToCanvas(0.4402174f))
                    close()
                }
                // The fill mixes the shadow and lit-face colors through blendColor with factor
                // 0.42, so the pocket reads between the two.
                drawPath(lowerShoulderShadow, blendColor(timeConfig.peakShadow, timeConfig.peakLitFace, 0.42f))

                // Left shoulder crag / skirt
                val leftSkirtPath = Path().apply {
                    // The skirt runs from the left world edge up a jagged line to the apex at
                    // (0.375, 0.26956522), then back down through x 0.36375, 0.355 and 0.340625 to
                    // the floor. The lit face reuses those descending points in reverse, so the
                    // two shapes meet on a shared edge.
                    moveTo(terrainLeftX, terrainBaseY)
                    lineTo(terrainLeftX, worldYToCanvas(0.42826086f))
                    lineTo(worldXToCanvas(0.090625f), worldYToCanvas(0.41086957f))
                    lineTo(worldXToCanvas(0.175f), worldYToCanvas(0.4326087f))
                    lineTo(worldXToCanvas(0.2375f), worldYToCanvas(0.42608696f))
                    lineTo(worldXToCanvas(0.2875f), worldYToCanvas(0.37826088f))
                    lineTo(worldXToCanvas(0.3275f), worldYToCanvas(0.32391304f))
                    lineTo(worldXToCanvas(0.35375f), worldYToCanvas(0.28913045f))
                    lineTo(worldXToCanvas(0.375f), worldYToCanvas(0.26956522f))
                    lineTo(worldXToCanvas(0.36375f), worldYToCanvas(0.35869566f))
                    lineTo(worldXToCanvas(0.355f), worldYToCanvas(0.43695652f))
                    lineTo(worldXToCanvas(0.340625f), worldYToCanvas(0.5304348f))
                    lineTo(worldXToCanvas(0.340625f), terrainBaseY)
                    close()
                }
                // Drawn before the lit face. That face fills the area between the skirt's inner
                // edge and x 0.503125.
                drawPath(leftSkirtPath, timeConfig.peakShadow)

                // Lit face
                val litFacePath = Path().apply {
                    // The face starts at the same apex as the skirt and both snowcap wedges. Its
                    // right edge drops from the shoulder point (0.503125, 0.4326087), where the
                    // shadow body's slope also begins.
                    moveTo(worldXToCanvas(0.375f), worldYToCanvas(0.26956522f))
                    lineTo(worldXToCanvas(0.4075f), worldYToCanvas(0.31086957f))
                    lineTo(worldXToCanvas(0.434375f), worldYToCanvas(0.34130436f))
                    lineTo(worldXToCanvas(0.46375f), worldYToCanvas(0.38260868f))
                    lineTo(worldXToCanvas(0.503125f), worldYToCanvas(0.4326087f))
                    lineTo(worldXToCanvas(0.503125f), terrainBaseY)
                    lineTo(worldXToCanvas(0.340625f), terrainBaseY)
                    lineTo(worldXToCanvas(0.340625f), worldYToCanvas(0.5304348f))
                    lineTo(worldXToCanvas(0.355f), worldYToCanvas(0.43695652f))
                    lineTo(worldXToCanvas(0.36375f), worldYToCanvas(0.35869566f))
                    close()
                }
                // Painted after the shadow body, so it covers the slice where that body starts
                // left of x 0.503125.
                drawPath(litFacePath, timeConfig.peakLitFace)

                // ── Vertical rock fissures ──
                val fissures = listOf(
                    listOf(612f to 278f, 628f to 288f, 616f to 368f, 602f to 358f),
                    listOf(642f to 296f, 656f to 306f, 646f to 398f, 632f to 386f),
                    listOf(676f to 316f, 690f to 326f, 682f to 416f, 668f to 404f),
                    listOf(712f to 342f, 725f to 352f, 718f to 432f, 706f to 422f),
                    listOf(524f to 312f, 540f to 300f, 526f to 388f, 512f to 380f),
                )
                // Each fissure is a closed quad given in 1600×920 grid units and divided down to
                // world fractions; for example, (612, 278) becomes (0.3825, ≈0.3022). All five are
                // painted after the lit face and the skirt, so they lie over both.
                for (f in fissures) {
                    val fpath = Path().apply {
                        moveTo(worldXToCanvas(f[0].first / 1600f), worldYToCanvas(f[0].second / 920f))
                        for (idx in 1 until f.size) lineTo(worldXToCanvas(f[idx].first / 1600f), worldYToCanvas(f[idx].second / 920f))
                        close()
                    }
                    // copy replaces whatever alpha peakFissure carries with 0.55, so the config's
                    // own alpha for this color has no effect here.
                    drawPath(fpath, timeConfig.peakFissure.copy(alpha = 0.55f))
                }

                // Small snowcap wedge on the apex, shadow side then lit side
                val capShadowPath = Path().apply {
                    // The shadow wedge fans left from the apex and the lit wedge fans right. Both
                    // end at (0.37125, 0.31086957) and close back to the apex along the same line,
                    // so the two wedges meet on that edge. Both are painted after the lit face, so
                    // they sit on top of it.
                    moveTo(worldXToCanvas(0.375f), worldYToCanvas(0.26956522f))
                    lineTo(worldXToCanvas(0.3525f), worldYToCanvas(0.29782608f))
                    lineTo(worldXToCanvas(0.3425f), worldYToCanvas(0.32391304f))
                    lineTo(worldXToCanvas(0.3575f), worldYToCanvas(0.3173913f))
                    lineTo(worldXToCanvas(0.365f), worldYToCanvas(0.33695653f))
                    lineTo(worldXToCanvas(0.37125f), worldYToCanvas(0.31086957f))
                    close()
                }
                drawPath(capShadowPath, timeConfig.snowcapShadow)

                val capLitPath = Path().apply {
                    moveTo(worldXToCanvas(0.375f), worldYToCanvas(0.26956522f))
                    lineTo(worldXToCanvas(0.40375f), worldYToCanvas(0.30869564f))
                    lineTo(worldXToCanvas(0.39375f), worldYToCanvas(0.32173914f))
                    lineTo(worldXToCanvas(0.3825f), worldYToCanvas(0.31304348f))
                    lineTo(worldXToCanvas(0.37375f), worldYToCanvas(0.3326087f))
                    lineTo(worldXToCanvas(0.37125f), worldYToCanvas(0.31086957f))
                    close()
                }
                drawPath(capLitPath, timeConfig.snowcapLit)

                // Tiny valley lights
                if (timeConfig.valleyLightsAlpha > 0.05f) {
                    // Lights are skipped entirely when valleyLightsAlpha is at or below 0.05. The
                    // eight points form two clusters of four (x 635–682 and 928–976 on the 1600
                    // grid). They are drawn before the ridges, so any ridge shape painted
                    // afterwards covers a light it overlaps.
                    val lightColor = Color(0xFFFFC66B)
                    val lightPoints = listOf(
                        635f to 454f, 650f to 459f, 668f to 456f, 682f to 461f,
                        928f to 456f, 944f to 461f, 962f to 458f, 976f to 463f,
                    )
                    for ((lx, ly) in lightPoints) {
                        val cx = worldXToCanvas(lx / 1600f)
                        val cy = worldYToCanvas(ly / 920f)
                        // The halo is drawn first at a quarter of the configured alpha, then the
                        // core on top at the full configured alpha. On a 920 px tall canvas, the
                        // halo radius is 6 / 617 × 920 ≈ 8.9 px and the core radius is 2.2 / 617 ×
                        // 920 ≈ 3.3 px.
                        drawCircle(
                            color = lightColor.copy(alpha = 0.25f * timeConfig.valleyLightsAlpha),
                            radius = worldHeightToCanvas(0.006521739f),
                            center = Offset(cx, cy),
                        )
                        // Only the core has a floor (1.4 px). On canvases shorter than about 144
                        // px, the halo therefore ends up smaller than the core.
                        drawCircle(
                            color = lightColor.copy(alpha = timeConfig.valleyLightsAlpha),
                            radius = worldHeightToCanvas(0.0023913044f).coerceAtLeast(1.4f),
                            center = Offset(cx, cy),
                        )
                    }
                }

                // Back ridge
                val farRidgePath = buildSpruceCrestedRidgePath(
                    leftX = -1f,
                    rightX = 2f,
                    baseYForX = { x -> (486f + (sin(x * 6.5).toFloat() * 14f + cos(x * 13.0).toFloat() * 6f)) / 920f },
                    treeSpireHeightFrac = 0.023913043f,
                    treeStepFrac = 0.015f,
                    bottomYFrac = 0.73913044f,
                    mapX = { worldXToCanvas(it) },
                    mapY = { worldYToCanvas(it) },
                )
                // The back-ridge baseline in grid units is 486 + 14·sin(6.5x) + 6·cos(13x); at x =
                // 0 that gives 492, or world y ≈ 0.5348. Spires reach up to about 22 grid units
                // and are placed every 0.015 world x, roughly two hundred across -1..2. The
                // outline is rebuilt on every draw.
                drawPath(farRidgePath, timeConfig.midRidge)

                // Mid ridge
                val midRidgePath = buildSpruceCrestedRidgePath(
                    leftX = -1f,
                    rightX = 2f,
                    baseYForX = { x ->
                        // dip the ridge in the middle section
                        val gapDrop = if (x in 0.4f..0.6f) 24f else 0f
                        (524f + cos(x * 8.0 + 1.1).toFloat() * 10f + gapDrop) / 920f
                    },
                    treeSpireHeightFrac = 0.019565217f,
                    treeStepFrac = 0.01375f,
                    bottomYFrac = 0.73913044f,
                    mapX = { worldXToCanvas(it) },
                    mapY = { worldYToCanvas(it) },
                )
                // The mid ridge sits lower, on a baseline of 524 + 10·cos(8x + 1.1), and drops a
                // further 24 units for samples with x in 0.4..0.6. The drop is a step, not a
                // slope, so it opens a notch with vertical sides; at x = 0.5 the baseline is about
                // 524 + 3.8 + 24 ≈ 551.8, or world y ≈ 0.5998. Painted after the back ridge, it
                // covers that ridge's lower part, and the ground rect that follows covers both
                // below grassTopY.
                drawPath(midRidgePath, timeConfig.midRidgeDeep)

                // ── GROUND / GRASS ───────────────────────────────────────────
                drawRect(
                    Brush.verticalGradient(
                        colors = listOf(timeConfig.groundTop, timeConfig.groundBottom),
                        startY = grassTopY,
                        endY = heightF,
                    ),
                    topLeft = Offset(0f, grassTopY),
                    size = androidx.compose.ui.geometry.Size(widthF, (heightF - grassTopY).coerceAtLeast(0f)),
                )

                // ── LAKE (right side) ────────────────────────────────────────
                val lakeLeft = worldXToCanvas(0.58125f)
                // The lake is painted after the ground, so it lies over both grass and mid ridge.
                // Its upper edge, around 0.61 to 0.63, is above grassTopY (0.636), and its bottom
                // (0.6413) is just below. The outline runs from x 0.58125 to the right world edge,
                // so on wide canvases it continues off the right side.
                val lakeRight = worldXToCanvas(0.975f)
                val lakeTop = worldYToCanvas(0.6108696f)
                // lakeTop is a control-point height and lakeBottom the lowest edge. The gradient
                // spans between them and, with the default clamp tiling, uses the end colors
                // outside that span.
                val lakeBottom = worldYToCanvas(0.6413044f)
                val lakePath = Path().apply {
                    moveTo(lakeLeft, worldYToCanvas(0.62826085f))
                    cubicTo(
                        worldXToCanvas(0.6375f), lakeTop,
                        worldXToCanvas(0.8f), worldYToCanvas(0.6065217f),
                        lakeRight,
                        worldYToCanvas(0.6152174f),
                    )
                    // From the visible right end at x 0.975, the shore runs straight to the right
                    // world edge and then down to lakeBottom, so no closed right end appears on
                    // screen while the visible slice stays inside x ≤ 2.
                    lineTo(terrainRightX, worldYToCanvas(0.62173915f))
                    lineTo(terrainRightX, lakeBottom)
                    cubicTo(
                        worldXToCanvas(0.825f), worldYToCanvas(0.6434783f),
                        worldXToCanvas(0.6625f), worldYToCanvas(0.6413044f),
                        lakeLeft,
                        worldYToCanvas(0.62826085f),
                    )
                    close()
                }
                // The gradient height is about 0.0304 world units, roughly 42 px on a 920 px tall
                // canvas.
                drawPath(lakePath, Brush.verticalGradient(listOf(timeConfig.lakeTop, timeConfig.lakeBottom), startY = lakeTop, endY = lakeBottom))
                // Both strokes use fixed pixel widths (1.6 and 1.3) and do not grow with canvas
                // size, unlike the filled shapes. This one uses the horizon color at alpha 0.36,
                // at world y 0.62173915, the same height where the lake outline meets the right
                // world edge.
                drawLine(
                    timeConfig.horizon.copy(alpha = 0.36f),
                    Offset(worldXToCanvas(0.609375f), worldYToCanvas(0.62173915f)),
                    Offset(worldXToCanvas(0.73125f), worldYToCanvas(0.62173915f)),
                    strokeWidth = 1.6f,
                )

                drawLine(
                    Color.White.copy(alpha = 0.28f),
                    Offset(worldXToCanvas(0.65f), worldYToCanvas(0.6293478f)),
                    Offset(worldXToCanvas(0.775f), worldYToCanvas(0.6293478f)),
                    strokeWidth = 1.3f,
                )

                // Small colored dots near the water
                val roverColors = listOf(Color(0xFFE6C25A), Color(0xFFDDE2D8), Color(0xFF83A7DB))
                // Points are in 1600×920 grid units. With three colors and eight points, i % 3
                // gives the first color to indices 0, 3 and 6, the second to 1, 4 and 7, and the
                // third to 2 and 5.
                val roverPoints = listOf(
                    438f to 624f, 476f to 644f, 535f to 612f, 598f to 632f,
                    990f to 618f, 1068f to 642f, 1138f to 622f, 1218f to 646f,
                )
                // All dots share one radius: 2.6 grid units scaled by height (≈3.9 px on a 920 px
                // canvas), floored at 1.8 px.
                val roverRadius = worldHeightToCanvas(0.002826087f).coerceAtLeast(1.8f)
                for ((i, p) in roverPoints.withIndex()) {
                    drawCircle(
                        color = roverColors[i % roverColors.size],
                        radius = roverRadius,
                        center = Offset(worldXToCanvas(p.first / 1600f), worldYToCanvas(p.second / 920f)),
                    )
                }
            } else {
                // This is a layered copy of the terrain branch above, using the same alpha,
                // saveLayer and finally-restore pattern as the sky. Any geometry or color change
                // above must be repeated here.
                compositePaint.alpha = terrainAlpha.coerceIn(0f, 1f)
                drawContext.canvas.saveLayer(Rect(offset = Offset.Zero, size = size), compositePaint)
                try {
                    val terrainBaseY = worldYToCanvas(0.73913044f)
                    val terrainLeftX = worldXToCanvas(-1f)
                    val terrainRightX = worldXToCanvas(2f)

                    // Shadow/depth body
                    val shadowPath = Path().apply {
                        moveTo(worldXToCanvas(0.490625f), terrainBaseY)
                        lineTo(worldXToCanvas(0.503125f), worldYToCanvas(0.4326087f))
                        cubicTo(
                            worldXToCanvas(0.546875f),
                            worldYToCanvas(0.40869564f),
                            worldXToCanvas(0.615625f),
                            worldYToCanvas(0.34565216f),
                            worldXToCanvas(0.68125f),
                            worldYToCanvas(0.34347826f),
                        )
                        cubicTo(
                            worldXToCanvas(0.75625f),
                            worldYToCanvas(0.34130436f),
                            worldXToCanvas(0.846875f),
                            worldYToCanvas(0.38260868f),
                            worldXToCanvas(0.975f),
                            worldYToCanvas(0.40652174f),
                        )
                        lineTo(terrainRightX, worldYToCanvas(0.42173913f))
                        lineTo(terrainRightX, terrainBaseY)
                        close()
                    }
                    drawPath(shadowPath, timeConfig.peakShadow)

                    // Lower shoulder shadow pocket
                    val lowerShoulderShadow = Path().apply {
                        moveTo(worldXToCanvas(0.51875f), worldYToCanvas(0.42391303f))
                        cubicTo(
                            worldXToCanvas(0.565625f),
                            worldYToCanvas(0.3869565f),
                            worldXToCanvas(0.621875f),
                            worldYToCanvas(0.34673914f),
                            worldXToCanvas(0.675f),
                            worldYToCanvas(0.34347826f),
                        )
                        lineTo(worldXToCanvas(0.6375f), worldYToCanvas(0.3869565f))
                        lineTo(worldXToCanvas(0.54375f), worldYToCanvas(0.4402174f))
                        close()
                    }
                    drawPath(lowerShoulderShadow, blendColor(timeConfig.peakShadow, timeConfig.peakLitFace, 0.42f))

                    // Left shoulder crag / skirt
                    val leftSkirtPath = Path().apply {
                        moveTo(terrainLeftX, terrainBaseY)
                        lineTo(terrainLeftX, worldYToCanvas(0.42826086f))
                        lineTo(worldXToCanvas(0.090625f), worldYToCanvas(0.41086957f))
                        lineTo(worldXToCanvas(0.175f), worldYToCanvas(0.4326087f))
                        lineTo(worldXToCanvas(0.2375f), worldYToCanvas(0.42608696f))
                        lineTo(worldXToCanvas(0.2875f), worldYToCanvas(0.37826088f))
                        lineTo(worldXToCanvas(0.3275f), worldYToCanvas(0.32391304f))
                        lineTo(worldXToCanvas(0.35375f), worldYToCanvas(0.28913045f))
                        lineTo(worldXToCanvas(0.375f), worldYToCanvas(0.26956522f))
                        lineTo(worldXToCanvas(0.36375f), worldYToCanvas(0.35869566f))
                        lineTo(worldXToCanvas(0.355f), worldYToCanvas(0.43695652f))
                        lineTo(worldXToCanvas(0.340625f), worldYToCanvas(0.5304348f))
                        lineTo(worldXToCanvas(0.340625f), terrainBaseY)
                        close()
                    }
                    drawPath(leftSkirtPath, timeConfig.peakShadow)

                    // Lit face
                    val litFacePath = Path().apply {
                        moveTo(worldXToCanvas(0.375f), worldYToCanvas(0.26956522f))
                        lineTo(worldXToCanvas(0.4075f), worldYToCanvas(0.31086957f))
                        lineTo(worldXToCanvas(0.434375f), worldYToCanvas(0.34130436f))
                        lineTo(worldXToCanvas(0.46375f), worldYToCanvas(0.38260868f))
                        lineTo(worldXToCanvas(0.503125f), worldYToCanvas(0.4326087f))
                        lineTo(worldXToCanvas(0.503125f), terrainBaseY)
                        lineTo(worldXToCanvas(0.340625f), terrainBaseY)
                        lineTo(worldXToCanvas(0.340625f), worldYToCanvas(0.5304348f))
                        lineTo(worldXToCanvas(0.355f), worldYToCanvas(0.43695652f))
                        lineTo(worldXToCanvas(0.36375f), worldYToCanvas(0.35869566f))
                        close()
                    }
                    drawPath(litFacePath, timeConfig.peakLitFace)

                    // ── Vertical rock fissures ──
                    val fissures = listOf(
                        listOf(612f to 278f, 628f to 288f, 616f to 368f, 602f to 358f),
                        listOf(642f to 296f, 656f to 306f, 646f to 398f, 632f to 386f),
                        listOf(676f to 316f, 690f to 326f, 682f to 416f, 668f to 404f),
                        listOf(712f to 342f, 725f to 352f, 718f to 432f, 706f to 422f),
                        listOf(524f to 312f, 540f to 300f, 526f to 388f, 512f to 380f),
                    )
                    for (f in fissures) {
                        val fpath = Path().apply {
                            moveTo(worldXToCanvas(f[0].first / 1600f), worldYToCanvas(f[0].second / 920f))
                            for (idx in 1 until f.size) lineTo(worldXToCanvas(f[idx].first / 1600f), worldYToCanvas(f[idx].second / 920f))
                            close()
                        }
                        drawPath(fpath, timeConfig.peakFissure.copy(alpha = 0.55f))
                    }

                    // Small snowcap wedge on the apex, shadow side then lit side
                    val capShadowPath = Path().apply {
                        moveTo(worldXToCanvas(0.375f), worldYToCanvas(0.26956522f))
                        lineTo(worldXToCanvas(0.3525f), worldYToCanvas(0.29782608f))
                        lineTo(worldXToCanvas(0.3425f), worldYToCanvas(0.32391304f))
                        lineTo(worldXToCanvas(0.3575f), worldYToCanvas(0.3173913f))
                        lineTo(worldXToCanvas(0.365f), worldYToCanvas(0.33695653f))
                        lineTo(worldXToCanvas(0.37125f), worldYToCanvas(0.31086957f))
                        close()
                    }
                    drawPath(capShadowPath, timeConfig.snowcapShadow)

                    val capLitPath = Path().apply {
                        moveTo(worldXToCanvas(0.375f), worldYToCanvas(0.26956522f))
                        lineTo(worldXToCanvas(0.40375f), worldYToCanvas(0.30869564f))
                        lineTo(worldXToCanvas(0.39375f), worldYToCanvas(0.32173914f))
                        lineTo(worldXToCanvas(0.3825f), worldYToCanvas(0.31304348f))
                        lineTo(worldXToCanvas(0.37375f), worldYToCanvas(0.3326087f))
                        lineTo(worldXToCanvas(0.37125f), worldYToCanvas(0.31086957f))
                        close()
                    }
                    drawPath(capLitPath, timeConfig.snowcapLit)

                    // Tiny valley lights
                    if (timeConfig.valleyLightsAlpha > 0.05f) {
                        val lightColor = Color(0xFFFFC66B)
                        val lightPoints = listOf(
                            635f to 454f, 650f to 459f, 668f to 456f, 682f to 461f,
                            928f to 456f, 944f to 461f, 962f to 458f, 976f to 463f,
                        )
                        for ((lx, ly) in lightPoints) {
                            val cx = worldXToCanvas(lx / 1600f)
                            val cy = worldYToCanvas(ly / 920f)
                            drawCircle(
                                color = lightColor.copy(alpha = timeConfig.valleyLightsAlpha * 0.25f),
                                radius = worldHeightToCanvas(0.006521739f),
                                center = Offset(cx, cy),
                            )
                            drawCircle(
                                color = lightColor.copy(alpha = timeConfig.valleyLightsAlpha),
                                radius = worldHeightToCanvas(0.0023913044f).coerceAtLeast(1.4f),
                                center = Offset(cx, cy),
                            )
                        }
                    }

                    // Back ridge
                    val farRidgePath = buildSpruceCrestedRidgePath(
                        leftX = -1f,
                        rightX = 2f,
                        baseYForX = { x -> (486f + (sin(x * 6.5).toFloat() * 14f + cos(x * 13.0).toFloat() * 6f)) / 920f },
                        treeSpireHeightFrac = 0.023913043f,
                        treeStepFrac = 0.015f,
                        bottomYFrac = 0.73913044f,
                        mapX = { worldXToCanvas(it) },
                        mapY = { worldYToCanvas(it) },
                    )
                    drawPath(farRidgePath, timeConfig.midRidge)

                    // Mid ridge
                    val midRidgePath = buildSpruceCrestedRidgePath(
                        leftX = -1f,
                        rightX = 2f,
                        baseYForX = { x ->
                            // dip the ridge in the middle section
                            val gapDrop = if (x in 0.4f..0.6f) 24f else 0f
                            (524f + cos(x * 8.0 + 1.1).toFloat() * 10f + gapDrop) / 920f
                        },
                        treeSpireHeightFrac = 0.019565217f,
                        treeStepFrac = 0.01375f,
                        bottomYFrac = 0.73913044f,
                        mapX = { worldXToCanvas(it) },
                        mapY = { worldYToCanvas(it) },
                    )
                    drawPath(midRidgePath, timeConfig.midRidgeDeep)

                    // ── GROUND / GRASS ───────────────────────────────────────────
                    drawRect(
                        Brush.verticalGradient(
                            colors = listOf(timeConfig.groundTop, timeConfig.groundBottom),
                            startY = grassTopY,
                            endY = heightF,
                        ),
                        topLeft = Offset(0f, grassTopY),
                        size = androidx.compose.ui.geometry.Size(widthF, (heightF - grassTopY).coerceAtLeast(0f)),
                    )

                    // ── LAKE (right side) ────────────────────────────────────────
                    val lakeLeft = worldXToCanvas(0.58125f)
                    val lakeRight = worldXToCanvas(0.975f)
                    val lakeTop = worldYToCanvas(0.6108696f)
                    val lakeBottom = worldYToCanvas(0.6413044f)
                    val lakePath = Path().apply {
                        moveTo(lakeLeft, worldYToCanvas(0.62826085f))
                        cubicTo(
                            worldXToCanvas(0.6375f), lakeTop,
                            worldXToCanvas(0.8f), worldYToCanvas(0.6065217f),
                            lakeRight,
                            worldYToCanvas(0.6152174f),
                        )
                        lineTo(terrainRightX, worldYToCanvas(0.62173915f))
                        lineTo(terrainRightX, lakeBottom)
                        cubicTo(
                            worldXToCanvas(0.825f), worldYToCanvas(0.6434783f),
                            worldXToCanvas(0.6625f), worldYToCanvas(0.6413044f),
                            lakeLeft,
                            worldYToCanvas(0.62826085f),
                        )
                        close()
                    }
                    drawPath(lakePath, Brush.verticalGradient(listOf(timeConfig.lakeTop, timeConfig.lakeBottom), startY = lakeTop, endY = lakeBottom))
                    drawLine(
                        timeConfig.horizon.copy(alpha = 0.36f),
                        Offset(worldXToCanvas(0.609375f), worldYToCanvas(0.62173915f)),
                        Offset(worldXToCanvas(0.73125f), worldYToCanvas(0.62173915f)),
                        strokeWidth = 1.6f,
                    )

                    drawLine(
                        Color.White.copy(alpha = 0.28f),
                        Offset(worldXToCanvas(0.65f), worldYToCanvas(0.6293478f)),
                        Offset(worldXToCanvas(0.775f), worldYToCanvas(0.6293478f)),
                        strokeWidth = 1.3f,
                    )

                    // Small colored dots near the water
                    val roverColors = listOf(Color(0xFFE6C25A), Color(0xFFDDE2D8), Color(0xFF83A7DB))
                    val roverPoints = listOf(
                        438f to 624f, 476f to 644f, 535f to 612f, 598f to 632f,
                        990f to 618f, 1068f to 642f, 1138f to 622f, 1218f to 646f,
                    )
                    val roverRadius = worldHeightToCanvas(0.002826087f).coerceAtLeast(1.8f)
                    for ((i, p) in roverPoints.withIndex()) {
                        drawCircle(
                            color = roverColors[i % roverColors.size],
                            radius = roverRadius,
                            center = Offset(worldXToCanvas(p.first / 1600f), worldYToCanvas(p.second / 920f)),
                        )
                    }
                } finally {
                    drawContext.canvas.restore()
                }
            }
        }

        // ── RIGHT FRAME — olive tree and three cypresses ─────────────────
        if (rightFrameAlpha > 0.001f) {
            // The olive is drawn first and the three cypresses after it, so a cypress covers the
            // olive where they overlap. Sizes go through the width and height mappings, so these
            // trees are squeezed horizontally along with the scene below an aspect of about 1.167.
            if (rightFrameAlpha >= 0.999f) {
                // All four bases lie between world y 0.687 and 0.715, below grassTopY (0.636), so
                // each tree stands on the grass rect.
                drawDetailedOliveTree(
                    centerX = worldXToCanvas(0.67375f),
                    bottomY = worldYToCanvas(0.6869565f),
                    width = worldWidthToCanvas(0.0725f),
                    height = worldHeightToCanvas(0.15f),
                    litColor = timeConfig.oliveLit,
                    shadowColor = timeConfig.oliveShadow,
                    trunkColor = timeConfig.trunkColor,
                )
                drawDetailedCypressTree(
                    centerX = worldXToCanvas(0.621875f),
                    bottomY = worldYToCanvas(0.6978261f),
                    width = worldWidthToCanvas(0.02875f),
                    height = worldHeightToCanvas(0.21304348f),
                    litColor = timeConfig.cypressLit,
                    shadowColor = timeConfig.cypressShadow,
                    trunkColor = timeConfig.trunkColor,
                )
                drawDetailedCypressTree(
                    centerX = worldXToCanvas(0.72625f),
                    bottomY = worldYToCanvas(0.7152174f),
                    width = worldWidthToCanvas(0.03375f),
                    height = worldHeightToCanvas(0.24347825f),
                    litColor = timeConfig.cypressLit,
                    shadowColor = timeConfig.cypressShadow,
                    trunkColor = timeConfig.trunkColor,
                )
                drawDetailedCypressTree(
                    centerX = worldXToCanvas(0.859375f),
                    bottomY = worldYToCanvas(0.70652175f),
                    width = worldWidthToCanvas(0.03f),
                    height = worldHeightToCanvas(0.20434782f),
                    litColor = timeConfig.cypressLit,
                    shadowColor = timeConfig.cypressShadow,
                    trunkColor = timeConfig.trunkColor,
                )
            } else {
                // This is a layered copy of the right-frame calls above; keep both lists
                // identical.
                compositePaint.alpha = rightFrameAlpha.coerceIn(0f, 1f)
                drawContext.canvas.saveLayer(Rect(offset = Offset.Zero, size = size), compositePaint)
                try {
                    drawDetailedOliveTree(
                        centerX = worldXToCanvas(0.67375f),
                        bottomY = worldYToCanvas(0.6869565f),
                        width = worldWidthToCanvas(0.0725f),
                        height = worldHeightToCanvas(0.15f),
                        litColor = timeConfig.oliveLit,
                        shadowColor = timeConfig.oliveShadow,
                        trunkColor = timeConfig.trunkColor,
                    )
                    drawDetailedCypressTree(
                        centerX = worldXToCanvas(0.621875f),
                        bottomY = worldYToCanvas(0.6978261f),
                        width = worldWidthToCanvas(0.02875f),
                        height = worldHeightToCanvas(0.21304348f),
                        litColor = timeConfig.cypressLit,
                        shadowColor = timeConfig.cypressShadow,
                        trunkColor = timeConfig.trunkColor,
                    )
                    drawDetailedCypressTree(
                        centerX = worldXToCanvas(0.72625f),
                        bottomY = worldYToCanvas(0.7152174f),
                        width = worldWidthToCanvas(0.03375f),
                        height = worldHeightToCanvas(0.24347825f),
                        litColor = timeConfig.cypressLit,
                        shadowColor = timeConfig.cypressShadow,
                        trunkColor = timeConfig.trunkColor,
                    )
                    drawDetailedCypressTree(
                        centerX = worldXToCanvas(0.859375f),
                        bottomY = worldYToCanvas(0.70652175f),
                        width = worldWidthToCanvas(0.03f),
                        height = worldHeightToCanvas(0.20434782f),
                        litColor = timeConfig.cypressLit,
                        shadowColor = timeConfig.cypressShadow,
                        trunkColor = timeConfig.trunkColor,
                    )
                } finally {
                    drawContext.canvas.restore()
                }
            }
        }

        // ── LEFT FRAME — spruces and larches ─────────────────────────────
        if (leftFrameAlpha > 0.001f) {
            // Five conifers are placed left to right. Spruce colors with 4 tiers, at x 0.115625,
            // 0.2825 and 0.38375, alternate with larch colors with 5 tiers, at 0.2 and 0.33875.
            // Each later tree covers an earlier one where they overlap.
            if (leftFrameAlpha >= 0.999f) {
                drawDetailedConiferTree(
                    centerX = worldXToCanvas(0.115625f),
                    bottomY = worldYToCanvas(0.7021739f),
                    width = worldWidthToCanvas(0.05875f),
                    height = worldHeightToCanvas(0.18695652f),
                    litColor = timeConfig.spruceLit,
                    shadowColor = timeConfig.spruceShadow,
                    trunkColor = timeConfig.trunkColor,
                    tiers = 4,
                )
                drawDetailedConiferTree(
                    centerX = worldXToCanvas(0.2f),
                    bottomY = worldYToCanvas(0.6913043f),
                    width = worldWidthToCanvas(0.05125f),
                    height = worldHeightToCanvas(0.16956522f),
                    litColor = timeConfig.larchLit,
                    shadowColor = timeConfig.larchShadow,
                    trunkColor = timeConfig.trunkColor,
                    tiers = 5,
                )
                // This spruce has the lowest base (0.7217391) and the largest width and height of
                // the five.
                drawDetailedConiferTree(
                    centerX = worldXToCanvas(0.2825f),
                    bottomY = worldYToCanvas(0.7217391f),
                    width = worldWidthToCanvas(0.0725f),
                    height = worldHeightToCanvas(0.23043478f),
                    litColor = timeConfig.spruceLit,
                    shadowColor = timeConfig.spruceShadow,
                    trunkColor = timeConfig.trunkColor,
                    tiers = 4,
                )
                drawDetailedConiferTree(
                    centerX = worldXToCanvas(0.33875f),
                    bottomY = worldYToCanvas(0.6934783f),
                    width = worldWidthToCanvas(0.0525f),
                    height = worldHeightToCanvas(0.18043478f),
                    litColor = timeConfig.larchLit,
                    shadowColor = timeConfig.larchShadow,
                    trunkColor = timeConfig.trunkColor,
                    tiers = 5,
                )
                drawDetailedConiferTree(
                    centerX = worldXToCanvas(0.38375f),
                    bottomY = worldYToCanvas(0.6847826f),
                    width = worldWidthToCanvas(0.05375f),
                    height = worldHeightToCanvas(0.17608696f),
                    litColor = timeConfig.spruceLit,
                    shadowColor = timeConfig.spruceShadow,
                    trunkColor = timeConfig.trunkColor,
                    tiers = 4,
                )
            } else {
                // This is a layered copy of the left-frame calls above; keep both lists identical.
                compositePaint.alpha = leftFrameAlpha.coerceIn(0f, 1f)
                drawContext.canvas.saveLayer(Rect(offset = Offset.Zero, size = size), compositePaint)
                try {
                    drawDetailedConiferTree(
                        centerX = worldXToCanvas(0.115625f),
                        bottomY = worldYToCanvas(0.7021739f),
                        width = worldWidthToCanvas(0.05875f),
                        height = worldHeightToCanvas(0.18695652f),
                        litColor = timeConfig.spruceLit,
                        shadowColor = timeConfig.spruceShadow,
                        trunkColor = timeConfig.trunkColor,
                        tiers = 4,
                    )
                    drawDetailedConiferTree(
                        centerX = worldXToCanvas(0.2f),
                        bottomY = worldYToCanvas(0.6913043f),
                        width = worldWidthToCanvas(0.05125f),
                        height = worldHeightToCanvas(0.16956522f),
                        litColor = timeConfig.larchLit,
                        shadowColor = timeConfig.larchShadow,
                        trunkColor = timeConfig.trunkColor,
                        tiers = 5,
                    )
                    drawDetailedConiferTree(
                        centerX = worldXToCanvas(0.2825f),
                        bottomY = worldYToCanvas(0.7217391f),
                        width = worldWidthToCanvas(0.0725f),
                        height = worldHeightToCanvas(0.23043478f),
                        litColor = timeConfig.spruceLit,
                        shadowColor = timeConfig.spruceShadow,
                        trunkColor = timeConfig.trunkColor,
                        tiers = 4,
                    )
                    drawDetailedConiferTree(
                        centerX = worldXToCanvas(0.33875f),
                        bottomY = worldYToCanvas(0.6934783f),
                        width = worldWidthToCanvas(0.0525f),
                        height = worldHeightToCanvas(0.18043478f),
                        litColor = timeConfig.larchLit,
                        shadowColor = timeConfig.larchShadow,
                        trunkColor = timeConfig.trunkColor,
                        tiers = 5,
                    )
                    drawDetailedConiferTree(
                        centerX = worldXToCanvas(0.38375f),
                        bottomY = worldYToCanvas(0.6847826f),
                        width = worldWidthToCanvas(0.05375f),
                        height = worldHeightToCanvas(0.17608696f),
                        litColor = timeConfig.spruceLit,
                        shadowColor = timeConfig.spruceShadow,
                        trunkColor = timeConfig.trunkColor,
                        tiers = 4,
                    )
                } finally {
                    drawContext.canvas.restore()
                }
            }
        }

        // Called on every frame at every stage, and last, so the arch and fire sit above all other
        // layers. The two stage-1 alphas are passed through instead of being gated here.
        // compositePaint is lent to this drawer after every layered branch has restored its layer.
        drawCanonicalArchAndCampfire(
            creamPanelAlpha = creamPanelAlpha,
            fireAlpha = fireAlpha,
            grassTopY = grassTopY,
            archFillColor = config.archFillColor,
            reusablePaint = compositePaint,
            fireShadowBitmap = fireShadow,
            fireFlameBitmap = fireFlame,
            fireLogsBitmap = fireLogs,
            fireStonesBitmap = fireStones,
        )
    }
}

// Jagged ridge of small spruce spires running from leftX to rightX, closed down to bottomYFrac.
private inline fun buildSpruceCrestedRidgePath(
    leftX: Float,
    rightX: Float,
    baseYForX: (Float) -> Float,
    treeSpireHeightFrac: Float,
    treeStepFrac: Float,
    bottomYFrac: Float,
    mapX: (Float) -> Float,
    mapY: (Float) -> Float,
): Path {
    // Builds a sawtooth outline. It starts on the floor at the left end, adds one base point and
    // one tip per step across the range, drops back to the floor past the right end, and closes
    // into a filled band.
    return Path().apply {
        // Only the floor y is mapped once. Every other point is mapped per sample through mapX and
        // mapY, so the caller controls the world-to-canvas transform.
        val baseCanvasY = mapY(bottomYFrac)
        moveTo(mapX(leftX), baseCanvasY)

        var x = leftX
        var treeIndex = 0
        // The loop runs while x ≤ rightX + treeStepFrac, so it can place one spire past rightX
        // before the final drop. treeStepFrac must be positive, or x never reaches the bound and
        // the loop does not end. x grows by repeated addition, so sample positions can drift
        // slightly through float rounding over long ranges.
        while (x <= rightX + treeStepFrac) {
            val y = baseYForX(x)
            // The multiplier cycles through (treeIndex·37) mod 10, which for indices 0..9 gives 0,
            // 7, 4, 1, 8, 5, 2, 9, 6, 3 and then repeats every ten spires. Heights therefore range
            // from 0.72 to 1.035 of treeSpireHeightFrac; index 1, for example, gives 0.72 +
            // 0.7·0.35 = 0.965. With no randomness, the ridge is identical on every frame.
            val spireHeight = treeSpireHeightFrac * (0.72f + abs(((treeIndex * 37) % 10) / 10f) * 0.35f)
            // Each tip sits halfway to the next sample and rises by spireHeight, because world y
            // grows downward. The next iteration's base point forms the spire's right flank.
            val tipX = x + treeStepFrac * 0.5f
            val tipY = y - spireHeight
            lineTo(mapX(x), mapY(y))
            lineTo(mapX(tipX), mapY(tipY))
            x += treeStepFrac
            treeIndex++
        }

        // The last point is on the floor at rightX + treeStepFrac, and close returns to the first
        // floor point at leftX.
        lineTo(mapX(rightX + treeStepFrac), baseCanvasY)
        close()
    }
}

/**
 * Draws a stacked-tier conifer from its base center (centerX, bottomY), in canvas pixels: a ground
 * shadow, a rectangular trunk, then tiers from bottom to top. Each tier is narrower than the one
 * below and split into a shadow-colored left half and a lit right half.
 */
private fun DrawScope.drawDetailedConiferTree(
    centerX: Float,
    bottomY: Float,
    width: Float,
    height: Float,
    litColor: Color,
    shadowColor: Color,
    trunkColor: Color,
    tiers: Int = 4,
) {
    // The crown begins 65% of the way up the trunk, so the top 35% of the trunk is covered by the
    // lowest tier.
    val trunkHeight = height * 0.14f
    // The trunk is never narrower than 3 px, so it stays visible on thin trees.
    val trunkWidth = (width * 0.14f).coerceAtLeast(3f)
    val crownBottom = bottomY - trunkHeight * 0.65f
    val crownHeight = height - trunkHeight * 0.65f

    // Painted first so the trunk and crown cover it; the two size arguments are 0.38 and 0.10 of
    // the tree width.
    drawPropGroundShadow(centerX, bottomY, width * 0.38f, width * 0.10f)

    drawRect(
        color = trunkColor,
        topLeft = Offset(centerX - trunkWidth * 0.5f, bottomY - trunkHeight),
        size = androidx.compose.ui.geometry.Size(trunkWidth, trunkHeight),
    )

    // Tiers overlap: each starts 0.72·tierGap above the previous one and is 1.18·tierGap deep.
    // Worked example with height 100 px and 4 tiers: trunk 14, crownBottom 9.1 px above the base,
    // crownHeight 90.9, tierGap 90.9 / 3.16 ≈ 28.8 and depth ≈ 33.9. The top tier's apex then
    // lands about 105 px above bottomY.
    val tierGap = crownHeight / (tiers * 0.72f + 0.28f)
    val tierDepth = tierGap * 1.18f
    // The overlap shade mixes the shadow color toward black through blendColor with factor 0.28
    // and is drawn at alpha 0.48.
    val overlapShadow = blendColor(shadowColor, Color.Black, 0.28f)

    // Tiers are drawn bottom-up, so each higher tier covers the top of the one beneath it.
    for (i in 0 until tiers) {
        val tierBottom = crownBottom - i * tierGap * 0.72f
        val tierTop = tierBottom - tierDepth
        // Tier 0 spans the full width, and each tier above shrinks by 0.62 / tiers. The top tier
        // is 0.535 of full width with 4 tiers and 0.504 with 5.
        val scale = 1f - i * (0.62f / tiers)
        val halfW = width * 0.5f * scale

        // From the second tier on, a thin dark sliver is painted on the tier below, about 0.09 to
        // 0.18·tierGap under this tier's bottom edge, before this tier's two halves are drawn.
        if (i > 0) {
            val prevBottom = crownBottom - (i - 1) * tierGap * 0.72f
            val prevScale = 1f - (i - 1) * (0.62f / tiers)
            val prevHalfW = width * 0.5f * prevScale
            val scallopOverlap = Path().apply {
                moveTo(centerX - halfW * 0.72f, tierBottom + tierDepth * 0.08f)
                quadraticBezierTo(
                    centerX,
                    tierBottom + tierDepth * 0.22f,
                    centerX + halfW * 0.72f,
                    tierBottom + tierDepth * 0.08f,
                )
                lineTo(centerX + prevHalfW * 0.45f, prevBottom - tierDepth * 0.52f)
                lineTo(centerX - prevHalfW * 0.45f, prevBottom - tierDepth * 0.52f)
                close()
            }
            drawPath(scallopOverlap, overlapShadow.copy(alpha = 0.48f))
        }

        // The left half runs from the tier apex down the center line to slightly below tierBottom,
        // out along a shallow curve to the left tip at (centerX - halfW, tierBottom), and back up
        // a concave curve to the apex.
        val shadowWrap = Path().apply {
            moveTo(centerX, tierTop)
            lineTo(centerX, tierBottom + tierDepth * 0.05f)
            quadraticBezierTo(centerX - halfW * 0.55f, tierBottom + tierDepth * 0.06f, centerX - halfW, tierBottom)
            quadraticBezierTo(centerX - halfW * 0.45f, tierTop + tierDepth * 0.55f, centerX, tierTop)
            close()
        }
        drawPath(shadowWrap, shadowColor)

        // The right half mirrors the left and is painted with litColor, so the lit side of every
        // tier faces right.
        val lightWrap = Path().apply {
            moveTo(centerX, tierTop)
            quadraticBezierTo(centerX + halfW * 0.45f, tierTop + tierDepth * 0.55f, centerX + halfW, tierBottom)
            quadraticBezierTo(centerX + halfW * 0.55f, tierBottom + tierDepth * 0.06f, centerX, tierBottom + tierDepth * 0.05f)
            close()
        }
        drawPath(lightWrap, litColor)
    }
}

/**
 * Draws a narrow cypress from its base center: a ground shadow, a trunk, then a crown of two
 * facets meeting on the center line. The left facet is lit and the right one shadowed, the reverse
 * of the conifer tiers.
 */
private fun DrawScope.drawDetailedCypressTree(
    centerX: Float,
    bottomY: Float,
    width: Float,
    height: Float,
    litColor: Color,
    shadowColor: Color,
    trunkColor: Color,
) {
    // The ground shadow is painted first; its two size arguments are 0.52 and 0.14 of the width.
    drawPropGroundShadow(centerX, bottomY, width * 0.52f, width * 0.14f)

    // The trunk is 12% of the height and at least 3 px wide. The crown starts 72% of the way up it
    // and hides the rest.
    val trunkHeight = height * 0.12f
    val trunkWidth = (width * 0.2f).coerceAtLeast(3f)
    drawRect(
        color = trunkColor,
        topLeft = Offset(centerX - trunkWidth * 0.5f, bottomY - trunkHeight),
        size = androidx.compose.ui.geometry.Size(trunkWidth, trunkHeight),
    )

    val crownBottom = bottomY - trunkHeight * 0.72f
    // The crown tip is exactly height above bottomY, unlike the conifer, whose top tier can rise
    // past it.
    val crownTop = bottomY - height
    val crownHeight = crownBottom - crownTop
    val halfW = width * 0.5f

    // Each facet's outer curve is pulled by control points at 0.85 and 1.15 of halfW, at 34% and
    // 76% of the way down, before tucking back to 0.65·halfW just above crownBottom. The widest
    // part therefore sits in the lower half of the crown.
    val leftFacet = Path().apply {
        moveTo(centerX, crownTop)
        cubicTo(
            centerX - halfW * 0.85f,
            crownTop + crownHeight * 0.34f,
            centerX - halfW * 1.15f,
            crownTop + crownHeight * 0.76f,
            centerX - halfW * 0.65f,
            crownBottom - crownHeight * 0.04f,
        )
        lineTo(centerX, crownBottom)
        close()
    }
    drawPath(leftFacet, litColor)

    val rightFacet = Path().apply {
        moveTo(centerX, crownTop)
        lineTo(centerX, crownBottom)
        lineTo(centerX + halfW * 0.65f, crownBottom - crownHeight * 0.04f)
        cubicTo(
            centerX + halfW * 1.15f,
            crownTop + crownHeight * 0.76f,
            centerX + halfW * 0.85f,
            crownTop + crownHeight * 0.34f,
            centerX,
            crownTop,
        )
        close()
    }
    drawPath(rightFacet, shadowColor)
}

/**
 * Draws an olive-like tree from its base center: a ground shadow, a trunk line to a fork at 36% of
 * the height with two thinner branches, then six overlapping ovals. The three shadow-colored ovals
 * go behind, then two lit ones, and one mixed oval on top.
 */
private fun DrawScope.drawDetailedOliveTree(
    centerX: Float,
    bottomY: Float,
    width: Float,
    height: Float,
    litColor: Color,
    shadowColor: Color,
    trunkColor: Color,
) {
    drawPropGroundShadow(centerX, bottomY, width * 0.42f, width * 0.10f)

    val forkHeight = height * 0.36f
    // The stroke width is 7.5% of the tree width with a 3.5 px floor. Branches use 72% of it, and
    // round caps hide the joints at the fork.
    val trunkStrokeWidth = (width * 0.075f).coerceAtLeast(3.5f)
    val forkY = bottomY - forkHeight
    // The trunk leans slightly left and ends 0.03·width left of centerX at the fork.
    drawLine(
        color = trunkColor,
        start = Offset(centerX, bottomY),
        end = Offset(centerX - width * 0.03f, forkY),
        strokeWidth = trunkStrokeWidth,
        cap = StrokeCap.Round,
    )
    // The branch tips end at 0.56 and 0.54 of the height. That is inside the first shadow oval,
    // which spans 0.44 to 0.78 of the height above the base, so the tips are hidden and the
    // branches appear to enter the canopy.
    drawLine(
        color = trunkColor,
        start = Offset(centerX - width * 0.03f, forkY),
        end = Offset(centerX - width * 0.18f, bottomY - height * 0.56f),
        strokeWidth = trunkStrokeWidth * 0.72f,
        cap = StrokeCap.Round,
    )
    drawLine(
        color = trunkColor,
        start = Offset(centerX - width * 0.03f, forkY),
        end = Offset(centerX + width * 0.16f, bottomY - height * 0.54f),
        strokeWidth = trunkStrokeWidth * 0.72f,
        cap = StrokeCap.Round,
    )

    // The two lower shadow ovals hang from this level: the first reaches from 0.48·width left of
    // center to 0.06·width right, and the second from 0.04·width left to 0.48·width right.
    val shadowCanopyA = bottomY - height * 0.62f
    drawOval(
        color = shadowColor,
        topLeft = Offset(centerX - width * 0.48f, shadowCanopyA - height * 0.16f),
        size = androidx.compose.ui.geometry.Size(width * 0.54f, height * 0.34f),
    )
    drawOval(
        color = shadowColor,
        topLeft = Offset(centerX - width * 0.04f, shadowCanopyA - height * 0.15f),
        size = androidx.compose.ui.geometry.Size(width * 0.52f, height * 0.35f),
    )
    // The third shadow oval sits higher, from 0.92 down to 0.54 of the height, filling the gap
    // above the two lower ones.
    drawOval(
        color = shadowColor,
        topLeft = Offset(centerX - width * 0.34f, bottomY - height * 0.92f),
        size = androidx.compose.ui.geometry.Size(width * 0.68f, height * 0.38f),
    )
    // The lit ovals are painted after every shadow oval. The next one reaches up to bottomY -
    // height, so the tree's top matches the requested height exactly.
    drawOval(
        color = litColor,
        topLeft = Offset(centerX - width * 0.44f, bottomY - height * 0.84f),
        size = androidx.compose.ui.geometry.Size(width * 0.48f, height * 0.28f),
    )
    drawOval(
        color = litColor,
        topLeft = Offset(centerX - width * 0.28f, bottomY - height),
        size = androidx.compose.ui.geometry.Size(width * 0.56f, height * 0.30f),
    )
    // The last oval mixes lit and shadow colors through blendColor with factor 0.32 and sits right
    // of center, over both lit ovals.
    drawOval(
        color = blendColor(litColor, shadowColor, 0.32f),
        topLeft = Offset(centerX + width * 0.02f, bottomY - height * 0.82f),
        size = androidx.compose.ui.geometry.Size(width * 0.42f, height * 0.26f),
    )
}
