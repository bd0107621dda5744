/*
 * A hit is either a static obstacle at a cell, or an arrow, by id, reached at a cell from a
 * direction.
 */
package com.quaratec.aa.model

sealed class BranchBlockHit {
    data class StaticObstacleHit(
        val cell: Cell,
    ) : BranchBlockHit()

    data class ArrowHit(
        val arrowId: Int,
        val cell: Cell,
        val incomingDir: Direction,
    ) : BranchBlockHit()
}
