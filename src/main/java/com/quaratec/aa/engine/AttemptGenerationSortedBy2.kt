/*
 * Orders cells in ascending order of LevelGenerator.countEmptyNeighbors against emptySet, so cells
 * with fewer counted neighbours sort first.
 */
package com.quaratec.aa.engine

import com.quaratec.aa.model.Cell
import java.util.LinkedHashSet

class AttemptGenerationSortedBy2(private val emptySet: LinkedHashSet<Cell>) : Comparator<Cell> {
    override fun compare(c1: Cell, c2: Cell) =
        compareValues(LevelGenerator.countEmptyNeighbors(emptySet, c1), LevelGenerator.countEmptyNeighbors(emptySet, c2))
}
