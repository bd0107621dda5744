package com.quaratec.aa.engine

import com.quaratec.aa.data.BossCatalogRepository
import com.quaratec.aa.model.Arrow
import com.quaratec.aa.model.ArrowVariation
import com.quaratec.aa.model.BoardMask
import com.quaratec.aa.model.Cell
import com.quaratec.aa.model.CellVariation
import com.quaratec.aa.model.Level
import com.quaratec.aa.model.SpecialCell
import com.quaratec.aa.model.calculateDifficulty
import java.util.Random

/**
 * Level generation helpers; the same seed always yields the same variations and special cells.
 */
object LevelGenerator {

    /**
     * Builds a fixed 6x6 level with five hand-placed arrows. The chosen variations decide which
     * arrows take part in sequence, key/lock, scavenger, twin and life-arrow rules; [seed] drives
     * variation selection and special cell placement.
     */
    private fun fallbackLevel(levelId: Int, seed: Long, allVariationsUnlocked: Boolean): Level {
        val cols = 6
        val rows = 6
        val mask = BoardMask.rectangle(cols, rows)
        val variations = determineVariations(levelId, Random(seed), allVariationsUnlocked)
        val arrowVar = variations.arrowVar
        val cellVar = variations.cellVar
        val extraArrowVar = variations.extraArrowVar
        val extraCellVar = variations.extraCellVar

        val arrows = listOf(
            Arrow(0, listOf(Cell(1, 1), Cell(2, 1), Cell(3, 1)), isTwoWay = arrowVar == ArrowVariation.TWO_HEADED || extraArrowVar == ArrowVariation.TWO_HEADED),
            Arrow(1, listOf(Cell(1, 2), Cell(2, 2), Cell(3, 2))),
            Arrow(2, listOf(Cell(4, 1), Cell(4, 2), Cell(4, 3))),
            Arrow(3, listOf(Cell(2, 4), Cell(2, 3), Cell(1, 3))),
            Arrow(4, listOf(Cell(3, 4), Cell(3, 3)))
        )
        // The sequence, key, scavenger and twin rules all reuse arrows 0–2, so several variations
        // can mark the same arrow.
        val sequenceArrowIds = if (arrowVar == ArrowVariation.SEQUENCE || extraArrowVar == ArrowVariation.SEQUENCE) listOf(0, 1, 2) else emptyList()
        val keyArrowId = if (arrowVar == ArrowVariation.KEY_AND_LOCK || extraArrowVar == ArrowVariation.KEY_AND_LOCK) 0 else null
        val lockArrowIds = if (keyArrowId != null) listOf(3, 4) else emptyList()
        val scavengerTarget = if (arrowVar == ArrowVariation.SCAVENGER_HUNT || extraArrowVar == ArrowVariation.SCAVENGER_HUNT) 4 else null
        val scavengerClues = if (scavengerTarget != null) listOf(0, 1, 2) else emptyList()
        val twinArrows = if (arrowVar == ArrowVariation.TWIN || extraArrowVar == ArrowVariation.TWIN) Pair(0, 1) else null
        val isBossFallback = BossCatalogRepository.isBoss(levelId)
        // Boss levels always get arrow 0 as the life arrow, whatever variations were drawn.
        val lifeArrowId = if (isBossFallback || arrowVar == ArrowVariation.LIFE_ARROW || extraArrowVar == ArrowVariation.LIFE_ARROW) 0 else null
        val occupancy = mutableMapOf<Cell, Int>()
        // No two paths share a cell, so each cell maps to exactly one arrow id.
        for (arrow in arrows) for (cell in arrow.path) occupancy[cell] = arrow.id
        val blockersMap = mutableMapOf<Int, MutableSet<Int>>()
        val dependentsMap = mutableMapOf<Int, MutableSet<Int>>()
        for (arrow in arrows) {
            val ray = arrow.computeRay(mask)
            // An arrow's blockers are the other arrows lying on its ray; its own cells are
            // filtered out.
            blockersMap[arrow.id] = ray.normalCells.mapNotNull { occupancy[it] }.filter { it != arrow.id }.toMutableSet()
        }
        // Dependents are the inverse of blockers: arrow 4 lists 3 if arrow 3's ray crosses arrow
        // 4.
        for (arrow in arrows) dependentsMap[arrow.id] = blockersMap.filter { arrow.id in it.value }.keys.toMutableSet()
        val specialCells = mutableMapOf<Cell, SpecialCell>()
        // Each placement gets a fresh Random(seed), so both calls draw the same sequence of
        // numbers.
        if (cellVar != CellVariation.NONE) specialCells.putAll(placeSpecialCells(mask, cellVar, Random(seed), specialCells))
        // Skipped when the extra cell variation equals the main one, so that variation is not
        // placed twice.
        if (extraCellVar != CellVariation.NONE && extraCellVar != cellVar) specialCells.putAll(placeSpecialCells(mask, extraCellVar, Random(seed), specialCells))
        val finalTransitions = placeDrainCells(levelId, mask, specialCells, Random(seed))
        val fallbackArrows = arrows.map { a -> Arrow(a.id, a.path, blockersMap.getOrDefault(a.id, emptySet()), dependentsMap.getOrDefault(a.id, emptySet()), a.isTwoWay) }
        val solverResult = LevelSolver.solve(arrowIds = fallbackArrows.map { it.id }, blockers = blockersMap, dependents = dependentsMap, sequenceArrowIds = sequenceArrowIds, keyArrowId = keyArrowId, lockArrowIds = lockArrowIds, scavengerTargetArrowId = scavengerTarget, scavengerClueArrowIds = scavengerClues, twinArrows = twinArrows)
        val sequenceSet = sequenceArrowIds.toSet()
        val lockSet = lockArrowIds.toSet()
        val scavengerDisabled = if (scavengerTarget != null) scavengerClues.isNotEmpty() else false
        // -1 matches no arrow id, so with no twins every arrow passes the twin test.
        val (firstTwin, secondTwin) = twinArrows ?: Pair(-1, -1)
        // An arrow starts free only if unblocked, first in any sequence, not a lock, and not a
        // scavenger target with clues left.
        val initialFreeCount = fallbackArrows.count { arrow ->
            if (arrow.blockers.isEmpty() && (arrow.id !in sequenceSet || (sequenceArrowIds.isNotEmpty() && arrow.id == sequenceArrowIds[0])) && arrow.id !in lockSet && (!scavengerDisabled || arrow.id != scavengerTarget)) {
                // `&&` binds tighter than `||`: non-twins pass, while a twin passes only if its
                // partner is also unblocked.
                arrow.id != firstTwin && arrow.id != secondTwin || fallbackArrows.any { other -> (other.id == firstTwin || other.id == secondTwin) && other.id != arrow.id && other.blockers.isEmpty() }
            } else false
        }
        val difficulty = calculateDifficulty(cols, rows, arrowVar, cellVar, levelId, extraArrowVar, extraCellVar)
        return Level(levelId, seed, 9, cols, rows, mask, fallbackArrows, occupancy, initialFreeCount, solverResult.maxDepth, sequenceArrowIds, keyArrowId, lockArrowIds, scavengerTarget, scavengerClues, twinArrows, lifeArrowId, finalTransitions, arrowVar, cellVar, extraArrowVar, extraCellVar, difficulty)
    }

    data class LevelPreviewMetadata(
        val levelId: Int,
        val cols: Int,
        val rows: Int,
        val arrowVariations: List<ArrowVariation>,
        val cellVariations: List<CellVariation>,
    )

    data class LevelVariations(
        val arrowVar: ArrowVariation,
        val cellVar: CellVariation,
        val extraArrowVar: ArrowVariation = ArrowVariation.NONE,
        val extraCellVar: CellVariation = CellVariation.NONE,
    )
}
