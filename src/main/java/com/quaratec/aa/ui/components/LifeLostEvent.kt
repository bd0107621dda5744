/*
 * Describes one lost life and derives from it a HUD target slot and a total animation length.
 */
package com.quaratec.aa.ui.components

import kotlin.ranges.coerceIn

data class LifeLostEvent(
    val id: Long,
    val livesBefore: Int,
    val livesAfter: Int,
) {
    /**
     * For example, livesAfter 1 gives slot 2, livesAfter 5 is clamped to slot 3, and 0 or less
     * gives slot 0.
     */
    val targetHudSlot: Int
        get() = if (livesAfter <= 0) 0 else (livesAfter + 1).coerceIn(1, 3)

    /**
     * When lives remain, the longer of 820 and 720 plus 180 gives 1000 ms.
     */
    val totalAnimationDurationMs: Long
        get() = if (livesAfter <= 0) 1160L
        else maxOf(820, 720) + 180L
}
