/*
 * Grid position by column and row, with helpers for stepping, direction between cells and
 * distance.
 */
package com.quaratec.aa.model

import kotlin.math.abs

data class Cell(val col: Int, val row: Int) {

    operator fun plus(dir: Direction): Cell =
        Cell(col + dir.dCol, row + dir.dRow)

    /**
     * Passes the delta from other to this to Direction.fromDelta; the result is null when it maps
     * to no direction.
     */
    operator fun minus(other: Cell): Direction? =
        Direction.fromDelta(col - other.col, row - other.row)

    fun distanceTo(other: Cell): Float {
        val dx = col - other.col
        val dy = row - other.row
        return kotlin.math.hypot(dx.toFloat(), dy.toFloat())
    }

    fun manhattanDistanceTo(other: Cell): Int =
        abs(col - other.col) + abs(row - other.row)

    /**
     * Only orthogonal neighbours count: (2,3) and (2,4) are adjacent, but (2,3) and (3,4) are not.
     */
    fun isAdjacentTo(other: Cell): Boolean =
        manhattanDistanceTo(other) == 1
}
