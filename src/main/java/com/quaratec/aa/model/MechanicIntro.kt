package com.quaratec.aa.model

import androidx.compose.ui.graphics.Color

/**
 * A parameterized intro→practice→boss sequence.
 */
data class MechanicIntro(
    val introLevelId: Int,
    val practiceLevelId: Int,
    val bossLevelId: Int,
    val title: String,
    val shortBadge: String,
    val icon: String,
    val summary: String,
    val description: String,
    val accentColor: Color,
    val arrowVariation: ArrowVariation = ArrowVariation.NONE,
    val cellVariation: CellVariation = CellVariation.NONE,
)
