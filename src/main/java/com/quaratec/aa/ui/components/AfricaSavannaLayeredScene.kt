/*
 * Draws a layered savanna scene on one Compose Canvas and reveals it in up to five stages.
 * revealStage is clamped to 0–5 and turned into one alpha target per stage, and each target
 * animates over 400 ms. Each layer group (sky, terrain, right-hand trees, left-hand trees) is
 * skipped while nearly invisible, drawn directly once opaque, and drawn through an alpha-modulated
 * layer in between. All geometry is given as world fractions and mapped to pixels by local
 * helpers: they keep world x 0.5 at the canvas centre and stretch a fixed vertical world band to
 * the full height. Colours come from a per-time-of-day visual looked up once from the config, and
 * painting runs back to front, ending with the arch and campfire sprites.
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
import androidx.compose.ui.res.imageResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics

import com.quaratec.aa.R
import com.quaratec.aa.ui.screens.AfricaSavannaSceneConfig
import com.quaratec.aa.ui.screens.WelcomeTimeOfDay

import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.sin

/**
 * Stateless apart from its fade animations, so the caller drives the reveal by raising revealStage
 * over time. Each stage threshold crossed starts a 400 ms fade in, and each threshold dropped
 * below starts a 400 ms fade out. Because every stage has its own animation, several stages can be
 * mid-fade at once if revealStage jumps by more than one.
 */
