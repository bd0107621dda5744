package com.quaratec.aa.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import com.quaratec.aa.model.Cell

/**
 * Holding only the Application, not an Activity, lets this state outlive configuration changes.
 */
class GameViewModel(application: Application) : AndroidViewModel(application) {

    /** A tap waiting to be handled: either on an arrow or on a stump cell. */
    private sealed interface QueuedTap {
        /**
         * Sealed, so a when over queued taps must handle both kinds; as data classes, two taps on
         * the same arrow compare equal.
         */
        data class ArrowTap(val arrowId: Int) : QueuedTap
        data class StumpTap(val cell: Cell) : QueuedTap
    }

    /**
     * Escape-phase state: move count, blocker and tail-blocker counts per arrow,
     * free count and the fog cells that remain.
     */
    private data class EscapePostState(
        val escapeMoveCount: Int,
        val blockerCounts: Map<Int, Int>,
        val tailBlockerCounts: Map<Int, Int>,
        val freeCount: Int,
        val remainingFogCells: Set<Cell>
    )

}
