/*
 * Builds the campfire hub: a layered scene of discovered boss animals, milestone props and an
 * animated backdrop, under a header and over a bottom bar for play, field guide and settings.
 * CampfireHubScreen owns all mutable state (scene clock, selection, tap history, arrival and
 * prop-reveal progress). Its coroutines tick the clock, play pending arrivals and then reveal
 * newly unlocked props, reporting each finished step through callbacks. CampfireHubContent sizes
 * the scene with computeHubSceneFrame, turns each visible boss into a SpritePlacement, and
 * interleaves full-screen canvases with animal nodes so the zones stack back to front. Scene taps
 * are resolved by detectSceneTaps and accessibility clicks by tapAnimal; both end in
 * handleAnimalTap, whose selection drives the name pill.
 */
package com.quaratec.aa.ui.screens

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.scaleOut
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.MenuBook
import androidx.compose.material.icons.filled.Pets
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.quaratec.aa.data.BossCatalogRepository
import com.quaratec.aa.model.BossDefinition
import com.quaratec.aa.model.HubZone
import com.quaratec.aa.model.MilestoneProp
import com.quaratec.aa.ui.components.AnimalAnimator
import com.quaratec.aa.ui.components.BossHubSpriteVisual
import com.quaratec.aa.ui.components.ProceduralAnimalAnimator
import com.quaratec.aa.ui.soundtrack.isSystemReduceMotionEnabled
import com.quaratec.aa.ui.theme.BirchCard
import com.quaratec.aa.ui.theme.CampfireAmber
import com.quaratec.aa.ui.theme.CampfireWoodCore
import com.quaratec.aa.ui.theme.CampfireWoodDeep
import com.quaratec.aa.ui.theme.CampfireWoodHeartwood
import com.quaratec.aa.ui.theme.CardBorderGreen
import com.quaratec.aa.ui.theme.EspressoInk
import com.quaratec.aa.ui.theme.ForestGreen
import com.quaratec.aa.ui.theme.ForestMoss
import com.quaratec.aa.ui.theme.PineBoardWood
import com.quaratec.aa.ui.theme.SunriseBirch
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlinx.coroutines.delay

/** Scene height relative to its width when painted at full container width. */
private const val CAMPFIRE_SCENE_CONTAIN_HEIGHT_FACTOR = 2.2222223f

/**
 * Fits the scene into the container, either at full width or, when the container is too short, at
 * full height. Example: a 1080×2600 px container needs 1080×2.2222223≈2400 px at full width, which
 * fits, so the scene is 1080×2400 with 100 px of space above it. A 1080×1800 container takes the
 * branch further down.
 */
fun computeHubSceneFrame(containerW: Float, containerH: Float): HubSceneFrame {
    // Clamping to 1 px keeps every frame dimension positive when a constraint is zero or negative.
    val safeW = containerW.coerceAtLeast(1f)
    val safeH = containerH.coerceAtLeast(1f)
    val refHeightAtFullWidth = safeW * CAMPFIRE_SCENE_CONTAIN_HEIGHT_FACTOR
    // When the container is taller than needed, the leftover height is split evenly above and
    // below the scene.
    if (safeH >= refHeightAtFullWidth) {
        return HubSceneFrame(
            sceneLeftPx = 0f,
            sceneTopPx = (safeH - refHeightAtFullWidth) * 0.5f,
            sceneWidthPx = safeW,
            sceneHeightPx = refHeightAtFullWidth,
        )
    }
    // Container is too short for full width: fit the scene to the height and center it horizontally.
    val refWidthFitHeight = minOf(safeW, 0.45f * safeH * 1.18f)
    // For 1080×1800 px: 0.45×1800×1.18≈955.8 px, which is below 1080, so the scene is 955.8 px
    // wide and 1800 px tall and starts (1080−955.8)/2≈62.1 px from the left. The minOf stops the
    // width from exceeding the container.
    return HubSceneFrame(
        sceneLeftPx = (safeW - refWidthFitHeight) * 0.5f,
        sceneTopPx = 0f,
        sceneWidthPx = refWidthFitHeight,
        sceneHeightPx = safeH,
    )
}

/**
 * Entry point for the hub. All per-screen state is remembered here and passed down as state
 * holders, so CampfireHubContent, the tap helpers and the pill write to the same objects. While
 * isVisible is true, pending arrivals and then unrevealed props are played one after another. Each
 * finished animation is reported through onConsumePendingArrival, onConsumePendingArrivals or
 * onMarkPropRevealed.
 */
