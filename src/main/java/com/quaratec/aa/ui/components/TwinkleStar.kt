/*
 * Immutable value holding one star's position, phase, radius and point-shape flag.
 */
package com.quaratec.aa.ui.components

internal data class TwinkleStar(
    val x: Float,
    val y: Float,
    val phase: Float,
    val radius: Float,
    val fourPoint: Boolean,
)
