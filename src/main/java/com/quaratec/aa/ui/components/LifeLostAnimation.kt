/*
 * Plays the overlay animation for a lost life and draws hearts that drain from an active colour to
 * a disabled colour. LifeLostOverlay keeps three Animatables (appear, explode, fly), which one
 * LaunchedEffect drives in order. Each frame reads their values, scales the heart or hearts and
 * places them in overlay-local coordinates. ColorExplosionCanvas draws particles that
 * buildBurstParticles generates once per event, seeded by its id. When livesAfter is zero or less,
 * three hearts explode in place; otherwise one heart explodes and flies to its HUD slot.
 * onAnimationFinished runs once the sequence ends.
 */
package com.quaratec.aa.ui.components

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ClipOp
import androidx.compose.ui.graphics.Matrix
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInRoot
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import com.quaratec.aa.ui.soundtrack.isSystemReduceMotionEnabled
import com.quaratec.aa.ui.theme.AmberGold
import com.quaratec.aa.ui.theme.CampfireAmber
import com.quaratec.aa.ui.theme.KeyOrange
import com.quaratec.aa.ui.theme.TerracottaSelection
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.random.Random
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlin.math.min

/**
 * Size of the heart(s) at the burst origin; the single heart shrinks or grows from this toward the
 * HUD heart width while flying.
 */
val HEART_START_SIZE = 48.dp
/**
 * Timeline: appear runs first, then explode and fly run together, so one lost life takes about 180
 * + max(820, 720) = 1000 ms and the last life takes 180 + 820 + 160 = 1160 ms.
 */
const val HEART_APPEAR_DURATION_MS = 180
const val HEART_EXPLOSION_DURATION_MS = 820
const val HEART_FLY_DURATION_MS = 720
const val TRIPLE_HEART_SETTLE_DELAY_MS = 160L

/**
 * 35% alpha onSurfaceVariant, shared by SolidHeartIcon's default and the overlay so both show the
 * same disabled heart.
 */
@Composable
fun disabledHeartColor() = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.35f)

/**
 * Solid-fill heart drawn from [FavoriteHeartPathCache].
 * [drainProgress]: 0 = active color, 1 = disabled color; in between, the active color stays below
 * a clip line that moves down as progress grows, with the disabled color above it.
 */
@Composable
fun SolidHeartIcon(
    drainProgress: Float,
    modifier: Modifier = Modifier,
    activeColor: Color = CampfireAmber,
    disabledColor: Color = disabledHeartColor(),
    contentDescription: String? = null,
) {
    // Values outside 0..1 would move the clip line past the heart's bounds.
    val clampedProgress = drainProgress.coerceIn(0f, 1f)
    val semanticModifier = if (contentDescription != null) {
        modifier.semantics { this.contentDescription = contentDescription }
    } else {
        modifier
    }
    Canvas(modifier = semanticModifier) {
        val vw = FavoriteHeartPathCache.viewportWidth
        val vh = FavoriteHeartPathCache.viewportHeight
        // Uniform fit: the smaller axis ratio keeps the heart's aspect ratio, and the translation
        // centres the leftover space on the other axis.
        val scale = min(size.width / vw, size.height / vh)
        val translateX = (size.width - vw * scale) * 0.5f
        val translateY = (size.height - vh * scale) * 0.5f
        // p is a separate path built on each draw, so the transform applies to it and not to
        // FavoriteHeartPathCache.unitPath.
        val p = Path()
        p.addPath(FavoriteHeartPathCache.unitPath)
        val m = Matrix()
        m.translate(translateX, translateY)
        m.scale(scale, scale)
        p.transform(m)

        // Near the ends a single draw is enough; the clip step is only needed for true in-between
        // values.
        if (clampedProgress <= 0.001f) {
            drawPath(p, color = activeColor)
            return@Canvas
        }
        if (clampedProgress >= 0.999f) {
            drawPath(p, color = disabledColor)
            return@Canvas
        }

        // The whole heart is painted disabled first, then the clipped active pass paints over its
        // lower part.
        drawPath(p, color = disabledColor)
        val bounds = p.getBounds()
        // Clip line measured in the heart's bounds, not the canvas: with bounds top 10 and bottom
        // 50, progress 0.25 gives clipTop 20, so active colour shows only below y = 20.
        val clipTop = bounds.top + (bounds.bottom - bounds.top) * clampedProgress
        val sizeCap = size
        // Save/restore in finally keeps the clip from leaking into later draws on this canvas,
        // even if drawPath throws.
        drawContext.canvas.save()
        try {
            drawContext.transform.clipRect(
                left = 0f,
                top = clipTop,
                right = sizeCap.width,
                bottom = sizeCap.height,
                clipOp = ClipOp.Intersect,
            )
            drawPath(p, color = activeColor)
        } finally {
            drawContext.canvas.restore()
        }
    }
}