@Composable
fun CampfireHubScreen(
    campaignCurrentLevelId: Int,
    discoveredBosses: Set<Int>,
    pendingArrivals: List<Int>,
    revealedProps: Set<MilestoneProp>,
    isVisible: Boolean = true,
    onPlay: () -> Unit,
    onOpenFieldGuide: () -> Unit,
    onOpenSettings: () -> Unit,
    onOpenAnimalDetail: (Int) -> Unit,
    onConsumePendingArrival: (Int) -> Unit,
    onConsumePendingArrivals: (Collection<Int>) -> Unit,
    onMarkPropRevealed: (MilestoneProp) -> Unit,
    onPlayArrivalSound: () -> Unit,
    onAnimalTappedSound: (Int) -> Unit,
    animator: AnimalAnimator = ProceduralAnimalAnimator,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    val density = LocalDensity.current.density
    // Read once per context, so a change to the system setting while this composition lives is not
    // picked up here.
    val reduceMotion = remember(context) { isSystemReduceMotionEnabled(context) }
    // Milliseconds of scene time, advanced only while the hub is visible. Sprites, tap reactions
    // and canvas motion all read it, so when it stops they all freeze together.
    val sceneClockMsState = remember { mutableLongStateOf(0L) }
    var sceneClockMs by sceneClockMsState
    // Level of the boss whose name pill is shown, or null for none.
    val selectedBossLevelState = remember { mutableStateOf<Int?>(null) }
    var selectedBossLevel by selectedBossLevelState
    // lastTapBossLevel and lastTapMs hold the previous tap in wall-clock time for the repeat guard
    // in handleAnimalTap.
    val lastTapBossLevel = remember { mutableStateOf<Int?>(null) }
    val lastTapMs = remember { mutableLongStateOf(0L) }
    // Maps a boss level to the scene-clock time of its latest tap reaction; new taps overwrite
    // entries, and nothing here removes them.
    val activeTapTimesMs = remember { mutableStateMapOf<Int, Long>() }
    // Maps a boss level to the 0..1 progress of its solo arrival; an entry exists only while that
    // animation runs.
    val arrivalProgressMap = remember { mutableStateMapOf<Int, Float>() }
    // Same shape as arrivalProgressMap, but for the bosses that fade in together after the first
    // three.
    val batchFadingLevels = remember { mutableStateMapOf<Int, Float>() }

    // Prop currently being revealed, together with its 0..1 progress; both are reset after each
    // reveal.
    val activePropRevealState = remember { mutableStateOf<MilestoneProp?>(null) }
    var activePropReveal by activePropRevealState
    val activePropRevealProgressState = remember { mutableStateOf(0f) }
    var activePropRevealProgress by activePropRevealProgressState

    // Only count level IDs that are known bosses.
    val validDiscovered = remember(discoveredBosses) {
        // Unknown IDs are dropped here, so the counts, the selection and the arrival queue all
        // ignore them. Example: for {1, 3, 999} where only 1 and 3 are bosses, the count is 2.
        discoveredBosses.filter { BossCatalogRepository.isBoss(it) }.toSet()
    }
    // Drives which props are unlocked and the counts shown in the header and in the field guide
    // description.
    val discoveredCount = validDiscovered.size
    // rememberUpdatedState lets the arrival effect read the newest values without restarting each
    // time the caller changes them, for example after each consumed arrival.
    val currentPendingArrivals by rememberUpdatedState(pendingArrivals)
    val currentRevealedProps by rememberUpdatedState(revealedProps)

    // If the selected boss becomes undiscovered or invalid, deselect it.
    LaunchedEffect(validDiscovered) {
        // Runs on every change of validDiscovered, so the selection does not outlive a boss that
        // is no longer discovered.
        if (selectedBossLevel != null && selectedBossLevel !in validDiscovered) {
            selectedBossLevel = null
        }
    }

    // Ticks the scene clock while the hub is visible, resuming from the last value.
    LaunchedEffect(isVisible, reduceMotion) {
        // When hidden, the effect ends at once and the clock keeps its last value.
        if (!isVisible) return@LaunchedEffect
        // Backdating the start by the current clock value makes the clock continue where it
        // stopped, rather than jumping ahead by the time the hub was hidden. Example: hidden at
        // 5000 ms and shown again much later, the first tick writes about 5000.
        val tickStartMs = System.currentTimeMillis() - sceneClockMs
        // isVisible is a captured parameter. The loop ends by cancellation when a key changes, not
        // by this condition turning false.
        while (isVisible) {
            sceneClockMs = System.currentTimeMillis() - tickStartMs
            // About 42 ticks per second normally and about 8 with reduced motion.
            delay(if (reduceMotion) 120L else 24L)
        }
    }

    // Restarts whenever visibility, the discovered set or the motion setting changes, which
    // cancels any animation still running; arrivals run first, then props. Example: pending [12,
    // 2, 9, 5, 7], all discovered, is sorted to [2, 5, 7, 9, 12]. Bosses 2, 5 and 7 arrive one by
    // one, then 9 and 12 fade in together.
    LaunchedEffect(isVisible, validDiscovered, reduceMotion) {
        if (!isVisible) return@LaunchedEffect

        // 1. Animals
        val pendingAnimals = currentPendingArrivals
            .filter { it in validDiscovered && BossCatalogRepository.isBoss(it) }
            .sorted()

        if (pendingAnimals.isNotEmpty()) {
            // At most three arrivals get their own animation and sound; the rest share one batch
            // fade.
            val animatedCount = 3
            val solo = pendingAnimals.take(animatedCount)
            // Solo arrivals run strictly in sequence. Each one sets its progress to 0, plays the
            // arrival sound, advances roughly every 16 ms until it reaches 1, is removed and
            // consumed, and then waits before the next.
            solo.forEachIndexed { index, level ->
                arrivalProgressMap[level] = 0f
                onPlayArrivalSound()
                // 700 ms per arrival normally; with the 300 ms gaps, three arrivals take about 2.7
                // s. With reduced motion the times are 280 ms and 60 ms.
                val duration = if (reduceMotion) 280L else 700L
                val startTime = System.currentTimeMillis()
                while (true) {
                    val elapsed = System.currentTimeMillis() - startTime
                    // Clamping makes a long delay between frames still end on exactly 1, which is
                    // the loop's only exit.
                    val progress = (elapsed.toFloat() / duration).coerceIn(0f, 1f)
                    arrivalProgressMap[level] = progress
                    if (progress >= 1f) break
                    delay(16)
                }
                // Removed before consuming, so HubAnimalNode stops receiving arrival progress for
                // this boss.
                arrivalProgressMap.remove(level)
                onConsumePendingArrival(level)
                // No pause after the last solo arrival, so the batch fade or the prop reveals
                // start right away.
                if (index < solo.lastIndex) {
                    delay(if (reduceMotion) 60L else 300L)
                }
            }
            // Bosses after the first three, still in sorted order.
            val remaining = pendingAnimals.drop(animatedCount)
            if (remaining.isNotEmpty()) {
                // All remaining bosses share one progress value and one timeline.
                remaining.forEach { batchFadingLevels[it] = 0f }
                val batchDuration = if (reduceMotion) 250L else 600L
                val batchStartTime = System.currentTimeMillis()
                while (true) {
                    val elapsed = System.currentTimeMillis() - batchStartTime
                    val progress = (elapsed.toFloat() / batchDuration).coerceIn(0f, 1f)
                    remaining.forEach { batchFadingLevels[it] = progress }
                    if (progress >= 1f) break
                    delay(16)
                }
                remaining.forEach { batchFadingLevels.remove(it) }
                // One bulk callback covers the whole batch instead of one call per boss.
                onConsumePendingArrivals(remaining)
            }
        }

        // 2. Props
        for (prop in MilestoneProp.unlockedForCount(discoveredCount)) {
            // Props already in revealedProps are skipped. The others are revealed one at a time,
            // in the order unlockedForCount returns them.
            if (prop in currentRevealedProps) continue
            // Setting the active prop makes propAlpha follow activePropRevealProgress for it, so
            // it fades from 0 to 1.
            activePropReveal = prop
            activePropRevealProgress = 0f
            val duration = if (reduceMotion) 220L else 600L
            val startTime = System.currentTimeMillis()
            while (true) {
                val elapsed = System.currentTimeMillis() - startTime
                val progress = (elapsed.toFloat() / duration).coerceIn(0f, 1f)
                activePropRevealProgress = progress
                if (progress >= 1f) break
                delay(16)
            }
            // Reported before the active prop is cleared; afterwards propAlpha shows this prop
            // only through revealedProps.
            onMarkPropRevealed(prop)
            // Progress goes back to 0 so the next prop starts hidden.
            activePropReveal = null
            activePropRevealProgress = 0f
        }
    }

    // Props earned at the current discovered count, whether or not their reveal has played yet.
    val unlockedProps = remember(discoveredCount) { MilestoneProp.unlockedForCount(discoveredCount).toSet() }
    // The catalog is loaded once per context.
    val allBosses = remember(context) { BossCatalogRepository.allBosses(context) }
    val pendingSet = remember(pendingArrivals) { pendingArrivals.toSet() }
    // Reading the key sets of the two snapshot maps here makes this block recompute when an
    // arrival starts or ends. Progress updates alone change no key set, so they do not trigger it.
    val visibleBossesByZone = remember(
        allBosses,
        validDiscovered,
        pendingSet,
        arrivalProgressMap.keys.toSet(),
        batchFadingLevels.keys.toSet(),
    ) {
        val arrivingSet = arrivalProgressMap.keys
        val fadingSet = batchFadingLevels.keys
        // A discovered boss stays hidden while it is pending, until its solo arrival or batch fade
        // begins. Discovered bosses that are not pending are always shown.
        val visible = allBosses.filter {
            it.level in validDiscovered && (it.level !in pendingSet || it.level in arrivingSet || it.level in fadingSet)
        }
        // Every zone gets an entry, possibly empty. Sorting by slot.y puts bosses lower in the
        // scene later in the list, so they are placed and drawn over the ones above them.
        HubZone.entries.associateWith { zone -> visible.filter { it.zone == zone }.sortedBy { it.slot.y } }
    }

    BoxWithConstraints(
        modifier = modifier
            .fillMaxSize()
            .background(SunriseBirch)
            .testTag("campfire_hub_screen"),
    ) {
        // State is passed as holders rather than values, so taps and the pill can write the
        // selection and tap history back.
        CampfireHubContent(
            visibleBossesByZone = visibleBossesByZone,
            density = density,
            onAnimalTappedSound = onAnimalTappedSound,
            reduceMotion = reduceMotion,
            isVisible = isVisible,
            animator = animator,
            arrivalProgressMap = arrivalProgressMap,
            batchFadingLevels = batchFadingLevels,
            activeTapTimesMs = activeTapTimesMs,
            unlockedProps = unlockedProps,
            revealedProps = revealedProps,
            activePropReveal = activePropRevealState,
            activePropRevealProgress = activePropRevealProgressState,
            selectedBossLevel = selectedBossLevelState,
            lastTapBossLevel = lastTapBossLevel,
            lastTapMs = lastTapMs,
            sceneClockMs = sceneClockMsState,
            onOpenAnimalDetail = onOpenAnimalDetail,
            discoveredCount = discoveredCount,
            onOpenFieldGuide = onOpenFieldGuide,
            onPlay = onPlay,
            onOpenSettings = onOpenSettings,
            campaignCurrentLevelId = campaignCurrentLevelId,
        )
    }
}

// State accessors used by the campfire hub screen.
private fun getSceneClockMs(sceneClockMsDelegate: MutableLongState): Long = sceneClockMsDelegate.longValue

