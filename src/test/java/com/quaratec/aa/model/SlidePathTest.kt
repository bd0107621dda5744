package com.quaratec.aa.model

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class SlidePathTest {
    private val mask = BoardMask.rectangle(6, 6)
    private val arrow = Arrow(1, listOf(Cell(0, 2), Cell(1, 2), Cell(2, 2)))

    @Test
    fun freeArrowSlidesOffTheBoard() {
        val trajectory = computeSlideTrajectory(arrow, mask, emptyMap())
        val end = trajectory.tracks.last().points.last()
        // Heading RIGHT, the slide ends beyond column 6.
        assertTrue(end.pt.x > mask.cols)
        assertEquals(2.5f, end.pt.y, 0.001f)
        assertEquals(end.dist, trajectory.totalDistance, 0.001f)
    }

    @Test
    fun blockedArrowTraceStopsAtItsBlocker() {
        val tracks = computeBlockedRayTraceTracks(arrow, mask, emptyMap(), firstBlockerCell = Cell(4, 2))
        val last = tracks.last().points.last()
        assertEquals(4.5f, last.pt.x, 0.001f)
        assertEquals(2f, tracks.last().endDist, 0.001f)
    }
}
