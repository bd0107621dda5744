/*
 * Traces one arrow's ray across a fully playable 7 by 7 board with one special cell or portal pair
 * in its path at a time. It checks the cells, step kinds and end status that computeRay reports.
 * For the prism and the drain it also checks which arrows findFirstBlockersPerBranch finds on an
 * occupancy map.
 */
package com.quaratec.aa.model

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** The ray rules that level generation rests on: mirror, portal, prism, drain and rotator stump. */
class RayRulesTest {
    /**
     * Every cell in columns and rows 0..6 is playable, so only the specials bend or end the ray
     * and the board edge gives EXIT.
     */
    private val mask = BoardMask.rectangle(7, 7)

    /** A two-cell arrow on row 3 whose head is at (1,3), pointing RIGHT. */
    private val arrow = Arrow(1, listOf(Cell(0, 3), Cell(1, 3)))

    @Test
    fun mirrorTurnsTheRayAndPortalCarriesIt() {
        // The mirror at (3,3) is two cells ahead of the head at (1,3).
        val mirrored = arrow.computeRay(mask, mapOf(Cell(3, 3) to MirrorCell(Cell(3, 3), MirrorOrientation.FORWARD_SLASH)))
        assertEquals(RayStatus.EXIT, mirrored.status)
        // '/' sends a rightward ray up: column 3, rows 2..0.
        assertEquals(listOf(Cell(2, 3), Cell(3, 3), Cell(3, 2), Cell(3, 1), Cell(3, 0)), mirrored.allCells)

        val portals = mapOf(
            Cell(2, 3) to PortalCell(Cell(2, 3), 1, Cell(4, 5)),
            Cell(4, 5) to PortalCell(Cell(4, 5), 1, Cell(2, 3)),
        )
        // The ray steps into (2,3), the cell just past the head, comes out at (4,5) still heading
        // right, and crosses (5,5) and (6,5) before it exits.
        val ported = arrow.computeRay(mask, portals)
        assertEquals(listOf(RayStepKind.PORTAL_IN, RayStepKind.PORTAL_OUT), ported.steps.take(2).map { it.kind })
        assertEquals(listOf(Cell(5, 5), Cell(6, 5)), ported.normalCells)
    }

    @Test
    fun prismSplitsIntoTwoBranchesAndEachCanBeBlocked() {
        val specials = mapOf(Cell(3, 3) to PrismCell(Cell(3, 3)))
        val ray = arrow.computeRay(mask, specials)
        assertEquals(RayStatus.EXIT, ray.status)
        // From (3,3) one branch runs up to row 0 and the other runs down to row 6, and each
        // reaches the edge.
        assertTrue(Cell(3, 0) in ray.normalCells && Cell(3, 6) in ray.normalCells)
        // An arrow on the lower branch only blocks that branch.
        val occupancy = mapOf(Cell(0, 3) to 1, Cell(1, 3) to 1, Cell(3, 5) to 2, Cell(4, 5) to 2)
        val hits = arrow.findFirstBlockersPerBranch(mask, specials, occupancy)
        // The upward branch is clear, so the list holds only the lower branch's hit: arrow 2 at
        // (3,5), reached heading DOWN.
        assertEquals(listOf(BranchBlockHit.ArrowHit(2, Cell(3, 5), Direction.DOWN)), hits)
    }

    @Test
    fun drainEndsTheRayBeforeAnyBlocker() {
        val specials = mapOf(Cell(3, 3) to DrainCell(Cell(3, 3)))
        val ray = arrow.computeRay(mask, specials)
        assertEquals(RayStatus.EXIT, ray.status)
        assertEquals(RayStepKind.DRAIN, ray.steps.last().kind)
        // Arrow 2 lies past the drain on the same row, so the ray never reaches it and no branch
        // reports a hit.
        val occupancy = mapOf(Cell(5, 3) to 2, Cell(6, 3) to 2)
        assertTrue(arrow.findFirstBlockersPerBranch(mask, specials, occupancy).isEmpty())
    }

    @Test
    fun rotatorStumpTurnsTheRayOrBlocksItWhenFacingBack() {
        val stump = RotatorStumpCell(Cell(3, 3), Direction.DOWN)
        val specials = mapOf(stump.cell to stump)
        // The stump faces DOWN, so the rightward ray turns down column 3 and leaves at (3,6).
        val turned = arrow.computeRay(mask, specials)
        assertEquals(RayStatus.EXIT, turned.status)
        assertEquals(Cell(3, 6), turned.allCells.last())
        // Turned to face the ray, the same stump blocks it.
        val blocked = arrow.computeRay(mask, specials, rotatorDirections = mapOf(stump.cell to Direction.LEFT))
        assertEquals(RayStatus.BLOCKED, blocked.status)
        assertEquals(RayStepKind.BLOCK, blocked.steps.last().kind)
    }
}