private fun setSceneClockMs(sceneClockMsDelegate: MutableLongState, value: Long) {
    sceneClockMsDelegate.longValue = value
}

private fun getSelectedBossLevel(selectedBossLevelDelegate: MutableState<Int?>): Int? = selectedBossLevelDelegate.value

private fun setSelectedBossLevel(selectedBossLevelDelegate: MutableState<Int?>, value: Int?) {
    selectedBossLevelDelegate.value = value
}

private fun getLastTapBossLevel(lastTapBossLevelDelegate: MutableState<Int?>): Int? = lastTapBossLevelDelegate.value

private fun setLastTapBossLevel(lastTapBossLevelDelegate: MutableState<Int?>, value: Int?) {
    lastTapBossLevelDelegate.value = value
}

private fun getLastTapMs(lastTapMsDelegate: MutableLongState): Long = lastTapMsDelegate.longValue

private fun setLastTapMs(lastTapMsDelegate: MutableLongState, value: Long) {
    lastTapMsDelegate.longValue = value
}

private fun getActivePropReveal(activePropRevealDelegate: MutableState<MilestoneProp?>): MilestoneProp? = activePropRevealDelegate.value

private fun setActivePropReveal(
    activePropRevealDelegate: MutableState<MilestoneProp?>,
    prop: MilestoneProp?
) {
    activePropRevealDelegate.value = prop
}

private fun getActivePropRevealProgress(activePropRevealProgressDelegate: MutableState<Float>): Float = activePropRevealProgressDelegate.value

private fun setActivePropRevealProgress(activePropRevealProgressDelegate: MutableState<Float>, value: Float) {
    activePropRevealProgressDelegate.value = value
}

private fun getCurrentPendingArrivals(currentPendingArrivalsDelegate: State<List<Int>>): List<Int> = currentPendingArrivalsDelegate.value

private fun getCurrentRevealedProps(currentRevealedPropsDelegate: State<Set<MilestoneProp>>): Set<MilestoneProp> = currentRevealedPropsDelegate.value

// Alpha of a milestone prop: hidden until unlocked, fully shown once revealed,
// and following the reveal progress while it is the prop being revealed.
private fun propAlpha(
    prop: MilestoneProp,
    unlockedProps: Set<MilestoneProp>,
    revealedProps: Set<MilestoneProp>,
    activePropRevealDelegate: MutableState<MilestoneProp?>,
    activePropRevealProgressDelegate: MutableState<Float>
): Float = when {
    // A prop that is not yet unlocked stays hidden, even if revealedProps lists it.
    prop !in unlockedProps -> 0f
    prop in revealedProps -> 1f
    // While a prop is mid-reveal its alpha equals the progress, for example 0.5 halfway through.
    // Any other unlocked but unrevealed prop stays at 0 until its turn.
    prop == getActivePropReveal(activePropRevealDelegate) ->
        getActivePropRevealProgress(activePropRevealProgressDelegate).coerceIn(0f, 1f)
    else -> 0f
}

/**
 * Lays out the scene in a fixed back-to-front order: backdrop with aurora and lanterns, canopy
 * animals, signpost, clearing animals, campfire with kettle, fireside animals, prop markers,
 * fireflies, and then the name pill, header and bottom bar. Pointer input sits only on the
 * backdrop canvas, which covers the whole container, so scene taps are matched against placements
 * instead of being handled by each sprite.
 */
