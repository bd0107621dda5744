/*
 * Timed pulse on one arrow, lasting 450 ms by default, optionally naming its blocker cell.
 */
package com.quaratec.aa.ui.components

import com.quaratec.aa.model.Cell

data class ActiveBlockerPulse(
    val arrowId: Int,
    val startTimeMs: Long,
    val durationMs: Long = 450L,
    val blockerCell: Cell? = null
)
