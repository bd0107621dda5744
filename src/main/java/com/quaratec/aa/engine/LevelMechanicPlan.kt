package com.quaratec.aa.engine

import com.quaratec.aa.model.ArrowVariation
import com.quaratec.aa.model.CellVariation

/**
 * The set of mechanics selected for a given level: the arrow variations and cell variations it
 * uses, plus flags describing what kind of level it is.
 */
data class LevelMechanicPlan(
    val arrowVariations: Set<ArrowVariation>,
    val cellVariations: Set<CellVariation>,
    val isIntro: Boolean = false,
    val isPractice: Boolean = false,
    val isChapterOpener: Boolean = false,
    val isShowcase: Boolean = false,
) {
    /** The first arrow variation that isn't a life arrow, falling back to the first one at all. */
    val primaryArrow: ArrowVariation
        get() = arrowVariations.firstOrNull { it != ArrowVariation.LIFE_ARROW }
            ?: arrowVariations.firstOrNull() ?: ArrowVariation.NONE

    /**
     * May be the life arrow when the primary is another variation; NONE when the set holds only
     * the primary.
     */
    val extraArrow: ArrowVariation
        get() = arrowVariations.firstOrNull { it != primaryArrow } ?: ArrowVariation.NONE

    /**
     * Unlike primaryArrow, skips no variation and takes the set's first element.
     */
    val primaryCell: CellVariation
        get() = cellVariations.firstOrNull() ?: CellVariation.NONE

    /**
     * NONE when the set holds at most one variation.
     */
    val extraCell: CellVariation
        get() = cellVariations.firstOrNull { it != primaryCell } ?: CellVariation.NONE
}
