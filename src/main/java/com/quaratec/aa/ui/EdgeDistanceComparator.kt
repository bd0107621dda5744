/*
 * Orders arrows by how close their head cell is to the nearest grid border, so an ascending sort
 * puts arrows nearest an edge first.
 */
package com.quaratec.aa.ui

import com.quaratec.aa.model.Arrow
import com.quaratec.aa.model.Level

internal class EdgeDistanceComparator(private val level: Level) : Comparator<Arrow> {
    override fun compare(a: Arrow, b: Arrow): Int {
        // The distance is the smallest of the four gaps to the left, right, top and bottom
        // borders. For example, on a 5-column grid a head at column 3 has a right gap of 5-1-3 =
        // 1.
        val aDist = minOf(a.head.col, level.cols - 1 - a.head.col, a.head.row, level.rows - 1 - a.head.row)
        val bDist = minOf(b.head.col, level.cols - 1 - b.head.col, b.head.row, level.rows - 1 - b.head.row)
        return aDist.compareTo(bDist)
    }
}
