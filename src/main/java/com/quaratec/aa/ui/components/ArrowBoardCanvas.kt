/*
 * Renders the arrow puzzle board with Compose: background and grid, special-cell tiles, resting
 * arrows coloured by their role, role icons, and short-lived effects such as slides, pulses, ray
 * traces, ice bursts and fog. ArrowBoardCanvas holds no game rules; the caller supplies ids,
 * timestamps and animation lists, and the composable only turns them into pixels. A state-backed
 * millisecond clock ticks once per frame while any timed effect needs it, and every effect derives
 * its progress from that clock minus its own start time. The draw block paints back to front
 * through the private helpers: playfield, dots, special cells, arrows, icons, blocker rings,
 * sliding arrows with their special-cell pulses, ray traces, ice shards and finally fog. Pointer
 * events go to handleArrowBoardPointer, which reaches the caller's callbacks through
 * rememberUpdatedState holders.
 */
package com.quaratec.aa.ui.components

import android.graphics.BitmapFactory
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.ClipOp
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.ColorMatrix
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import com.quaratec.aa.data.BossCatalogRepository
import com.quaratec.aa.data.BossMaskRepository
import com.quaratec.aa.model.Arrow
import com.quaratec.aa.model.Cell
import com.quaratec.aa.model.Direction
import com.quaratec.aa.model.DrainCell
import com.quaratec.aa.model.Level
import com.quaratec.aa.model.MirrorCell
import com.quaratec.aa.model.PortalCell
import com.quaratec.aa.model.PrismCell
import com.quaratec.aa.model.RotatorStumpCell
import com.quaratec.aa.model.computeSlideTrajectory
import com.quaratec.aa.model.extractTrackSlice
import com.quaratec.aa.model.findHeadPositionAndDirection
import com.quaratec.aa.model.getBossForLevel
import com.quaratec.aa.ui.MistBlockedCue
import com.quaratec.aa.ui.theme.*
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.exp
import kotlin.math.hypot
import kotlin.math.sin

/**
 * Ease-in curve with control points (0.4, 0) and (1, 1): progress starts slowly and is steepest at
 * the end, so a launched arrow accelerates as it leaves. It is applied only to the travel phase
 * that follows the slide's pullback.
 */
private val launchCubicBezier = CubicBezierEasing(0.4f, 0f, 1f, 1f)

/**
 * Timestamps are System.currentTimeMillis values, and 0 means the event has not happened, which is
 * why each colour ramp checks for a positive timestamp. scale is the cell size in dp and offset is
 * the pixel position of the top-left of cell (0, 0).
 */
