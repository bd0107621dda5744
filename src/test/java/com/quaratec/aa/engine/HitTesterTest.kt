package com.quaratec.aa.engine

import androidx.compose.ui.geometry.Offset
import com.quaratec.aa.model.Arrow
import com.quaratec.aa.model.BoardMask
import com.quaratec.aa.model.Cell
import com.quaratec.aa.model.Direction
import com.quaratec.aa.model.Level
import com.quaratec.aa.model.RotatorStumpCell
import org.junit.Assert.assertEquals
import org.junit.Test

class HitTesterTest {
    // Two arrows on neighbouring rows and a stump at (4,3), on a 40 dp grid.
    private val arrows = listOf(
        Arrow(1, listOf(Cell(0, 0), Cell(1, 0), Cell(2, 0))),
        Arrow(2, listOf(Cell(0, 1), Cell(1, 1), Cell(2, 1))),
    )
    private val stump = RotatorStumpCell(Cell(4, 3), Direction.UP)
    private val level = Level(
        id = 5, seed = 1L, generatorVersion = 9, cols = 6, rows = 6, mask = BoardMask.rectangle(6, 6),
        arrows = arrows, occupancy = arrows.flatMap { a -> a.path.map { it to a.id } }.toMap(),
        initialFreeCount = 2, maxDepth = 0, specials = mapOf(stump.cell to stump),
    )

    private fun tap(col: Float, row: Float, removed: Set<Int> = emptySet()) =
        HitTester.resolveTap(Offset(col * 40f, row * 40f), level, removed, cellDp = 40f, density = 1f, boardOriginScreen = Offset.Zero)

    @Test
    fun tapPicksTheArrowUnderTheFingerOrTheStump() {
        // Both arrows are within reach here; the one under the finger wins.
        assertEquals(TapResult.Hit(2), tap(1.5f, 1.1f))
        assertEquals(TapResult.Hit(1), tap(1.5f, 0.6f))
        assertEquals(TapResult.HitSpecialCell(Cell(4, 3)), tap(4.5f, 3.5f))
        // A removed arrow is no longer a target, and a tap far from everything selects nothing.
        assertEquals(TapResult.Hit(1), tap(1.5f, 1.1f, removed = setOf(2)))
        assertEquals(TapResult.None, tap(5.5f, 5.5f))
    }
}
