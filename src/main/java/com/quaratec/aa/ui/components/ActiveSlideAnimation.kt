package com.quaratec.aa.ui.components

import androidx.compose.ui.graphics.Color
import com.quaratec.aa.model.Arrow
import com.quaratec.aa.model.Cell
import com.quaratec.aa.model.SlideTrack
import com.quaratec.aa.ui.theme.EspressoInk

/**
 * Runtime state for a single arrow's slide animation.
 */
data class ActiveSlideAnimation(
    val arrow: Arrow,
    val startTimeMs: Long,
    val durationMs: Long,
    val extensionCells: Float,
    val color: Color = EspressoInk,
    /**
     * Tracks followed by the slide.
     */
    val tracks: List<SlideTrack> = emptyList(),
    /**
     * Portal cells met during the slide, each with its timing value.
     */
    val portalEvents: List<Pair<Cell, Float>> = emptyList(),
    /**
     * Mirror cells met during the slide, each with its timing value.
     */
    val mirrorEvents: List<Pair<Cell, Float>> = emptyList(),
    /**
     * Prism cells met during the slide, each with its timing value.
     */
    val prismEvents: List<Pair<Cell, Float>> = emptyList(),
    /**
     * Tracks produced by prism splits.
     */
    val prismSplitTracks: List<SlideTrack> = emptyList(),
    /**
     * Stump cells met during the slide, each with its timing value.
     */
    val stumpEvents: List<Pair<Cell, Float>> = emptyList(),
)