@Composable
fun ArrowBoardCanvas(
    level: Level,
    removedArrowIds: Set<Int>,
    previewArrowId: Int?,
    selectedArrowId: Int?,
    activeSlides: List<ActiveSlideAnimation>,
    activeNudges: List<ActiveNudgeAnimation>,
    activeBlockerPulses: List<ActiveBlockerPulse>,
    activeHintPulse: ActiveHintPulse? = null,
    hintedArrowId: Int? = null,
    hintedStumpCell: Cell? = null,
    currentSequenceIndex: Int = 0,
    greenTurnTimeMs: Long = 0L,
    keyUnlockTimeMs: Long = 0L,
    scavengerUnlockTimeMs: Long = 0L,
    activeSequencePulse: ActiveSequencePulse? = null,
    activeKeyPulse: ActiveSequencePulse? = null,
    activeCluePulses: List<ActiveSequencePulse> = emptyList(),
    activeRayTraces: List<ActiveRayTraceAnimation> = emptyList(),
    frostHits: Map<Int, Int> = emptyMap(),
    frostThawTimesMs: Map<Int, Long> = emptyMap(),
    activeIceShards: List<ActiveIceShardBurst> = emptyList(),
    activeIceShivers: List<ActiveIceShiver> = emptyList(),
    guidedRamArrowId: Int? = null,
    remainingFogCells: Set<Cell> = emptySet(),
    mistBlockedCue: MistBlockedCue? = null,
    rotatorDirections: Map<Cell, Direction> = emptyMap(),
    gridDotsEnabled: Boolean,
    scale: Float,
    offset: Offset,
    onTransform: (zoomDelta: Float, panDelta: Offset) -> Unit,
    onTouchDown: (Offset) -> Unit,
    onTouchRelease: (Offset) -> Unit,
    onDragCancelPreview: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val density = LocalDensity.current.density
    // Pixel size of one cell; for example scale 40 at density 2.5 gives 100 px. Every board
    // coordinate below is the origin plus a cell index times this value.
    val cellPx = scale * density

    val context = LocalContext.current
    // Keyed on the level id so the catalog lookup runs once per level rather than on every
    // recomposition.
    val isBossLevel = remember(level.id) { BossCatalogRepository.isBoss(level.id) }
    val bossInfo = remember(level.id, isBossLevel) {
        if (isBossLevel) getBossForLevel(level.id) else null
    }
    // Decoded once per boss drawable resource. A failed decode, including one that throws, leaves
    // the bitmap null, and the playfield then draws the boss contour without the portrait.
    val bossBitmap = remember(bossInfo?.fullDrawable) {
        bossInfo?.let { bInfo ->
            try {
                BitmapFactory.decodeResource(context.resources, bInfo.fullDrawable)?.asImageBitmap()
            } catch (e: Throwable) {
                null
            }
        }
    }

    // Compares counts rather than ids: true once at least as many arrows are removed as the level
    // holds. Only boss levels use it, and the non-empty check stops a boss board without arrows
    // from counting as cleared.
    val allArrowsRemoved = isBossLevel && level.arrows.isNotEmpty() && removedArrowIds.size >= level.arrows.size
    // Progress of the boss colour cascade, read by drawBoardPlayfield as a value from 0 to 1.
    val cascadeProgressAnim = remember { Animatable(0f) }
    // Restarts whenever the cleared flag flips. When true the cascade runs linearly for 1200 ms;
    // when false, for example after a restart, it snaps back to 0 so the next clear replays from
    // the beginning.
    LaunchedEffect(allArrowsRemoved) {
        if (allArrowsRemoved) {
            cascadeProgressAnim.animateTo(
                1f,
                tween(durationMillis = 1200, easing = LinearEasing)
            )
        } else {
            cascadeProgressAnim.snapTo(0f)
        }
    }

    // Shared clock for every timed effect in the draw block. It is Compose state, so each write
    // from the frame loop invalidates the Canvas and causes the next redraw.
    var currentFrameTimeMs by remember { mutableStateOf(System.currentTimeMillis()) }
    // True during the first 250 ms after any thaw, so the 200 ms frost-to-ink colour ramp and the
    // cracked-ice icon fade get frames even when nothing else is animating.
    val isThawFadeInState = frostThawTimesMs.any { (_, thawTime) ->
        val diff = currentFrameTimeMs - thawTime
        diff in 0L..250L
    }
    // Decides whether the frame loop runs. List-based effects count while any entry is present, so
    // they keep the loop alive until the caller removes them; nudges and blocker pulses stop
    // counting once their own duration has passed. Any portal on the board keeps this true for the
    // whole level because portal tiles pulse continuously. The three timestamp windows turn false
    // on their own once the clock moves past them.
    val needsAnimFrame = activeSlides.isNotEmpty() ||
        activeNudges.any { currentFrameTimeMs - it.startTimeMs <= it.durationMs } ||
        activeBlockerPulses.any { currentFrameTimeMs - it.startTimeMs <= it.durationMs } ||
        activeHintPulse != null ||
        activeSequencePulse != null ||
        activeKeyPulse != null ||
        activeCluePulses.isNotEmpty() ||
        activeRayTraces.isNotEmpty() ||
        activeIceShards.isNotEmpty() ||
        activeIceShivers.isNotEmpty() ||
        guidedRamArrowId != null ||
        isThawFadeInState ||
        mistBlockedCue != null ||
        level.specials.any { (_, special) -> special is PortalCell } ||
        (allArrowsRemoved && cascadeProgressAnim.value < 1f) ||
        (currentFrameTimeMs - greenTurnTimeMs < 250L) ||
        (currentFrameTimeMs - keyUnlockTimeMs < 500L) ||
        (currentFrameTimeMs - scavengerUnlockTimeMs < 500L)
    // Keyed on the flag, so the coroutine restarts only when it flips. While true it writes the
    // wall clock once per frame; when it turns false the effect is cancelled and the clock
    // freezes, which also freezes every time-based visual until something turns the loop back on.
    LaunchedEffect(needsAnimFrame) {
        if (needsAnimFrame) {
            // Refreshed at once so the first frame after a restart measures elapsed time from now
            // rather than from the stale frozen value.
            currentFrameTimeMs = System.currentTimeMillis()
            while (true) {
                withFrameNanos {
                    currentFrameTimeMs = System.currentTimeMillis()
                }
            }
        }
    }

    // These holders let the long-lived pointer coroutine call the newest callbacks without
    // restarting the gesture handler each time the caller passes new lambdas.
    val currentOnTransform = rememberUpdatedState(onTransform)
    val currentOnTouchDown = rememberUpdatedState(onTouchDown)
    val currentOnTouchRelease = rememberUpdatedState(onTouchRelease)
    val currentOnDragCancelPreview = rememberUpdatedState(onDragCancelPreview)

    Canvas(
        modifier = modifier
            .fillMaxSize()
            .pointerInput(level.id) {
                // The pointer block is keyed on the level id, so gesture handling restarts only
                // when the level changes; all interpretation of touches lives in
                // handleArrowBoardPointer.
                awaitPointerEventScope {
                    handleArrowBoardPointer(
                        density = density,
                        currentOnTouchRelease = currentOnTouchRelease,
                        currentOnDragCancel = currentOnDragCancelPreview,
                        currentOnTouchDown = currentOnTouchDown,
                        currentOnTransform = currentOnTransform,
                    )
                }
            },
    ) {
        // Board origin in pixels after panning. Resting arrows add their nudge and shiver offsets
        // to it; every other layer uses it unchanged.
        val canvasOffset = offset

        // 1. Draw grid board layer (under drawSpecialCells)
        drawBoardPlayfield(
            scope = this,
            level = level,
            origin = canvasOffset,
            cellPx = cellPx,
            removedArrowIds = removedArrowIds,
            bossBitmap = bossBitmap,
            allArrowsRemoved = allArrowsRemoved,
            cascadeProgress = cascadeProgressAnim.value
        )
        if (gridDotsEnabled) {
            drawGridDots(
                scope = this,
                level = level,
                origin = canvasOffset,
                cellPx = cellPx,
            )
        }

        // 2. Draw interactive special cells (under arrows)
        drawSpecialCells(
            scope = this,
            level = level,
            boardOrigin = canvasOffset,
            cellPx = cellPx,
            frameTimeMs = currentFrameTimeMs,
            rotatorDirections = rotatorDirections,
            hintedStumpCell = hintedStumpCell,
        )

        // Base stem width: 14% of a cell, but never under 1.5 dp. With 100 px cells that is 14 px,
        // and selection, pulses, halos and icons all scale from this value.
        val normalStroke = maxOf(1.5f * density, cellPx * 0.14f)
        val sequenceArrowIds = level.sequenceArrowIds
        // The sequence entry at the current index is the next to tap and shows green; entries
        // after it are grey and dashed; entries before it get neither state. For sequence [4, 7,
        // 9] at index 1, arrow 7 is green and only 9 is grey. Once the index passes the end,
        // nothing is green or grey.
        val greenArrowId = if (currentSequenceIndex < sequenceArrowIds.size) sequenceArrowIds[currentSequenceIndex] else null
        val greyArrowIds = if (currentSequenceIndex < sequenceArrowIds.size) {
            sequenceArrowIds.drop(currentSequenceIndex + 1).toSet()
        } else {
            emptySet()
        }
        val keyArrowId = level.keyArrowId
        // True when the level has no key arrow, so locks on such a level draw as already open.
        val areKeysRemoved = keyArrowId == null || removedArrowIds.contains(keyArrowId)
        val lockArrowIdsSet = level.lockArrowIds.toSet()
        val scavengerTargetId = level.scavengerTargetArrowId
        val scavengerClueIdsSet = level.scavengerClueArrowIds.toSet()
        // Also true for an empty clue list, so a target with no clues starts unlocked.
        val areAllCluesRemoved = !scavengerClueIdsSet.any { id -> !removedArrowIds.contains(id) }

        // Role icons, drawn after the arrow pass.
        val pendingBoardIcons = mutableListOf<PendingBoardIcon>()
        // Maps an arrow id to its zero-based position in the sequence, used for the numbered step
        // badge.
        val sequenceStepById = sequenceArrowIds.withIndex().associate { (index, id) -> id to index }
        level.arrows.forEach { arrow ->
            if (!removedArrowIds.contains(arrow.id)) {
                // Hide static arrow if animating
                val isSliding = activeSlides.any { it.arrow.id == arrow.id }
                // Arrows in an active slide are skipped here and drawn by the slide pass further
                // down, so an arrow never appears twice.
                if (!isSliding) {
                    // Standard arrow skin states
                    val sequenceStepIndex = sequenceStepById[arrow.id] ?: -1
                    val isGreen = greenArrowId != null && arrow.id == greenArrowId
                    val isGrey = greyArrowIds.contains(arrow.id)
                    val isKey = keyArrowId != null && arrow.id == keyArrowId
                    val isLock = lockArrowIdsSet.contains(arrow.id)
                    val isClue = scavengerClueIdsSet.contains(arrow.id)
                    val isTarget = scavengerTargetId != null && arrow.id == scavengerTargetId
                    val twinIds = level.twinArrowIds
                    // Both ids of the twin pair get the twin state.
                    val isTwin = twinIds != null && (arrow.id == twinIds.first || arrow.id == twinIds.second)
                    val isTwoWay = arrow.isTwoWay
                    val lifeArrowId = level.lifeArrowId
                    val isLifeBloom = lifeArrowId != null && arrow.id == lifeArrowId
                    val isFrozen = level.frostArrowIds.contains(arrow.id)
                    val hits = frostHits[arrow.id] ?: 0
                    // Frost state follows the hit count: 0 hits is frozen, 1 is cracked, 2 or more
                    // is thawed. Arrows missing from the frost list get none of these states
                    // whatever their count.
                    val isFrozenState = isFrozen && hits == 0
                    val isCracked = isFrozen && hits == 1
                    val isThawed = isFrozen && hits >= 2
                    // 0 means no thaw time was recorded, which disables the thaw colour ramp and
                    // the icon fade.
                    val thawTimeMs = frostThawTimesMs[arrow.id] ?: 0L

                    // Dashed marks an arrow that cannot move yet: later sequence steps, locks
                    // whose key is still on the board, and targets whose clues are not all
                    // removed.
                    val isDashed = isGrey || (isLock && !areKeysRemoved) || (isTarget && !areAllCluesRemoved)
                    val isSelected = previewArrowId == arrow.id || selectedArrowId == arrow.id
                    val pulse = activeBlockerPulses.find { it.arrowId == arrow.id }

                    var stroke = normalStroke
                    // The first matching role wins, so a life-bloom or two-way arrow keeps its
                    // colour even when it also belongs to a sequence, lock or frost set. Each
                    // transition branch blends RGB linearly over 200 ms from the old colour to the
                    // new one; at 100 ms elapsed the colour is exactly halfway. Outside that
                    // window, or when the timestamp is 0, the settled colour is used.
                    var color = when {
                        isLifeBloom -> LifeArrowPink
                        isTwoWay -> TwoHeadedYellow
                        isFrozenState -> FrostIceBlue
                        isCracked -> FrostCrackedBlue
                        isThawed -> {
                            val elapsed = currentFrameTimeMs - thawTimeMs
                            if (thawTimeMs > 0L && elapsed in 0L..200L) {
                                val progress = (elapsed / 200f).coerceIn(0f, 1f)
                                Color(
                                    red = FrostCrackedBlue.red * (1f - progress) + EspressoInk.red * progress,
                                    green = FrostCrackedBlue.green * (1f - progress) + EspressoInk.green * progress,
                                    blue = FrostCrackedBlue.blue * (1f - progress) + EspressoInk.blue * progress,
                                )
                            } else {
                                EspressoInk
                            }
                        }
                        isGreen -> {
                            val elapsed = currentFrameTimeMs - greenTurnTimeMs
                            // Blends from the grey used for pending steps to green, timed from
                            // greenTurnTimeMs.
                            if (greenTurnTimeMs > 0L && elapsed in 0L..200L) {
                                val progress = (elapsed / 200f).coerceIn(0f, 1f)
                                Color(
                                    red = SequenceGrey.red * (1f - progress) + SequenceGreen.red * progress,
                                    green = SequenceGrey.green * (1f - progress) + SequenceGreen.green * progress,
                                    blue = SequenceGrey.blue * (1f - progress) + SequenceGreen.blue * progress,
                                )
                            } else {
                                SequenceGreen
                            }
                        }
                        isGrey -> SequenceGrey
                        isKey -> KeyOrange
                        isLock && !areKeysRemoved -> LockLightGrey
                        // Once the key is gone, the lock fades from light grey to ink over the 200
                        // ms after keyUnlockTimeMs.
                        isLock && areKeysRemoved -> {
                            val elapsed = currentFrameTimeMs - keyUnlockTimeMs
                            if (keyUnlockTimeMs > 0L && elapsed in 0L..200L) {
                                val progress = (elapsed / 200f).coerceIn(0f, 1f)
                                Color(
                                    red = LockLightGrey.red * (1f - progress) + EspressoInk.red * progress,
                                    green = LockLightGrey.green * (1f - progress) + EspressoInk.green * progress,
                                    blue = LockLightGrey.blue * (1f - progress) + EspressoInk.blue * progress,
                                )
                            } else {
                                EspressoInk
                            }
                        }
                        isClue -> ScavengerTeal
                        isTarget && !areAllCluesRemoved -> LockLightGrey
                        // Same fade as the lock, timed from scavengerUnlockTimeMs once every clue
                        // is removed.
                        isTarget && areAllCluesRemoved -> {
                            val elapsed = currentFrameTimeMs - scavengerUnlockTimeMs
                            if (scavengerUnlockTimeMs > 0L && elapsed in 0L..200L) {
                                val progress = (elapsed / 200f).coerceIn(0f, 1f)
                                Color(
                                    red = LockLightGrey.red * (1f - progress) + EspressoInk.red * progress,
                                    green = LockLightGrey.green * (1f - progress) + EspressoInk.green * progress,
                                    blue = LockLightGrey.blue * (1f - progress) + EspressoInk.blue * progress,
                                )
                            } else {
                                EspressoInk
                            }
                        }
                        isTwin -> TwinPurple
                        else -> EspressoInk
                    }

                    // Selection replaces the role colour with a lighter variant and widens the
                    // stem by 40%, and it bypasses every pulse and highlight in the else branch. A
                    // thawed frost arrow falls through to the inner when and takes the selection
                    // colour of whatever other role it has.
                    if (isSelected) {
                        stroke = normalStroke * 1.4f
                        color = when {
                            isLifeBloom -> LifeArrowPinkGlow
                            isTwoWay -> Color(0xFFFFD54F)
                            isFrozenState || isCracked -> Color(0xFF81D4FA)
                            else -> when {
                                isGrey -> Color(0xFFCFD8DC)
                                isGreen -> Color(0xFF66BB6A)
                                isKey -> Color(0xFFFF9E80)
                                isLock && !areKeysRemoved -> Color(0xFFCFD8DC)
                                isClue -> ScavengerLightTeal
                                isTarget && !areAllCluesRemoved -> Color(0xFFCFD8DC)
                                isTwin -> TwinLightPurple
                                else -> TerracottaSelection
                            }
                        }
                    } else {
                        // An unselected arrow takes at most one stroke effect, tried in this
                        // order: lock unlock swell, target unlock swell, clue pulse, blocker
                        // pulse, key pulse, sequence pulse, static hint, guided ram, hint pulse.
                        val elapsedUnlock = currentFrameTimeMs - keyUnlockTimeMs
                        val betweenUnlocks = isLock &&
                            areKeysRemoved &&
                            keyUnlockTimeMs > 0L &&
                            elapsedUnlock in 0L..500L
                        if (betweenUnlocks) {
                            // sin(t·π) rises and falls once over 500 ms, peaking at 250 ms with a
                            // stem 1.35 times the base width.
                            val t = (currentFrameTimeMs - keyUnlockTimeMs) / 500f
                            stroke = normalStroke * (1f + sin(t * Math.PI).toFloat() * 0.35f)
                        } else {
                            val elapsedScavenger = currentFrameTimeMs - scavengerUnlockTimeMs
                            val betweenScavengerUnlocks = isTarget &&
                                areAllCluesRemoved &&
                                scavengerUnlockTimeMs > 0L &&
                                elapsedScavenger in 0L..500L
                            if (betweenScavengerUnlocks) {
                                val t = (currentFrameTimeMs - scavengerUnlockTimeMs) / 500f
                                stroke = normalStroke * (1f + sin(t * Math.PI).toFloat() * 0.35f)
                            } else {
                                // A clue pulse swells the stem by up to 55% at the midpoint of its
                                // duration. Its presence in the list alone keeps the later effects
                                // from being tried, even after its time window has passed.
                                val cluePulse = activeCluePulses.find { it.arrowId == arrow.id }
                                if (cluePulse != null) {
                                    val elapsed = currentFrameTimeMs - cluePulse.startTimeMs
                                    if (elapsed in 0..cluePulse.durationMs) {
                                        val progress = elapsed.toFloat() / cluePulse.durationMs.toFloat()
                                        val thickness = sin(progress * Math.PI).toFloat() * 0.55f
                                        stroke = normalStroke * (1f + thickness)
                                    }
                                } else if (pulse != null && !isGrey && (!isLock || areKeysRemoved) && (!isTarget || areAllCluesRemoved)) {
                                    val elapsed = currentFrameTimeMs - pulse.startTimeMs
                                    if (elapsed in 0..pulse.durationMs) {
                                        val progress = elapsed.toFloat() / pulse.durationMs.toFloat()
                                        val scale = 1f + sin(progress * Math.PI).toFloat() * 0.35f
                                        stroke = normalStroke * scale
                                        color = Color(0xFFF59E0B)
                                    }
                                } else {
                                // Key and sequence pulses differ only in peak thickness: 55%
                                // against 45%.
                                val activeKeyPulseForArrow = activeKeyPulse?.takeIf { it.arrowId == arrow.id }
                                if (activeKeyPulseForArrow != null) {
                                    val elapsed = currentFrameTimeMs - activeKeyPulseForArrow.startTimeMs
                                    if (elapsed in 0..activeKeyPulseForArrow.durationMs) {
                                        val progress = elapsed.toFloat() / activeKeyPulseForArrow.durationMs.toFloat()
                                        val thickness = sin(progress * Math.PI).toFloat() * 0.55f
                                        stroke = normalStroke * (1f + thickness)
                                    }
                                } else {
                                    val activeSequencePulseForArrow = activeSequencePulse?.takeIf { it.arrowId == arrow.id }
                                    if (activeSequencePulseForArrow != null) {
                                        val elapsed = currentFrameTimeMs - activeSequencePulseForArrow.startTimeMs
                                        if (elapsed in 0..activeSequencePulseForArrow.durationMs) {
                                            val progress = elapsed.toFloat() / activeSequencePulseForArrow.durationMs.toFloat()
                                            val thickness = sin(progress * Math.PI).toFloat() * 0.45f
                                            stroke = normalStroke * (1f + thickness)
                                        }
                                    } else if (hintedArrowId != null && hintedArrowId == arrow.id) {
                                        stroke = normalStroke * 1.35f
                                        color = TerracottaSelection
                                    } else if (guidedRamArrowId != null && guidedRamArrowId == arrow.id) {
                                        // The guided ram cycles every 1200 ms: pulse goes 0 to 1
                                        // and back, the stem widens from 1.22 to 1.47 times base,
                                        // and the ink shifts up to 55% toward ice blue. At 300 ms
                                        // into a cycle pulse is exactly 1.
                                        val pulse = (sin((currentFrameTimeMs % 1200L) / 1200f * 2f * PI.toFloat()) + 1f) * 0.5f
                                        stroke = normalStroke * (1.22f + pulse * 0.25f)
                                        color = Color(
                                            red = EspressoInk.red * (1f - pulse * 0.55f) + FrostIceBlue.red * (pulse * 0.55f),
                                            green = EspressoInk.green * (1f - pulse * 0.55f) + FrostIceBlue.green * (pulse * 0.55f),
                                            blue = EspressoInk.blue * (1f - pulse * 0.55f) + FrostIceBlue.blue * (pulse * 0.55f),
                                        )
                                    } else {
                                        val activeHintPulseForArrow = activeHintPulse?.takeIf { it.arrowId == arrow.id }
                                        if (activeHintPulseForArrow != null) {
                                            val elapsed = currentFrameTimeMs - activeHintPulseForArrow.startTimeMs
                                            if (elapsed in 0..activeHintPulseForArrow.durationMs) {
                                                val progress = elapsed.toFloat() / activeHintPulseForArrow.durationMs.toFloat()
                                                // sin(8πp) completes four cycles over the pulse and
                                                // is mapped into 0 to 1, so the arrow throbs four
                                                // times, each peak widening it by 35% and reaching
                                                // the full selection colour.
                                                val pulse = (sin(8f * progress * PI.toFloat()) + 1f) / 2f
                                                stroke = normalStroke * (1f + pulse * 0.35f)

                                                // Blend the arrow's own colour toward the selection colour
                                                val baseColor = when {
                                                    isLifeBloom -> LifeArrowPink
                                                    isTwoWay -> TwoHeadedYellow
                                                    isGreen -> SequenceGreen
                                                    isGrey -> SequenceGrey
                                                    isKey -> KeyOrange
                                                    isLock && !areKeysRemoved -> LockLightGrey
                                                    isClue -> ScavengerTeal
                                                    isTarget && !areAllCluesRemoved -> LockLightGrey
                                                    isTwin -> TwinPurple
                                                    isFrozenState -> FrostIceBlue
                                                    isCracked -> FrostCrackedBlue
                                                    else -> EspressoInk
                                                }
                                                // The blend weight is the pulse itself, so at pulse
                                                // 0.5 the colour is an even mix. The base here uses
                                                // each role's settled colour and skips the thaw,
                                                // green and unlock ramps.
                                                color = Color(
                                                    red = TerracottaSelection.red * pulse + baseColor.red * (1f - pulse),
                                                    green = TerracottaSelection.green * pulse + baseColor.green * (1f - pulse),
                                                    blue = TerracottaSelection.blue * pulse + baseColor.blue * (1f - pulse),
                                                )
                                            }
                                        }
                                    }
                                }
                            }
                            }
                        }
                    }

                    // Nudge offset for a blocked tap
                    val nudge = activeNudges.find { it.arrowId == arrow.id }
                    // Damped oscillation along the nudge direction: sin(3.5πt)·e^(−4.8t) scaled to
                    // 22% of a cell. With 100 px cells at t = 0.1 the shift is about 0.891 × 0.619
                    // × 22 ≈ 12 px; by t = 1 the decay factor is below 0.01, so the arrow settles
                    // back into place.
                    val nudgeOffset = if (nudge != null) {
                        val elapsed = currentFrameTimeMs - nudge.startTimeMs
                        if (elapsed in 0..nudge.durationMs) {
                            val t = elapsed.toFloat() / nudge.durationMs.toFloat()
                            val displacement = sin(t * 3.5f * PI).toFloat() * exp(-4.8f * t) * (cellPx * 0.22f)
                            Offset(
                                x = nudge.dir.dCol * displacement,
                                y = nudge.dir.dRow * displacement,
                            )
                        } else {
                            Offset.Zero
                        }
                    } else {
                        Offset.Zero
                    }

                    // findLast takes the newest shiver when several target the same arrow. The
                    // shake runs perpendicular to the arrow's direction, along (−dRow, dCol), with
                    // three full sine cycles whose amplitude of 11% of a cell shrinks linearly to
                    // zero.
                    val shiver = activeIceShivers.findLast { it.arrowId == arrow.id }
                    val shiverOffset = if (shiver != null) {
                        val elapsed = currentFrameTimeMs - shiver.startTimeMs
                        if (elapsed in 0..shiver.durationMs) {
                            val t = elapsed.toFloat() / shiver.durationMs.toFloat()
                            val shiverDisplacement = sin(t * 6f * PI).toFloat() * (cellPx * 0.11f) * (1f - t)
                            Offset(
                                x = -arrow.dir.dRow * shiverDisplacement,
                                y = arrow.dir.dCol * shiverDisplacement,
                            )
                        } else {
                            Offset.Zero
                        }
                    } else {
                        Offset.Zero
                    }

                    // The summed offset moves the stem, head and role icon together, since the
                    // icon centre is also computed from arrowOrigin.
                    val nudgeActiveOffset = nudgeOffset + shiverOffset

                    val arrowOrigin = canvasOffset + nudgeActiveOffset
                    // The halo is drawn before the arrow so the regular stem sits on top of it. It
                    // reuses the 1200 ms cycle with 1.8 to 2.15 times the current stroke and 25%
                    // to 43% alpha.
                    if (guidedRamArrowId != null && guidedRamArrowId == arrow.id) {
                        val pulse = (sin((currentFrameTimeMs % 1200L) / 1200f * 2f * PI.toFloat()) + 1f) * 0.5f
                        drawSingleArrow(
                            scope = this,
                            arrow = arrow,
                            origin = arrowOrigin,
                            cellPx = cellPx,
                            strokeWidth = stroke * (1.8f + pulse * 0.35f),
                            color = FrostIceBlue,
                            alpha = 0.25f + pulse * 0.18f
                        )
                    }
                    drawSingleArrow(
                        scope = this,
                        arrow = arrow,
                        origin = arrowOrigin,
                        cellPx = cellPx,
                        strokeWidth = stroke,
                        color = color,
                        alpha = 1f,
                        isDashed = isDashed,
                        isFrostFrozen = isFrozenState
                    )
                    // The icon is centred in the anchor cell chosen by computeArrowIconAnchorCell,
                    // shifted by the same nudge and shiver as the arrow.
                    val anchorCell = computeArrowIconAnchorCell(arrow)
                    val iconWorldCenter = Offset(
                        x = arrowOrigin.x + (anchorCell.col + 0.5f) * cellPx,
                        y = arrowOrigin.y + (anchorCell.row + 0.5f) * cellPx
                    )
                    // Each arrow queues at most one icon, picked by priority in this when. Thawed,
                    // opened-lock and unlocked-target icons exist only for the 200 ms after their
                    // timestamp: they fade from full alpha to 0 while swelling briefly, by 22% or
                    // 20% at the 100 ms midpoint, and then disappear.
                    when {
                        isLifeBloom -> {
                            pendingBoardIcons.add(PendingBoardIcon(ArrowRoleIcon.Heart, iconWorldCenter, color))
                        }
                        isFrozenState -> {
                            pendingBoardIcons.add(PendingBoardIcon(ArrowRoleIcon.Snowflake, iconWorldCenter, color))
                        }
                        isCracked -> {
                            pendingBoardIcons.add(PendingBoardIcon(ArrowRoleIcon.CrackedIce, iconWorldCenter, color))
                        }
                        isThawed -> {
                            val elapsed = currentFrameTimeMs - thawTimeMs
                            if (thawTimeMs > 0L && elapsed in 0L..200L) {
                                val progress = (elapsed / 200f).coerceIn(0f, 1f)
                                pendingBoardIcons.add(
                                    PendingBoardIcon(
                                        ArrowRoleIcon.CrackedIce,
                                        iconWorldCenter,
                                        FrostCrackedBlue,
                                        alpha = (1f - progress).coerceIn(0f, 1f),
                                        scale = 1f + sin(progress * Math.PI).toFloat() * 0.22f
                                    )
                                )
                            }
                        }
                        // Badge numbers are one-based, so the first sequence arrow shows 1.
                        sequenceStepIndex >= 0 -> {
                            pendingBoardIcons.add(
                                PendingBoardIcon(
                                    ArrowRoleIcon.SequenceStep(sequenceStepIndex + 1),
                                    iconWorldCenter,
                                    color
                                )
                            )
                        }
                        isKey -> {
                            pendingBoardIcons.add(PendingBoardIcon(ArrowRoleIcon.Key, iconWorldCenter, color))
                        }
                        isLock && !areKeysRemoved -> {
                            pendingBoardIcons.add(PendingBoardIcon(ArrowRoleIcon.LockClosed, iconWorldCenter, color))
                        }
                        isLock && areKeysRemoved -> {
                            val elapsed = currentFrameTimeMs - keyUnlockTimeMs
                            if (keyUnlockTimeMs > 0L && elapsed in 0L..200L) {
                                val progress = (elapsed / 200f).coerceIn(0f, 1f)
                                pendingBoardIcons.add(
                                    PendingBoardIcon(
                                        ArrowRoleIcon.LockOpen,
                                        iconWorldCenter,
                                        EspressoInk,
                                        alpha = (1f - progress).coerceIn(0f, 1f),
                                        scale = 1f + sin(progress * Math.PI).toFloat() * 0.2f
                                    )
                                )
                            }
                        }
                        isClue -> {
                            pendingBoardIcons.add(
                                PendingBoardIcon(ArrowRoleIcon.MagnifyingGlass, iconWorldCenter, color)
                            )
                        }
                        isTarget && !areAllCluesRemoved -> {
                            pendingBoardIcons.add(PendingBoardIcon(ArrowRoleIcon.Flag, iconWorldCenter, color))
                        }
                        isTarget && areAllCluesRemoved -> {
                            val elapsed = currentFrameTimeMs - scavengerUnlockTimeMs
                            if (scavengerUnlockTimeMs > 0L && elapsed in 0L..200L) {
                                val progress = (elapsed / 200f).coerceIn(0f, 1f)
                                pendingBoardIcons.add(
                                    PendingBoardIcon(
                                        ArrowRoleIcon.Flag,
                                        iconWorldCenter,
                                        EspressoInk,
                                        alpha = (1f - progress).coerceIn(0f, 1f),
                                        scale = 1f + sin(progress * Math.PI).toFloat() * 0.2f
                                    )
                                )
                            }
                        }
                        isTwin -> {
                            pendingBoardIcons.add(PendingBoardIcon(ArrowRoleIcon.ChainLink, iconWorldCenter, color))
                        }
                    }
                }
            }
        }

        // Icons are drawn after every arrow so a later arrow's stem cannot cover an earlier
        // arrow's icon. Size and stroke are computed once per frame, and each icon's own scale
        // then applies the unlock swell.
        if (pendingBoardIcons.isNotEmpty()) {
            val iconSizePx = computeArrowIconSizePx(cellPx, density)
            val iconStroke = computeArrowIconStrokePx(normalStroke, iconSizePx, density)
            pendingBoardIcons.forEach { pending ->
                drawArrowRoleIconOnBoard(
                    pending.icon,
                    pending.center,
                    iconSizePx * pending.scale,
                    iconStroke,
                    pending.color,
                    BoardPlayableWhite,
                    pending.alpha,
                )
            }
        }

        // Draw active captured blocker pulse rings
        activeBlockerPulses.forEach { pulse ->
            val elapsed = currentFrameTimeMs - pulse.startTimeMs
            val cell = pulse.blockerCell
            // A pulse without a blocker cell draws no ring; it can still change the stroke of its
            // arrow in the pass above.
            if (elapsed in 0..pulse.durationMs && cell != null) {
                val progress = elapsed.toFloat() / pulse.durationMs.toFloat()
                // fade follows sin(π·progress), so both rings appear and vanish smoothly; the
                // translucent disc grows from 0.42 to 0.58 of a cell while the outline ring stays
                // at 0.34 of a cell.
                val fade = sin(progress * Math.PI).toFloat()
                val cx = canvasOffset.x + (cell.col + 0.5f) * cellPx
                val cy = canvasOffset.y + (cell.row + 0.5f) * cellPx
                val warmAmber = Color(0xFFF59E0B)

                // Pulse ring
                drawCircle(
                    color = warmAmber.copy(alpha = fade * 0.32f),
                    radius = cellPx * (0.42f + progress * 0.16f),
                    center = Offset(cx, cy)
                )
                drawCircle(
                    color = warmAmber.copy(alpha = fade * 0.9f),
                    radius = cellPx * 0.34f,
                    center = Offset(cx, cy),
                    style = Stroke(width = maxOf(2.5f * density, cellPx * 0.08f))
                )
            }
        }

        // Draw active sliding arrows
        activeSlides.forEach { anim ->
            val rawElapsed = currentFrameTimeMs - anim.startTimeMs
            // Clamped so a start time slightly ahead of the frame clock still draws the first
            // frame. Entries past their duration are skipped, though they stay in the list and
            // keep the frame loop running.
            val elapsed = rawElapsed.coerceAtLeast(0L)
            if (elapsed <= anim.durationMs) {
                // Each slide opens with a 40 ms pullback in which the arrow does not travel, then
                // spends the rest of its duration moving extensionCells along its track.
                val pullbackMs = 40L
                var sOffset = 0f
                var pullbackOffset = Offset.Zero

                if (elapsed < pullbackMs) {
                    val t = elapsed.toFloat() / pullbackMs.toFloat()
                    // Smooth sinusoidal pullback bump to prevent sudden shifts
                    val pullbackDepth = sin(t * Math.PI).toFloat() * (density * 2.5f)

                    // Pull back along the direction from the second path point to the first.
                    val tailBackDir = if (anim.arrow.path.size >= 2) {
                        val tail = anim.arrow.path[0]
                        val nextPoint = anim.arrow.path[1]
                        val dx = (tail.col - nextPoint.col).toFloat()
                        val dy = (tail.row - nextPoint.row).toFloat()
                        val mag = hypot(dx, dy)
                        if (mag > 0f) {
                            Offset(dx / mag, dy / mag)
                        } else {
                            // A zero-length first segment gives no direction, so the arrow backs
                            // off opposite its head direction instead.
                            Offset(-anim.arrow.dir.dCol.toFloat(), -anim.arrow.dir.dRow.toFloat())
                        }
                    } else {
                        // A path shorter than two points uses the same fallback.
                        Offset(-anim.arrow.dir.dCol.toFloat(), -anim.arrow.dir.dRow.toFloat())
                    }

                    // The bump peaks at 2.5 dp behind the tail at 20 ms and is back to zero at 40
                    // ms.
                    pullbackOffset = tailBackDir * pullbackDepth
                } else {
                    val moveElapsed = elapsed - pullbackMs
                    // The floor of 1 ms avoids dividing by zero when the whole duration is 40 ms
                    // or less. For a 440 ms slide at 240 ms elapsed, moveElapsed is 200 of 400, so
                    // linearT is 0.5 before easing.
                    val moveDuration = (anim.durationMs - pullbackMs).coerceAtLeast(1L)
                    val linearT = (moveElapsed.toFloat() / moveDuration.toFloat()).coerceIn(0f, 1f)
                    // Custom cubic Bezier ease-in curve to yield that dynamic, punchy travel profile
                    val easedT = launchCubicBezier.transform(linearT)
                    // sOffset is how many cells the tail has advanced along the trajectory.
                    sOffset = anim.extensionCells * easedT
                }

                // Fade out during the last 110ms of travel
                val remaining = anim.durationMs - elapsed
                // Linear fade over the final 110 ms: with 55 ms remaining alpha is 0.5. A slide of
                // 110 ms or less is partly faded from its start.
                val alpha = if (remaining < 110L) {
                    remaining.coerceAtLeast(0L).toFloat() / 110f
                } else {
                    1f
                }

                val slideColor = anim.color

                drawSlidingArrow(
                    scope = this,
                    slide = anim,
                    level = level,
                    origin = canvasOffset,
                    cellPx = cellPx,
                    sOffset = sOffset,
                    strokeWidth = normalStroke,
                    color = slideColor,
                    alpha = alpha,
                    pullbackOffset = pullbackOffset
                )

                // Draw special cell event pulse circles during arrow slide movement
                drawSpecialCellPulses(
                    scope = this,
                    slide = anim,
                    level = level,
                    origin = canvasOffset,
                    cellPx = cellPx,
                    sOffset = sOffset,
                    density = density
                )
            }
        }

        // Draw dashed ray traces
        activeRayTraces.forEach { anim ->
            val elapsed = currentFrameTimeMs - anim.startTimeMs
            // Each trace lives for durationMs, but the growth and fade windows below are fixed in
            // milliseconds whatever that duration is.
            if (elapsed in 0..anim.durationMs) {
                val lastTrack = anim.tracks.lastOrNull()
                // The last track's endDist is taken as the full trace length, and every track is
                // sliced from 0 up to the current reach.
                var maxTrackDist = lastTrack?.endDist ?: 0f

                // Grow the trace over the first 250ms, fade it out after 700ms
                if (elapsed < 250L) {
                    // The reach grows linearly: at 125 ms a 6-cell trace shows its first 3 cells.
                    maxTrackDist = elapsed / 250f * maxTrackDist
                }
                // Alpha holds at 0.85, then falls linearly to 0 over the 150 ms after 700 ms; at
                // 775 ms it is 0.425.
                val alpha = if (elapsed > 700L) {
                    (0.85f * (1f - (elapsed - 700L) / 150f)).coerceIn(0f, 1f)
                } else {
                    0.85f
                }

                // Draw each track as a dashed line
                anim.tracks.forEach { track ->
                    val pts = extractTrackSlice(track, 0f, maxTrackDist)
                    // A slice with fewer than two points has no segment to draw.
                    if (pts.size >= 2) {
                        val path = Path().apply {
                            val first = pts.first()
                            moveTo(canvasOffset.x + first.x * cellPx, canvasOffset.y + first.y * cellPx)
                            for (i in 1 until pts.size) {
                                val p = pts[i]
                                lineTo(canvasOffset.x + p.x * cellPx, canvasOffset.y + p.y * cellPx)
                            }
                        }

                        // Dashes and gaps are 6 dp each, at three quarters of the base stroke
                        // width.
                        drawPath(
                            path = path,
                            color = anim.color.copy(alpha = alpha),
                            style = Stroke(
                                width = normalStroke * 0.75f,
                                cap = StrokeCap.Round,
                                pathEffect = PathEffect.dashPathEffect(
                                    intervals = floatArrayOf(6f * density, 6f * density),
                                    phase = 0f
                                )
                            )
                        )
                    }
                }
            }
        }

        activeIceShards.forEach { burst ->
            val elapsed = currentFrameTimeMs - burst.startTimeMs
            if (elapsed in 0..burst.durationMs) {
                // progress is clamped to 0 to 1 and handed to drawIceShardBurst, which derives all
                // its motion from it.
                val progress = (elapsed / burst.durationMs.toFloat()).coerceIn(0f, 1f)
                drawIceShardBurst(
                    scope = this,
                    burst = burst,
                    progress = progress,
                    origin = canvasOffset,
                    cellPx = cellPx,
                    density = density,
                )
            }
        }

        // Fog is painted last so it covers arrows, icons and effects in fogged cells. The
        // blocked-tap cue is drawn even when no fog cells remain.
        if (remainingFogCells.isNotEmpty() || mistBlockedCue != null) {
            drawMorningFogLayer(
                scope = this,
                fogCells = remainingFogCells,
                mistBlockedCue = mistBlockedCue,
                origin = canvasOffset,
                cellPx = cellPx,
                frameTimeMs = currentFrameTimeMs,
            )
        }
    }
}