@Composable
private fun BoxWithConstraintsScope.CampfireHubContent(
    visibleBossesByZone: Map<HubZone, List<BossDefinition>>,
    density: Float,
    onAnimalTappedSound: (Int) -> Unit,
    reduceMotion: Boolean,
    isVisible: Boolean,
    animator: AnimalAnimator,
    arrivalProgressMap: SnapshotStateMap<Int, Float>,
    batchFadingLevels: SnapshotStateMap<Int, Float>,
    activeTapTimesMs: SnapshotStateMap<Int, Long>,
    unlockedProps: Set<MilestoneProp>,
    revealedProps: Set<MilestoneProp>,
    activePropReveal: MutableState<MilestoneProp?>,
    activePropRevealProgress: MutableState<Float>,
    selectedBossLevel: MutableState<Int?>,
    lastTapBossLevel: MutableState<Int?>,
    lastTapMs: MutableLongState,
    sceneClockMs: MutableLongState,
    onOpenAnimalDetail: (Int) -> Unit,
    discoveredCount: Int,
    onOpenFieldGuide: () -> Unit,
    onPlay: () -> Unit,
    onOpenSettings: () -> Unit,
    campaignCurrentLevelId: Int
) {
    // Constraints are in pixels, so all scene geometry below is in pixels. It is converted to dp
    // only for sizes passed to layout modifiers.
    val containerWidthPx = constraints.maxWidth.toFloat()
    val containerHeightPx = constraints.maxHeight.toFloat()
    val frame = remember(containerWidthPx, containerHeightPx) {
        computeHubSceneFrame(containerWidthPx, containerHeightPx)
    }

    // Placements depend only on the visible bosses, the frame and the density. They are rebuilt
    // when a boss appears or the container resizes, not on each clock tick.
    val placements = remember(
        visibleBossesByZone,
        frame,
        density
    ) {
        buildList {
            // renderOrder runs across all three zones in the order CANOPY, CLEARING, FIRESIDE, so
            // every fireside placement has a higher layerOrder than any canopy one.
            var renderOrder = 0
            listOf(HubZone.CANOPY, HubZone.CLEARING, HubZone.FIRESIDE).forEach { zone ->
                visibleBossesByZone[zone].orEmpty().forEach { boss ->
                    val spriteHeight = max(frame.sceneHeightPx * zone.maxSpriteHeight, 42f * density)
                    // Sprite height is a share of the scene height with a 42 dp floor, and width
                    // is 0.72 of that with a 32 dp floor. Example at density 3, with a 2400 px
                    // scene and a zone share of 0.1: height is max(240, 126) = 240 px and width is
                    // max(172.8, 96) = 172.8 px.
                    val spriteWidth = max(spriteHeight * 0.72f, 32f * density)
                    // The slot is a fraction of the scene frame and marks the sprite's bottom
                    // centre: the sprite is centred on x and stands on y. Example: slot (0.5, 0.6)
                    // in a 1080×2400 frame with top 100 gives anchor (540, 1540), and a 240 px
                    // sprite then has top 1300.
                    val anchorX = frame.sceneLeftPx + (boss.slot.x * frame.sceneWidthPx)
                    val anchorY = frame.sceneTopPx + (boss.slot.y * frame.sceneHeightPx)
                    val bounds = Rect(
                        left = anchorX - spriteWidth / 2f,
                        top = anchorY - spriteHeight,
                        right = anchorX + spriteWidth / 2f,
                        bottom = anchorY
                    )
                    // Tap targets are at least 48dp in each direction
                    val hitWidth = max(48f * density, bounds.width)
                    // The hit box is only ever grown, never shrunk, and stays centred on the
                    // sprite. Example at density 3: a 90×120 px sprite gets a 144×144 px hit box,
                    // while a 172.8×240 px sprite keeps its own size.
                    val hitHeight = max(48f * density, bounds.height)
                    val centerX = bounds.center.x
                    val centerY = bounds.center.y
                    val tapBounds = Rect(
                        left = centerX - hitWidth / 2f,
                        top = centerY - hitHeight / 2f,
                        right = centerX + hitWidth / 2f,
                        bottom = centerY + hitHeight / 2f
                    )
                    // center is the sprite centre, which detectSceneTaps uses to pick the closest
                    // sprite.
                    add(
                        SpritePlacement(
                            boss = boss,
                            spriteRect = bounds,
                            hitRect = tapBounds,
                            center = Offset(centerX, centerY),
                            layerOrder = renderOrder
                        )
                    )
                    renderOrder++
                }
            }
        }
    }

    // The alphas are read during composition, so they update whenever the reveal progress or the
    // prop sets change.
    val auroraAlpha = propAlpha(MilestoneProp.AURORA, unlockedProps, revealedProps, activePropReveal, activePropRevealProgress)
    val lanternAlpha = propAlpha(MilestoneProp.LANTERNS, unlockedProps, revealedProps, activePropReveal, activePropRevealProgress)
    val signpostAlpha = propAlpha(MilestoneProp.SIGNPOST, unlockedProps, revealedProps, activePropReveal, activePropRevealProgress)
    val kettleAlpha = propAlpha(MilestoneProp.KETTLE, unlockedProps, revealedProps, activePropReveal, activePropRevealProgress)
    val fireflyAlpha = propAlpha(MilestoneProp.FIREFLIES, unlockedProps, revealedProps, activePropReveal, activePropRevealProgress)

    // Keyed on placements so the gesture detector restarts with the new list; without the key, it
    // would keep testing taps against the old rectangles.
    val sceneTapModifier = Modifier.pointerInput(placements) {
        detectSceneTaps(
            placements = placements,
            selectedBossLevel = selectedBossLevel,
            activeTapTimesMs = activeTapTimesMs,
            onAnimalTappedSound = onAnimalTappedSound,
            lastTapBossLevel = lastTapBossLevel,
            lastTapMs = lastTapMs,
            sceneClockMs = sceneClockMs,
        )
    }

    // Canvas 1 — aurora and lanterns
    Canvas(modifier = Modifier.fillMaxSize().then(sceneTapModifier)) {
        // This canvas also carries the whole-screen tap modifier; the later canvases draw over it
        // but take no input.
        drawSceneBackdrop(frame, auroraAlpha, reduceMotion, isVisible, density, lanternAlpha, sceneClockMs, this)
    }

    // Each zone's animals are emitted after the canvas they stand in front of and before the next
    // canvas that covers them. arrivalProgress prefers the solo value and falls back to the batch
    // fade value.
    placements.filter { it.boss.zone == HubZone.CANOPY }.forEach { placement ->
        HubAnimalNode(
            placement = placement,
            animator = animator,
            sceneClockMs = sceneClockMs.longValue,
            arrivalProgress = arrivalProgressMap[placement.boss.level] ?: batchFadingLevels[placement.boss.level],
            tapStartMs = activeTapTimesMs[placement.boss.level],
            reduceMotion = reduceMotion,
            isPaused = !isVisible,
            onSelect = {
                tapAnimal(placement, activeTapTimesMs, onAnimalTappedSound, lastTapBossLevel, lastTapMs, selectedBossLevel, sceneClockMs)
            }
        )
    }

    // Canvas 2 — signpost
    Canvas(modifier = Modifier.fillMaxSize()) {
        drawSignpost(signpostAlpha, frame, density, this)
    }

    // Clearing animals stand in front of the signpost but behind the campfire.
    placements.filter { it.boss.zone == HubZone.CLEARING }.forEach { placement ->
        HubAnimalNode(
            placement = placement,
            animator = animator,
            sceneClockMs = sceneClockMs.longValue,
            arrivalProgress = arrivalProgressMap[placement.boss.level] ?: batchFadingLevels[placement.boss.level],
            tapStartMs = activeTapTimesMs[placement.boss.level],
            reduceMotion = reduceMotion,
            isPaused = !isVisible,
            onSelect = {
                tapAnimal(placement, activeTapTimesMs, onAnimalTappedSound, lastTapBossLevel, lastTapMs, selectedBossLevel, sceneClockMs)
            }
        )
    }

    // Canvas 3 — kettle
    Canvas(modifier = Modifier.fillMaxSize()) {
        // No tap modifier here; the campfire canvas only draws.
        drawCampfire(frame, density, reduceMotion, isVisible, kettleAlpha, sceneClockMs)
    }

    // Fireside animals are drawn over the campfire and kettle.
    placements.filter { it.boss.zone == HubZone.FIRESIDE }.forEach { placement ->
        HubAnimalNode(
            placement = placement,
            animator = animator,
            sceneClockMs = sceneClockMs.longValue,
            arrivalProgress = arrivalProgressMap[placement.boss.level] ?: batchFadingLevels[placement.boss.level],
            tapStartMs = activeTapTimesMs[placement.boss.level],
            reduceMotion = reduceMotion,
            isPaused = !isVisible,
            onSelect = {
                tapAnimal(placement, activeTapTimesMs, onAnimalTappedSound, lastTapBossLevel, lastTapMs, selectedBossLevel, sceneClockMs)
            }
        )
    }

    // Near-invisible markers that expose each visible prop to semantics and tests
    MilestoneProp.values().forEach { prop ->
        val alpha = propAlpha(prop, unlockedProps, revealedProps, activePropReveal, activePropRevealProgress)
        // A prop gets its marker once its alpha passes 0.05, for example about 30 ms into a 600 ms
        // reveal, and keeps it while shown.
        if (alpha > 0.05f) {
            // The markers have no alignment, so they all sit at the top-left of the container.
            Box(
                modifier = Modifier
                    .size(4.dp)
                    .alpha(0.01f)
                    .applyMilestoneDescription(prop)
                    .testTag("hub_prop_${prop.name.lowercase()}")
            )
        }
    }

    // Canvas 4 — fireflies
    Canvas(modifier = Modifier.fillMaxSize()) {
        // Fireflies are drawn over all the animals.
        drawFireflies(fireflyAlpha, reduceMotion, isVisible, density, frame, sceneClockMs)
    }

    val selected = selectedBossLevel.value
    // The pill is shown only while the selected boss has a placement, so it animates out when that
    // boss is no longer visible.
    val activePlacement = placements.firstOrNull { it.boss.level == selected }

    AnimatedVisibility(
        visible = activePlacement != null,
        enter = fadeIn() + scaleIn(initialScale = 0.92f),
        exit = fadeOut() + scaleOut(targetScale = 0.92f)
    ) {
        // BossNamePill draws nothing for a null placement.
        BossNamePill(activePlacement, containerWidthPx, density, containerHeightPx, frame, onOpenAnimalDetail, selectedBossLevel)
    }

    // ── Header ────────────────────────────────────────────────────────────────
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .statusBarsPadding()
            .padding(horizontal = 16.dp, vertical = 10.dp)
            .align(Alignment.TopCenter)
    ) {
        Column(
            modifier = Modifier.align(Alignment.Center),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text(
                "Arrow Amaze",
                modifier = Modifier.testTag("hub_title"),
                color = ForestGreen,
                fontSize = 26.sp,
                fontWeight = FontWeight.ExtraBold,
                textAlign = TextAlign.Center
            )
            // The subtitle adds the discovered count only once at least one boss has been found,
            // for example "Trailhead Campfire • 3 / 26".
            Text(
                if (discoveredCount == 0) {
                    "Trailhead Campfire"
                } else {
                    "Trailhead Campfire • $discoveredCount / 26"
                },
                color = ForestMoss,
                fontSize = 12.sp,
                fontWeight = FontWeight.SemiBold,
                textAlign = TextAlign.Center
            )
        }
    }

    // ── Bottom bar: field guide, play, settings ──────────────────────────────
    Row(
        modifier = Modifier
            .align(Alignment.BottomCenter)
            .navigationBarsPadding()
            .padding(horizontal = 20.dp, vertical = 16.dp)
            .widthIn(max = 460.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp, Alignment.CenterHorizontally)
    ) {
        // Field Guide icon button (left)
        Surface(
            onClick = onOpenFieldGuide,
            modifier = Modifier
                .size(52.dp)
                .semantics(mergeDescendants = false) { fieldGuideDescription(discoveredCount) }
                .testTag("hub_field_guide_button"),
            shape = CircleShape,
            color = BirchCard,
            border = BorderStroke(1.5.dp, CardBorderGreen),
            shadowElevation = 4.dp
        ) {
            // The button's description names it, so the icon has none; Home's FIELD GUIDE icon.
            Box(contentAlignment = Alignment.Center) {
                Icon(Icons.Default.Pets, contentDescription = null, modifier = Modifier.size(24.dp), tint = ForestGreen)
            }
        }

        // Play (center, wide)
        Button(
            onClick = onPlay,
            modifier = Modifier
                .weight(1f)
                .heightIn(min = 52.dp)
                .testTag("hub_play_button"),
            shape = RoundedCornerShape(26.dp),
            colors = ButtonDefaults.buttonColors(
                containerColor = ForestMoss,
                contentColor = SunriseBirch
            ),
            elevation = ButtonDefaults.buttonElevation(defaultElevation = 4.dp),
            contentPadding = PaddingValues(horizontal = 22.dp, vertical = 10.dp)
        ) {
            // The label carries the campaign level passed in by the caller.
            playButtonContent(campaignCurrentLevelId)
        }

        // Settings icon button (right)
        Surface(
            onClick = onOpenSettings,
            modifier = Modifier
                .size(52.dp)
                .testTag("hub_settings_button"),
            shape = CircleShape,
            color = BirchCard,
            border = BorderStroke(1.5.dp, CardBorderGreen),
            shadowElevation = 4.dp
        ) {
            Box(contentAlignment = Alignment.Center) {
                // The icon content comes from hubSettingsIcon; this Surface sets no description of
                // its own.
                ComposableSingletonsHomeScreen.hubSettingsIcon()
            }
        }
    }

}

