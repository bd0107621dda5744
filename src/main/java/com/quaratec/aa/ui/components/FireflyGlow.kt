package com.quaratec.aa.ui.components

/**
 * A glowing firefly: base position, animation phase, horizontal sway, float height,
 * radius and whether it renders as a warm ember.
 */
internal data class FireflyGlow(
    val x: Float,
    val baseY: Float,
    val phase: Float,
    val swayX: Float,
    val floatHeight: Float,
    val radius: Float,
    val warmEmber: Boolean
)
