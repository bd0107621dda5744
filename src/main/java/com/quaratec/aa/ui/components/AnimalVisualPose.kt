package com.quaratec.aa.ui.components

/**
 * Visual overrides applied on top of an animal's own idle animation.
 * The defaults leave the sprite unmodified.
 */
data class AnimalVisualPose(
    /** Multiplies the horizontal scale of the rendered sprite. */
    val scaleX: Float = 1f,
    /** Multiplies the vertical scale of the rendered sprite. */
    val scaleY: Float = 1f,
    /** Extra dp the sprite is lifted up (negative) or lowered (positive). */
    val offsetYDp: Float = 0f,
    /** Multiplies the overall sprite alpha. 1f = opaque. */
    val alpha: Float = 1f,
)