/**
 * Builds originCount groups of perOrigin particles, spread evenly around a circle per origin. The
 * same seed and originCount always yield the same list, so recomposition does not reshuffle the
 * burst.
 */
private fun buildBurstParticles(seed: Long, originCount: Int, perOrigin: Int): List<ColorBurstParticle> {
    // originCount is mixed into the seed, so the one-origin and three-origin layouts differ even
    // for the same event id.
    val rng = Random(seed * 31 + originCount.toLong())
    val glowColors = listOf(
        CampfireAmber,
        CampfireAmber,
        KeyOrange,
        AmberGold,
        TerracottaSelection,
    )
    // Particles of one origin are contiguous and carry their originIndex, which
    // ColorExplosionCanvas uses to pick the origin point.
    return buildList(originCount * perOrigin) {
        repeat(originCount) { originIndex ->
            repeat(perOrigin) { index ->
                val baseAngle = (index.toFloat() / perOrigin.toFloat()) * (2 * PI).toFloat()
                // Each particle keeps its evenly spaced base angle with up to ±0.19 rad of noise;
                // with perOrigin 22, index 11 sits near π (pointing left).
                val angleRad = baseAngle + (rng.nextFloat() - 0.5f) * 0.38f
                val jitterRadius = rng.nextFloat() * 14f
                val jitterAngle = rng.nextFloat() * (2 * PI).toFloat()
                // Random draws happen in argument order (angle, jitter radius, jitter angle,
                // speed, size, rotation, spin). Reordering them changes every particle for the
                // same seed. Ranges: speed 1.08–1.60, size 5.5–12 dp, spin ±270°. Colour cycles by
                // index, with CampfireAmber two slots in five, and every third index is an EMBER.
                add(
                    ColorBurstParticle(
                        angleRad = angleRad,
                        spawnJitterX = cos(jitterAngle) * jitterRadius,
                        spawnJitterY = sin(jitterAngle) * jitterRadius,
                        speedMultiplier = 1.08f + rng.nextFloat() * 0.52f,
                        sizeDp = 5.5f + rng.nextFloat() * 6.5f,
                        rotationOffsetDeg = rng.nextFloat() * 360f,
                        spinDeg = (rng.nextFloat() - 0.5f) * 540f,
                        color = glowColors[index % glowColors.size],
                        shape = if (index % 3 == 0) BurstShape.EMBER else BurstShape.SHARD,
                        originIndex = originIndex,
                    ),
                )
            }
        }
    }
}

/**
 * Draws one life-lost event above the screen. hudHeartBoundsInRoot and boardBoundsInRoot are in
 * root coordinates and are turned into overlay-local positions using the overlay's own root
 * position. onAnimationFinished gets event.id when the sequence ends or at once under reduced
 * motion.
 */
