/*
 * Generates a normal campaign level and a boss level under Robolectric, and LevelSolver must find
 * each one solvable. The normal level must remove every arrow and come out the same on a second
 * call. The boss level must match its mask's size and keep every arrow cell on a playable cell.
 */
package com.quaratec.aa.engine

import com.quaratec.aa.data.BossMaskRepository
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LevelGenerationTest {
    @Test
    fun campaignLevelIsGeneratedAndSolvable() {
        val level = LevelGenerator.generate(45)
        assertEquals(45, level.id)
        assertTrue(level.arrows.isNotEmpty())
        val solve = LevelSolver.solve(level)
        assertTrue(solve.isSolvable)
        // The removal order must name every arrow id and no others, so the solver clears the whole
        // board.
        assertEquals(level.arrows.map { it.id }.toSet(), solve.removalOrder.toSet())
        // The same level id always yields the same board.
        assertEquals(level.arrows, LevelGenerator.generate(45).arrows)
    }

    @Test
    fun bossLevelFollowsItsMask() {
        val level = LevelGenerator.generate(20)
        val mask = BossMaskRepository.loadMask(20)
        // Level 20 is a boss level, and its board takes its columns and rows from the mask loaded
        // for level 20.
        assertEquals(mask.cols to mask.rows, level.cols to level.rows)
        assertTrue(level.arrows.all { a -> a.path.all { mask.isPlayable(it) } })
        assertTrue(LevelSolver.solve(level).isSolvable)
    }
}