/**
 * Paints the board background. Boss levels get a dark rectangle, the playable contour and the
 * portrait reveal; other levels paint each cell white or dark according to the mask.
 */
private fun drawBoardPlayfield(
    scope: DrawScope,
    level: Level,
    origin: Offset,
    cellPx: Float,
    removedArrowIds: Set<Int>,
    bossBitmap: ImageBitmap? = null,
    allArrowsRemoved: Boolean = false,
    cascadeProgress: Float = 0f,
) {
    // Decided again from the level id rather than passed in; the remembered flag in
    // ArrowBoardCanvas uses the same call.
    if (BossCatalogRepository.isBoss(level.id)) {
        // Boss levels: void / unrevealed playable fill + jagged boss-shaped boundary
        scope.drawRect(
            color = BoardVoidDark,
            topLeft = origin,
            size = Size(level.cols * cellPx, level.rows * cellPx)
        )

        // The contour is loaded on each draw and converted with the current origin and cell size,
        // so panning and zoom move it together with the grid.
        val boardPathArray = BossMaskRepository.loadContour(level.id)
        val composePath = boardPathArray.toComposePath(origin.x, origin.y, cellPx)
        scope.drawPath(
            color = BoardPlayableWhite,
            path = composePath
        )

        // Draw the massive portrait image, clipped & color-filtered to reveal the silhouette as arrows are removed
        if (bossBitmap != null && removedArrowIds.isNotEmpty()) {
            // Math to ensure it fits the board exactly like a puzzle cell map
            val fitWidth = level.cols * cellPx
            val fitHeight = level.rows * cellPx

            // Create a light grey color filter matrix
            val lightGreyFilter = ColorMatrix(
                floatArrayOf(
                    0.0425f, 0.143f, 0.0144f, 0f, 165f,
                    0.0425f, 0.143f, 0.0144f, 0f, 165f,
                    0.0425f, 0.143f, 0.0144f, 0f, 165f,
                    0f, 0f, 0f, 1f, 0f
                )
            )
            val colorFilter = ColorFilter.colorMatrix(lightGreyFilter)

            // Before the board is cleared, only cells covered by the paths of removed arrows show
            // the grey portrait; a cell shared by several paths is added once because of toSet.
            if (!allArrowsRemoved) {
                // Natural unlock: Reveal cells individually as their arrows are removed
                val revealedArrows = level.arrows.filter { removedArrowIds.contains(it.id) }
                val revealedCells = revealedArrows.flatMap { it.path }.toSet()

                // Clip to the union of revealed cells
                val revealPath = Path().apply {
                    revealedCells.forEach { cell ->
                        addRect(
                            Rect(
                                origin.x + cell.col * cellPx,
                                origin.y + cell.row * cellPx,
                                origin.x + (cell.col + 1) * cellPx,
                                origin.y + (cell.row + 1) * cellPx
                            )
                        )
                    }
                }
                // Intersect clipping limits the image to the union of those cell rectangles.
                scope.withTransform({
                    clipPath(revealPath, ClipOp.Intersect)
                }) {
                    drawImage(
                        image = bossBitmap,
                        dstOffset = IntOffset(origin.x.toInt(), origin.y.toInt()),
                        dstSize = IntSize(fitWidth.toInt(), fitHeight.toInt()),
                        colorFilter = colorFilter
                    )
                }
            } else {
                // Cascade unlock: Draw base Light Grey portrait activation fill within clipped shape
                scope.withTransform({
                    // Once cleared, the grey portrait fills the whole boss contour beneath the
                    // colour pass.
                    clipPath(composePath, ClipOp.Intersect)
                }) {
                    drawImage(
                        image = bossBitmap,
                        dstOffset = IntOffset(origin.x.toInt(), origin.y.toInt()),
                        dstSize = IntSize(fitWidth.toInt(), fitHeight.toInt()),
                        colorFilter = colorFilter
                    )
                }

                // The unfiltered portrait is revealed in a diagonal sweep: cell (c, r) has phase
                // (c + r) / (cols + rows) and shows once progress reaches it. On a 10 by 8 board,
                // cell (9, 7) has phase 16/18 ≈ 0.89, about 1067 ms into the 1200 ms cascade.
                if (cascadeProgress > 0f) {
                    // maxOf guards against dividing by zero on a board with no rows or columns.
                    val maxPhase = maxOf(1f, (level.cols + level.rows).toFloat())
                    val colorClipPath = Path().apply {
                        // At full progress the contour path replaces the per-cell rectangles, so
                        // the colour covers exactly the boss shape.
                        if (cascadeProgress >= 1f) {
                            addPath(composePath)
                        } else {
                            for (r in 0 until level.rows) {
                                for (c in 0 until level.cols) {
                                    // Only playable cells join the sweep; void cells stay
                                    // uncoloured until progress reaches 1.
                                    if (level.mask.isPlayable(c, r)) {
                                        val phase = (c + r) / maxPhase
                                        if (cascadeProgress >= phase) {
                                            addRect(
                                                Rect(
                                                    origin.x + c * cellPx,
                                                    origin.y + r * cellPx,
                                                    origin.x + (c + 1) * cellPx,
                                                    origin.y + (r + 1) * cellPx
                                                )
                                            )
                                        }
                                    }
                                }
                            }
                        }
                    }

                    scope.withTransform({
                        clipPath(colorClipPath, ClipOp.Intersect)
                    }) {
                        drawImage(
                            image = bossBitmap,
                            dstOffset = IntOffset(origin.x.toInt(), origin.y.toInt()),
                            dstSize = IntSize(fitWidth.toInt(), fitHeight.toInt())
                        )
                    }
                }
            }
        }
    } else {
        // Other boards paint one rectangle per cell, white where the mask is playable and dark
        // elsewhere.
        for (r in 0 until level.rows) {
            for (c in 0 until level.cols) {
                val cellColor = if (level.mask.isPlayable(c, r)) BoardPlayableWhite else BoardVoidDark
                scope.drawRect(
                    color = cellColor,
                    topLeft = Offset(origin.x + c * cellPx, origin.y + r * cellPx),
                    size = Size(cellPx, cellPx)
                )
            }
        }
    }
}

