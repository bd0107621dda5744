/*
 * Holds the fixed per-leaf parameters for drifting canopy leaves or acorns.
 */
package com.quaratec.aa.ui.components

import androidx.compose.ui.graphics.Color

internal data class CanopyDriftLeaf(
  val baseX: Float,
  val phaseOffset: Float,
  val speed: Float,
  val swayAmp: Float,
  val size: Float,
  val rotSpeed: Float,
  val color: Color,
  val isAcorn: Boolean
)
