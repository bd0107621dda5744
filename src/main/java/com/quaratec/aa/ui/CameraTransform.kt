package com.quaratec.aa.ui

import androidx.compose.ui.geometry.Offset
import kotlin.math.abs
import kotlin.math.hypot

data class CameraTransform(
    val scale: Float = 24f,
    val offset: Offset = Offset.Zero,
    val fitScale: Float = 24f,
    val fitOffset: Offset = Offset.Zero,
    val viewportWidth: Float = 1000f,
    val viewportHeight: Float = 1600f
) {
    // True once scale or offset has moved noticeably away from the fitted view.
    fun isZoomedOrPanned(): Boolean {
        // Offset uses straight-line distance: a pan of (12, 16) is exactly 20, so it still counts
        // as fitted.
        return abs(scale - fitScale) > 1.5f || hypot(offset.x - fitOffset.x, offset.y - fitOffset.y) > 20f
    }
}