/**
 * Window, in wall-clock milliseconds, within which a second tap on the same animal counts as a
 * repeat.
 */
private const val ANIMAL_TAP_DOUBLE_FIRE_GUARD_MS = 1_200L

// A repeated tap on the same animal inside the guard window only updates the selection;
// it neither restarts the tap reaction nor plays the sound again.
private fun handleAnimalTap(
    activeTapTimesMs: SnapshotStateMap<Int, Long>,
    onAnimalTappedSound: (Int) -> Unit,
    lastTapBossLevel: MutableState<Int?>,
    lastTapMs: MutableLongState,
    selectedBossLevel: MutableState<Int?>,
    sceneClockMs: MutableLongState,
    boss: BossDefinition,
) {
    // Uses wall-clock time rather than the scene clock, so the guard works whether or not the
    // scene clock is running.
    val now = System.currentTimeMillis()
    // Example: a tap on boss 4 at time t, then again at t+800 ms, is a repeat, so only the
    // selection and timestamps update. A tap at t+1300 ms, or a tap on another boss, starts a new
    // reaction and plays the sound.
    val isRepeatInsideReaction =
        lastTapBossLevel.value == boss.level &&
            now - lastTapMs.longValue <= ANIMAL_TAP_DOUBLE_FIRE_GUARD_MS
    selectedBossLevel.value = boss.level
    // The timestamp moves on every tap, repeats included. Tapping the same animal every second
    // therefore keeps extending the window and plays the sound only once.
    lastTapBossLevel.value = boss.level
    lastTapMs.longValue = now
    if (!isRepeatInsideReaction) {
        // Stores scene time, not wall time, because HubAnimalNode measures the reaction against
        // the scene clock.
        activeTapTimesMs[boss.level] = sceneClockMs.longValue
        onAnimalTappedSound(boss.level)
    }
}

/**
 * Paints the back layer: sky gradient, two ovals, the aurora band when unlocked, far and medium
 * pines, and the lantern string when unlocked. Positions are fractions of the scene frame, but the
 * sky gradient and the aurora span the whole canvas.
 */
private fun drawSceneBackdrop(
    frame: HubSceneFrame,
    auroraAlpha: Float,
    reduceMotion: Boolean,
    isVisible: Boolean,
    density: Float,
    lanternsAlpha: Float,
    sceneClockMs: MutableLongState,
    canvas: DrawScope,
) {
    val grassTop = frame.sceneTopPx + frame.sceneHeightPx * 0.48f
    // auroraWarm reaches 0.35 at full aurora and is used only to tint the far pines.
    val auroraWarm = if (auroraAlpha > 0f) 0.35f * auroraAlpha else 0f

    with(canvas) {
        // The top gradient stop switches to the aurora colour as soon as auroraAlpha is above 0,
        // with alpha 0.85×a+0.15. That gives 0.15 at the start of the reveal and 1 at full aurora.
        drawRect(
            brush = Brush.verticalGradient(
                colors = listOf(
                    if (auroraAlpha > 0f) {
                        val n = 0.85f * auroraAlpha
                        Color(0xFF233A47).copy(alpha = n + 0.15f)
                    } else {
                        Color(0xFFD5E6DD)
                    },
                    SunriseBirch,
                    Color(0xFFE0D1B1),
                ),
                startY = 0f,
                endY = size.height,
            ),
        )

        // This oval overhangs the frame by 12% of its width on each side (starts at −0.12, width
        // 1.24).
        drawOval(
            color = Color(0xFFD4C59E),
            topLeft = androidx.compose.ui.geometry.Offset(
                frame.sceneLeftPx - frame.sceneWidthPx * 0.12f,
                frame.sceneTopPx + frame.sceneHeightPx * 0.42f,
            ),
            size = androidx.compose.ui.geometry.Size(
                frame.sceneWidthPx * 1.24f,
                frame.sceneHeightPx * 0.62f,
            ),
        )

        // A second, smaller oval at 72% alpha is drawn over the first and centred horizontally in
        // the frame (0.14 + 0.72/2 = 0.5).
        drawOval(
            color = PineBoardWood.copy(alpha = 0.72f),
            topLeft = androidx.compose.ui.geometry.Offset(
                frame.sceneLeftPx + frame.sceneWidthPx * 0.14f,
                frame.sceneTopPx + frame.sceneHeightPx * 0.56f,
            ),
            size = androidx.compose.ui.geometry.Size(
                frame.sceneWidthPx * 0.72f,
                frame.sceneHeightPx * 0.24f,
            ),
        )

        // Aurora band: a cubic curve across the full canvas width whose points shift by drift in
        // alternating directions, so the band undulates.
        if (auroraAlpha > 0.01f) {
            // drift is sin(t/2400)×10 dp, about one cycle every 15 s; it is 0 with reduced motion
            // or when hidden.
            val drift = if (!reduceMotion && isVisible) {
                val tick = sceneClockMs.longValue.toDouble()
                kotlin.math.sin(tick / 2400.0).toFloat() * 10f * density
            } else {
                0f
            }

            val path = Path().apply {
                moveTo(
                    0f,
                    frame.sceneTopPx + frame.sceneHeightPx * 0.13f + drift,
                )
                cubicTo(
                    size.width * 0.30f,
                    frame.sceneTopPx + frame.sceneHeightPx * 0.08f - drift,
                    size.width * 0.68f,
                    frame.sceneTopPx + frame.sceneHeightPx * 0.19f + drift,
                    size.width,
                    frame.sceneTopPx + frame.sceneHeightPx * 0.11f - drift,
                )
            }

            // A round-capped 28 dp stroke whose colour stops scale with auroraAlpha, so the band
            // fades in with the reveal.
            drawPath(
                path = path,
                brush = Brush.horizontalGradient(
                    colors = listOf(
                        Color(0xFF64DFDF).copy(alpha = auroraAlpha * 0.36f),
                        Color(0xFF80ED99).copy(alpha = auroraAlpha * 0.42f),
                        Color(0xFFF4A261).copy(alpha = auroraAlpha * 0.26f),
                    ),
                ),
                style = Stroke(width = 28f * density, cap = StrokeCap.Round),
            )
        }

        // Six far pines placed symmetrically about the frame centre. Each is a triangle from 0.21
        // to 0.45 of the scene height, with a base 0.22 of the frame width.
        val farTrees = floatArrayOf(0.06f, 0.20f, 0.35f, 0.66f, 0.80f, 0.94f)

        farTrees.forEach { tx ->
            val cx = frame.sceneLeftPx + frame.sceneWidthPx * tx
            val base = frame.sceneTopPx + frame.sceneHeightPx * 0.45f
            val peak = frame.sceneTopPx + frame.sceneHeightPx * 0.21f
            val w = frame.sceneWidthPx * 0.11f

            val pine = Path().apply {
                moveTo(cx, peak)
                lineTo(cx + w, base)
                lineTo(cx - w, base)
                close()
            }

            // Alpha is 0.26 plus at most 0.0525 from auroraWarm, so it never exceeds 0.3125.
            drawPath(
                path = pine,
                color = ForestGreen.copy(alpha = 0.26f + 0.15f * auroraWarm),
            )
        }

        // Pairs of x fraction and height factor. The crown peak sits at 0.47 − 0.56×factor of the
        // scene height; for example, 0.38 gives about 0.257.
        val mediumTrees = listOf(
            0.09f to 0.38f,
            0.25f to 0.36f,
            0.76f to 0.37f,
            0.91f to 0.39f,
        )

        mediumTrees.forEach { (tx, hFactor) ->
            val cx = frame.sceneLeftPx + frame.sceneWidthPx * tx

            val base = frame.sceneTopPx + frame.sceneHeightPx * 0.47f

            // The trunk spans from 26 dp above to 2 dp below the base line. The crown, drawn
            // afterwards, covers its upper 14 dp.
            drawRect(
                color = CampfireWoodDeep,
                topLeft = androidx.compose.ui.geometry.Offset(
                    cx - 5f * density,
                    base - 26f * density,
                ),
                size = androidx.compose.ui.geometry.Size(
                    10f * density,
                    28f * density,
                ),
            )

            // Crown half-width is 13% of the frame width, and its base lies 12 dp above the base
            // line.
            val crownW = frame.sceneWidthPx * 0.13f
            val peak = frame.sceneTopPx + frame.sceneHeightPx * (0.47f - hFactor * 0.56f)

            val pine = Path().apply {
                moveTo(cx, peak)
                lineTo(cx + crownW, base - 12f * density)
                lineTo(cx - crownW, base - 12f * density)
                close()
            }

            drawPath(
                path = pine,
                color = ForestMoss.copy(alpha = 0.88f),
            )
        }

        // Lantern string between 25% and 76% of the frame width at 31% of its height, drawn only
        // once the lanterns prop has some visible alpha.
        if (lanternsAlpha > 0.01f) {
            val y = frame.sceneTopPx + frame.sceneHeightPx * 0.31f
            val left = frame.sceneLeftPx + frame.sceneWidthPx * 0.25f
            val right = frame.sceneLeftPx + frame.sceneWidthPx * 0.76f

            // A quadratic curve whose control point is 18 dp below the ends, so its middle sags 9
            // dp.
            drawPath(
                path = Path().apply {
                    moveTo(left, y)
                    quadraticTo(
                        (left + right) / 2f,
                        y + 18f * density,
                        right,
                        y,
                    )
                },
                color = EspressoInk.copy(alpha = lanternsAlpha * 0.65f),
                style = Stroke(width = 1.6f * density),
            )

            // Five lanterns at t = 1/6 to 5/6 along the string. Each hangs 8 dp plus 4t(1−t)×18 dp
            // below the string's end height; for example, the middle one at t = 0.5 hangs 26 dp
            // below.
            repeat(5) { index ->
                val t = (index + 1) / 6f
                val lx = left + (right - left) * t

                val ly = y +
                    4f * t * (1f - t) * 18f * density +
                    8f * density

                // A soft halo at 0.26 of the lantern alpha is drawn first, then the lantern body
                // at full lantern alpha.
                drawCircle(
                    color = CampfireAmber.copy(alpha = lanternsAlpha * 0.26f),
                    radius = 12f * density,
                    center = androidx.compose.ui.geometry.Offset(lx, ly),
                )

                drawOval(
                    color = Color(0xFFFFD180).copy(alpha = lanternsAlpha),
                    topLeft = androidx.compose.ui.geometry.Offset(
                        lx - 5f * density,
                        ly - 7f * density,
                    ),
                    size = androidx.compose.ui.geometry.Size(
                        10f * density,
                        14f * density,
                    ),
                )
            }
        }
    }
}

