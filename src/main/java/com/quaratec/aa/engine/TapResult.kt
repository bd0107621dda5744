package com.quaratec.aa.engine

import androidx.compose.ui.geometry.Offset
import com.quaratec.aa.model.Cell

sealed class TapResult {
    /**
     * A tap resolved to exactly one arrow, given by its id.
     */
    data class Hit(val arrowId: Int) : TapResult()

    /** A tap that landed on a special cell rather than on an arrow. */
    data class HitSpecialCell(val cell: Cell) : TapResult()

    /** A tap that can't be resolved to one arrow; the view zooms toward [targetScreenPoint]. */
    data class AmbiguousZoom(val targetScreenPoint: Offset) : TapResult()

    /**
     * The tap selects nothing.
     */
    object None : TapResult()
}