/**
 * Draws a translucent dot at the centre of every playable cell.
 */
private fun drawGridDots(
    scope: DrawScope,
    level: Level,
    origin: Offset,
    cellPx: Float,
) {
    // The radius is 5.5% of a cell with a 1.5 px floor, which gives 5.5 px with 100 px cells.
    val dotRadius = maxOf(1.5f, cellPx * 0.055f)
    val dotColor = EspressoInk.copy(alpha = 0.38f)
    for (r in 0 until level.rows) {
        for (c in 0 until level.cols) {
            if (level.mask.isPlayable(c, r)) {
                val cx = origin.x + (c + 0.5f) * cellPx
                val cy = origin.y + (r + 0.5f) * cellPx
                scope.drawCircle(
                    color = dotColor,
                    radius = dotRadius,
                    center = Offset(cx, cy),
                )
            }
        }
    }
}

/**
 * Draws a resting arrow as a polyline through its cell centres with round caps and joins, then a
 * triangular head. alpha multiplies the colour's own alpha, so an already translucent colour stays
 * proportionally fainter.
 */
private fun drawSingleArrow(
    scope: DrawScope,
    arrow: Arrow,
    origin: Offset,
    cellPx: Float,
    strokeWidth: Float,
    color: Color,
    alpha: Float,
    isDashed: Boolean = false,
    isFrostFrozen: Boolean = false,
) {
    // A path needs two points; a shorter arrow draws nothing, not even a head.
    if (arrow.path.size < 2) return
    val snappedColor = color.copy(alpha = color.alpha * alpha)
    val path = Path().apply {
        val start = arrow.path[0]
        moveTo(origin.x + (start.col + 0.5f) * cellPx, origin.y + (start.row + 0.5f) * cellPx)
        for (i in 1 until arrow.path.size) {
            val pt = arrow.path[i]
            lineTo(origin.x + (pt.col + 0.5f) * cellPx, origin.y + (pt.row + 0.5f) * cellPx)
        }
    }

    // A frozen arrow gets a translucent sheath 1.9 times wider drawn underneath its stem.
    if (isFrostFrozen) {
        scope.drawPath(
            path = path,
            color = FrostIceSheath.copy(alpha = alpha * 0.45f),
            style = Stroke(
                width = strokeWidth * 1.9f,
                cap = StrokeCap.Round,
                join = StrokeJoin.Round
            )
        )
    }

    // Dashed stem for arrows that cannot move yet
    val pathEffect = if (isDashed) {
        // The dash is 28% of a cell and the gap 20%, with floors of 4 px and 3 px.
        PathEffect.dashPathEffect(
            floatArrayOf(maxOf(4f, cellPx * 0.28f), maxOf(3f, cellPx * 0.20f)),
            0f
        )
    } else {
        null
    }

    // Draw arrow stem path
    scope.drawPath(
        path = path,
        color = snappedColor,
        style = Stroke(
            width = strokeWidth,
            cap = StrokeCap.Round,
            join = StrokeJoin.Round,
            pathEffect = pathEffect
        )
    )

    // Draw head triangle
    val headCell = arrow.head
    val headPx = Offset(origin.x + (headCell.col + 0.5f) * cellPx, origin.y + (headCell.row + 0.5f) * cellPx)
    // The head is centred on the head cell and points along arrow.dir; a two-way arrow gets a
    // second head on its tail cell pointing along tailDir.
    drawArrowHeadTriangle(scope, headPx, arrow.dir, cellPx, snappedColor)

    // Draw head triangle at tail for two-way arrows
    if (arrow.isTwoWay) {
        val tailCell = arrow.tail
        val tailPx = Offset(origin.x + (tailCell.col + 0.5f) * cellPx, origin.y + (tailCell.row + 0.5f) * cellPx)
        drawArrowHeadTriangle(scope, tailPx, arrow.tailDir, cellPx, snappedColor)
    }
}

