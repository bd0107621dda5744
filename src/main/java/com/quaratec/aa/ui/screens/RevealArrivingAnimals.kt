/*
 * Drives a timed reveal of queued boss-level arrivals, writing progress into Compose snapshot
 * state.
 */
package com.quaratec.aa.ui.screens

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import kotlinx.coroutines.delay
import kotlin.math.max

/**
 * Reveals each pending arrival in turn, advancing the displayed reveal stage,
 * or jumps straight to the settled stage when nothing is pending.
 */
internal suspend fun revealArrivingAnimals(
    pendingQueue: List<Int>,
    settledTargetStage: Int,
    baseStartStage: Int,
    revealedArrivingAnimals: SnapshotStateMap<Int, Boolean>,
    onConsumePendingArrival: (Int) -> Unit,
    displayRevealStage: MutableIntState,
) {
    // With an empty queue the stage is set once, and no delay or callback runs.
    if (pendingQueue.isEmpty()) {
        displayRevealStage.intValue = settledTargetStage
        return
    }

    // Start from the base stage and mark each queued level unrevealed, keeping any existing entry,
    // before the first delay.
    displayRevealStage.intValue = baseStartStage
    pendingQueue.forEach { bossLevel ->
        revealedArrivingAnimals.putIfAbsent(bossLevel, false)
    }

    // Each arrival spends three 400 ms pauses, about 1.2 s in total.
    val stepDelayMs = 400L
    pendingQueue.forEach { bossLevel ->
        delay(stepDelayMs)
        revealedArrivingAnimals[bossLevel] = true
        delay(stepDelayMs)

        // The stage never moves backward and stays within 0..5; for example, a current stage of 3
        // and a level mapping to 2 keeps 3.
        val nextStage = max(
            displayRevealStage.intValue,
            WelcomeSceneConfig.stageForBossLevel(bossLevel)
        ).coerceIn(0, 5)

        displayRevealStage.intValue = nextStage
        delay(stepDelayMs)
        // The callback runs only after that arrival's stage update.
        onConsumePendingArrival(bossLevel)
    }
}
