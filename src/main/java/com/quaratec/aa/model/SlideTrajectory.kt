package com.quaratec.aa.model

/** The whole slide of an arrow: its tracks, total distance and the special cells it meets, with distances. */
data class SlideTrajectory(
    val tracks: List<SlideTrack>,
    val totalDistance: Float,
    val portalEvents: List<Pair<Cell, Float>>,
    val mirrorEvents: List<Pair<Cell, Float>>,
    val prismEvents: List<Pair<Cell, Float>>,
    val prismSplitTracks: List<SlideTrack>,
    val stumpEvents: List<Pair<Cell, Float>>,
)