/**
 * Draws one frame of an ice burst at impactCell. progress from 0 to 1 drives an ease-out radial
 * spread and a linear fade; a shatter uses more and larger shards plus an expanding ring.
 */
private fun drawIceShardBurst(
    scope: DrawScope,
    burst: ActiveIceShardBurst,
    progress: Float,
    origin: Offset,
    cellPx: Float,
    density: Float,
) {
    val cx = origin.x + (burst.impactCell.col + 0.5f) * cellPx
    val cy = origin.y + (burst.impactCell.row + 0.5f) * cellPx
    // Quadratic ease-out: progress 0.5 gives 0.75 of the full travel.
    val eased = 1f - (1f - progress) * (1f - progress)
    val fadeAlpha = (1f - progress).coerceIn(0f, 1f)
    val shardCount = when {
        burst.isShatter -> 16
        else -> 9
    }

    if (burst.isShatter) {
        // The ring starts at 0.35 cell (at least 10 dp) and grows by another 1.15 cell (at least
        // 24 dp), while its width thins to half by the end.
        val ringRadius = maxOf(cellPx * 0.35f, 10f * density) +
            maxOf(cellPx * 1.15f, 24f * density) * eased
        scope.drawCircle(
            color = FrostIceBlue.copy(alpha = fadeAlpha * 0.72f),
            radius = ringRadius,
            center = Offset(cx, cy),
            style = Stroke(width = maxOf(1.5f * density, cellPx * 0.07f) * (1f - progress * 0.5f))
        )
    }

    val burstRadius = when {
        burst.isShatter -> maxOf(cellPx * 1.45f, 34f * density)
        else -> maxOf(cellPx * 0.85f, 20f * density)
    }
    // Shards shrink to 55% of their starting size as progress reaches 1.
    val shardSize = maxOf(
        3.2f * density,
        when {
            burst.isShatter -> cellPx * 0.17f
            else -> cellPx * 0.13f
        }
    ) * (1f - progress * 0.45f)

    repeat(shardCount) { index ->
        val angle = (index * (360.0 / shardCount)) + (index % 3) * 11.0
        val radians = angle * PI / 180.0
        // A fixed speed spread between 0.65 and 1.145 of burstRadius: for index 1, 37 mod 10 = 7
        // gives 0.65 + 0.7 × 0.55 = 1.035.
        val speedScale = 0.65f + ((index * 37) % 10) / 10f * 0.55f
        val travel = burstRadius * speedScale * eased
        val px = cx + cos(radians).toFloat() * travel
        val py = cy + sin(radians).toFloat() * travel
        // Odd-indexed shards are larger: 1.1 against 0.75 of shardSize.
        val size = shardSize * (0.75f + (index % 2) * 0.35f)
        val shardColor = when (index % 3) {
            0 -> FrostIceBlue
            1 -> FrostCrackedBlue
            else -> FrostCrackLine
        }
        // Each shard is a kite aligned with its flight direction: tip 1.35 size ahead, tail 0.75
        // behind, and sides 0.48 out along the normal.
        val shardPath = Path().apply {
            val dirX = cos(radians).toFloat()
            val dirY = sin(radians).toFloat()
            val normX = -dirY
            val normY = dirX
            moveTo(px + dirX * size * 1.35f, py + dirY * size * 1.35f)
            lineTo(px + normX * size * 0.48f, py + normY * size * 0.48f)
            lineTo(px - dirX * size * 0.75f, py - dirY * size * 0.75f)
            lineTo(px - normX * size * 0.48f, py - normY * size * 0.48f)
            close()
        }
        scope.drawPath(
            path = shardPath,
            color = shardColor.copy(alpha = fadeAlpha * 0.92f),
        )
    }
}

