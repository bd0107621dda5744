package com.quaratec.aa.ui.screens

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.quaratec.aa.model.MilestoneProp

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

/**
 * Read-only: pending arrivals and revealed props have no setters here.
 */
private fun getCurrentPendingArrivals(currentPendingArrivalsDelegate: State<List<Int>>): List<Int> = currentPendingArrivalsDelegate.value

private fun getCurrentRevealedProps(currentRevealedPropsDelegate: State<Set<MilestoneProp>>): Set<MilestoneProp> = currentRevealedPropsDelegate.value

// Alpha of a milestone prop: hidden until unlocked, fully shown once revealed,
// and following the reveal progress while it is the prop being revealed.
private fun propAlpha(
    unlockedProps: Set<MilestoneProp>,
    revealedProps: Set<MilestoneProp>,
    activePropRevealDelegate: MutableState<MilestoneProp?>,
    activePropRevealProgressDelegate: MutableState<Float>,
    prop: MilestoneProp
): Float = when {
    // Order matters: a prop not yet unlocked stays hidden even if it is already in the revealed
    // set or is the active reveal.
    prop !in unlockedProps -> 0f
    // A revealed prop stays fully shown even while it is still the active reveal, so a late
    // progress value cannot dim it again.
    prop in revealedProps -> 1f
    // Progress is clamped, so an overshoot of 1.2 draws at 1f and -0.1 at 0f. An unlocked prop
    // that is neither revealed nor active stays at 0f.
    prop == getActivePropReveal(activePropRevealDelegate) ->
        getActivePropRevealProgress(activePropRevealProgressDelegate).coerceIn(0f, 1f)
    else -> 0f
}
