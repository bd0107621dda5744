/*
 * Holds the immutable drawing parameters for one bird; as a data class, equality and copies cover
 * every field.
 */
package com.quaratec.aa.ui.components

import androidx.compose.ui.graphics.Color

internal data class GlidingSongbird(
    val phaseOffset: Float,
    val speed: Float,
    val baseY: Float,
    val bobAmp: Float,
    val size: Float,
    val bodyColor: Color,
    val breastColor: Color,
    val movingRight: Boolean
)