/**
 * Draws the signpost post and board, filled and outlined, all faded by signpostAlpha.
 */
private fun drawSignpost(
    signpostAlpha: Float,
    frame: HubSceneFrame,
    density: Float,
    canvas: DrawScope,
) {
    // Written as a negated comparison, so a NaN alpha also returns early.
    if (!(signpostAlpha > 0.01f)) return

    with(canvas) {
        // The post stands on (x, y), 42 dp tall and centred on x. The 48×14 dp board starts 4 dp
        // below the top of the post.
        val x = frame.sceneLeftPx + frame.sceneWidthPx * 0.87f
        val y = frame.sceneTopPx + frame.sceneHeightPx * 0.56f

        drawRect(
            color = CampfireWoodDeep.copy(alpha = signpostAlpha),
            topLeft = androidx.compose.ui.geometry.Offset(
                x - 3.5f * density,
                y - 42f * density,
            ),
            size = androidx.compose.ui.geometry.Size(
                7f * density,
                42f * density,
            ),
        )

        drawRoundRect(
            color = CampfireWoodHeartwood.copy(alpha = signpostAlpha),
            topLeft = androidx.compose.ui.geometry.Offset(
                x - 24f * density,
                y - 38f * density,
            ),
            size = androidx.compose.ui.geometry.Size(
                48f * density,
                14f * density,
            ),
            cornerRadius = androidx.compose.ui.geometry.CornerRadius(
                4f * density,
                4f * density,
            ),
        )

        // The same rectangle again as a 1.6 dp outline, drawn after the fill so the outline sits
        // on top.
        drawRoundRect(
            color = CampfireWoodDeep.copy(alpha = signpostAlpha),
            topLeft = androidx.compose.ui.geometry.Offset(
                x - 24f * density,
                y - 38f * density,
            ),
            size = androidx.compose.ui.geometry.Size(
                48f * density,
                14f * density,
            ),
            cornerRadius = androidx.compose.ui.geometry.CornerRadius(
                4f * density,
                4f * density,
            ),
            style = Stroke(width = 1.6f * density),
        )
    }
}

