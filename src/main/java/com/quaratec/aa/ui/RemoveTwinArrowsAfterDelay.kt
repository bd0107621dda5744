/*
 * Waits out the longer slide duration of a twin pair plus 50 ms, then removes both arrows' active
 * slides in a single state update.
 */
package com.quaratec.aa.ui

import com.quaratec.aa.model.Arrow
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.update

internal suspend fun GameViewModel.removeTwinArrowsAfterDelay(maxDurationMs: Long, arrow1: Arrow, arrow2: Arrow) {
    delay(maxDurationMs + 50)
    _uiState.update { s ->
        s.copy(activeSlides = s.activeSlides.filter { it.arrow.id != arrow1.id && it.arrow.id != arrow2.id })
    }
}
