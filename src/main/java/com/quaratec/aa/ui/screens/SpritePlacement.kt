package com.quaratec.aa.ui.screens

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import com.quaratec.aa.model.BossDefinition

/**
 * hitRect is kept apart from spriteRect, so the touch area can differ.
 */
private data class SpritePlacement(
    val boss: BossDefinition,
    val spriteRect: Rect,
    val hitRect: Rect,
    val center: Offset,
    val layerOrder: Int,
)
