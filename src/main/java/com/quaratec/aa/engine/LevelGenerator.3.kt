package com.quaratec.aa.engine

import com.quaratec.aa.model.BoardMask
import com.quaratec.aa.model.Cell
import com.quaratec.aa.model.CellVariation
import com.quaratec.aa.model.DrainCell
import com.quaratec.aa.model.FeatureFlags
import com.quaratec.aa.model.MirrorCell
import com.quaratec.aa.model.MirrorOrientation
import com.quaratec.aa.model.PortalCell
import com.quaratec.aa.model.PrismCell
import com.quaratec.aa.model.SpecialCell
import java.util.Random
import kotlin.math.abs

object LevelGenerator {

    /**
     * Places special cells for the given [cellVariation] mode.
     *
     * - [CellVariation.MIRROR]          2–5 mirror cells, random ⟍/⟋ orientations, no clusters
     * - [CellVariation.PORTAL]          at most 1 linked portal pair
     * - [CellVariation.PRISM]           2–5 prism cells, scaled by grid size, no clusters
     * - [CellVariation.FOG]             places no special cells
     * - [CellVariation.DRAIN]           explicit drain cells
     * - [CellVariation.ROTATOR_STUMP]   explicit stump cells
     * - [CellVariation.NONE]            returns empty map
     */
    fun placeSpecialCells(
        mask: BoardMask,
        cellVariation: CellVariation,
        rng: Random,
        existingSpecials: Map<Cell, SpecialCell>,
    ): Map<Cell, SpecialCell> {
        if (cellVariation == CellVariation.NONE) return emptyMap()

        // A cell qualifies only if it is at least 2 from every edge and its whole 3x3 block is
        // playable. For example, with 10 columns only columns 2 to 7 remain. Grids under 5 wide or
        // tall give an empty range, so nothing is placed.
        val eligibleCells =
            mask.allPlayableCells()
                .filter { cell ->
                    cell !in existingSpecials &&
                        // Exclude a 2-cell margin from each side of the grid
                        cell.col in 2..(mask.cols - 3) &&
                        cell.row in 2..(mask.rows - 3) &&
                        // Require all 9 cells in the cell + its 8 neighbours to be playable
                        (-1..1).all { dc ->
                            (-1..1).all { dr -> mask.isPlayable(Cell(cell.col + dc, cell.row + dr)) }
                        }
                }
        if (eligibleCells.isEmpty()) return emptyMap()

        val result = mutableMapOf<Cell, SpecialCell>()
        // This counts the full grid, non-playable cells included. For example, 15x20 = 300 gives
        // 3.
        val boardSize = mask.cols * mask.rows

        when (cellVariation) {
            CellVariation.MIRROR -> {
                val count =
                    when {
                        boardSize >= 450 -> 5
                        boardSize >= 320 -> 4
                        boardSize >= 180 -> 3
                        else -> 2
                    }
                val shuffled = eligibleCells.shuffled(rng)
                for (target in shuffled) {
                    // The loop can end below count when too few non-touching cells exist, so fewer
                    // mirrors may be placed.
                    if (result.size >= count) break
                    // This is rebuilt on every pass so cells placed earlier also block their 8
                    // neighbours. A Chebyshev distance of 1 or less means the cells touch,
                    // including diagonally.
                    val occupied = result.keys + existingSpecials.keys
                    val tooClose = occupied.any { other ->
                        maxOf(abs(target.col - other.col), abs(target.row - other.row)) <= 1
                    }
                    if (!tooClose) {
                        val orientation =
                            if (rng.nextBoolean()) MirrorOrientation.FORWARD_SLASH else MirrorOrientation.BACK_SLASH
                        result[target] = MirrorCell(target, orientation)
                    }
                }
            }
            CellVariation.PORTAL -> {
                // Place at most 1 portal pair. Entry and exit must not touch existing
                // specials, must be non-adjacent, at least 4 apart in Manhattan distance,
                // and lie in different columns and different rows.
                // If no such pair exists, fall back to any pair with Manhattan distance ≥ 3.
                val shuffled = eligibleCells.shuffled(rng)
                var placed = false
                // Pairs are tried in shuffled order and the first pair that passes every check
                // wins. Nothing is placed into result inside this loop, so occupied holds only
                // existing specials.
                outer@ for (i in shuffled.indices) {
                    if (placed) break
                    val entry = shuffled[i]
                    val occupied = result.keys + existingSpecials.keys
                    val tooCloseEntry = occupied.any { other ->
                        maxOf(abs(entry.col - other.col), abs(entry.row - other.row)) <= 1
                    }
                    if (tooCloseEntry) continue
                    for (j in i + 1 until shuffled.size) {
                        val exit = shuffled[j]
                        val tooCloseExit = occupied.any { other ->
                            maxOf(abs(exit.col - other.col), abs(exit.row - other.row)) <= 1
                        }
                        if (tooCloseExit) continue
                        val manhattan = entry.manhattanDistanceTo(exit)
                        val chebyshev = maxOf(abs(entry.col - exit.col), abs(entry.row - exit.row))
                        if (chebyshev <= 1) continue
                        if (manhattan < 4) continue // too short
                        // Entry and exit must differ in both column and row.
                        val sameCol = entry.col == exit.col
                        val sameRow = entry.row == exit.row
                        if (sameCol || sameRow) continue
                        // Both ends point at each other and share pair id 1.
                        result[entry] = PortalCell(entry, 1, exit)
                        result[exit] = PortalCell(exit, 1, entry)
                        placed = true
                        break@outer
                    }
                }
                // A Manhattan distance of 3 or more already rules out touching cells. This pass
                // still skips the existing-special and different-row/column checks.
                if (!placed && shuffled.size >= 2) {
                    // Fallback: accept any pair with Manhattan distance ≥ 3.
                    outer@ for (i in shuffled.indices) {
                        if (placed) break
                        val entry = shuffled[i]
                        for (j in i + 1 until shuffled.size) {
                            val exit = shuffled[j]
                            if (entry.manhattanDistanceTo(exit) < 3) continue
                            result[entry] = PortalCell(entry, 1, exit)
                            result[exit] = PortalCell(exit, 1, entry)
                            placed = true
                            break@outer
                        }
                    }
                }
            }
            CellVariation.PRISM -> {
                val groupCount =
                    when {
                        boardSize >= 450 -> 5
                        boardSize >= 320 -> 4
                        boardSize >= 180 -> 3
                        else -> 2
                    }
                val shuffled = eligibleCells.shuffled(rng)
                var nextGroupId = 1
                for (target in shuffled) {
                    // Each prism gets its own group id, starting at 1, so ids run from 1 up to the
                    // number placed.
                    if (result.size >= groupCount) break
                    val occupied = result.keys + existingSpecials.keys
                    val tooClose = occupied.any { other ->
                        maxOf(abs(target.col - other.col), abs(target.row - other.row)) <= 1
                    }
                    if (!tooClose) {
                        result[target] = PrismCell(target, groupId = nextGroupId++)
                    }
                }
            }
            // FOG places no special cells.
            CellVariation.FOG -> {}
            CellVariation.DRAIN -> {
                result.putAll(RampSchedule.placeExplicitDrainCells(mask, rng, existingSpecials))
            }
            CellVariation.ROTATOR_STUMP -> {
                result.putAll(RampSchedule.placeRotatorStumpCells(mask, rng, existingSpecials))
            }
            CellVariation.NONE -> {}
        }

        return result
    }

