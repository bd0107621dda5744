package com.quaratec.aa.ui.components

import com.quaratec.aa.model.Cell

/** Ice-shard burst at [impactCell]; a shatter defaults to a longer duration. */
data class ActiveIceShardBurst(
    val impactCell: Cell,
    val startTimeMs: Long,
    val isShatter: Boolean,
    val durationMs: Long = if (isShatter) 460L else 320L,
)