// Name pill shown next to the selected boss sprite on the scene; tapping it opens the Field Guide.
@Composable
private fun AnimatedVisibilityScope.BossNamePill(
    pillPlacement: SpritePlacement?,
    containerW: Float,
    density: Float,
    containerH: Float,
    frame: HubSceneFrame,
    onOpenAnimalDetail: (Int) -> Unit,
    selectedBossLevel: MutableState<Int?>,
) {
    // Width is capped at 60% of the container. approxPillW, at most 190 dp, is the width used for
    // horizontal placement; the laid-out pill may be narrower or wider.
    if (pillPlacement != null) {
        val maxPillWidthPx = 0.6f * containerW
        val maxPillWidthDp = (maxPillWidthPx / density).dp
        val approxPillW = min(maxPillWidthPx, 190f * density)
        // Bosses near the top of the scene get the pill below their sprite instead of above it.
        val showBelow = pillPlacement.boss.slot.y < 0.28f
        // Below: 8 dp under the sprite, but no lower than 110 dp above the container bottom.
        // Above: 52 dp over the sprite top, but no higher than 12% of the scene height.
        val pillY = if (showBelow) {
            (pillPlacement.spriteRect.bottom + 8f * density)
                .coerceAtMost(containerH - 110f * density)
        } else {
            (pillPlacement.spriteRect.top - 52f * density)
                .coerceAtLeast(frame.sceneTopPx + frame.sceneHeightPx * 0.12f)
        }
        // Centred on the sprite, then clamped to a 12 dp margin; the max keeps the upper bound at
        // least as large as the lower bound on narrow containers. Example: a 1080 px container at
        // density 3 with approxPillW 570 px allows x from 36 to 474, so a sprite centred at 1000
        // px gets its pill at 474.
        val pillX = (pillPlacement.center.x - approxPillW / 2f).coerceIn(
            density * 12f,
            max(density * 12f, containerW - approxPillW - 12f * density),
        )
        Surface(
            modifier = Modifier
                .offset { IntOffset(pillX.roundToInt(), pillY.roundToInt()) }
                .widthIn(min = 120.dp, max = maxPillWidthDp)
                .heightIn(min = 48.dp)
                .clickable(role = Role.Button) {
                    // The selection is cleared before the detail is opened, so the pill does not
                    // stay shown.
                    val targetLevel = pillPlacement.boss.level
                    selectedBossLevel.value = null
                    onOpenAnimalDetail(targetLevel)
                }
                .testTag("hub_name_pill"),
            shape = RoundedCornerShape(22.dp),
            color = BirchCard,
            shadowElevation = 6.dp,
            border = BorderStroke(1.5.dp, CardBorderGreen),
        ) {
            Row(
                modifier = Modifier.padding(horizontal = 14.dp, vertical = 10.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                Icon(
                    Icons.AutoMirrored.Filled.MenuBook,
                    contentDescription = "Open in Field Guide",
                    modifier = Modifier.size(18.dp),
                    tint = ForestMoss,
                )
                Text(
                    pillPlacement.boss.name,
                    color = ForestGreen,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Bold,
                    lineHeight = 17.sp,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 2,
                )
            }
        }
    }
}

/**
 * Spoken label for the field guide button, for example "Open Field Guide (3 of 26 discovered)".
 */
private fun SemanticsPropertyReceiver.fieldGuideDescription(discoveredCount: Int) {
    contentDescription = "Open Field Guide ($discoveredCount of 26 discovered)"
}

/**
 * Button label: an icon, a 6 dp gap, then one unwrapped line that ends in an ellipsis when it is
 * too long.
 */
@Composable
private fun RowScope.playButtonContent(campaignCurrentLevelId: Int) {
    Icon(
        Icons.Default.PlayArrow,
        contentDescription = null,
        modifier = Modifier.size(22.dp),
    )
    Spacer(Modifier.width(6.dp))
    Text(
        "Play · Level $campaignCurrentLevelId",
        fontSize = 16.sp,
        fontWeight = FontWeight.Bold,
        overflow = TextOverflow.Ellipsis, softWrap = false,
        maxLines = 1,
    )
}

// Draws the bench, the campfire with its glow, logs, stones and flames, and the kettle tripod
// once kettleAlpha is visible.
private fun DrawScope.drawCampfire(
    frame: HubSceneFrame,
    density: Float,
    reduceMotion: Boolean,
    isVisible: Boolean,
    kettleAlpha: Float,
    sceneClockMs: MutableLongState,
) {
    // The fire sits at the horizontal centre of the frame, 67% of the way down; the bench is to
    // its right at 72% across and 69% down.
    val fireX = frame.sceneLeftPx + frame.sceneWidthPx * 0.50f
    val fireY = frame.sceneTopPx + frame.sceneHeightPx * 0.67f
    val benchX = frame.sceneLeftPx + frame.sceneWidthPx * 0.72f
    val benchY = frame.sceneTopPx + frame.sceneHeightPx * 0.69f

    drawRoundRect(
        color = CampfireWoodDeep,
        topLeft = Offset(benchX - 28f * density, benchY - 8f * density),
        size = Size(56f * density, 12f * density),
        cornerRadius = CornerRadius(6f * density, 6f * density),
    )
    // A 5.5 dp circle near the bench's left end.
    drawCircle(CampfireWoodHeartwood, 5.5f * density, Offset(benchX - 25f * density, benchY - 2f * density))

    // The flicker factor swings between 0.88 and 1.0, about one cycle every 1.07 s (2π×170 ms),
    // and is held at 1 with reduced motion or when hidden. It scales the glow's radius and alpha
    // and the flame height.
    val fireFlicker = if (reduceMotion || !isVisible) {
        1f
    } else {
        0.94f + 0.06f * sin(getSceneClockMs(sceneClockMs) / 170.0).toFloat()
    }
    // Radial glow whose radius and alpha both scale with the flicker.
    drawCircle(
        brush = Brush.radialGradient(
            colors = listOf(CampfireAmber.copy(alpha = 0.28f * fireFlicker), Color.Transparent),
            center = Offset(fireX, fireY),
            radius = 52f * density * fireFlicker,
        ),
        radius = 52f * density * fireFlicker,
        center = Offset(fireX, fireY),
    )

    // Two crossed logs, each 36 dp wide, tilted in opposite directions.
    drawLine(
        CampfireWoodCore,
        start = Offset(fireX - 18f * density, fireY + 6f * density),
        end = Offset(fireX + 18f * density, fireY - 2f * density),
        strokeWidth = 6f * density,
        cap = StrokeCap.Round,
    )
    drawLine(
        CampfireWoodDeep,
        start = Offset(fireX + 18f * density, fireY + 6f * density),
        end = Offset(fireX - 18f * density, fireY - 2f * density),
        strokeWidth = 6f * density,
        cap = StrokeCap.Round,
    )

    val stoneCount = 7
    for (s in 0 until stoneCount) {
        // Seven stones along the lower part of an ellipse 20 by 7 dp, centred 5 dp below the fire.
        // Angles run from 0.1 rad to about 3.2 rad, and a positive sine places a stone below the
        // fire in screen coordinates.
        val angle = (s.toFloat() / stoneCount) * PI.toFloat() * 1.15f + 0.1f
        val rx = fireX + cos(angle) * 20f * density
        val ry = fireY + 5f * density + sin(angle) * 7f * density
        drawOval(
            color = EspressoInk.copy(alpha = 0.42f),
            topLeft = Offset(rx - 4f * density, ry - 2.5f * density),
            size = Size(8f * density, 5f * density),
        )
    }

    // The outer flame is 22 dp tall at full flicker and the inner core reaches 65% of that height,
    // so both pulse together.
    val flameH = 22f * density * fireFlicker
    val flamePath = Path().apply {
        moveTo(fireX - 11f * density, fireY)
        quadraticTo(fireX - 8f * density, fireY - flameH * 0.85f, fireX, fireY - flameH)
        quadraticTo(fireX + 9f * density, fireY - flameH * 0.7f, fireX + 11f * density, fireY)
        close()
    }
    drawPath(flamePath, CampfireAmber)
    val corePath = Path().apply {
        moveTo(fireX - 5.5f * density, fireY)
        quadraticTo(fireX - 3f * density, fireY - flameH * 0.55f, fireX, fireY - flameH * 0.65f)
        quadraticTo(fireX + 4f * density, fireY - flameH * 0.48f, fireX + 5.5f * density, fireY)
        close()
    }
    drawPath(corePath, Color(0xFFFFD54F))

    // Kettle tripod: two legs starting 18 dp to either side of the fire and meeting 38 dp above
    // it, with the kettle oval starting 22 dp above the fire.
    if (kettleAlpha > 0.01f) {
        val kettleY = fireY - 22f * density
        val tripodTop = fireY - 38f * density
        drawLine(
            EspressoInk.copy(alpha = kettleAlpha),
            Offset(fireX - 18f * density, fireY + 4f * density),
            Offset(fireX, tripodTop),
            2.2f * density,
        )
        drawLine(
            EspressoInk.copy(alpha = kettleAlpha),
            Offset(fireX + 18f * density, fireY + 4f * density),
            Offset(fireX, tripodTop),
            2.2f * density,
        )
        drawOval(
            Color(0xFF6D7A82).copy(alpha = kettleAlpha),
            Offset(fireX - 8f * density, kettleY),
            Size(16f * density, 13f * density),
        )
    }
}

/**
 * Used by the animal nodes' accessibility click; it passes the placement's boss to
 * handleAnimalTap, the same handler that scene taps use.
 */
private fun tapAnimal(
    p: SpritePlacement,
    activeTapTimesMs: SnapshotStateMap<Int, Long>,
    onAnimalTappedSound: (Int) -> Unit,
    lastTapBossLevel: MutableState<Int?>,
    lastTapMs: MutableLongState,
    selectedBossLevel: MutableState<Int?>,
    sceneClockMs: MutableLongState,
) {
    handleAnimalTap(
        activeTapTimesMs = activeTapTimesMs,
        onAnimalTappedSound = onAnimalTappedSound,
        lastTapBossLevel = lastTapBossLevel,
        lastTapMs = lastTapMs,
        selectedBossLevel = selectedBossLevel,
        sceneClockMs = sceneClockMs,
        boss = p.boss,
    )
}

/**
 * Gives a prop marker the prop's label as its content description.
 */
private fun Modifier.applyMilestoneDescription(prop: MilestoneProp): Modifier =
    this.semantics { contentDescription = prop.label }

// Draws glowing fireflies while firefliesAlpha is visible, otherwise a few faint drifting motes.
private fun DrawScope.drawFireflies(
    firefliesAlpha: Float,
    reduceMotion: Boolean,
    isVisible: Boolean,
    density: Float,
    frame: HubSceneFrame,
    sceneClockMs: MutableLongState,
) {
    // Once the fireflies prop is visible, twelve fireflies replace the six faint motes of the else
    // branch.
    if (firefliesAlpha > 0.01f) {
        val flyCount = 12
        for (i in 0 until flyCount) {
            // A fixed pseudo-random layout derived from the index, with x in 0.07 to 0.92 and y in
            // 0.24 to 0.77 of the frame. Example: i = 0 gives (0.24, 0.53), and i = 1 gives ((90 %
            // 86 + 7)/100, (70 % 54 + 24)/100) = (0.11, 0.40).
            val nxRaw = ((i * 73 + 17) % 86 + 7) / 100f
            val nyRaw = ((i * 41 + 29) % 54 + 24) / 100f
            // Each firefly's phase is offset by 0.9 rad per index so they do not move in step. The
            // wobble reaches at most ±10 dp horizontally and ±8 dp vertically.
            val phase = getSceneClockMs(sceneClockMs) / 1000.0 + i * 0.9
            val wobX = if (reduceMotion || !isVisible) 0f else cos(phase * 1.1).toFloat() * 10f * density
            val wobY = if (reduceMotion || !isVisible) 0f else sin(phase * 0.85).toFloat() * 8f * density
            val cx = frame.sceneLeftPx + frame.sceneWidthPx * nxRaw + wobX
            val cy = frame.sceneTopPx + frame.sceneHeightPx * nyRaw + wobY
            // glow runs from 0 to 1 on a sine at 2.2× the phase and is fixed at 0.8 with reduced
            // motion; it scales both the halo and the core.
            val glow = if (reduceMotion) 0.8f else (0.5 + sin(phase * 2.2) * 0.5).toFloat()
            drawCircle(
                color = Color(0xFFFFF176).copy(alpha = 0.28f * glow * firefliesAlpha),
                radius = 7f * density,
                center = Offset(cx, cy),
            )
            drawCircle(
                color = Color(0xFFFFF59D).copy(alpha = 0.9f * glow * firefliesAlpha),
                radius = 2.2f * density,
                center = Offset(cx, cy),
            )
        }
    } else {
        for (i in 0 until 6) {
            // Motes use x in 0.14 to 0.85 and y in 0.28 to 0.71, bob only vertically by up to 6
            // dp, and keep a constant 0.35 alpha.
            val nxRaw = ((i * 61 + 22) % 72 + 14) / 100f
            val nyRaw = ((i * 37 + 19) % 44 + 28) / 100f
            val phase = getSceneClockMs(sceneClockMs) / 1600.0 + i * 1.3
            val wobY = if (reduceMotion || !isVisible) 0f else sin(phase).toFloat() * 6f * density
            drawCircle(
                color = BirchCard.copy(alpha = 0.35f),
                radius = 2f * density,
                center = Offset(
                    frame.sceneLeftPx + frame.sceneWidthPx * nxRaw,
                    frame.sceneTopPx + frame.sceneHeightPx * nyRaw + wobY,
                ),
            )
        }
    }
}

/**
 * Places one animal sprite in its spriteRect and applies the animator's pose, which is evaluated
 * on each recomposition from the scene clock, arrival progress and tap time. Scaling pivots at the
 * bottom centre, so the animal grows and squashes from where it stands.
 */
@Composable
private fun HubAnimalNode(
    placement: SpritePlacement,
    animator: AnimalAnimator,
    sceneClockMs: Long,
    arrivalProgress: Float?,
    tapStartMs: Long?,
    reduceMotion: Boolean,
    isPaused: Boolean,
    onSelect: () -> Unit,
) {
    val density = LocalDensity.current.density
    // A tap that lies in the future of the scene clock is ignored.
    val tapElapsed = tapStartMs?.let { (sceneClockMs - it).takeIf { e -> e >= 0L } }
    // All pose inputs go to the animator; this node only applies the resulting vertical offset,
    // scale and alpha.
    val pose = animator.evaluatePose(
        placement.boss,
        sceneClockMs,
        arrivalProgress,
        tapElapsed,
        reduceMotion,
        isPaused,
    )
    // The layout size comes from spriteRect converted to dp; the pose's scaling happens in the
    // graphics layer and does not change it.
    val widthDp = (placement.spriteRect.width / density).dp
    val heightDp = (placement.spriteRect.height / density).dp
    Box(
        modifier = Modifier
            .offset {
                // pose.offsetYDp is in dp and is converted to pixels here; it moves the sprite
                // vertically without changing its layout size.
                IntOffset(
                    placement.spriteRect.left.roundToInt(),
                    (placement.spriteRect.top + pose.offsetYDp * density).roundToInt(),
                )
            }
            .size(widthDp, heightDp)
            .graphicsLayer {
                scaleX = pose.scaleX
                scaleY = pose.scaleY
                alpha = pose.alpha
                transformOrigin = TransformOrigin(0.5f, 1f)
            }
            .semantics {
                contentDescription = "${placement.boss.name} at the campfire"
                // The accessibility click runs the same selection path as a tap and reports the
                // action as handled.
                onClick(label = "Select ${placement.boss.name}") {
                    onSelect()
                    true
                }
            }
            .testTag("hub_animal_${placement.boss.level}"),
        contentAlignment = Alignment.TopStart,
    ) {
        BossHubSpriteVisual(
            placement.boss,
            Modifier.fillMaxSize(),
        )
    }
}

/**
 * Geometry of one visible boss in container pixels. spriteRect is where the sprite is drawn, and
 * hitRect, at least 48 dp in each direction, is what taps are tested against. center is the sprite
 * centre used for distance, and layerOrder is the boss's draw position across zones.
 */
private data class SpritePlacement(
    val boss: BossDefinition,
    val spriteRect: Rect,
    val hitRect: Rect,
    val center: Offset,
    val layerOrder: Int,
)

/**
 * Resolves each tap on the scene: a tap outside every hit box clears the selection; otherwise one
 * boss is chosen and handed to handleAnimalTap.
 */
private suspend fun PointerInputScope.detectSceneTaps(
    placements:          List<SpritePlacement>,
    selectedBossLevel:   MutableState<Int?>,
    activeTapTimesMs:    SnapshotStateMap<Int, Long>,
    onAnimalTappedSound: (Int) -> Unit,
    lastTapBossLevel:    MutableState<Int?>,
    lastTapMs:           MutableLongState,
    sceneClockMs:        MutableLongState,
) {
    /**
     * Hit boxes can overlap, since small sprites get enlarged boxes, so the filter collects every
     * box that contains the tap.
     */
    detectTapGestures { offset ->
        val hits = placements.filter { it.hitRect.contains(offset) }
        if (hits.isEmpty()) {
            selectedBossLevel.value = null
        } else {
            // Nearest sprite center wins; on a tie the higher layer wins.
            val best = hits.minWithOrNull(
                compareBy<SpritePlacement> { hypot(
                    (offset.x - it.center.x).toDouble(),
                    (offset.y - it.center.y).toDouble(),
                ).toFloat() }.thenByDescending { it.layerOrder },
            )
            // minWithOrNull returns null only for an empty list, which the branch above already
            // excludes.
            if (best != null) {
                handleAnimalTap(
                    activeTapTimesMs = activeTapTimesMs,
                    onAnimalTappedSound = onAnimalTappedSound,
                    lastTapBossLevel = lastTapBossLevel,
                    lastTapMs = lastTapMs,
                    selectedBossLevel = selectedBossLevel,
                    sceneClockMs = sceneClockMs,
                    boss = best.boss,
                )
            }
        }
    }
}