@Composable
fun LifeLostOverlay(
    event: LifeLostEvent,
    hudHeartBoundsInRoot: Map<Int, Rect>,
    boardBoundsInRoot: Rect?,
    onAnimationFinished: (Long) -> Unit,
    modifier: Modifier = Modifier,
    reducedMotionOverride: Boolean? = null,
) {
    val context = LocalContext.current
    // An explicit override skips the system query; otherwise the setting is read once per context.
    val reducedMotion = reducedMotionOverride ?: remember(context) {
        isSystemReduceMotionEnabled(context)
    }
    val density = LocalDensity.current
    val canvasHeartActive = CampfireAmber
    val canvasHeartDisabled = disabledHeartColor()
    // The effect calls the newest callback without restarting when the caller passes a new lambda.
    val latestFinished by rememberUpdatedState(onAnimationFinished)
    // Filled by onGloballyPositioned; null until the first layout, so positions briefly assume the
    // overlay sits at the root origin.
    val overlayCoordinates = remember { mutableStateOf<LayoutCoordinates?>(null) }

    // Keyed by event.id, so a new event starts with fresh animation state at 0.
    val appearProgress = remember(event.id) { Animatable(0f) }
    val explodeProgress = remember(event.id) { Animatable(0f) }
    val flyProgress = remember(event.id) { Animatable(0f) }

    // Last life: 3 origins × 22 = 66 particles, one burst per heart; otherwise 1 origin × 44
    // particles.
    val particles = remember(event.id, event.livesAfter) {
        if (event.livesAfter <= 0) {
            buildBurstParticles(seed = event.id, originCount = 3, perOrigin = 22)
        } else {
            buildBurstParticles(seed = event.id, originCount = 1, perOrigin = 44)
        }
    }

    // Restarts when the event or the reduced-motion flag changes; a cancelled run never reaches
    // latestFinished.
    LaunchedEffect(event.id, reducedMotion) {
        // Snapping to 1 leaves the heart drained, the burst hidden (it only draws while explode <
        // 1) and the single heart at its target.
        if (reducedMotion) {
            appearProgress.snapTo(1f)
            explodeProgress.snapTo(1f)
            flyProgress.snapTo(1f)
            latestFinished(event.id)
            return@LaunchedEffect
        }

        // Reset first because a relaunch for the same event would otherwise resume from
        // mid-animation values.
        appearProgress.snapTo(0f)
        explodeProgress.snapTo(0f)
        flyProgress.snapTo(0f)
        appearProgress.animateTo(1f, tween(HEART_APPEAR_DURATION_MS, easing = FastOutSlowInEasing))
        // coroutineScope returns only after both child animations complete, so finishing waits for
        // the longer of explode and fly.
        coroutineScope {
            launch {
                explodeProgress.animateTo(1f, tween(HEART_EXPLOSION_DURATION_MS, easing = LinearEasing))
            }
            if (event.livesAfter > 0) {
                launch {
                    flyProgress.animateTo(1f, tween(HEART_FLY_DURATION_MS, easing = FastOutSlowInEasing))
                }
            }
        }
        // The three drained hearts stay on screen a little longer before the finish callback.
        if (event.livesAfter <= 0) {
            delay(TRIPLE_HEART_SETTLE_DELAY_MS)
        }
        latestFinished(event.id)
    }

    BoxWithConstraints(
        modifier = modifier
            .fillMaxSize()
            .clipToBounds()
            .onGloballyPositioned { overlayCoordinates.value = it }
            .testTag("life_lost_overlay"),
    ) {
        // Subtracting this from root positions gives overlay-local coordinates for the board and
        // HUD rects.
        val helperOffsetInRoot = overlayCoordinates.value?.positionInRoot() ?: Offset.Zero
        val widthPx = with(density) { maxWidth.toPx() }
        val heightPx = with(density) { maxHeight.toPx() }
        val startGap = with(density) { 40.dp.toPx() }
        val startCenterInOverlay = when {
            // A null board rect makes the comparison false, so null and empty rects both use the
            // fallback: horizontally centred, 150 dp from the top.
            boardBoundsInRoot?.isEmpty == false -> Offset(
                x = boardBoundsInRoot.center.x - helperOffsetInRoot.x,
                y = boardBoundsInRoot.top - helperOffsetInRoot.y + startGap,
            )
            else -> Offset(widthPx * 0.5f, with(density) { 150.dp.toPx() })
        }
        val startSizePx = with(density) { HEART_START_SIZE.toPx() }
        val appear = appearProgress.value
        val explode = explodeProgress.value
        // The heart drains over the first 10% of the explosion (about 82 ms); explode 0.05 gives
        // drain 0.5.
        val heartDrainProgress = when {
            explode <= 0f -> 0f
            else -> (explode / 0.10f).coerceIn(0f, 1f)
        }
        // Hearts grow from 55% to full size as they appear.
        val appearScale = 0.55f + 0.45f * appear
        // Half-sine bump over the first 18% of the explosion: at explode 0.09 the scale peaks at 1
        // + 0.22 = 1.22, and it returns to 1 at 0.18.
        val burstRecoilScale =
            if (explode in 0.001f..0.18f) 1f + sin(explode / 0.18f * PI).toFloat() * 0.22f else 1f
        val visualScale = appearScale * burstRecoilScale

        // livesAfter ≤ 0 takes the three-heart branch and never flies; the fly animation is not
        // launched for it.
        if (event.livesAfter <= 0) {
            val tripleGap = 12.dp
            // Hearts shrink on narrow overlays: at maxWidth 120 dp each is (120 − 48) / 3 = 24 dp,
            // capped at 48 dp.
            val tripleHeart = minOf(HEART_START_SIZE, (maxWidth - 48.dp) / 3f)
            val tripleHeartPx = with(density) { tripleHeart.toPx() }
            val tripleGapPx = with(density) { tripleGap.toPx() }
            // Burst origins assume neighbours are one heart width plus the gap apart, which
            // matches the Row's spacedBy; change both together.
            val tripleCenters = listOf(
                Offset(startCenterInOverlay.x - (tripleHeartPx + tripleGapPx), startCenterInOverlay.y),
                Offset(startCenterInOverlay.x, startCenterInOverlay.y),
                Offset(startCenterInOverlay.x + tripleHeartPx + tripleGapPx, startCenterInOverlay.y),
            )
            // The burst is composed before the Row, so the hearts draw on top of the particles.
            if (explode > 0f && explode < 1f) {
                ColorExplosionCanvas(
                    origins = tripleCenters,
                    particles = particles,
                    progress = explode,
                    overlayWidthPx = widthPx,
                    overlayHeightPx = heightPx,
                )
            }
            Row(
                modifier = Modifier
                    .align(Alignment.TopCenter)
                    .offset {
                        // The Row is centred in the overlay, so x shifts it by the distance from the
                        // overlay centre to startCenterInOverlay.x. Children align vertically, so
                        // the heart centres land on startCenterInOverlay.y.
                        IntOffset(
                            x = (startCenterInOverlay.x - widthPx * 0.5f).roundToInt(),
                            y = (startCenterInOverlay.y - tripleHeartPx * 0.5f).roundToInt(),
                        )
                    }
                    .testTag("life_lost_triple_hearts_row"),
                horizontalArrangement = Arrangement.spacedBy(
                    space = tripleGap,
                    alignment = Alignment.CenterHorizontally,
                ),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // graphicsLayer scaling does not change layout size, so the recoil bump does not
                // push neighbouring hearts apart.
                repeat(3) { tripleIndex ->
                    SolidHeartIcon(
                        drainProgress = heartDrainProgress,
                        modifier = Modifier
                            .size(tripleHeart)
                            .graphicsLayer {
                                scaleX = visualScale
                                scaleY = visualScale
                            }
                            .testTag("life_lost_triple_heart_${tripleIndex + 1}"),
                        activeColor = canvasHeartActive,
                        disabledColor = canvasHeartDisabled,
                    )
                }
            }
        } else {
            val singleCenters = listOf(startCenterInOverlay)
            if (explode > 0f && explode < 1f) {
                ColorExplosionCanvas(
                    origins = singleCenters,
                    particles = particles,
                    progress = explode,
                    overlayWidthPx = widthPx,
                    overlayHeightPx = heightPx,
                )
            }
            // Target centre of the HUD slot in overlay coordinates; a missing or empty slot falls
            // back to 25% width and 80 dp from the top.
            val target = hudHeartBoundsInRoot[event.targetHudSlot]
                ?.takeUnless { it.isEmpty }
                ?.let { it.center - helperOffsetInRoot }
                ?: Offset(widthPx * 0.25f, with(density) { 80.dp.toPx() })
            // Final size follows the HUD heart's width only, with a 28 dp fallback when the slot
            // is missing or zero-wide.
            val endSizePx = hudHeartBoundsInRoot[event.targetHudSlot]
                ?.takeIf { it.width > 0f }
                ?.width
                ?: with(density) { 28.dp.toPx() }

            val fly = flyProgress.value
            // Linear in fly, which is already eased: 48 dp to 28 dp at fly 0.5 gives 38 dp.
            val currentSizePx = startSizePx + (endSizePx - startSizePx) * fly
            val currentSize = with(density) { currentSizePx.toDp() }
            val currentCenterX = (target.x - startCenterInOverlay.x) * fly + startCenterInOverlay.x
            val currentCenterY = (target.y - startCenterInOverlay.y) * fly + startCenterInOverlay.y
            SolidHeartIcon(
                drainProgress = heartDrainProgress,
                modifier = Modifier
                    .offset {
                        // offset takes the top-left corner, so half the current size is subtracted
                        // to keep the interpolated point at the heart's centre.
                        IntOffset(
                            x = (currentCenterX - currentSizePx * 0.5f).roundToInt(),
                            y = (currentCenterY - currentSizePx * 0.5f).roundToInt(),
                        )
                    }
                    .size(currentSize)
                    .graphicsLayer {
                        scaleX = visualScale
                        scaleY = visualScale
                    }
                    .testTag("life_lost_single_heart"),
                activeColor = canvasHeartActive,
                disabledColor = canvasHeartDisabled,
            )
        }
    }
}