@Composable
fun AfricaSavannaLayeredScene(
    modifier: Modifier = Modifier,
    revealStage: Int = 5,
    timeOfDay: WelcomeTimeOfDay = WelcomeTimeOfDay.DUSK,
    config: AfricaSavannaSceneConfig = AfricaSavannaSceneConfig,
) {
    // Out-of-range input is clamped rather than rejected. For example -2 behaves like 0
    // (everything hidden) and 9 behaves like 5 (everything shown). The float form lets each stage
    // compare against 1f–5f.
    val safeStage = revealStage.coerceIn(0, 5).toFloat()
    // Keyed on both timeOfDay and config, so the lookup reruns only when one of them changes, not
    // on every recomposition or animation frame.
    val timeVisual = remember(timeOfDay, config) { config.configFor(timeOfDay) }
    // One spec is shared by every stage, so all layers fade at the same speed whatever their
    // order.
    val fadeSpec = tween<Float>(durationMillis = 400)
    // Each stage value is a target of 0 or 1 that animateFloatAsState eases toward. The label
    // names the animation in Compose tooling and has no effect on drawing.
    val stage1Alpha by animateFloatAsState(
        targetValue = if (safeStage >= 1f) 1f else 0f,
        animationSpec = fadeSpec,
        label = "africa_stage1_fire_alpha"
    )
    // Uses the same stage-1 threshold as stage1Alpha, so both values move together. They are
    // passed as separate arguments to drawCanonicalArchAndCampfire.
    val stageCreamAlpha by animateFloatAsState(
        targetValue = if (safeStage >= 1f) 1f else 0f,
        animationSpec = fadeSpec,
        label = "africa_stage1_cream_alpha"
    )
    val stage2Alpha by animateFloatAsState(
        targetValue = if (safeStage >= 2f) 1f else 0f,
        animationSpec = fadeSpec,
        label = "africa_stage2_terrain_alpha"
    )
    val stage3Alpha by animateFloatAsState(
        targetValue = if (safeStage >= 3f) 1f else 0f,
        animationSpec = fadeSpec,
        label = "africa_stage3_sky_alpha"
    )
    val stage4Alpha by animateFloatAsState(
        targetValue = if (safeStage >= 4f) 1f else 0f,
        animationSpec = fadeSpec,
        label = "africa_stage4_right_frame_alpha"
    )
    val stage5Alpha by animateFloatAsState(
        targetValue = if (safeStage >= 5f) 1f else 0f,
        animationSpec = fadeSpec,
        label = "africa_stage5_left_frame_alpha"
    )
    // The four campfire sprites are loaded here, in composition, because resource loading cannot
    // happen inside the Canvas draw lambda. They are used only by the final
    // drawCanonicalArchAndCampfire call.
    val shadowBitmap = ImageBitmap.imageResource(R.drawable.sprite_fire_shadow)
    val flameBitmap = ImageBitmap.imageResource(R.drawable.sprite_fire_flame)
    val logsBitmap = ImageBitmap.imageResource(R.drawable.sprite_fire_logs)
    val stonesBitmap = ImageBitmap.imageResource(R.drawable.sprite_fire_stones)
    // A single Paint is kept across recompositions and reused by every fading layer. Its alpha is
    // reassigned just before each saveLayer, so the order of those assignments matters and no
    // layer can rely on a value left behind by another.
    val paint = remember { Paint() }

    Canvas(
        modifier = modifier.semantics(mergeDescendants = false) {
            val timeLabel = timeOfDay.label.lowercase()
            contentDescription =
                "African savanna $timeLabel campsite with sweeping sand dunes, umbrella acacia, " +
                    "baobab tree, and arrow campfire"
        }
    ) {
        // Clamping both sides to at least 1 px keeps canvasAspect and the world-to-canvas
        // divisions finite during a zero-size first layout pass.
        val canvasWidth = size.width.coerceAtLeast(1f)
        val canvasHeight = size.height.coerceAtLeast(1f)
        val canvasAspect = canvasWidth / canvasHeight
        // Horizontal share of the world that is visible; wider canvases show more of it.
        val visibleWorldWidthFrac = (0.385625f * canvasAspect).coerceAtLeast(0.45f)

        // Maps a world x fraction so that world 0.5 lands on the canvas centre, scaled by
        // visibleWorldWidthFrac. Example: on a portrait canvas 1000 px wide with aspect 0.5,
        // 0.385625 × 0.5 = 0.193 is clamped up to 0.45. World x 0.275 then maps to ((0.275 − 0.5)
        // / 0.45 + 0.5) × 1000 = 0, and 0.725 maps to 1000, so only world x 0.275–0.725 is on
        // screen.
        fun worldXToCanvas(worldXFrac: Float): Float =
            ((worldXFrac - 0.5f) / visibleWorldWidthFrac + 0.5f) * canvasWidth

        // The world band from y 0.17934783 to 0.85 fills the canvas height.
        fun worldYToCanvas(worldYFrac: Float): Float =
            (worldYFrac - 0.17934783f) / 0.6706522f * canvasHeight

        // Only scales, with no centre offset, because widths are relative sizes. It uses the same
        // divisor as worldXToCanvas, so a shape stays in proportion with the positions around it.
        fun worldWidthToCanvas(worldWidthFrac: Float): Float =
            worldWidthFrac / visibleWorldWidthFrac * canvasWidth

        // The vertical counterpart of worldWidthToCanvas. It shares the 0.6706522 band height with
        // worldYToCanvas, so vertical sizes match vertical positions.
        fun worldHeightToCanvas(worldHeightFrac: Float): Float =
            worldHeightFrac / 0.6706522f * canvasHeight

        // This is the top of the ground gradient drawn in the terrain stage and is also passed to
        // the campfire drawing. World y 0.63586956 gives (0.63586956 − 0.17934783) / 0.6706522 ≈
        // 0.681 of the canvas height, so about 1362 px on a 2000 px canvas.
        val groundY = worldYToCanvas(0.63586956f)
        val filledBackdropEarlyColor = config.stageEarlyBackdropColor
        // The backdrop is painted first on every frame and is never faded, so at stage 0 the
        // canvas shows only this colour plus whatever the final arch call draws.
        drawRect(
            color = filledBackdropEarlyColor,
            topLeft = Offset.Zero,
            size = Size(canvasWidth, canvasHeight)
        )
        // Below 0.001 the stage is treated as fully hidden, which skips all sky work while the
        // fade sits at or near zero.
        val showSkyStage = stage3Alpha > 0.001f
        if (showSkyStage) {
            // At or above 0.999 the sky is drawn straight onto the canvas, avoiding the cost of an
            // offscreen layer once the fade has finished.
            if (stage3Alpha >= 0.999f) {
                // World y 0 and 1 fall outside the visible band: on a 2000 px canvas they map to
                // about −535 px and +2447 px. Only the middle part of the sky gradient is
                // therefore ever visible.
                val skyTop = worldYToCanvas(0f)
                val skyBottom = worldYToCanvas(1f)
                val sky = timeVisual.skyStops
                drawRect(
                    brush = Brush.verticalGradient(
                        colorStops = sky.toTypedArray(),
                        startY = skyTop,
                        endY = skyBottom
                    ),
                    topLeft = Offset.Zero,
                    size = Size(canvasWidth, canvasHeight)
                )
                // The Milky Way band is drawn before stars, clouds and the celestial body, so
                // those all paint over it.
                if (timeVisual.showMilkyWay) {
                    drawFaintMilkyWayBand(
                        worldXToCanvas = ::worldXToCanvas,
                        worldYToCanvas = ::worldYToCanvas,
                        worldHeightToCanvas = ::worldHeightToCanvas
                    )
                }
                // These helper objects are built from the same inputs as the local mapping
                // functions, using visibleWorldWidthFrac and canvasWidth for x and config and
                // canvasHeight for y and heights.
                drawSceneStarfield(
                    timeVisual.starAlpha,
                    timeVisual.starColor,
                    WorldXToCanvas4(visibleWorldWidthFrac, canvasWidth),
                    WorldYToCanvas5(config, canvasHeight),
                    WorldHeightToCanvas6(config, canvasHeight)
                )
                drawSceneFlankClouds(
                    timeVisual.cloudAlpha,
                    timeVisual.cloudColor,
                    paint,
                    WorldXToCanvas7(visibleWorldWidthFrac, canvasWidth),
                    WorldYToCanvas8(config, canvasHeight),
                    WorldWidthToCanvas9(visibleWorldWidthFrac, canvasWidth),
                    WorldHeightToCanvas10(config, canvasHeight)
                )
                // The disc centre is fixed at world x 0.503125, near the horizontal middle. Both
                // radii are clamped to at least 1 px so a tiny canvas or a zero fraction still
                // yields a drawable disc and glow.
                drawSceneCelestialBody(
                    Offset(worldXToCanvas(0.503125f), worldYToCanvas(timeVisual.celestialCenterYFrac)),
                    worldHeightToCanvas(timeVisual.celestialDiscRadiusFrac).coerceAtLeast(1f),
                    worldHeightToCanvas(timeVisual.celestialGlowRadiusFrac).coerceAtLeast(1f),
                    timeVisual.celestialDiscColor,
                    timeVisual.celestialInnerGlowColor,
                    timeVisual.celestialMidGlowColor,
                    timeVisual.celestialOuterGlowColor,
                    timeVisual.isMoon
                )
            } else {
                // While the sky fades, its alpha goes on the layer paint rather than on each
                // shape. The whole group is composited once at that alpha, so overlapping pieces
                // such as clouds over the gradient do not show through one another the way
                // separately translucent shapes would.
                paint.alpha = stage3Alpha.coerceIn(0f, 1f)
                // The layer covers the full canvas size. Everything drawn until the matching
                // restore goes into it and is blended back with paint.alpha when restored.
                drawContext.canvas.saveLayer(
                    bounds = Rect(Offset.Zero, size),
                    paint = paint
                )
                // The drawing below repeats the opaque branch step for step, so any change to one
                // branch has to be copied into the other or the look will jump when the fade
                // reaches 0.999.
                try {
                    val skyTop = worldYToCanvas(0f)
                    val skyBottom = worldYToCanvas(1f)
                    val sky = timeVisual.skyStops
                    drawRect(
                        brush = Brush.verticalGradient(
                            colorStops = sky.toTypedArray(),
                            startY = skyTop,
                            endY = skyBottom
                        ),
                        topLeft = Offset.Zero,
                        size = Size(canvasWidth, canvasHeight)
                    )
                    if (timeVisual.showMilkyWay) {
                        drawFaintMilkyWayBand(
                            worldXToCanvas = ::worldXToCanvas,
                            worldYToCanvas = ::worldYToCanvas,
                            worldHeightToCanvas = ::worldHeightToCanvas
                        )
                    }
                    drawSceneStarfield(
                        timeVisual.starAlpha,
                        timeVisual.starColor,
                        WorldXToCanvas4(visibleWorldWidthFrac, canvasWidth),
                        WorldYToCanvas5(config, canvasHeight),
                        WorldHeightToCanvas6(config, canvasHeight)
                    )
                    drawSceneFlankClouds(
                        timeVisual.cloudAlpha,
                        timeVisual.cloudColor,
                        paint,
                        WorldXToCanvas7(visibleWorldWidthFrac, canvasWidth),
                        WorldYToCanvas8(config, canvasHeight),
                        WorldWidthToCanvas9(visibleWorldWidthFrac, canvasWidth),
                        WorldHeightToCanvas10(config, canvasHeight)
                    )
                    drawSceneCelestialBody(
                        Offset(worldXToCanvas(0.503125f), worldYToCanvas(timeVisual.celestialCenterYFrac)),
                        worldHeightToCanvas(timeVisual.celestialDiscRadiusFrac).coerceAtLeast(1f),
                        worldHeightToCanvas(timeVisual.celestialGlowRadiusFrac).coerceAtLeast(1f),
                        timeVisual.celestialDiscColor,
                        timeVisual.celestialInnerGlowColor,
                        timeVisual.celestialMidGlowColor,
                        timeVisual.celestialOuterGlowColor,
                        timeVisual.isMoon
                    )
                } finally {
                    // Runs even if a draw call throws, keeping each saveLayer paired with exactly
                    // one restore so later stages are not drawn into a stale layer.
                    drawContext.canvas.restore()
                }
            }
        }
        // Every dune and hill path is closed along this line. At world y 0.73913044 it sits about
        // 0.835 of the height down, below groundY, so the ground gradient drawn afterwards paints
        // over the lower part of the dunes.
        val horizonY = worldYToCanvas(0.73913044f)
        // World x −1 and 2 lie far outside the visible span for any ordinary aspect ratio. With
        // visibleWorldWidthFrac 0.45 on a 1000 px canvas they map to about −2833 px and 3833 px,
        // so the terrain edges never show.
        val terrainStartX = worldXToCanvas(-1f)
        val terrainEndX = worldXToCanvas(2f)
        // The same three-way choice as the sky stage: skip below 0.001, draw directly at 0.999 or
        // more, and use an alpha layer in between.
        val showTerrainStage = stage2Alpha > 0.001f
        if (showTerrainStage) {
            if (stage2Alpha >= 0.999f) {
                // The far dunes are drawn as four pieces in order: left shadow, left lit, right
                // lit, right shadow. Later pieces paint over earlier ones.
                val farDuneShadowPathLeft = Path().apply {
                    moveTo(terrainStartX, horizonY)
                    lineTo(terrainStartX, worldYToCanvas(0.4695652f))
                    cubicTo(
                        worldXToCanvas(0.1125f),
                        worldYToCanvas(0.45f),
                        worldXToCanvas(0.24375f),
                        worldYToCanvas(0.42608696f),
                        worldXToCanvas(0.33625f),
                        worldYToCanvas(0.41956523f)
                    )
                    // This curve runs from the ridge point at world x 0.33625 down to the horizon
                    // at 0.31125. farDuneLitPathLeft traces the same control points in reverse, so
                    // the shadow and lit faces share an exact edge with no gap.
                    cubicTo(
                        worldXToCanvas(0.32875f),
                        worldYToCanvas(0.4695652f),
                        worldXToCanvas(0.32f),
                        worldYToCanvas(0.5173913f),
                        worldXToCanvas(0.31125f),
                        horizonY
                    )
                    close()
                }
                drawPath(farDuneShadowPathLeft, timeVisual.farDuneShadow)

                // Starts at the left ridge shared with the shadow piece and descends to the dune
                // valley at world x 0.503125 before dropping to the horizon.
                val farDuneLitPathLeft = Path().apply {
                    moveTo(worldXToCanvas(0.33625f), worldYToCanvas(0.41956523f))
                    cubicTo(
                        worldXToCanvas(0.396875f),
                        worldYToCanvas(0.42826086f),
                        worldXToCanvas(0.455f),
                        worldYToCanvas(0.4478261f),
                        worldXToCanvas(0.503125f),
                        worldYToCanvas(0.46521738f)
                    )
                    lineTo(worldXToCanvas(0.503125f), horizonY)
                    lineTo(worldXToCanvas(0.31125f), horizonY)
                    cubicTo(
                        worldXToCanvas(0.32f),
                        worldYToCanvas(0.5173913f),
                        worldXToCanvas(0.32875f),
                        worldYToCanvas(0.4695652f),
                        worldXToCanvas(0.33625f),
                        worldYToCanvas(0.41956523f)
                    )
                    close()
                }
                drawPath(farDuneLitPathLeft, timeVisual.farDuneLit)

                // Begins at world x 0.490625 on the horizon, a little left of the 0.503125 valley,
                // so this piece slightly overlaps the left lit piece under the valley.
                val farDuneLitPathRight = Path().apply {
                    moveTo(worldXToCanvas(0.490625f), horizonY)
                    lineTo(worldXToCanvas(0.503125f), worldYToCanvas(0.46521738f))
                    cubicTo(
                        worldXToCanvas(0.55625f),
                        worldYToCanvas(0.4456522f),
                        worldXToCanvas(0.6175f),
                        worldYToCanvas(0.42173913f),
                        worldXToCanvas(0.67375f),
                        worldYToCanvas(0.4152174f)
                    )
                    // Mirrors the reverse curve used in farDuneShadowPathRight, giving the right
                    // lit and shadow faces a shared edge from the ridge at world x 0.67375 down to
                    // 0.69125.
                    cubicTo(
                        worldXToCanvas(0.68f),
                        worldYToCanvas(0.46521738f),
                        worldXToCanvas(0.68625f),
                        worldYToCanvas(0.5195652f),
                        worldXToCanvas(0.69125f),
                        horizonY
                    )
                    close()
                }
                drawPath(farDuneLitPathRight, timeVisual.farDuneLit)

                val farDuneShadowPathRight = Path().apply {
                    moveTo(worldXToCanvas(0.67375f), worldYToCanvas(0.4152174f))
                    cubicTo(
                        worldXToCanvas(0.75625f),
                        worldYToCanvas(0.42826086f),
                        worldXToCanvas(0.8625f),
                        worldYToCanvas(0.45217392f),
                        terrainEndX,
                        worldYToCanvas(0.47391304f)
                    )
                    lineTo(terrainEndX, horizonY)
                    lineTo(worldXToCanvas(0.69125f), horizonY)
                    cubicTo(
                        worldXToCanvas(0.68625f),
                        worldYToCanvas(0.5195652f),
                        worldXToCanvas(0.68f),
                        worldYToCanvas(0.46521738f),
                        worldXToCanvas(0.67375f),
                        worldYToCanvas(0.4152174f)
                    )
                    close()
                }
                drawPath(farDuneShadowPathRight, timeVisual.farDuneShadow)

                // Despite its name, this fill spans the full terrain width from terrainStartX to
                // terrainEndX as the mid-dune band, and it covers the lower parts of the far
                // dunes.
                val midDuneLitPathLeft = Path().apply {
                    moveTo(terrainStartX, horizonY)
                    lineTo(terrainStartX, worldYToCanvas(0.51521736f))
                    cubicTo(
                        worldXToCanvas(0.15f),
                        worldYToCanvas(0.49130434f),
                        worldXToCanvas(0.2875f),
                        worldYToCanvas(0.51521736f),
                        worldXToCanvas(0.4625f),
                        worldYToCanvas(0.50652176f)
                    )
                    cubicTo(
                        worldXToCanvas(0.6125f),
                        worldYToCanvas(0.4978261f),
                        worldXToCanvas(0.78125f),
                        worldYToCanvas(0.4826087f),
                        terrainEndX,
                        worldYToCanvas(0.51086956f)
                    )
                    lineTo(terrainEndX, horizonY)
                    close()
                }
                drawPath(midDuneLitPathLeft, timeVisual.midDuneLit)

                // A wedge shaded onto the mid dune, closed by a straight line back along world y
                // 0.56956524.
                val midDuneShadowPathLeft = Path().apply {
                    moveTo(worldXToCanvas(0.2f), worldYToCanvas(0.5f))
                    cubicTo(
                        worldXToCanvas(0.26875f),
                        worldYToCanvas(0.50652176f),
                        worldXToCanvas(0.334375f),
                        worldYToCanvas(0.5173913f),
                        worldXToCanvas(0.3875f),
                        worldYToCanvas(0.56956524f)
                    )
                    lineTo(worldXToCanvas(0.175f), worldYToCanvas(0.56956524f))
                    close()
                }
                // The shadow colour's alpha is replaced with 0.72 so the lit mid dune stays partly
                // visible under it, whatever alpha the time-of-day colour had.
                drawPath(
                    path = midDuneShadowPathLeft,
                    color = timeVisual.midDuneShadow.copy(alpha = 0.72f)
                )

                val midDuneShadowPathRight = Path().apply {
                    moveTo(worldXToCanvas(0.7375f), worldYToCanvas(0.4902174f))
                    cubicTo(
                        worldXToCanvas(0.803125f),
                        worldYToCanvas(0.4978261f),
                        worldXToCanvas(0.86875f),
                        worldYToCanvas(0.51521736f),
                        worldXToCanvas(0.93125f),
                        worldYToCanvas(0.56956524f)
                    )
                    lineTo(worldXToCanvas(0.7f), worldYToCanvas(0.56956524f))
                    close()
                }
                drawPath(
                    path = midDuneShadowPathRight,
                    color = timeVisual.midDuneShadow.copy(alpha = 0.72f)
                )

                // The nearest hill band, again spanning the full terrain width and painted over
                // both dune layers.
                val closePath = Path().apply {
                    moveTo(terrainStartX, horizonY)
                    lineTo(terrainStartX, worldYToCanvas(0.5804348f))
                    cubicTo(
                        worldXToCanvas(0.175f),
                        worldYToCanvas(0.5586957f),
                        worldXToCanvas(0.3625f),
                        worldYToCanvas(0.5869565f),
                        worldXToCanvas(0.509375f),
                        worldYToCanvas(0.5782609f)
                    )
                    cubicTo(
                        worldXToCanvas(0.675f),
                        worldYToCanvas(0.5673913f),
                        worldXToCanvas(0.84375f),
                        worldYToCanvas(0.58913046f),
                        terrainEndX,
                        worldYToCanvas(0.5782609f)
                    )
                    lineTo(terrainEndX, horizonY)
                    close()
                }
                drawPath(closePath, timeVisual.hills)
                // The glow band covers world y 0.58913046 to 0.6391304, which is about 0.611 to
                // 0.685 of the canvas height, straddling groundY.
                val horizonGlowStartY = worldYToCanvas(0.58913046f)
                val horizonGlowEndY = worldYToCanvas(0.6391304f)
                // The stops fade in from transparent, peak at 0.34 alpha 45% of the way down, ease
                // to 0.24 and fade out again, so the band has no hard top or bottom edge. Its
                // height is clamped to at least 1 px.
                drawRect(
                    brush = Brush.verticalGradient(
                        colorStops = arrayOf(
                            0f to Color.Transparent,
                            0.45f to timeVisual.horizon.copy(alpha = 0.34f),
                            0.8f to timeVisual.horizon.copy(alpha = 0.24f),
                            1f to Color.Transparent
                        ),
                        startY = horizonGlowStartY,
                        endY = horizonGlowEndY
                    ),
                    topLeft = Offset(0f, horizonGlowStartY),
                    size = Size(canvasWidth, (horizonGlowEndY - horizonGlowStartY).coerceAtLeast(1f))
                )
                // The ground runs from groundY to the canvas bottom. The height is clamped at zero
                // so a groundY below the canvas cannot produce a negative size.
                drawRect(
                    brush = Brush.verticalGradient(
                        colors = listOf(timeVisual.groundTop, timeVisual.groundBottom),
                        startY = groundY,
                        endY = canvasHeight
                    ),
                    topLeft = Offset(0f, groundY),
                    size = Size(canvasWidth, (canvasHeight - groundY).coerceAtLeast(0f))
                )
                // The grass tint comes from blendColor applied to the ground's bottom colour and
                // the bark colour with 0.32 as the blend argument, so the tufts follow the time of
                // day.
                val grassAccentColor = blendColor(
                    timeVisual.groundBottom,
                    timeVisual.treeBarkColor,
                    0.32f
                )
                // The positions are given on a 1600 × 920 grid and divided down to world
                // fractions. Example: 432 / 1600 = 0.27 and 642 / 920 ≈ 0.698, which maps to about
                // 0.773 of the canvas height. With visibleWorldWidthFrac 0.45 that x lands just
                // off the left edge.
                listOf(
                    432f to 642f,
                    598f to 624f,
                    995f to 630f,
                    1185f to 644f,
                ).forEach { (x, y) ->
                    drawSavannaGrassAccent(
                        centerX = worldXToCanvas(x / 1600f),
                        bottomY = worldYToCanvas(y / 920f),
                        width = worldWidthToCanvas(0.0175f),
                        height = worldHeightToCanvas(0.019565217f),
                        color = grassAccentColor
                    )
                }
            } else {
                // The fading terrain branch uses the same shared-paint layer as the sky, so the
                // dunes, hills, glow and ground fade as one picture. Its contents must stay
                // identical to the opaque branch above.
                paint.alpha = stage2Alpha.coerceIn(0f, 1f)
                drawContext.canvas.saveLayer(
                    bounds = Rect(Offset.Zero, size),
                    paint = paint
                )
                try {
                    val farDuneShadowPathLeft = Path().apply {
                        moveTo(terrainStartX, horizonY)
                        lineTo(terrainStartX, worldYToCanvas(0.4695652f))
                        cubicTo(
                            worldXToCanvas(0.1125f),
                            worldYToCanvas(0.45f),
                            worldXToCanvas(0.24375f),
                            worldYToCanvas(0.42608696f),
                            worldXToCanvas(0.33625f),
                            worldYToCanvas(0.41956523f)
                        )
                        cubicTo(
                            worldXToCanvas(0.32875f),
                            worldYToCanvas(0.4695652f),
                            worldXToCanvas(0.32f),
                            worldYToCanvas(0.5173913f),
                            worldXToCanvas(0.31125f),
                            horizonY
                        )
                        close()
                    }
                    drawPath(farDuneShadowPathLeft, timeVisual.farDuneShadow)

                    val farDuneLitPathLeft = Path().apply {
                        moveTo(worldXToCanvas(0.33625f), worldYToCanvas(0.41956523f))
                        cubicTo(
                            worldXToCanvas(0.396875f),
                            worldYToCanvas(0.42826086f),
                            worldXToCanvas(0.455f),
                            worldYToCanvas(0.4478261f),
                            worldXToCanvas(0.503125f),
                            worldYToCanvas(0.46521738f)
                        )
                        lineTo(worldXToCanvas(0.503125f), horizonY)
                        lineTo(worldXToCanvas(0.31125f), horizonY)
                        cubicTo(
                            worldXToCanvas(0.32f),
                            worldYToCanvas(0.5173913f),
                            worldXToCanvas(0.32875f),
                            worldYToCanvas(0.4695652f),
                            worldXToCanvas(0.33625f),
                            worldYToCanvas(0.41956523f)
                        )
                        close()
                    }
                    drawPath(farDuneLitPathLeft, timeVisual.farDuneLit)

                    val farDuneLitPathRight = Path().apply {
                        moveTo(worldXToCanvas(0.490625f), horizonY)
                        lineTo(worldXToCanvas(0.503125f), worldYToCanvas(0.46521738f))
                        cubicTo(
                            worldXToCanvas(0.55625f),
                            worldYToCanvas(0.4456522f),
                            worldXToCanvas(0.6175f),
                            worldYToCanvas(0.42173913f),
                            worldXToCanvas(0.67375f),
                            worldYToCanvas(0.4152174f)
                        )
                        cubicTo(
                            worldXToCanvas(0.68f),
                            worldYToCanvas(0.46521738f),
                            worldXToCanvas(0.68625f),
                            worldYToCanvas(0.5195652f),
                            worldXToCanvas(0.69125f),
                            horizonY
                        )
                        close()
                    }
                    drawPath(farDuneLitPathRight, timeVisual.farDuneLit)

                    val farDuneShadowPathRight = Path().apply {
                        moveTo(worldXToCanvas(0.67375f), worldYToCanvas(0.4152174f))
                        cubicTo(
                            worldXToCanvas(0.75625f),
                            worldYToCanvas(0.42826086f),
                            worldXToCanvas(0.8625f),
                            worldYToCanvas(0.45217392f),
                            terrainEndX,
                            worldYToCanvas(0.47391304f)
                        )
                        lineTo(terrainEndX, horizonY)
                        lineTo(worldXToCanvas(0.69125f), horizonY)
                        cubicTo(
                            worldXToCanvas(0.68625f),
                            worldYToCanvas(0.5195652f),
                            worldXToCanvas(0.68f),
                            worldYToCanvas(0.46521738f),
                            worldXToCanvas(0.67375f),
                            worldYToCanvas(0.4152174f)
                        )
                        close()
                    }
                    drawPath(farDuneShadowPathRight, timeVisual.farDuneShadow)

                    val midDuneLitPathLeft = Path().apply {
                        moveTo(terrainStartX, horizonY)
                        lineTo(terrainStartX, worldYToCanvas(0.51521736f))
                        cubicTo(
                            worldXToCanvas(0.15f),
                            worldYToCanvas(0.49130434f),
                            worldXToCanvas(0.2875f),
                            worldYToCanvas(0.51521736f),
                            worldXToCanvas(0.4625f),
                            worldYToCanvas(0.50652176f)
                        )
                        cubicTo(
                            worldXToCanvas(0.6125f),
                            worldYToCanvas(0.4978261f),
                            worldXToCanvas(0.78125f),
                            worldYToCanvas(0.4826087f),
                            terrainEndX,
                            worldYToCanvas(0.51086956f)
                        )
                        lineTo(terrainEndX, horizonY)
                        close()
                    }
                    drawPath(midDuneLitPathLeft, timeVisual.midDuneLit)

                    val midDuneShadowPathLeft = Path().apply {
                        moveTo(worldXToCanvas(0.2f), worldYToCanvas(0.5f))
                        cubicTo(
                            worldXToCanvas(0.26875f),
                            worldYToCanvas(0.50652176f),
                            worldXToCanvas(0.334375f),
                            worldYToCanvas(0.5173913f),
                            worldXToCanvas(0.3875f),
                            worldYToCanvas(0.56956524f)
                        )
                        lineTo(worldXToCanvas(0.175f), worldYToCanvas(0.56956524f))
                        close()
                    }
                    drawPath(
                        path = midDuneShadowPathLeft,
                        color = timeVisual.midDuneShadow.copy(alpha = 0.72f)
                    )

                    val midDuneShadowPathRight = Path().apply {
                        moveTo(worldXToCanvas(0.7375f), worldYToCanvas(0.4902174f))
                        cubicTo(
                            worldXToCanvas(0.803125f),
                            worldYToCanvas(0.4978261f),
                            worldXToCanvas(0.86875f),
                            worldYToCanvas(0.51521736f),
                            worldXToCanvas(0.93125f),
                            worldYToCanvas(0.56956524f)
                        )
                        lineTo(worldXToCanvas(0.7f), worldYToCanvas(0.56956524f))
                        close()
                    }
                    drawPath(
                        path = midDuneShadowPathRight,
                        color = timeVisual.midDuneShadow.copy(alpha = 0.72f)
                    )

                    val closePath = Path().apply {
                        moveTo(terrainStartX, horizonY)
                        lineTo(terrainStartX, worldYToCanvas(0.5804348f))
                        cubicTo(
                            worldXToCanvas(0.175f),
                            worldYToCanvas(0.5586957f),
                            worldXToCanvas(0.3625f),
                            worldYToCanvas(0.5869565f),
                            worldXToCanvas(0.509375f),
                            worldYToCanvas(0.5782609f)
                        )
                        cubicTo(
                            worldXToCanvas(0.675f),
                            worldYToCanvas(0.5673913f),
                            worldXToCanvas(0.84375f),
                            worldYToCanvas(0.58913046f),
                            terrainEndX,
                            worldYToCanvas(0.5782609f)
                        )
                        lineTo(terrainEndX, horizonY)
                        close()
                    }
                    drawPath(closePath, timeVisual.hills)
                    val horizonGlowStartY = worldYToCanvas(0.58913046f)
                    val horizonGlowEndY = worldYToCanvas(0.6391304f)
                    drawRect(
                        brush = Brush.verticalGradient(
                            colorStops = arrayOf(
                                0f to Color.Transparent,
                                0.45f to timeVisual.horizon.copy(alpha = 0.34f),
                                0.8f to timeVisual.horizon.copy(alpha = 0.24f),
                                1f to Color.Transparent
                            ),
                            startY = horizonGlowStartY,
                            endY = horizonGlowEndY
                        ),
                        topLeft = Offset(0f, horizonGlowStartY),
                        size = Size(
                            canvasWidth,
                            (horizonGlowEndY - horizonGlowStartY).coerceAtLeast(1f)
                        )
                    )
                    drawRect(
                        brush = Brush.verticalGradient(
                            colors = listOf(timeVisual.groundTop, timeVisual.groundBottom),
                            startY = groundY,
                            endY = canvasHeight
                        ),
                        topLeft = Offset(0f, groundY),
                        size = Size(canvasWidth, (canvasHeight - groundY).coerceAtLeast(0f))
                    )
                    val grassAccentColor = blendColor(
                        timeVisual.groundBottom,
                        timeVisual.treeBarkColor,
                        0.32f
                    )
                    listOf(
                        432f to 642f,
                        598f to 624f,
                        995f to 630f,
                        1185f to 644f,
                    ).forEach { (x, y) ->
                        drawSavannaGrassAccent(
                            centerX = worldXToCanvas(x / 1600f),
                            bottomY = worldYToCanvas(y / 920f),
                            width = worldWidthToCanvas(0.0175f),
                            height = worldHeightToCanvas(0.019565217f),
                            color = grassAccentColor
                        )
                    }
                } finally {
                    drawContext.canvas.restore()
                }
            }
        }

        // Stage 4 holds the right-hand baobab and acacia. They are drawn after the terrain, so
        // their trunks and ground shadows sit on top of the dunes and ground.
        val showRightTreesStage = stage4Alpha > 0.001f
        if (showRightTreesStage) {
            if (stage4Alpha >= 0.999f) {
                // On a portrait canvas where the visible world span is 0.275–0.725, the baobab at
                // world x 0.6925 is on screen but the acacia at 0.8675 is off the right edge.
                // Wider canvases widen the span and bring the acacia in.
                drawRealisticBaobabTree(
                    centerX = worldXToCanvas(0.6925f),
                    bottomY = worldYToCanvas(0.71086955f),
                    width = worldWidthToCanvas(0.11625f),
                    height = worldHeightToCanvas(0.24565217f),
                    barkColor = timeVisual.treeBarkColor,
                    barkHighlight = timeVisual.treeBarkHighlight,
                    foliageMain = timeVisual.treeFoliageMain,
                    foliageHighlight = timeVisual.treeFoliageHighlight,
                    foliageDeep = timeVisual.treeFoliageDeep
                )
                drawRealisticAcaciaTree(
                    centerX = worldXToCanvas(0.8675f),
                    bottomY = worldYToCanvas(0.6913043f),
                    width = worldWidthToCanvas(0.0975f),
                    height = worldHeightToCanvas(0.15869565f),
                    barkColor = timeVisual.treeBarkColor,
                    barkHighlight = timeVisual.treeBarkHighlight,
                    foliageMain = timeVisual.treeFoliageMain,
                    foliageHighlight = timeVisual.treeFoliageHighlight,
                    foliageDeep = timeVisual.treeFoliageDeep
                )
            } else {
                // The two right-hand trees overlap their own branches and foliage layers. Fading
                // them through one layer keeps those overlaps from showing as darker seams.
                paint.alpha = stage4Alpha.coerceIn(0f, 1f)
                drawContext.canvas.saveLayer(
                    bounds = Rect(Offset.Zero, size),
                    paint = paint
                )
                try {
                    drawRealisticBaobabTree(
                        centerX = worldXToCanvas(0.6925f),
                        bottomY = worldYToCanvas(0.71086955f),
                        width = worldWidthToCanvas(0.11625f),
                        height = worldHeightToCanvas(0.24565217f),
                        barkColor = timeVisual.treeBarkColor,
                        barkHighlight = timeVisual.treeBarkHighlight,
                        foliageMain = timeVisual.treeFoliageMain,
                        foliageHighlight = timeVisual.treeFoliageHighlight,
                        foliageDeep = timeVisual.treeFoliageDeep
                    )
                    drawRealisticAcaciaTree(
                        centerX = worldXToCanvas(0.8675f),
                        bottomY = worldYToCanvas(0.6913043f),
                        width = worldWidthToCanvas(0.0975f),
                        height = worldHeightToCanvas(0.15869565f),
                        barkColor = timeVisual.treeBarkColor,
                        barkHighlight = timeVisual.treeBarkHighlight,
                        foliageMain = timeVisual.treeFoliageMain,
                        foliageHighlight = timeVisual.treeFoliageHighlight,
                        foliageDeep = timeVisual.treeFoliageDeep
                    )
                } finally {
                    drawContext.canvas.restore()
                }
            }
        }

        // Stage 5 holds the two left-hand acacias. They are painted after the right-hand trees,
        // but the shapes do not overlap at these positions.
        val showLeftTreesStage = stage5Alpha > 0.001f
        if (showLeftTreesStage) {
            if (stage5Alpha >= 0.999f) {
                // World x 0.145 lies left of the 0.275 edge of a portrait view, so this acacia
                // appears only on wider canvases. The acacia at 0.30875 is visible in both cases.
                drawRealisticAcaciaTree(
                    centerX = worldXToCanvas(0.145f),
                    bottomY = worldYToCanvas(0.6869565f),
                    width = worldWidthToCanvas(0.0925f),
                    height = worldHeightToCanvas(0.14782609f),
                    barkColor = timeVisual.treeBarkColor,
                    barkHighlight = timeVisual.treeBarkHighlight,
                    foliageMain = timeVisual.treeFoliageMain,
                    foliageHighlight = timeVisual.treeFoliageHighlight,
                    foliageDeep = timeVisual.treeFoliageDeep
                )
                drawRealisticAcaciaTree(
                    centerX = worldXToCanvas(0.30875f),
                    bottomY = worldYToCanvas(0.7152174f),
                    width = worldWidthToCanvas(0.1425f),
                    height = worldHeightToCanvas(0.22608696f),
                    barkColor = timeVisual.treeBarkColor,
                    barkHighlight = timeVisual.treeBarkHighlight,
                    foliageMain = timeVisual.treeFoliageMain,
                    foliageHighlight = timeVisual.treeFoliageHighlight,
                    foliageDeep = timeVisual.treeFoliageDeep
                )
            } else {
                paint.alpha = stage5Alpha.coerceIn(0f, 1f)
                drawContext.canvas.saveLayer(
                    bounds = Rect(Offset.Zero, size),
                    paint = paint
                )
                try {
                    drawRealisticAcaciaTree(
                        centerX = worldXToCanvas(0.145f),
                        bottomY = worldYToCanvas(0.6869565f),
                        width = worldWidthToCanvas(0.0925f),
                        height = worldHeightToCanvas(0.14782609f),
                        barkColor = timeVisual.treeBarkColor,
                        barkHighlight = timeVisual.treeBarkHighlight,
                        foliageMain = timeVisual.treeFoliageMain,
                        foliageHighlight = timeVisual.treeFoliageHighlight,
                        foliageDeep = timeVisual.treeFoliageDeep
                    )
                    drawRealisticAcaciaTree(
                        centerX = worldXToCanvas(0.30875f),
                        bottomY = worldYToCanvas(0.7152174f),
                        width = worldWidthToCanvas(0.1425f),
                        height = worldHeightToCanvas(0.22608696f),
                        barkColor = timeVisual.treeBarkColor,
                        barkHighlight = timeVisual.treeBarkHighlight,
                        foliageMain = timeVisual.treeFoliageMain,
                        foliageHighlight = timeVisual.treeFoliageHighlight,
                        foliageDeep = timeVisual.treeFoliageDeep
                    )
                } finally {
                    drawContext.canvas.restore()
                }
            }
        }

        // Painted last and outside any stage branch, so the arch and campfire sit above every
        // other layer. The call receives its own alphas and the shared paint, and handles its own
        // fading.
        drawCanonicalArchAndCampfire(
            stageCreamAlpha,
            stage1Alpha,
            groundY,
            config.archFillColor,
            paint,
            shadowBitmap,
            flameBitmap,
            logsBitmap,
            stonesBitmap
        )
    }
}

