/*
 * Groups a solvability flag, a maximum depth, an ordered id list and a ram-move count that
 * defaults to zero.
 */
package com.quaratec.aa.engine

data class SolveResult(
    val isSolvable: Boolean,
    val maxDepth: Int,
    val removalOrder: List<Int>,
    val ramMovesUsed: Int = 0
)
