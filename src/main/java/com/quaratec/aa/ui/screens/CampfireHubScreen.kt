package com.quaratec.aa.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import com.quaratec.aa.data.BossCatalogRepository
import com.quaratec.aa.model.HubZone
import com.quaratec.aa.model.MilestoneProp
import com.quaratec.aa.ui.components.AnimalAnimator
import com.quaratec.aa.ui.components.ProceduralAnimalAnimator
import com.quaratec.aa.ui.soundtrack.isSystemReduceMotionEnabled
import com.quaratec.aa.ui.theme.SunriseBirch
import kotlinx.coroutines.delay

/** Scene height relative to its width when painted at full container width. */
private const val CAMPFIRE_SCENE_CONTAIN_HEIGHT_FACTOR = 2.2222223f

fun computeHubSceneFrame(containerW: Float, containerH: Float): HubSceneFrame {
    // Sizes are clamped to at least 1 so a zero or negative container still yields a positive
    // frame.
    val safeW = containerW.coerceAtLeast(1f)
    val safeH = containerH.coerceAtLeast(1f)
    val refHeightAtFullWidth = safeW * CAMPFIRE_SCENE_CONTAIN_HEIGHT_FACTOR
    // For example, a 400 by 1000 container needs about 888.9 of height at full width, so the scene
    // is centered vertically with top about 55.6.
    if (safeH >= refHeightAtFullWidth) {
        return HubSceneFrame(
            left = 0f,
            top = (safeH - refHeightAtFullWidth) * 0.5f,
            width = safeW,
            height = refHeightAtFullWidth,
        )
    }
    // Container is too short for full width: fit the scene to the height and center it horizontally.
    val refWidthFitHeight = minOf(safeW, 0.45f * safeH * 1.18f)
    // For example, a 400 by 600 container gives a width of about 318.6 and a left offset of about
    // 40.7.
    return HubSceneFrame(
        left = (safeW - refWidthFitHeight) * 0.5f,
        top = 0f,
        width = refWidthFitHeight,
        height = safeH,
    )
}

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
    // Read once per context, so a change to the system setting while composed is not picked up
    // here.
    val reduceMotion = remember(context) { isSystemReduceMotionEnabled(context) }
    val sceneClockMsState = remember { mutableLongStateOf(0L) }
    var sceneClockMs by sceneClockMsState
    val selectedBossLevelState = remember { mutableStateOf<Int?>(null) }
    var selectedBossLevel by selectedBossLevelState
    val lastTapBossLevel = remember { mutableStateOf<Int?>(null) }
    val lastTapMs = remember { mutableLongStateOf(0L) }
    val activeTapTimesMs = remember { mutableStateMapOf<Int, Long>() }
    val arrivalProgressMap = remember { mutableStateMapOf<Int, Float>() }
    val batchFadingLevels = remember { mutableStateMapOf<Int, Float>() }

    val activePropRevealState = remember { mutableStateOf<MilestoneProp?>(null) }
    var activePropReveal by activePropRevealState
    val activePropRevealProgressState = remember { mutableStateOf(0f) }
    var activePropRevealProgress by activePropRevealProgressState

    // Only count level IDs that are known bosses.
    val validDiscovered = remember(discoveredBosses) {
        discoveredBosses.filter { BossCatalogRepository.isBoss(it) }.toSet()
    }
    val discoveredCount = validDiscovered.size
    // The arrival and prop effect reads these through updated state, so it sees the latest lists
    // without being restarted on every change.
    val currentPendingArrivals by rememberUpdatedState(pendingArrivals)
    val currentRevealedProps by rememberUpdatedState(revealedProps)

    // If the selected boss becomes undiscovered or invalid, deselect it.
    LaunchedEffect(validDiscovered) {
        // Clears a selection that no longer points at a discovered boss.
        if (selectedBossLevel != null && selectedBossLevel !in validDiscovered) {
            selectedBossLevel = null
        }
    }

    // Ticks the scene clock while the hub is visible, resuming from the last value.
    LaunchedEffect(isVisible, reduceMotion) {
        if (!isVisible) return@LaunchedEffect
        // Subtracting the current clock value makes the clock resume where it stopped instead of
        // restarting at zero each time the hub becomes visible again.
        val tickStartMs = System.currentTimeMillis() - sceneClockMs
        // The effect is cancelled and relaunched whenever isVisible or reduceMotion changes, which
        // is what ends this loop.
        while (isVisible) {
            sceneClockMs = System.currentTimeMillis() - tickStartMs
            delay(if (reduceMotion) 120L else 24L)
        }
    }

    LaunchedEffect(isVisible, validDiscovered, reduceMotion) {
        if (!isVisible) return@LaunchedEffect

        // 1. Animals
        val pendingAnimals = currentPendingArrivals
            .filter { it in validDiscovered && BossCatalogRepository.isBoss(it) }
            .sorted()

        if (pendingAnimals.isNotEmpty()) {
            // Only the first three arrivals animate one after another. Any others fade in
            // together, so 5 pending levels give 3 solo animations and one batch of 2.
            val animatedCount = 3
            val solo = pendingAnimals.take(animatedCount)
            solo.forEachIndexed { index, level ->
                arrivalProgressMap[level] = 0f
                onPlayArrivalSound()
                val duration = if (reduceMotion) 280L else 700L
                val startTime = System.currentTimeMillis()
                while (true) {
                    val elapsed = System.currentTimeMillis() - startTime
                    // Progress is elapsed time over duration, clamped to 1. For example, 350 ms
                    // into a 700 ms arrival gives 0.5.
                    val progress = (elapsed.toFloat() / duration).coerceIn(0f, 1f)
                    arrivalProgressMap[level] = progress
                    if (progress >= 1f) break
                    delay(16)
                }
                arrivalProgressMap.remove(level)
                // The arrival is consumed only after its animation completes. If the effect is
                // cancelled earlier, the level stays pending and animates again on the next
                // launch.
                onConsumePendingArrival(level)
                if (index < solo.lastIndex) {
                    delay(if (reduceMotion) 60L else 300L)
                }
            }
            val remaining = pendingAnimals.drop(animatedCount)
            if (remaining.isNotEmpty()) {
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
                // Consumed in a single call, after the shared fade finishes.
                onConsumePendingArrivals(remaining)
            }
        }

        // 2. Props
        for (prop in MilestoneProp.unlockedForCount(discoveredCount)) {
            // Props already revealed are skipped. The remaining ones play one at a time in the
            // order unlockedForCount returns them.
            if (prop in currentRevealedProps) continue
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
            // Marked revealed only once its animation has reached full progress.
            onMarkPropRevealed(prop)
            activePropReveal = null
            activePropRevealProgress = 0f
        }
    }

    val unlockedProps = remember(discoveredCount) { MilestoneProp.unlockedForCount(discoveredCount).toSet() }
    val allBosses = remember(context) { BossCatalogRepository.allBosses(context) }
    val pendingSet = remember(pendingArrivals) { pendingArrivals.toSet() }
    // Keys are copied into sets so the grouping recomputes when levels start or stop animating.
    // Reading the live maps here would not change the keys.
    val visibleBossesByZone = remember(
        allBosses,
        validDiscovered,
        pendingSet,
        arrivalProgressMap.keys.toSet(),
        batchFadingLevels.keys.toSet(),
    ) {
        val arrivingSet = arrivalProgressMap.keys
        val fadingSet = batchFadingLevels.keys
        // A pending level stays hidden until it is animating or fading in. Discovered levels that
        // are not pending are always shown.
        val visible = allBosses.filter {
            it.level in validDiscovered && (it.level !in pendingSet || it.level in arrivingSet || it.level in fadingSet)
        }
        // Every zone gets an entry, empty if it has no visible bosses. Each list is ordered by
        // ascending slot y.
        HubZone.entries.associateWith { zone -> visible.filter { it.zone == zone }.sortedBy { it.slot.y } }
    }

    BoxWithConstraints(
        modifier = modifier
            .fillMaxSize()
            .background(SunriseBirch)
            .testTag("campfire_hub_screen"),
    ) {
        HubSceneContent(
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
            scope = this,
        )
    }
}
