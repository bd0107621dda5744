package com.quaratec.aa.ui

import com.quaratec.aa.model.Level

import kotlinx.coroutines.delay

/**
 * Waits [waitMs], then hands [level] to [GameViewModel.handleLevelCleared].
 */
suspend fun scheduleWinModalAfterSlides(
    model: GameViewModel,
    waitMs: Long,
    level: Level,
) {
    // If the coroutine is cancelled during this delay, the level is never handed on.
    delay(waitMs)
    model.handleLevelCleared(level)
}
