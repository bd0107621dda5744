/*
 * Checks slide geometry for a three-cell arrow heading right along row 2 of a 6 by 6 board. Tracks
 * are lines in cell units through cell centres at index plus 0.5, and each point carries a running
 * distance. The tests cover a free slide off the board, a trace cut short at a blocker, and a
 * prism and portal slide split into two tracks.
 */
package com.quaratec.aa.model

import androidx.compose.ui.geometry.Offset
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
        // The last point's distance equals totalDistance, so distances keep adding up across all
        // tracks.
        assertEquals(end.dist, trajectory.totalDistance, 0.001f)
    }

    @Test
    fun blockedArrowTraceStopsAtItsBlocker() {
        val tracks = computeBlockedRayTraceTracks(arrow, mask, emptyMap(), firstBlockerCell = Cell(4, 2))
        val last = tracks.last().points.last()
        // The trace runs from the head's centre at x 2.5 to the blocker's centre at x 4.5, so
        // endDist is 2 cells.
        assertEquals(4.5f, last.pt.x, 0.001f)
        assertEquals(2f, tracks.last().endDist, 0.001f)
    }

    @Test
    fun aPrismsLeftBranchTeleportsThroughAPortal() {
        // Heading RIGHT into the prism at (3,2), the body follows the left branch UP into the
        // portal at (3,1) and leaves from its partner at (5,5).
        val specials = mapOf(
            Cell(3, 2) to PrismCell(Cell(3, 2)),
            Cell(3, 1) to PortalCell(Cell(3, 1), 1, Cell(5, 5)),
            Cell(5, 5) to PortalCell(Cell(5, 5), 1, Cell(3, 1)),
        )
        val tracks = computeSlideTrajectory(arrow, mask, specials).tracks
        // The first track ends at the centre of the portal cell (3,1), and the second starts at
        // the centre of its partner (5,5).
        assertEquals(Offset(3.5f, 1.5f), tracks[0].points.last().pt)
        assertEquals(Offset(5.5f, 5.5f), tracks[1].points.first().pt)
        // The portal jump adds no distance: the second track starts at the distance where the
        // first one ended.
        assertEquals(tracks[0].endDist, tracks[1].startDist, 0.001f)
    }
}
