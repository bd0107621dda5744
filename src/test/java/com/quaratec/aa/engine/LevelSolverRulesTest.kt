package com.quaratec.aa.engine

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** The arrow rules that the generator's solvability check rests on: sequence, key/lock and twins. */
class LevelSolverRulesTest {
    private val ids = listOf(1, 2, 3)
    private val none = ids.associateWith { emptySet<Int>() }

    @Test
    fun sequenceArrowsLeaveInTheirOrder() {
        val result = LevelSolver.solve(ids, none, none, sequenceArrowIds = listOf(3, 1))
        assertTrue(result.isSolvable)
        assertTrue(result.removalOrder.indexOf(3) < result.removalOrder.indexOf(1))
        // Arrow 1 blocks arrow 3, but 3 must go first: a dead end.
        val blocked = LevelSolver.solve(ids, none + (3 to setOf(1)), none + (1 to setOf(3)), sequenceArrowIds = listOf(3, 1))
        assertFalse(blocked.isSolvable)
    }

    @Test
    fun locksWaitForTheKey() {
        // The key (3) is blocked by arrow 2, so the free lock (1) can only leave after 2 and 3.
        val result = LevelSolver.solve(ids, none + (3 to setOf(2)), none + (2 to setOf(3)), keyArrowId = 3, lockArrowIds = listOf(1))
        assertEquals(listOf(2, 3, 1), result.removalOrder)
        assertEquals(1, result.maxDepth)
    }

    @Test
    fun twinsLeaveTogetherOnlyWhenBothAreClear() {
        val together = LevelSolver.solve(ids, none + (2 to setOf(3)), none + (3 to setOf(2)), twinArrowIds = 1 to 2)
        // Twin 1 is free from the start but waits for twin 2, freed by arrow 3.
        assertEquals(listOf(3, 2, 1), together.removalOrder)
        // Twin 2 waits on arrow 3, which waits on twin 1: neither twin can go.
        val stuck = LevelSolver.solve(ids, none + (2 to setOf(3)) + (3 to setOf(1)), none + (3 to setOf(2)) + (1 to setOf(3)), twinArrowIds = 1 to 2)
        assertFalse(stuck.isSolvable)
    }
}