/**
 * Builds a faint diagonal band out of two overlapping translucent paths plus a fixed scatter of
 * dots. Positions go through the caller's mapping functions, so the band follows the same
 * aspect-dependent view as the rest of the sky.
 */
private fun DrawScope.drawFaintMilkyWayBand(
    worldXToCanvas: (Float) -> Float,
    worldYToCanvas: (Float) -> Float,
    worldHeightToCanvas: (Float) -> Float
) {
    // A single hard-coded colour is used for all time-of-day variants. Only the callers'
    // showMilkyWay flag decides whether the band appears.
    val bandColor = Color(0xFFAEB9E8)
    // The outer band rises from world x 0.075 on the left to 0.9625 on the right. Its upper and
    // lower edges are separate curves joined by a vertical segment at the right end and by close()
    // at the left.
    val bandOuter = Path().apply {
        moveTo(worldXToCanvas(0.075f), worldYToCanvas(0.16304348f))
        cubicTo(
            worldXToCanvas(0.35f),
            worldYToCanvas(0.20108695f),
            worldXToCanvas(0.6375f),
            worldYToCanvas(0.26630434f),
            worldXToCanvas(0.9625f),
            worldYToCanvas(0.39130434f)
        )
        lineTo(worldXToCanvas(0.9625f), worldYToCanvas(0.4673913f))
        cubicTo(
            worldXToCanvas(0.6125f),
            worldYToCanvas(0.3423913f),
            worldXToCanvas(0.325f),
            worldYToCanvas(0.2771739f),
            worldXToCanvas(0.075f),
            worldYToCanvas(0.23369566f)
        )
        close()
    }
    // Both band paths use 0.14 alpha. Where the inner band overlaps the outer one, coverage
    // compounds to 1 − 0.86² ≈ 0.26, so the core reads brighter than the edges.
    drawPath(path = bandOuter, color = bandColor.copy(alpha = 0.14f))

    // The inner band is a thinner strip lying inside the outer one, inset slightly at both ends.
    val bandInner = Path().apply {
        moveTo(worldXToCanvas(0.0875f), worldYToCanvas(0.18478261f))
        cubicTo(
            worldXToCanvas(0.35f),
            worldYToCanvas(0.22391304f),
            worldXToCanvas(0.6375f),
            worldYToCanvas(0.28913045f),
            worldXToCanvas(0.95f),
            worldYToCanvas(0.41304347f)
        )
        lineTo(worldXToCanvas(0.95f), worldYToCanvas(0.44347826f))
        cubicTo(
            worldXToCanvas(0.625f),
            worldYToCanvas(0.3195652f),
            worldXToCanvas(0.3375f),
            worldYToCanvas(0.25434783f),
            worldXToCanvas(0.0875f),
            worldYToCanvas(0.21086957f)
        )
        close()
    }
    drawPath(path = bandInner, color = bandColor.copy(alpha = 0.14f))

    // The base dot radius is clamped to at least 1 px so dots stay visible on short canvases.
    val dustRadius = worldHeightToCanvas(0.0013043479f).coerceAtLeast(1f)
    // The 72 dots are placed by arithmetic on the index alone, with no random source, so the
    // pattern is identical on every frame and does not flicker during recomposition or fades.
    repeat(72) { index ->
        val along = index / 71f
        // along runs from 0 to 1 in 71 steps, spreading the dots from world x 0.08 to 0.96.
        val xInset = 0.08f + along * 0.88f
        // A quadratic path on the 920-high grid that curves downward like the band. At along 0 it
        // gives 182 / 920 ≈ 0.198, and at along 1 it gives (182 + 110 + 105) / 920 ≈ 0.432.
        val yInset = (182f + along * 110f + (along * along) * 105f) / 920f
        // The modulo gives each dot a repeatable jitter. swirlX ranges over ±9 × 0.0025 = ±0.0225
        // and swirlY over ±7 × 0.0042 ≈ ±0.029. Example: index 1 gives (73 % 19 − 9) × 0.0025 =
        // 0.0175 and (41 % 15 − 7) × 0.0042 = 0.0168.
        val swirlX = ((index * 73) % 19 - 9) * 0.0025f
        val swirlY = ((index * 41) % 15 - 7) * 0.0042f
        val x = worldXToCanvas(xInset + swirlX)
        val y = worldYToCanvas(yInset + swirlY)
        // (index × 29) % 10 picks one of ten brightness steps, so alpha ranges from 0.22 to 0.508.
        // Index 1 gets 9 × 0.032 + 0.22 = 0.508.
        val alpha = 0.22f + (index * 29 % 10) * 0.032f
        // index % 3 cycles the radius through 0.7, 1.05 and 1.4 times dustRadius.
        drawCircle(
            color = bandColor.copy(alpha = alpha),
            radius = dustRadius * (0.7f + (index % 3) * 0.35f),
            center = Offset(x, y)
        )
    }
}