    /**
     * From level 27 on, on boards of at least 10x10, places with a 40% chance a block of
     * drain cells (each side 1 to 3 cells, scaled by board size) at the centre of the board.
     */
    fun placeDrainCells(
        levelId: Int,
        mask: BoardMask,
        specials: Map<Cell, SpecialCell>,
        rng: Random,
    ): Map<Cell, SpecialCell> {
        // With the flag on, the input map comes back unchanged.
        if (FeatureFlags.newRampLevels1To40Enabled) return specials

        // Drain cells are not introduced until level 27
        if (levelId < 27) return specials
        
        val result = specials.toMutableMap()
        // This returns the original map, not the copy made above.
        if (mask.cols < 10 || mask.rows < 10) return specials
        
        // Only some boards get a drain
        val drainChance = 0.40f
        // nextFloat is in [0, 1), so a drain is added when the roll is 0.40 or less, about 40% of
        // the time.
        if (rng.nextFloat() > drainChance) return specials
        
        // Determine drain size
        // up to 1x1 on small boards, up to 2x2 or 3x3 on medium/large boards
        val maxDrainSize = when {
            mask.cols >= 24 && mask.rows >= 28 -> 3  // Large boards: up to 3x3
            mask.cols >= 16 && mask.rows >= 18 -> 2  // Medium boards: up to 2x2
            else -> 1  // Small boards: 1x1
        }
        // The upper bound is exclusive, so each side is from 1 to maxDrainSize.
        val drainWidth = rng.nextInt(1, maxDrainSize + 1)
        val drainHeight = rng.nextInt(1, maxDrainSize + 1)
        
        // Find a center position near the middle of the board
        val startCol = (mask.cols / 2) - (drainWidth / 2)
        // This centres the block, leaning up and left when a side is even. For example, 17 columns
        // and width 2 give startCol 7, covering columns 7 and 8.
        val startRow = (mask.rows / 2) - (drainHeight / 2)
        
        // Place drain cells (no blockers)
        val newDrainCells = mutableMapOf<Cell, SpecialCell>()
        for (dc in 0 until drainWidth) {
            for (dr in 0 until drainHeight) {
                val cell = Cell(startCol + dc, startRow + dr)
                // Cells that are non-playable or already special are skipped, so the block can be
                // partial or even empty. Existing specials are never overwritten.
                if (mask.isPlayable(cell) && cell !in result) {
                    newDrainCells[cell] = DrainCell(cell, blockerCount = 0, drainCount = 2, sourceId = null)
                }
            }
        }
        
        result.putAll(newDrainCells)
        return result
    }
}
