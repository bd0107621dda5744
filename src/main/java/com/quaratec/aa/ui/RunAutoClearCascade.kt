/*
 * Removes arrows one by one in the given cascade order, with a pause between steps. It stops as
 * soon as the level is replaced or the game is won or lost. State is checked both before and after
 * each pause, because other removals or a level change can happen during the delay. Twin arrows
 * are removed together while both remain. Only arrows that were actually removed count toward the
 * shrinking gap.
 */
package com.quaratec.aa.ui

import android.app.Application
import com.quaratec.aa.ui.soundtrack.isSystemReduceMotionEnabled
import kotlinx.coroutines.delay

internal suspend fun GameViewModel.runAutoClearCascade(cascadeOrder: List<Int>, targetLevelId: Int) {
    var launchedSteps = 0
    for (arrowId in cascadeOrder) {
        // Re-check at iteration start: bail if level changed or game ended
        val pre = _uiState.value
        val preLevel = pre.level
        if (preLevel == null || preLevel.id != targetLevelId) return
        if (pre.isWin || pre.isGameOver) return
        if (arrowId in pre.removedArrowIds) continue

        // Stagger using current launched step count so skipped arrows don't widen the delay
        val stepDelay = when {
            // With reduced motion the gap is a flat 28 ms.
            isSystemReduceMotionEnabled(getApplication<Application>()) -> 28L
            // Otherwise the gap shrinks by 5 ms per launched arrow, down to 50 ms. After two
            // launches it is 92-10 = 82 ms. From nine launches on, 92-45 = 47 is raised to 50.
            launchedSteps == 0 -> 85L
            else -> maxOf(92L - launchedSteps * 5L, 50L)
        }
        delay(stepDelay)

        val state = _uiState.value
        val level = state.level
        if (level == null || level.id != targetLevelId) return          // level changed
        if (state.isWin || state.isGameOver) return
        if (arrowId in state.removedArrowIds) continue                   // removed meanwhile

        // An id that is not in the level is skipped without counting as a step.
        val arrow = level.getArrow(arrowId) ?: continue
        val twins = level.twinArrowIds
        if (twins != null && (arrowId == twins.first || arrowId == twins.second)) {
            // The partner is whichever member of the pair is not this arrow.
            val twinId = if (arrowId == twins.first) twins.second else twins.first
            val twinArrow = level.getArrow(twinId)
            if (twinArrow != null && twinId !in state.removedArrowIds) {
                executeTwinRemoval(arrow, twinArrow, fromCascade = true)
            } else {
                executeRemoval(arrow, fromCascade = true) // twin missing or already gone
            }
        } else {
            executeRemoval(arrow, fromCascade = true)
        }
        launchedSteps++
    }
}
