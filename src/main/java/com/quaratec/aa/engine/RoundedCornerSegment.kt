package com.quaratec.aa.engine

/** A rounded corner of an arrow path: entry point → corner → exit point. */
data class RoundedCornerSegment(
    val entryX: Float, val entryY: Float,
    val cornerX: Float, val cornerY: Float,
    val exitX: Float, val exitY: Float,
)
