package com.quaratec.aa.ui.components

import androidx.compose.ui.graphics.Color

/**
 * One piece of a color burst: launch angle, spawn jitter, speed, size, rotation, color,
 * shape and the burst origin it belongs to.
 */
internal data class ColorBurstParticle(
    val angleRad: Float,
    val spawnJitterX: Float,
    val spawnJitterY: Float,
    val speedMultiplier: Float,
    val sizeDp: Float,
    val rotationOffsetDeg: Float,
    val spinDeg: Float,
    val color: Color,
    val shape: BurstShape,
    /** Which burst origin owns this particle. */
    val originIndex: Int = 0,
)
