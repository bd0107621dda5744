package com.quaratec.aa.ui.components

import com.quaratec.aa.model.Direction

/** Nudge of an arrow toward [dir] for [durationMs]. */
data class ActiveNudgeAnimation(
    val arrowId: Int,
    val dir: Direction,
    val startTimeMs: Long,
    val durationMs: Long = 220L,
)