/**
 * Fills a curved ribbon whose half-width narrows linearly from startRadius at start to endRadius
 * at end, following a quadratic curve through control. The acacia and baobab drawers use it for
 * every branch and twig.
 */
private fun DrawScope.drawTaperedLimb(
    start: Offset,
    control: Offset,
    end: Offset,
    startRadius: Float,
    endRadius: Float,
    color: Color
) {
    val dx = end.x - start.x
    val dy = end.y - start.y
    // Clamping the chord length to at least 1 avoids dividing by zero when start and end coincide.
    // In that case the normal collapses toward zero and the ribbon degenerates rather than
    // producing NaN.
    val len = kotlin.math.sqrt(dx * dx + dy * dy).coerceAtLeast(1f)
    // The unit normal comes from the straight chord from start to end, not from the curve's
    // tangent. A strongly bent control point therefore makes the ribbon look thinner where the
    // curve turns away from the chord. Example: start (0, 0) and end (0, −10) give nx = 1 and ny =
    // 0, so the edges are offset sideways along x.
    val nx = -dy / len
    val ny = dx / len
    val ribbon = Path().apply {
        moveTo(start.x + nx * startRadius, start.y + ny * startRadius)
        // The control point is pushed out by the mean of the two radii, so the offset edge bends
        // roughly parallel to the centre curve.
        quadraticBezierTo(
            control.x + nx * (startRadius + endRadius) * 0.5f,
            control.y + ny * (startRadius + endRadius) * 0.5f,
            end.x + nx * endRadius,
            end.y + ny * endRadius
        )
        // The straight cap across the end joins the two sides. The return side then runs back
        // along the opposite offset to the start, and close() adds the flat cap there.
        lineTo(end.x - nx * endRadius, end.y - ny * endRadius)
        quadraticBezierTo(
            control.x - nx * (startRadius + endRadius) * 0.5f,
            control.y - ny * (startRadius + endRadius) * 0.5f,
            start.x - nx * startRadius,
            start.y - ny * startRadius
        )
        close()
    }
    drawPath(path = ribbon, color = color)
}

