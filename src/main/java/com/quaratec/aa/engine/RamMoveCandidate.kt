package com.quaratec.aa.engine

import com.quaratec.aa.model.Arrow
import com.quaratec.aa.model.Cell

/**
 * An arrow that can ram, together with the frost ids it targets and the cells it hits.
 */
data class RamMoveCandidate(
    val rammer: Arrow,
    val targetFrostIds: Set<Int>,
    val impactCells: List<Cell>
)
