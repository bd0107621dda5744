package com.quaratec.aa.ui.components

/** Shiver feedback on the arrow [arrowId]. */
data class ActiveIceShiver(
    val arrowId: Int,
    val startTimeMs: Long,
    val durationMs: Long = 220L,
)
