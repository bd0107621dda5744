/*
 * Timed hint pulse on one arrow, lasting two seconds unless durationMs overrides it.
 */
package com.quaratec.aa.ui.components

data class ActiveHintPulse(
    val arrowId: Int,
    val startTimeMs: Long,
    val durationMs: Long = 2000L
)