/**
 * Stacks three lobed silhouettes to fake volume: a deep shadow shape offset downward, the main
 * shape, and a smaller highlight shifted up and left. Later layers paint over earlier ones.
 */
private fun DrawScope.drawOrganicFoliageCloud(
    center: Offset,
    width: Float,
    height: Float,
    mainColor: Color,
    highlightColor: Color,
    deepColor: Color,
    lobeSeed: Int = 0,
) {
    // Nine bumps per silhouette. buildLobePath draws lobes + 1 points along the top edge, so this
    // count sets how lumpy every foliage cloud looks.
    val lobes = 9
    // The shadow silhouette is 98% as wide and 92% as tall as the main one and sits 8% of the
    // height lower, so only a rim shows below the main fill.
    drawPath(
        path = buildLobePath(
            lobes = lobes,
            lobeSeed = lobeSeed,
            cx = center.x,
            cy = center.y + height * 0.08f,
            w = width * 0.98f,
            h = height * 0.92f,
            flatBottom = true
        ),
        color = deepColor
    )
    // The same lobeSeed is used for all three layers, so their wobble patterns line up and the
    // layers read as one clump rather than three unrelated blobs.
    drawPath(
        path = buildLobePath(
            lobes = lobes,
            lobeSeed = lobeSeed,
            cx = center.x,
            cy = center.y,
            w = width,
            h = height,
            flatBottom = true
        ),
        color = mainColor
    )
    // The highlight is 84% × 62% of the main size, moved left by 4% of the width and up by 14% of
    // the height, which leaves main colour showing along the right and bottom.
    drawPath(
        path = buildLobePath(
            lobes = lobes,
            lobeSeed = lobeSeed,
            cx = center.x - width * 0.04f,
            cy = center.y - height * 0.14f,
            w = width * 0.84f,
            h = height * 0.62f,
            flatBottom = true
        ),
        color = highlightColor
    )
}

