package com.quaratec.aa.ui.components

/**
 * A pulse started by an arrow at a given time.
 */
data class ActiveSequencePulse(
    val arrowId: Int,
    val startTimeMs: Long,
    val durationMs: Long = 450L // Default pulse duration
)
