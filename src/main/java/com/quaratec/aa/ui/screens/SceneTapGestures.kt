package com.quaratec.aa.ui.screens

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.input.pointer.PointerInputScope
import kotlin.math.hypot

private suspend fun PointerInputScope.detectSceneTaps(
    placements:          ArrayList<SpritePlacement>,
    selectedBossLevel:   MutableState<Int?>,
    activeTapTimesMs:    SnapshotStateMap<Int, Long>,
    onAnimalTappedSound: (Int) -> Unit,
    lastTapBossLevel:    MutableState<Int?>,
    lastTapMs:           MutableLongState,
    sceneClockMs:        MutableLongState,
) {
    // placements is filtered at each tap, so changes made to the list after detection starts apply
    // to later taps.
    detectTapGestures { offset ->
        val hits = placements.filter { it.hitRect.contains(offset) }
        if (hits.isEmpty()) {
            // A tap that lands on no sprite clears the current selection.
            selectedBossLevel.value = null
        } else {
            // Nearest sprite center wins; on a tie the higher layer wins.
            val best = hits.minWithOrNull(
                compareBy<SpritePlacement> { hypot(
                    (offset.x - it.center.x).toDouble(),
                    (offset.y - it.center.y).toDouble(),
                ).toFloat() }.thenByDescending { it.layerOrder },
            )
            // hits is non-empty here, so minWithOrNull always returns a sprite; this check only
            // unwraps its nullable result.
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