/**
 * Returns a closed blob around (cx, cy) with overall size w × h. The wobble comes only from sine
 * of the lobe index and lobeSeed, so the same arguments always produce the same outline.
 */
private fun buildLobePath(
    lobes: Int,
    lobeSeed: Int,
    cx: Float,
    cy: Float,
    w: Float,
    h: Float,
    flatBottom: Boolean,
): Path {
    return Path().apply {
        val rx = w * 0.5f
        val ry = h * 0.5f
        if (flatBottom) {
            // The start point is the left end of the flattened base, 0.35 × ry below centre. The
            // final quadratic curve returns to this same point.
            moveTo(cx - rx, cy + ry * 0.35f)
            // Uses lobes + 1 points so both ends of the arc are included, sweeping from angle π on
            // the left to 0 on the right. With 9 lobes, t steps by 1/9.
            repeat(lobes + 1) { i ->
                val t = i / lobes.toFloat()
                val angle = PI - t * PI
                // The radius multiplier swings between 0.63 and 1.07. Example: i = 0 with seed 0
                // gives sin(0) = 0, so 0.85. The points are joined by straight lineTo segments, so
                // lobes are polygonal at small sizes.
                val wobble = (0.85f + 0.22f * sin(i * 2.1 + lobeSeed).toFloat())
                val px = cx + (wobble * (rx * cos(angle))).toFloat()
                // Each point is lowered by 0.2 × ry, so the arc's ends sit 0.2 × ry below centre.
                // The base curve then dips to the 0.35 level.
                val py = cy - (wobble * (ry * sin(angle))).toFloat() + ry * 0.2f
                lineTo(px, py)
            }
            // The base is a single quadratic with its control at 0.55 × ry below centre, giving a
            // shallow convex underside from the last arc point back to the start.
            quadraticBezierTo(
                cx,
                cy + ry * 0.55f,
                cx - rx,
                cy + ry * 0.35f
            )
        } else {
            // The closed variant walks the full ellipse in lobes equal arcs. Each arc's end points
            // sit on an ellipse scaled by 0.88, and a bulging control point rounds the arc
            // outward.
            repeat(lobes) { i ->
                val a0 = (i / lobes.toFloat()) * 2.0 * PI
                val a1 = ((i + 1) / lobes.toFloat()) * 2.0 * PI
                val mid = (a0 + a1) * 0.5
                // abs() keeps the multiplier between 0.82 and 1.07. Times 1.15 this puts each
                // control point at 0.943–1.23 of the radius, always outside the 0.88 end points,
                // so every lobe bulges outward.
                val wobble = (0.82f + 0.25f * abs(sin(i * 1.9 + lobeSeed).toFloat()))
                val startX = cx + (cos(a0) * rx * 0.88f).toFloat()
                val startY = cy + (sin(a0) * ry * 0.88f).toFloat()
                val controlX = cx + (wobble * (rx * cos(mid)) * 1.15f).toFloat()
                val controlY = cy + (wobble * (ry * sin(mid)) * 1.15f).toFloat()
                val endX = cx + (cos(a1) * rx * 0.88f).toFloat()
                val endY = cy + (sin(a1) * ry * 0.88f).toFloat()
                // Only the first arc needs moveTo, because each later arc starts where the
                // previous one ended.
                if (i == 0) moveTo(startX, startY)
                quadraticBezierTo(controlX, controlY, endX, endY)
            }
        }
        close()
    }
}

