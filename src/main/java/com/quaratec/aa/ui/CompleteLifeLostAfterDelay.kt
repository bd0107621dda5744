/*
 * Waits the fallback delay, then completes the life-lost event by its id on the view model.
 */
package com.quaratec.aa.ui

import com.quaratec.aa.ui.components.LifeLostEvent
import kotlinx.coroutines.delay

internal suspend fun GameViewModel.completeLifeLostAfterDelay(fallbackDelayMs: Long, event: LifeLostEvent) {
    delay(fallbackDelayMs)
    completeLifeLostEvent(event.id)
}
