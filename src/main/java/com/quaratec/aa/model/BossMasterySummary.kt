/*
 * Carries one boss level's mastery headline, featured mechanic names, summary and accent color;
 * the arrow and cell variations default to NONE.
 */
package com.quaratec.aa.model

import androidx.compose.ui.graphics.Color

data class BossMasterySummary(
    val bossLevelId: Int,
    val headline: String,
    val featuredMechanics: List<String>,
    val summary: String,
    val accentColor: Color,
    val primaryArrowVariation: ArrowVariation = ArrowVariation.NONE,
    val primaryCellVariation: CellVariation = CellVariation.NONE
)