/**
 * Draws the expanding flash rings and the particles for a burst. progress runs 0..1 and controls
 * both ring growth and particle travel.
 */
@Composable
private fun ColorExplosionCanvas(
    origins: List<Offset>,
    particles: List<ColorBurstParticle>,
    progress: Float,
    overlayWidthPx: Float,
    overlayHeightPx: Float,
) {
    val density = LocalDensity.current
    Canvas(
        modifier = Modifier
            .fillMaxSize()
            .testTag("life_lost_color_burst"),
    ) {
        // Never smaller than the overlay size, so travel distance and culling use at least the
        // overlay's full area.
        val w = size.width.coerceAtLeast(overlayWidthPx)
        val h = size.height.coerceAtLeast(overlayHeightPx)
        // Ease-in distance so particles launch slowly then accelerate away
        val speed = 0.28f + 0.72f * progress
        // At progress 0.5 particles have covered 0.5 × 0.64 = 0.32 of their travel; at 1 the full
        // amount.
        val burstDistanceProgress = progress * speed
        // Brief flash ring around each heart at the start of the burst
        if (progress < 0.42f) {
            // Over the first 42% of the burst the ring grows from 14 to 74 dp and fades from 0.7
            // alpha to 0. At progress 0.21 it is 44 dp at alpha 0.35.
            val ringT = (progress / 0.42f).coerceIn(0f, 1f)
            val minRadius = with(density) { 14.dp.toPx() }
            val maxRadius = with(density) { 74.dp.toPx() }
            val ringRadius = minRadius + (maxRadius - minRadius) * ringT
            val ringAlpha = (1f - ringT) * 0.7f
            // Stroke thins from 4.5 dp to 4.5 × 0.35 ≈ 1.6 dp as the ring expands.
            val ringStroke = with(density) { (4.5f * (1f - ringT * 0.65f)).dp.toPx() }
            origins.forEach { center ->
                drawCircle(
                    color = CampfireAmber.copy(alpha = ringAlpha),
                    radius = ringRadius,
                    center = center,
                    style = Stroke(width = ringStroke),
                )
            }
        }
        particles.forEach { p ->
            val origin = origins.getOrElse(p.originIndex) { origins.first() }
            // Distance from the origin to the farthest overlay corner, at least 400 px. With
            // speedMultiplier ≥ 1.08, travel at progress 1 is at least 1.08 times that distance.
            val maxDistance = maxOf(
                hypot(origin.x, origin.y),
                hypot(w - origin.x, origin.y),
                hypot(origin.x, h - origin.y),
                hypot(w - origin.x, h - origin.y),
            ).coerceAtLeast(400f)
            val distance = p.speedMultiplier * maxDistance * burstDistanceProgress
            // Jitter and size are stored in dp and converted per frame, so the burst looks the
            // same across densities.
            val jitterX = with(density) { p.spawnJitterX.dp.toPx() }
            val jitterY = with(density) { p.spawnJitterY.dp.toPx() }
            val px = origin.x + jitterX + cos(p.angleRad) * distance
            val py = origin.y + jitterY + sin(p.angleRad) * distance
            val sizePx = with(density) { p.sizeDp.dp.toPx() }
            // Skips particles more than two sizes outside the canvas, so off-screen particles are
            // not drawn.
            if (px >= -sizePx * 2f && px <= w + sizePx * 2f && py >= -sizePx * 2f && py <= h + sizePx * 2f) {
                when (p.shape) {
                    BurstShape.EMBER -> drawCircle(
                        color = p.color,
                        radius = sizePx * 0.45f,
                        center = Offset(px, py),
                    )
                    BurstShape.SHARD -> {
                        // Rotation in degrees: heading, plus a tenth of the fixed offset, plus
                        // spin scaled by progress. Heading π/2 (90°), offset 200 and spin 270 at
                        // progress 0.5 give 90 + 20 + 135 = 245°.
                        val rot = (p.angleRad * (180.0 / PI)).toFloat() + p.rotationOffsetDeg * 0.1f + p.spinDeg * progress
                        val pt = Offset(px, py)
                        // The rotation pivots on the particle centre and is restored in finally,
                        // so it does not carry into the next particle.
                        drawContext.canvas.save()
                        try {
                            drawContext.transform.rotate(rot, pt)
                            drawRect(
                                color = p.color,
                                topLeft = Offset(px - sizePx * 0.9f, py - sizePx * 0.35f),
                                size = Size(sizePx * 1.8f, sizePx * 0.7f),
                            )
                        } finally {
                            drawContext.canvas.restore()
                        }
                    }
                }
            }
        }
    }
}
