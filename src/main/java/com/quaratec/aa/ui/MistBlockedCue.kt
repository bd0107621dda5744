package com.quaratec.aa.ui

import com.quaratec.aa.model.Cell

/** Cue for a slide blocked by mist, with its message and creation time. */
data class MistBlockedCue(
    val cell: Cell?,
    val message: String = "Something's in the mist",
    val timestampMs: Long = System.currentTimeMillis(),
)