/**
 * Draws a flat-topped acacia from bottomY upward within width × height: ground shadow, trunk, a
 * right-hand sheen, five tapered limbs, then three foliage clouds whose centres lie between 73%
 * and 84% of the height.
 */
private fun DrawScope.drawRealisticAcaciaTree(
    centerX: Float,
    bottomY: Float,
    width: Float,
    height: Float,
    barkColor: Color,
    barkHighlight: Color,
    foliageMain: Color,
    foliageHighlight: Color,
    foliageDeep: Color,
) {
    // The shadow is drawn first so the trunk covers its centre. Its size follows width only, at
    // 0.36 × width and 0.068 × width.
    drawPropGroundShadow(centerX, bottomY, width * 0.36f, width * 0.068f)
    // The trunk rises 45% of the height to collarY, where the limbs fork.
    val trunkHeight = height * 0.45f
    val collarY = bottomY - trunkHeight
    // The minimum widths of 3.5 px and 2.2 px keep small acacias from getting hair-thin trunks.
    // Example: width 100 gives 3.2, which is raised to 3.5.
    val trunkBottomW = (width * 0.032f).coerceAtLeast(3.5f)
    val forkW = (width * 0.017f).coerceAtLeast(2.2f)
    val trunkPath = Path().apply {
        moveTo(centerX - trunkBottomW * 1.35f, bottomY)
        cubicTo(
            centerX - trunkBottomW * 0.7f,
            bottomY - height * 0.14f,
            centerX - forkW * 0.9f,
            bottomY - height * 0.30f,
            centerX - forkW,
            collarY
        )
        lineTo(centerX + forkW, collarY)
        cubicTo(
            centerX + forkW * 1.1f,
            bottomY - height * 0.30f,
            centerX + trunkBottomW * 0.9f,
            bottomY - height * 0.14f,
            centerX + trunkBottomW * 1.35f,
            bottomY
        )
        close()
    }
    drawPath(trunkPath, barkColor)
    // The sheen reuses the trunk's right edge curve but ends at 1.25 rather than 1.35 ×
    // trunkBottomW, so it stays just inside the trunk outline.
    val trunkSheen = Path().apply {
        moveTo(centerX + forkW * 0.15f, collarY)
        lineTo(centerX + forkW, collarY)
        cubicTo(
            centerX + forkW * 1.1f,
            bottomY - height * 0.30f,
            centerX + trunkBottomW * 0.9f,
            bottomY - height * 0.14f,
            centerX + trunkBottomW * 1.25f,
            bottomY
        )
        lineTo(centerX + trunkBottomW * 0.25f, bottomY)
        close()
    }
    drawPath(trunkSheen, barkHighlight)
    // All three main limbs start slightly below the collar, at 2% of the height, so their rounded
    // bases overlap the trunk top and hide the seam.
    val trunkTop = Offset(centerX, collarY + height * 0.02f)
    drawTaperedLimb(
        start = trunkTop,
        control = Offset(centerX - width * 0.12f, collarY - height * 0.14f),
        end = Offset(centerX - width * 0.28f, bottomY - height * 0.71f),
        startRadius = forkW * 0.85f,
        endRadius = forkW * 0.35f,
        color = barkColor
    )
    drawTaperedLimb(
        start = trunkTop,
        control = Offset(centerX + width * 0.12f, collarY - height * 0.13f),
        end = Offset(centerX + width * 0.27f, bottomY - height * 0.70f),
        startRadius = forkW * 0.85f,
        endRadius = forkW * 0.35f,
        color = barkColor
    )
    drawTaperedLimb(
        start = trunkTop,
        control = Offset(centerX - width * 0.02f, collarY - height * 0.18f),
        end = Offset(centerX + width * 0.02f, bottomY - height * 0.78f),
        startRadius = forkW * 0.75f,
        endRadius = forkW * 0.30f,
        color = barkColor
    )
    // The two secondary limbs start partway along the main side limbs and reach farther out,
    // widening the canopy footprint to ±0.36 × width.
    drawTaperedLimb(
        start = Offset(centerX - width * 0.15f, collarY - height * 0.13f),
        control = Offset(centerX - width * 0.22f, bottomY - height * 0.66f),
        end = Offset(centerX - width * 0.36f, bottomY - height * 0.68f),
        startRadius = forkW * 0.45f,
        endRadius = forkW * 0.18f,
        color = barkColor
    )
    drawTaperedLimb(
        start = Offset(centerX + width * 0.15f, collarY - height * 0.12f),
        control = Offset(centerX + width * 0.22f, bottomY - height * 0.65f),
        end = Offset(centerX + width * 0.36f, bottomY - height * 0.67f),
        startRadius = forkW * 0.45f,
        endRadius = forkW * 0.18f,
        color = barkColor
    )
    // The clouds are drawn after all limbs so the foliage covers the limb tips. The wider central
    // cloud, drawn last, overlaps both side clouds.
    drawOrganicFoliageCloud(
        center = Offset(centerX - width * 0.26f, bottomY - height * 0.74f),
        width = width * 0.46f,
        height = height * 0.17f,
        mainColor = foliageMain,
        highlightColor = foliageHighlight,
        deepColor = foliageDeep,
        lobeSeed = 1
    )
    drawOrganicFoliageCloud(
        center = Offset(centerX + width * 0.25f, bottomY - height * 0.73f),
        width = width * 0.45f,
        height = height * 0.16f,
        mainColor = foliageMain,
        highlightColor = foliageHighlight,
        deepColor = foliageDeep,
        lobeSeed = 2
    )
    drawOrganicFoliageCloud(
        center = Offset(centerX, bottomY - height * 0.84f),
        width = width * 0.68f,
        height = height * 0.22f,
        mainColor = foliageMain,
        highlightColor = foliageHighlight,
        deepColor = foliageDeep,
        lobeSeed = 3
    )
}

/**
 * Draws a baobab from bottomY upward: a thick trunk filling 58% of the height, a left-side
 * highlight, four main branches that split into six twigs, and five small foliage clouds at the
 * twig ends.
 */
