package com.quaratec.aa.model

/** One continuous run of a slide, as points with their slide distance. */
data class SlideTrack(val points: List<TrackPoint>) {
    val startDist: Float
        get() = points.firstOrNull()?.dist ?: 0f

    val endDist: Float
        get() = points.lastOrNull()?.dist ?: 0f
}