/**
 * Draws a filled triangular arrow head centred on a point and facing a direction, shared by
 * resting and sliding arrows.
 */
private fun drawArrowHeadTriangle(
    scope: DrawScope,
    center: Offset,
    dir: Direction,
    cellPx: Float,
    color: Color,
) {
    // For a unit direction the tip lies 0.35 cell ahead of the centre, the base 0.20 behind, and
    // the base corners 0.25 cell to each side. Facing right with 100 px cells and centre (50, 50):
    // tip (85, 50), corners (30, 75) and (30, 25).
    val headWidth = cellPx * 0.25f

    val endX = center.x + dir.dCol * 0.35f * cellPx
    val endY = center.y + dir.dRow * 0.35f * cellPx
    val baseX = center.x - dir.dCol * 0.20f * cellPx
    val baseY = center.y - dir.dRow * 0.20f * cellPx

    // (−dRow, dCol) is the direction turned a quarter turn, giving the base's sideways axis.
    val orthoX = -dir.dRow * headWidth
    val orthoY = dir.dCol * headWidth

    val left = Offset(baseX + orthoX, baseY + orthoY)
    val right = Offset(baseX - orthoX, baseY - orthoY)

    val triPath = Path().apply {
        moveTo(endX, endY)
        lineTo(left.x, left.y)
        lineTo(right.x, right.y)
        close()
    }
    scope.drawPath(triPath, color)
}