private fun DrawScope.drawRealisticBaobabTree(
    centerX: Float,
    bottomY: Float,
    width: Float,
    height: Float,
    barkColor: Color,
    barkHighlight: Color,
    foliageMain: Color,
    foliageHighlight: Color,
    foliageDeep: Color,
) {
    drawPropGroundShadow(centerX, bottomY, width * 0.38f, width * 0.082f)
    // trunkTop is an absolute y, unlike the acacia's collar offset. The branch anchors are placed
    // relative to it.
    val trunkTop = bottomY - height * 0.58f
    // The trunk narrows from 0.22 × width at the base to 0.11 × width at the top. Both sides bulge
    // through trunkMidW, which gives the swollen barrel shape.
    val trunkBottomW = width * 0.22f
    val trunkMidW = width * 0.135f
    val trunkTopW = width * 0.11f
    val trunkPath = Path().apply {
        moveTo(centerX - trunkBottomW, bottomY)
        cubicTo(
            centerX - trunkMidW * 1.15f,
            bottomY - height * 0.14f,
            centerX - trunkMidW * 0.96f,
            bottomY - height * 0.36f,
            centerX - trunkTopW,
            trunkTop
        )
        lineTo(centerX + trunkTopW, trunkTop)
        cubicTo(
            centerX + trunkMidW * 0.96f,
            bottomY - height * 0.36f,
            centerX + trunkMidW * 1.15f,
            bottomY - height * 0.14f,
            centerX + trunkBottomW,
            bottomY
        )
        close()
    }
    drawPath(trunkPath, barkColor)
    // The highlight runs up the left of the trunk's centre line and ends just right of centre,
    // inside the trunk outline at every height.
    val trunkHighlightPath = Path().apply {
        moveTo(centerX - trunkBottomW * 0.55f, bottomY)
        cubicTo(
            centerX - trunkMidW * 0.55f,
            bottomY - height * 0.16f,
            centerX - trunkMidW * 0.45f,
            bottomY - height * 0.38f,
            centerX - trunkTopW * 0.48f,
            trunkTop
        )
        lineTo(centerX + trunkTopW * 0.15f, trunkTop)
        cubicTo(
            centerX + trunkMidW * 0.10f,
            bottomY - height * 0.36f,
            centerX + trunkBottomW * 0.05f,
            bottomY - height * 0.14f,
            centerX - trunkBottomW * 0.05f,
            bottomY
        )
        close()
    }
    drawPath(trunkHighlightPath, barkHighlight)

    // Branches start 2% of the height below trunkTop so their bases tuck into the trunk top.
    val zoneTopY = trunkTop + height * 0.02f
    // The minimum of 3.5 px keeps branches visible on small trees. Twigs are always 38% of that
    // radius.
    val branchRadius = (width * 0.045f).coerceAtLeast(3.5f)
    val twigRadius = branchRadius * 0.38f

    // l1, l2, r1 and r2 are the ends of the four main branches and serve as the start points of
    // the twigs drawn below. Moving one of them moves its twigs with it.
    val l1 = Offset(centerX - width * 0.28f, bottomY - height * 0.74f)
    val l2 = Offset(centerX - width * 0.10f, bottomY - height * 0.80f)
    val r1 = Offset(centerX + width * 0.10f, bottomY - height * 0.78f)
    val r2 = Offset(centerX + width * 0.27f, bottomY - height * 0.73f)

    // The outer branches (l1, r2) start at 0.65 × trunkTopW from centre with full branchRadius.
    // The inner ones (l2, r1) start at 0.22 × trunkTopW with 0.9 × branchRadius, so the trunk top
    // fans out symmetrically.
    drawTaperedLimb(Offset(centerX - trunkTopW * 0.65f, zoneTopY), Offset(centerX - width * 0.18f, trunkTop - height * 0.06f), l1, branchRadius, branchRadius * 0.45f, barkColor)
    drawTaperedLimb(Offset(centerX - trunkTopW * 0.22f, zoneTopY), Offset(centerX - width * 0.08f, trunkTop - height * 0.12f), l2, branchRadius * 0.9f, branchRadius * 0.42f, barkColor)
    drawTaperedLimb(Offset(centerX + trunkTopW * 0.22f, zoneTopY), Offset(centerX + width * 0.08f, trunkTop - height * 0.12f), r1, branchRadius * 0.9f, branchRadius * 0.42f, barkColor)
    drawTaperedLimb(Offset(centerX + trunkTopW * 0.65f, zoneTopY), Offset(centerX + width * 0.18f, trunkTop - height * 0.06f), r2, branchRadius, branchRadius * 0.45f, barkColor)

    // l1 and r2 each split into two twigs and l2 and r1 into one each, six in all. Their end
    // points match the foliage cloud centres below: for example, the twig ending at (−0.38 ×
    // width, −0.83 × height) sits beside the first cloud at (−0.36 × width, −0.83 × height).
    drawTaperedLimb(l1, Offset(l1.x - width * 0.06f, l1.y - height * 0.06f), Offset(centerX - width * 0.38f, bottomY - height * 0.83f), branchRadius * 0.45f, twigRadius, barkColor)
    drawTaperedLimb(l1, Offset(l1.x + width * 0.02f, l1.y - height * 0.06f), Offset(centerX - width * 0.24f, bottomY - height * 0.86f), branchRadius * 0.42f, twigRadius, barkColor)
    drawTaperedLimb(l2, Offset(l2.x, l2.y - height * 0.06f), Offset(centerX - width * 0.12f, bottomY - height * 0.91f), branchRadius * 0.42f, twigRadius, barkColor)
    drawTaperedLimb(r1, Offset(r1.x, r1.y - height * 0.06f), Offset(centerX + width * 0.11f, bottomY - height * 0.90f), branchRadius * 0.42f, twigRadius, barkColor)
    drawTaperedLimb(r2, Offset(r2.x - width * 0.02f, r2.y - height * 0.06f), Offset(centerX + width * 0.23f, bottomY - height * 0.84f), branchRadius * 0.42f, twigRadius, barkColor)
    drawTaperedLimb(r2, Offset(r2.x + width * 0.06f, r2.y - height * 0.06f), Offset(centerX + width * 0.36f, bottomY - height * 0.81f), branchRadius * 0.45f, twigRadius, barkColor)

    // The five clouds use seeds 4 to 8, so no two share a lobe outline, and none repeats the
    // acacia's seeds 1 to 3.
    drawOrganicFoliageCloud(
        center = Offset(centerX - width * 0.36f, bottomY - height * 0.83f),
        width = width * 0.22f,
        height = height * 0.11f,
        mainColor = foliageMain,
        highlightColor = foliageHighlight,
        deepColor = foliageDeep,
        lobeSeed = 4
    )
    drawOrganicFoliageCloud(
        center = Offset(centerX - width * 0.22f, bottomY - height * 0.88f),
        width = width * 0.20f,
        height = height * 0.10f,
        mainColor = foliageMain,
        highlightColor = foliageHighlight,
        deepColor = foliageDeep,
        lobeSeed = 5
    )
    drawOrganicFoliageCloud(
        center = Offset(centerX - width * 0.09f, bottomY - height * 0.93f),
        width = width * 0.24f,
        height = height * 0.12f,
        mainColor = foliageMain,
        highlightColor = foliageHighlight,
        deepColor = foliageDeep,
        lobeSeed = 6
    )
    drawOrganicFoliageCloud(
        center = Offset(centerX + width * 0.12f, bottomY - height * 0.91f),
        width = width * 0.23f,
        height = height * 0.11f,
        mainColor = foliageMain,
        highlightColor = foliageHighlight,
        deepColor = foliageDeep,
        lobeSeed = 7
    )
    drawOrganicFoliageCloud(
        center = Offset(centerX + width * 0.32f, bottomY - height * 0.83f),
        width = width * 0.24f,
        height = height * 0.11f,
        mainColor = foliageMain,
        highlightColor = foliageHighlight,
        deepColor = foliageDeep,
        lobeSeed = 8
    )
}

/**
 * Draws a small tuft of four stroked lines fanning out from a narrow base at bottomY to tips
 * spread across the given width.
 */
private fun DrawScope.drawSavannaGrassAccent(
    centerX: Float,
    bottomY: Float,
    width: Float,
    height: Float,
    color: Color
) {
    // Each pair is a horizontal offset and a height scale. Outer blades are shorter, at 0.72 and
    // 0.68 of the height, than inner ones at 1.0 and 0.92, giving a domed tuft.
    val blades = listOf(-0.42f to 0.72f, -0.14f to 1.0f, 0.16f to 0.92f, 0.44f to 0.68f)
    // Bases sit at 20% of each blade's horizontal offset while tips sit at the full offset, so the
    // blades splay outward. The 2 px stroke is fixed and does not scale with the canvas.
    blades.forEach { (dx, hScale) ->
        drawLine(
            color = color,
            start = Offset(centerX + width * dx * 0.2f, bottomY),
            end = Offset(centerX + width * dx, bottomY - height * hScale),
            strokeWidth = 2f,
            cap = StrokeCap.Round
        )
    }
}
