/*
 * Builds one 7 by 7 level by hand with every kind of special cell, plus sequence, key, lock and
 * twin arrow ids. It serializes the level, reads it back and serializes it again, and the two JSON
 * texts must match. The level is built with an empty occupancy map, so the checks on blockers,
 * dependents and occupancy show that loading rebuilds them from the arrows and specials.
 */
package com.quaratec.aa.engine

import com.quaratec.aa.model.Arrow
import com.quaratec.aa.model.BoardMask
import com.quaratec.aa.model.Cell
import com.quaratec.aa.model.Direction
import com.quaratec.aa.model.DrainCell
import com.quaratec.aa.model.Level
import com.quaratec.aa.model.MirrorCell
import com.quaratec.aa.model.MirrorOrientation
import com.quaratec.aa.model.PortalCell
import com.quaratec.aa.model.PrismCell
import com.quaratec.aa.model.RotatorStumpCell
import org.junit.Assert.assertEquals
import org.junit.Test

class FrozenLevelsRepositoryTest {
    @Test
    fun levelsRoundTripAndBlockersAreRebuilt() {
        val arrows = listOf(
            Arrow(1, listOf(Cell(0, 0), Cell(1, 0))),
            Arrow(2, listOf(Cell(2, 1), Cell(3, 1)), isTwoWay = true),
            Arrow(3, listOf(Cell(3, 0), Cell(4, 0))),
        )
        // The two portals name each other as partners, and associateBy keys every special by its
        // own cell.
        val specials = listOf(
            DrainCell(Cell(6, 6), 2), MirrorCell(Cell(1, 5), MirrorOrientation.BACK_SLASH),
            PortalCell(Cell(5, 3), 1, Cell(2, 6)), PortalCell(Cell(2, 6), 1, Cell(5, 3)),
            PrismCell(Cell(6, 4)), RotatorStumpCell(Cell(0, 6), Direction.LEFT, 3),
        ).associateBy { it.cell }
        val level = Level(
            id = 12, seed = 99L, generatorVersion = 9, cols = 7, rows = 7, mask = BoardMask.fromAscii(List(6) { "#######" } + "#####.#"),
            arrows = arrows, occupancy = emptyMap(), initialFreeCount = 1, maxDepth = 2,
            sequenceArrowIds = listOf(1, 3), keyArrowId = 3, lockArrowIds = listOf(2), twinArrowIds = 1 to 3, specials = specials,
        )
        val json = FrozenLevelsRepository.serializeLevels(listOf(level))
        val back = FrozenLevelsRepository.deserializeLevels(json).single()
        assertEquals(json, FrozenLevelsRepository.serializeLevels(listOf(back)))
        assertEquals(specials, back.specials)
        // Arrow 1 points right into arrow 3, whose ray leaves the board.
        assertEquals(setOf(3), back.getArrow(1)!!.blockers)
        // Dependents are the reverse of blockers: arrow 3 blocks arrow 1, so arrow 1 depends on
        // arrow 3.
        assertEquals(setOf(1), back.getArrow(3)!!.dependents)
        // Cell (4,0), the head of arrow 3, maps back to id 3 even though the level was built with
        // no occupancy.
        assertEquals(3, back.occupancy[Cell(4, 0)])
    }
}