/**
 * Draws an arrow in flight as the stretch of its trajectory between distances sOffset and sOffset
 * + length, measured in cells along the tracks; points are scaled by cellPx and then shifted by
 * pullbackOffset in pixels. Heads are placed by findHeadPositionAndDirection, so they take the
 * track's direction at that distance rather than the arrow's original one.
 */
private fun drawSlidingArrow(
    scope: DrawScope,
    slide: ActiveSlideAnimation,
    level: Level,
    origin: Offset,
    cellPx: Float,
    sOffset: Float,
    strokeWidth: Float,
    color: Color,
    alpha: Float,
    pullbackOffset: Offset = Offset.Zero
) {
    val arrow = slide.arrow

    // Retrieve or compute tracks for sliding (fallback if arrives without compute)
    val tracks = if (slide.tracks.isNotEmpty()) {
        slide.tracks
    } else {
        // A slide that carries no tracks has them computed anew on every frame.
        computeSlideTrajectory(arrow, level.mask, level.specials).tracks
    }

    // The body spans sOffset to sOffset + length: with length 3 and sOffset 1.5 the visible slice
    // runs from 1.5 to 4.5.
    val len = arrow.length.toFloat()
    val startS = sOffset
    val endS = sOffset + len

    val snappedColor = color.copy(alpha = color.alpha * alpha)

    // Draw the main arrow body along each track
    tracks.forEach { track ->
        val sliceStart = startS
        val sliceEnd = endS
        // Every track is sliced with the same distance range, and any track producing fewer than
        // two points is skipped.
        val pts = extractTrackSlice(track, sliceStart, sliceEnd)

        if (pts.size >= 2) {
            val path = Path().apply {
                val p0 = pts.first()
                moveTo(origin.x + p0.x * cellPx + pullbackOffset.x, origin.y + p0.y * cellPx + pullbackOffset.y)
                for (i in 1 until pts.size) {
                    val pt = pts[i]
                    lineTo(origin.x + pt.x * cellPx + pullbackOffset.x, origin.y + pt.y * cellPx + pullbackOffset.y)
                }
            }
            scope.drawPath(
                path = path,
                color = snappedColor,
                style = Stroke(
                    width = strokeWidth,
                    cap = StrokeCap.Round,
                    join = StrokeJoin.Round
                )
            )
        }
    }

    // Render arrow head triangle on the main track
    val primaryTrack = tracks.lastOrNull()
    // The head is drawn only while the leading end is still within the last track's end distance;
    // once it runs past that point no head is drawn.
    val primaryMaxDist = primaryTrack?.endDist ?: 0f
    if (endS <= primaryMaxDist && startS < primaryMaxDist) {
        val (headPt, headDir) = findHeadPositionAndDirection(tracks, endS, arrow.dir)
        drawArrowHeadTriangle(scope, Offset(origin.x + headPt.x * cellPx + pullbackOffset.x, origin.y + headPt.y * cellPx + pullbackOffset.y), headDir, cellPx, snappedColor)
    }

    // Draw a head triangle at the trailing end for two-way arrows
    if (arrow.isTwoWay) {
        // The tail head is always drawn for a two-way arrow, at startS, facing tailDir as adjusted
        // by the track.
        val (tailPt, tailDir) = findHeadPositionAndDirection(tracks, startS, arrow.tailDir)
        drawArrowHeadTriangle(scope, Offset(origin.x + tailPt.x * cellPx + pullbackOffset.x, origin.y + tailPt.y * cellPx + pullbackOffset.y), tailDir, cellPx, snappedColor)
    }

    // Render any prism-split child trajectories
    val splitTracks = if (slide.prismSplitTracks.isNotEmpty()) {
        slide.prismSplitTracks
    } else {
        // Split tracks fall back to the same per-frame computation as the main tracks.
        computeSlideTrajectory(arrow, level.mask, level.specials).prismSplitTracks
    }
    if (splitTracks.isNotEmpty()) {
        // Split branches appear only once the leading end passes the first split track's start
        // distance, and their slice starts no earlier than that spawn point, so the branches grow
        // from there.
        val spawnS = splitTracks.firstOrNull()?.startDist ?: 0f
        val splitEndS = splitTracks.lastOrNull()?.endDist ?: 0f
        if (endS > spawnS && startS < splitEndS) {
            val visibleSplitStart = maxOf(startS, spawnS)
            splitTracks.forEach { track ->
                val pts = extractTrackSlice(track, visibleSplitStart, endS)
                if (pts.size >= 2) {
                    val splitPath = Path().apply {
                        val p0 = pts.first()
                        moveTo(origin.x + p0.x * cellPx + pullbackOffset.x, origin.y + p0.y * cellPx + pullbackOffset.y)
                        for (i in 1 until pts.size) {
                            val pt = pts[i]
                            lineTo(origin.x + pt.x * cellPx + pullbackOffset.x, origin.y + pt.y * cellPx + pullbackOffset.y)
                        }
                    }
                    scope.drawPath(
                        path = splitPath,
                        color = snappedColor,
                        style = Stroke(
                            width = strokeWidth,
                            cap = StrokeCap.Round,
                            join = StrokeJoin.Round
                        )
                    )
                }
            }

            // The split head shows while the leading end lies within the split tracks' end
            // distance, facing arrow.dir as adjusted by those tracks.
            if (endS <= splitEndS && visibleSplitStart < splitEndS) {
                val (cHeadPt, cHeadDir) = findHeadPositionAndDirection(splitTracks, endS, arrow.dir)
                drawArrowHeadTriangle(scope, Offset(origin.x + cHeadPt.x * cellPx + pullbackOffset.x, origin.y + cHeadPt.y * cellPx + pullbackOffset.y), cHeadDir, cellPx, snappedColor)
            }
        }
    }
}

/**
 * Draws fading rings at special cells the sliding head has just passed. Each event stores a
 * distance along the trajectory; d is how far the head has travelled beyond it, and a ring shows
 * while d lies between 0 and a window that depends on the cell type.
 */
