package com.quaratec.aa.ui.components

import androidx.compose.ui.graphics.Color

import com.quaratec.aa.model.SlideTrack
import com.quaratec.aa.ui.theme.CrimsonAlert

/** Ray-trace effect along [tracks], drawn in [color]. */
data class ActiveRayTraceAnimation(
    val arrowId: Int,
    val tracks: List<SlideTrack>,
    val startTimeMs: Long,
    val durationMs: Long = 850L,
    val color: Color = CrimsonAlert,
)
