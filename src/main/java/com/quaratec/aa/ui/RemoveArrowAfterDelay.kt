/*
 * Waits out a slide's duration plus a 50 ms margin, then drops that arrow's entry from the active
 * slides, matched by arrow id.
 */
package com.quaratec.aa.ui

import com.quaratec.aa.model.Arrow
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.update

internal suspend fun GameViewModel.removeArrowAfterDelay(durationMs: Long, arrow: Arrow) {
    delay(durationMs + 50)
    _uiState.update { s ->
        s.copy(activeSlides = s.activeSlides.filter { it.arrow.id != arrow.id })
    }
}