private fun drawSpecialCellPulses(
    scope: DrawScope,
    slide: ActiveSlideAnimation,
    level: Level,
    origin: Offset,
    cellPx: Float,
    sOffset: Float,
    density: Float
) {
    // headS is the leading end's distance, the same value as endS in drawSlidingArrow.
    val headS = sOffset + slide.arrow.length.toFloat()

    // 1. Portal Event Pulses
    for ((portalCell, dist) in slide.portalEvents) {
        val d = headS - dist
        // The portal window is 2.5 cells: at d = 1.25, progress 0.5 gives radius 0.53 cell and
        // alpha 0.425.
        if (d in 0f..2.5f) {
            val pulseProgress = d / 2.5f
            val pulseRadius = cellPx * (0.38f + pulseProgress * 0.30f)
            val pulseAlpha = (1f - pulseProgress) * 0.85f

            scope.drawCircle(
                color = CampfireWoodMid.copy(alpha = pulseAlpha),
                radius = pulseRadius,
                center = Offset(origin.x + (portalCell.col + 0.5f) * cellPx, origin.y + (portalCell.row + 0.5f) * cellPx),
                style = Stroke(width = maxOf(2f, cellPx * 0.08f) * (1f - pulseProgress * 0.5f))
            )
        }
    }

    // 2. Mirror Event Pulses
    for ((mirCell, dist) in slide.mirrorEvents) {
        val d = headS - dist
        // Mirrors use a shorter 1.8 cell window and a stroke width in dp rather than a fraction of
        // the cell.
        if (d in 0f..1.8f) {
            val pulseProgress = d / 1.8f
            val pulseAlpha = (1f - pulseProgress) * 0.78f

            scope.drawCircle(
                color = CampfireWoodLight.copy(alpha = pulseAlpha),
                radius = cellPx * 0.45f * (1f + pulseProgress * 0.35f),
                center = Offset(origin.x + (mirCell.col + 0.5f) * cellPx, origin.y + (mirCell.row + 0.5f) * cellPx),
                style = Stroke(width = 3.5f * density * (1f - pulseProgress * 0.5f))
            )
        }
    }

    // 3. Prism Event Pulses
    for ((prismCell, dist) in slide.prismEvents) {
        val d = headS - dist
        // Prism rings share the portal's 2.5 cell window but grow slightly wider, to 0.75 cell.
        if (d in 0f..2.5f) {
            val pulseProgress = d / 2.5f
            val pulseAlpha = (1f - pulseProgress) * 0.88f

            scope.drawCircle(
                color = CampfireWoodMid.copy(alpha = pulseAlpha),
                radius = cellPx * (0.4f + pulseProgress * 0.35f),
                center = Offset(origin.x + (prismCell.col + 0.5f) * cellPx, origin.y + (prismCell.row + 0.5f) * cellPx),
                style = Stroke(width = maxOf(2.5f, cellPx * 0.09f) * (1f - pulseProgress * 0.5f))
            )
        }
    }

    // 4. Rotator Stump Event Pulses
    for ((stumpCell, dist) in slide.stumpEvents) {
        val d = headS - dist
        // Stump rings use a 2 cell window; at d = 1 the ring is at 0.57 cell with alpha 0.425.
        if (d in 0f..2.0f) {
            val pulseProgress = d / 2.0f
            val pulseAlpha = (1f - pulseProgress) * 0.85f

            scope.drawCircle(
                color = CampfireAmber.copy(alpha = pulseAlpha),
                radius = cellPx * (0.42f + pulseProgress * 0.30f),
                center = Offset(origin.x + (stumpCell.col + 0.5f) * cellPx, origin.y + (stumpCell.row + 0.5f) * cellPx),
                style = Stroke(width = maxOf(2.5f, cellPx * 0.09f) * (1f - pulseProgress * 0.5f))
            )
        }
    }
}

/**
 * Draws each special cell's tile at its cell centre. Only portals use the frame time; rotator
 * stumps show the live direction from rotatorDirections, falling back to their initial direction,
 * and are highlighted when they match the hinted stump.
 */
private fun drawSpecialCells(
    scope: DrawScope,
    level: Level,
    boardOrigin: Offset,
    cellPx: Float,
    frameTimeMs: Long,
    rotatorDirections: Map<Cell, Direction> = emptyMap(),
    hintedStumpCell: Cell? = null,
) {
    // Levels without specials return at once.
    if (level.specials.isEmpty()) return

    // Draw inside playable regions
    level.specials.forEach { (cell, special) ->
        val centerCx = boardOrigin.x + (cell.col + 0.5f) * cellPx
        val centerCy = boardOrigin.y + (cell.row + 0.5f) * cellPx
        val center = Offset(centerCx, centerCy)

        when (special) {
            is MirrorCell -> scope.drawMirrorBoardTile(center, cellPx, special.orientation)
            is PortalCell -> {
                // The portal scale breathes by ±4% around 1; sin(t / 400) with t in milliseconds
                // repeats about every 2513 ms.
                val pulse = (1.0 + sin(frameTimeMs / 400.0) * 0.04).toFloat()
                scope.drawPortalBoardTile(center, cellPx, special.pairId, pulse)
            }
            is DrainCell -> scope.drawDrainBoardTile(center, cellPx)
            is PrismCell -> scope.drawPrismBoardTile(center, cellPx)
            is RotatorStumpCell -> {
                scope.drawRotatorStumpBoardTile(
                    center,
                    cellPx,
                    rotatorDirections[cell] ?: special.initialDirection,
                    (hintedStumpCell == cell),
                )
            }
        }
    }
}

/**
 * Paints fog over each fogged cell, then the blocked-tap cue. Every fog cell gets the same static
 * pattern: a nearly opaque fill, two overlapping puffs, a curved swirl and a short underline.
 */
private fun drawMorningFogLayer(
    scope: DrawScope,
    fogCells: Set<Cell>,
    mistBlockedCue: MistBlockedCue?,
    origin: Offset,
    cellPx: Float,
    frameTimeMs: Long,
) {
    fogCells.forEach { cell ->
        val left = origin.x + cell.col * cellPx
        val top = origin.y + cell.row * cellPx
        val centerX = left + cellPx * 0.5f
        val centerY = top + cellPx * 0.5f

        // Each fill is expanded by half a pixel on every side so neighbouring fog cells overlap
        // and no seam shows between them.
        scope.drawRect(
            color = MorningFogFill.copy(alpha = 0.96f),
            topLeft = Offset(left - 0.5f, top - 0.5f),
            size = Size(cellPx + 1f, cellPx + 1f)
        )
        scope.drawCircle(
            color = MorningFogShimmer.copy(alpha = 0.65f),
            radius = cellPx * 0.34f,
            center = Offset(centerX - cellPx * 0.14f, centerY - cellPx * 0.12f)
        )
        scope.drawCircle(
            color = MorningFogFill.copy(alpha = 0.85f),
            radius = cellPx * 0.32f,
            center = Offset(centerX + cellPx * 0.16f, centerY + cellPx * 0.12f)
        )

        // The swirl width is 5% of a cell with a 1.3 px floor.
        val swirlStroke = maxOf(1.3f, cellPx * 0.05f)
        val swirlPath = Path().apply {
            moveTo(centerX - cellPx * 0.28f, centerY + cellPx * 0.04f)
            cubicTo(
                centerX - cellPx * 0.10f,
                centerY - cellPx * 0.18f,
                centerX + cellPx * 0.12f,
                centerY + cellPx * 0.18f,
                centerX + cellPx * 0.28f,
                centerY - cellPx * 0.04f
            )
        }
        scope.drawPath(
            path = swirlPath,
            color = MorningFogSwirl.copy(alpha = 0.72f),
            style = Stroke(width = swirlStroke, cap = StrokeCap.Round)
        )
        scope.drawLine(
            color = MorningFogSwirl.copy(alpha = 0.52f),
            start = Offset(centerX - cellPx * 0.16f, centerY + cellPx * 0.22f),
            end = Offset(centerX + cellPx * 0.14f, centerY + cellPx * 0.22f),
            strokeWidth = swirlStroke * 0.85f,
            cap = StrokeCap.Round
        )
    }

    // The cue lasts 1600 ms: an outer ring grows from 0.28 to 0.86 cell and an inner one from 0.18
    // to 0.54, both fading linearly. It is drawn whether or not its cell is still fogged.
    mistBlockedCue?.cell?.let { cue ->
        val elapsed = frameTimeMs - mistBlockedCue.timestampMs
        if (elapsed in 0..1600L) {
            val progress = elapsed / 1600f
            val cx = origin.x + (cue.col + 0.5f) * cellPx
            val cy = origin.y + (cue.row + 0.5f) * cellPx
            val fade = 1f - progress
            scope.drawCircle(
                color = CampfireWoodGlint.copy(alpha = fade * 0.9f),
                radius = cellPx * (0.28f + progress * 0.58f),
                center = Offset(cx, cy),
                style = Stroke(width = maxOf(2f, cellPx * 0.075f) * (1f - progress * 0.4f))
            )
            scope.drawCircle(
                color = MorningFogSwirl.copy(alpha = fade * 0.85f),
                radius = cellPx * (0.18f + progress * 0.36f),
                center = Offset(cx, cy),
                style = Stroke(width = maxOf(1.5f, cellPx * 0.055f))
            )
        }
    }
}
