/*
 * Bundles an icon with its center position and color, plus alpha and scale that both default to
 * 1f.
 */
package com.quaratec.aa.ui.components

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color

internal data class PendingBoardIcon(
    val icon: ArrowRoleIcon,
    val center: Offset,
    val color: Color,
    val alpha: Float = 1f,
    val scale: Float = 1f,
)
