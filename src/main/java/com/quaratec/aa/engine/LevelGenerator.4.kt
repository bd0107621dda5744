package com.quaratec.aa.engine

import com.quaratec.aa.data.BossCatalogRepository
import com.quaratec.aa.model.Arrow
import com.quaratec.aa.model.ArrowVariation
import com.quaratec.aa.model.BoardMask
import com.quaratec.aa.model.BranchBlockHit
import com.quaratec.aa.model.Cell
import com.quaratec.aa.model.CellVariation
import com.quaratec.aa.model.Direction
import com.quaratec.aa.model.DrainCell
import com.quaratec.aa.model.FeatureFlags
import com.quaratec.aa.model.Level
import com.quaratec.aa.model.MirrorCell
import com.quaratec.aa.model.PortalCell
import com.quaratec.aa.model.PrismCell
import com.quaratec.aa.model.RayStatus
import com.quaratec.aa.model.RotatorStumpCell
import com.quaratec.aa.model.SpecialCell
import java.util.Random
import kotlin.collections.ArrayList
import kotlin.jvm.internal.Ref
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceAtMost

class LevelGenerator {

    // Builds one level attempt; returns null when the attempt has to be retried.
    private fun attemptGeneration(
        levelId: Int,
        seed: Long,
        mask: BoardMask,
        config: TierConfig,
        rng: Random,
        allVariationsUnlocked: Boolean
    ): Level? {

        // ═══════════════════════════════════════════════════════════════
        //  MECHANIC PLAN: ramp schedule or legacy variations
        // ═══════════════════════════════════════════════════════════════
        val plan = if (FeatureFlags.newRampLevels1To40Enabled) {
            RampSchedule.planForLevel(levelId, rng)
        } else {
            val vars = determineVariations(levelId, rng, allVariationsUnlocked)
            LevelMechanicPlan(
                listOf(vars.arrowVar, vars.extraArrowVar)
                    .filter { it != ArrowVariation.NONE }.toSet(),
                listOf(vars.cellVar, vars.extraCellVar)
                    .filter { it != CellVariation.NONE }.toSet()
            )
        }

        val arrowVar = plan.primaryArrow
        val cellVar = plan.primaryCell
        val extraArrowVar = plan.extraArrow
        val extraCellVar = plan.extraCell
        val isBossLevel = BossCatalogRepository.isBoss(levelId)

        // Place special cells and explicit Drain cells.
        val specialCells = HashMap<Cell, SpecialCell>()
        val wantsMirror = plan.cellVariations.contains(CellVariation.MIRROR)
        val wantsPortal = plan.cellVariations.contains(CellVariation.PORTAL)
        val wantsPrism = plan.cellVariations.contains(CellVariation.PRISM)
        for (cv in plan.cellVariations) {
            when (cv) {
                CellVariation.MIRROR, CellVariation.PORTAL, CellVariation.PRISM -> {
                    specialCells.putAll(placeSpecialCells(mask, cv, rng, specialCells))
                }
                CellVariation.DRAIN -> {
                    specialCells.putAll(RampSchedule.placeExplicitDrainCells(mask, rng, specialCells, plan.isIntro))
                }
                CellVariation.ROTATOR_STUMP -> {
                    specialCells.putAll(RampSchedule.placeRotatorStumpCells(mask, rng, specialCells, plan.isIntro))
                }
                CellVariation.FOG, CellVariation.NONE -> {
                    // No grid cell is created for these variants.
                }
            }
        }
        // Only the legacy path adds drains here. The ramp path placed them in the loop above.
        val specials = if (FeatureFlags.newRampLevels1To40Enabled) {
            // Drain cells were already placed explicitly above.
            specialCells
        } else {
            placeDrainCells(levelId, mask, specialCells, rng)
        }

        // Each requested cell variant must have placed at least one cell, or the attempt is
        // retried.
        if (wantsMirror) {
            val mirrors = specials.values.count { it is MirrorCell }
            if (mirrors == 0) return null     // retry
        }
        if (plan.cellVariations.contains(CellVariation.DRAIN)) {
            val drains = specials.values.count { it is DrainCell }
            if (drains == 0) return null      // retry
        }
        if (wantsPortal) {
            val portals = specials.values.count { it is PortalCell }
            if (portals == 0) return null
        }
        if (wantsPrism) {
            val prisms = specials.values.count { it is PrismCell }
            if (prisms == 0) return null
        }
        if (plan.cellVariations.contains(CellVariation.ROTATOR_STUMP)) {
            val stumps = specials.values.count { it is RotatorStumpCell }
            if (stumps == 0) return null
        }

        val playableCells = mask.allPlayableCells().filter { it !in specials }
        val totalPlayable = playableCells.size
        // Boards with fewer than 16 free playable cells are retried, except on level 1.
        if (totalPlayable < 16 && levelId > 1) return null

        // ═══════════════════════════════════════════════════════════════
        //  ARROW PLACEMENT
        // ═══════════════════════════════════════════════════════════════
        val occupied = HashMap<Cell, Int>(totalPlayable * 2)
        val map = HashMap<Cell, Int>(totalPlayable * 2)
        val arrowPaths = ArrayList<ArrayList<Cell>>()
        val bendMap = HashMap<Int, Set<Cell>>()
        val blockersMap = HashMap<Int, Set<Int>>()
        val dependentsMap = HashMap<Int, Set<Int>>()
        // Insertion order keeps head sampling reproducible for a given rng sequence.
        val emptyCells = LinkedHashSet(playableCells)
        val nextArrowId = Ref.IntRef()
        // Non-boss levels aim to cover at least 96.5% of the playable cells, even if the tier asks
        // for less. With 200 playable cells that is 193. Boss levels use the tier coverage as
        // given.
        val targetOccupied = if (isBossLevel) {
            (totalPlayable * config.targetCoverage).roundToInt().coerceAtMost(totalPlayable)
        } else {
            (totalPlayable * max(config.targetCoverage, 0.965f)).roundToInt().coerceAtMost(totalPlayable)
        }
        // Boss arrows may be as short as the tier allows, but never capped below 3. Non-boss
        // arrows use the larger of the normal and hero maximum, clamped to 14..84.
        val hardMaxArrowLen = if (isBossLevel) {
            config.maxLen.coerceAtLeast(3)
        } else {
            // Non-boss arrows stay between 14 and 84 cells at most.
            max(config.maxLen, config.heroMaxLen).coerceIn(14, 84)
        }
        val allDirs = Direction.values().toList()

        // ═══════════════════════════════════════════════════════════════
        //  Hero arrows are seeded first, within a share of the playable cells.
        // ═══════════════════════════════════════════════════════════════
        val maxHeroCellsTotal = if (levelId == 4) {
            (totalPlayable * 0.34f).roundToInt()
        } else {
            (totalPlayable * 0.28f).roundToInt()
        }
        var heroCellsUsed = 0
        repeat(config.heroCount) { heroIndex ->
            val remainingHeroBudget = maxHeroCellsTotal - heroCellsUsed
            // A hero is skipped when the board or the remaining budget cannot fit its minimum
            // length.
            if (emptyCells.size < config.heroMinLen) return@repeat
            if (remainingHeroBudget < config.heroMinLen) return@repeat

            // This picks a random length in heroMinLen..heroMaxLen, capped by the hard maximum,
            // the empty cells and the remaining hero budget. The coerceAtLeast(1) keeps the
            // nextInt bound positive when heroMaxLen is below heroMinLen.
            val desiredHeroLen = (config.heroMinLen +
                rng.nextInt((config.heroMaxLen - config.heroMinLen + 1).coerceAtLeast(1)))
                .coerceAtMost(minOf(hardMaxArrowLen, emptyCells.size, remainingHeroBudget))
            // A hero is accepted at 78% of the desired length, but never below 14 cells. A desired
            // length of 30 accepts 23, and a desired 15 accepts 14.
            val acceptableHeroLen = max(14, (desiredHeroLen * 0.78f).toInt())

            var best: BuiltCandidate? = null

            fun heroScore(c: BuiltCandidate): Int {
                var s = c.path.size
                // Later heroes get 4 bonus points for having blockers. A blocked candidate can
                // therefore beat a free one that is up to 4 cells longer.
                if (heroIndex > 0 && c.blockers.isNotEmpty()) s += 4
                return s
            }

            val maxHeadTrials = 26
            // Up to 26 heads are sampled, and every direction is tried from each one.
            for (head in sampleCandidateHeads(emptyCells, rng, maxHeadTrials, true)) {
                for (d in allDirs.shuffled(rng)) {
                    val cand = buildCycleSafeArrowFromHead(
                        emptyCells, mask, specials, occupied,
                        config, rng, map, blockersMap,
                        head, d,
                        desiredHeroLen, acceptableHeroLen
                    ) ?: continue

                    if (best == null || heroScore(cand) > heroScore(best!!)) best = cand
                    if (cand.path.size >= desiredHeroLen) {
                        // Later heroes only count as done when they have blockers.
                        if (heroIndex > 0 && cand.blockers.isEmpty()) continue
                        break
                    }
                }
                if (best != null && best!!.path.size >= desiredHeroLen) {
                    // Same requirement for stopping the head search.
                    if (heroIndex > 0 && best!!.blockers.isEmpty()) continue
                    break
                }
            }
            best?.let { c ->
                commitArrow(
                    nextArrowId, arrowPaths, bendMap, map, blockersMap, dependentsMap,
                    occupied, emptyCells, c.path, c.ray, c.blockers
                )
                heroCellsUsed += c.path.size
            }
        }

        var fails = 0
        // The failure budget is 4 per playable cell, clamped to 220..1100. 100 cells give 400.
        // Each success refunds one failure, so only net failures end the loop.
        val maxFails = min(1100, max(220, totalPlayable * 4))
        // Heroes of 15 or more cells count toward the long-arrow share from the start.
        var longPlaced = arrowPaths.count { it.size >= 15 }

        while (occupied.size < targetOccupied && emptyCells.size >= max(2, config.minLen) && fails < maxFails) {
            // Using max(1) avoids dividing by zero before the first arrow exists.
            val arrowCountNow = max(1, nextArrowId.element)
            val longPlacedShare = longPlaced.toFloat() / arrowCountNow

            // Steer toward blocked or free arrows based on the current initially-free share.
            val currentFreeCount = countCurrentlyFreeArrows(nextArrowId, blockersMap)
            val currentFreeShare = currentFreeCount.toFloat() / arrowCountNow
            // Blocked arrows are requested only while enough free arrows already exist and their
            // share is above the tier maximum.
            val needBlockedDynamic = currentFreeCount >= config.minInitialFreeCount && currentFreeShare > config.maxInitialFreeShare
            // Free arrows are forced only once at least 4 arrows exist. On boss levels a low free
            // share also forces them.
            val needFreeDynamic = (currentFreeCount < config.minInitialFreeCount || (isBossLevel && currentFreeShare < config.minInitialFreeShare)) && nextArrowId.element >= 4

            val freeCells = emptyCells.size
            val pick = rng.nextFloat()

            // A long arrow is tried only on non-boss levels with at least 22 free cells and 4
            // arrows placed, and only while the long share is under target, on 25% of draws.
            val wantLong = !isBossLevel && config.targetLongShare > 0f && freeCells >= 22 &&
                nextArrowId.element >= 4 && longPlacedShare < config.targetLongShare && pick < 0.25f  // 25% chance

            val targetLen = if (isBossLevel) {
                if (config.minLen >= 3) {
                    // With a boss minimum of 3, 35% of draws take a short 3..5 length and the rest
                    // take 4..maxLen. Both are capped by the free cells and maxLen.
                    val len = if (pick < 0.35f) (3 + rng.nextInt(max(1, min(3, config.maxLen - 2)))).coerceAtMost(min(freeCells, config.maxLen))
                    else (min(4, config.maxLen) + rng.nextInt(max(1, config.maxLen - min(4, config.maxLen) + 1))).coerceAtMost(min(freeCells, config.maxLen))
                    len.coerceAtLeast(min(freeCells, 3))
                } else {
                    // Boss tiers with a minimum below 3 split 24% short (2..3), 54% medium (4..7)
                    // and 22% long (7..maxLen).
                    val len = if (pick < 0.24f) (2 + rng.nextInt(2)).coerceAtMost(min(freeCells, config.maxLen))
                    else if (pick < 0.78f) (4 + rng.nextInt(max(1, min(7, config.maxLen) - 3))).coerceAtMost(min(freeCells, config.maxLen))
                    else (min(7, config.maxLen) + rng.nextInt(max(1, config.maxLen - min(7, config.maxLen) + 1))).coerceAtMost(min(freeCells, config.maxLen))
                    len.coerceAtLeast(min(freeCells, 2))
                }
            } else {
                // The long length starts at 15. The random span is bounded by 26, freeCells and
                // max(17, 2/3 of maxLen). With maxLen 30 and 40 free cells the bound is 20, giving
                // 15..20. A bound of 14 or less yields exactly 15.
                val len = if (wantLong) 15 + rng.nextInt(max(1, minOf(26, freeCells, max(17, config.maxLen * 2 / 3)) - 14))
                else if (pick < 0.46f) (3 + rng.nextInt(3)).coerceAtMost(min(freeCells, config.maxLen))
                else if (pick < 0.86f) (6 + rng.nextInt(4)).coerceAtMost(min(freeCells, config.maxLen))
                else (10 + rng.nextInt(4)).coerceAtMost(min(freeCells, max(8, config.maxLen)))
                // Non-boss targets never drop below 3, even when fewer cells are free. acceptMin
                // is what gets capped by freeCells.
                len.coerceAtLeast(3)
            }

            // For bosses the accept floor is the tier minimum, or 4 for targets of 6 or more, but
            // never above the target or the free cells.
            val acceptMin = if (isBossLevel) {
                min(targetLen, max(config.minLen, if (targetLen >= 6) 4 else config.minLen)).coerceAtMost(freeCells)
            } else {
                // Non-boss floors scale with the target: 15 for long, 8 for 10+, 5 for 6+,
                // otherwise 3.
                val largeFloor = when {
                    wantLong -> 15
                    targetLen >= 10 -> 8
                    targetLen >= 6 -> 5
                    else -> 3
                }
                largeFloor.coerceAtMost(freeCells)
            }

            val sampledHeads = sampleCandidateHeads(emptyCells, rng, 12, false)
            var picked: BuiltCandidate? = null
            var fallback: BuiltCandidate? = null

            for (head in sampledHeads) {
                for (d in allDirs.shuffled(rng)) {
                    val cand = buildCycleSafeArrowFromHead(
                        emptyCells,
                        mask,
                        specials,
                        occupied,
                        config,
                        rng,
                        map,
                        blockersMap,
                        head,
                        d,
                        targetLen,
                        acceptMin
                    ) ?: continue

                    val matchesFreeGoal = when {
                        needBlockedDynamic -> cand.blockers.isNotEmpty()
                        needFreeDynamic -> cand.blockers.isEmpty()
                        else -> true
                    }
                    // The first candidate that meets the steering goal wins. Others only compete
                    // as the longest fallback.
                    if (matchesFreeGoal) {
                        picked = cand
                        break
                    }

                    if (fallback == null || cand.path.size > fallback!!.path.size) {
                        fallback = cand
                    }
                }
                if (picked != null) break
            }

            // When blocked arrows are needed, an off-goal fallback is used only 14% of the time.
            // Otherwise the round counts as a failure.
            if (picked == null && (!needBlockedDynamic || rng.nextFloat() < 0.14f)) picked = fallback
            if (picked != null) {
                commitArrow(
                    nextArrowId,
                    arrowPaths,
                    bendMap,
                    map,
                    blockersMap,
                    dependentsMap,
                    occupied,
                    emptyCells,
                    picked.path,
                    picked.ray,
                    picked.blockers
                )
                if (picked.path.size >= 15) longPlaced++
                fails = max(0, fails - 1)
            } else {
                fails++
            }
        }

        // Crevice pass: fill leftover gaps with short arrows, then absorb cells into tails.
        for ((crevMin, crevMax) in listOf(4 to min(6, hardMaxArrowLen), 3 to min(5, hardMaxArrowLen))) {
            // Boss levels stop filling once the coverage target is met. Non-boss levels keep
            // filling.
            if (isBossLevel && occupied.size >= targetOccupied) break
            // Cells with the fewest empty neighbours come first.
            val stableCrevices = emptyCells.sortedBy { cell ->
                listOf(
                    Cell(cell.row - 1, cell.col), Cell(cell.row + 1, cell.col),
                    Cell(cell.row, cell.col - 1), Cell(cell.row, cell.col + 1)
                ).count { it in emptyCells }
            }
            for (start in stableCrevices) {
                if (isBossLevel && occupied.size >= targetOccupied) break
                // The sorted list is a snapshot, so an earlier commit in this loop may already
                // have taken this cell.
                if (start !in emptyCells) continue
                val dynNow = countCurrentlyFreeArrows(nextArrowId, blockersMap)
                val dynShareNow = dynNow.toFloat() / max(1, nextArrowId.element)
                val needBlockedDynNow = dynNow >= config.minInitialFreeCount && dynShareNow > config.maxInitialFreeShare
                val needFreeDynNow = isBossLevel && dynShareNow < config.minInitialFreeShare
                var bestCrev: BuiltCandidate? = null
                for (d in allDirs.shuffled(rng)) {
                    val cand = buildCycleSafeArrowFromHead(
                        emptyCells,
                        mask,
                        specials,
                        occupied,
                        config,
                        rng,
                        map,
                        blockersMap,
                        start,
                        d,
                        crevMax,
                        crevMin
                    ) ?: continue
                    // When a boss needs free arrows, any blocked candidate is dropped outright.
                    if (needFreeDynNow && cand.blockers.isNotEmpty()) continue
                    val ok = when {
                        bestCrev == null -> true
                        // When blocked arrows are needed, a blocked candidate beats a free one
                        // regardless of length. Otherwise the longest candidate wins.
                        needBlockedDynNow && cand.blockers.isNotEmpty() && bestCrev!!.blockers.isEmpty() -> true
                        needBlockedDynNow && cand.blockers.isEmpty() && bestCrev!!.blockers.isNotEmpty() -> false
                        cand.path.size > bestCrev!!.path.size -> true
                        else -> false
                    }
                    if (ok) bestCrev = cand
                }
                bestCrev?.let { c ->
                    commitArrow(nextArrowId, arrowPaths, bendMap, map, blockersMap, dependentsMap, occupied, emptyCells, c.path, c.ray, c.blockers)
                }
            }

            // On a boss that has reached its target, this skips only the tail absorption and moves
            // to the next round.
            if (isBossLevel && occupied.size >= targetOccupied) continue
            absorbEmptyCellsIntoTails(
                emptyCells, allDirs, occupied, arrowPaths, hardMaxArrowLen,
                bendMap, map, config, isBossLevel,
                nextArrowId, blockersMap, dependentsMap, 4
            )
        }

        // Absorb remaining empty cells into existing arrow tails.
        if (!(isBossLevel && occupied.size >= targetOccupied)) {
            absorbEmptyCellsIntoTails(
                emptyCells, allDirs, occupied, arrowPaths, hardMaxArrowLen,
                bendMap, map, config, isBossLevel,
                nextArrowId, blockersMap, dependentsMap, 10
            )
        }
        // Second crevice pass with arrows of at most 4 cells.
        val minCreviceLen = if (isBossLevel) max(2, config.minLen) else 2
        if (!isBossLevel || occupied.size < targetOccupied) {
            val stableCr2 = emptyCells.sortedBy { cell ->
                listOf(
                    Cell(cell.row - 1, cell.col), Cell(cell.row + 1, cell.col),
                    Cell(cell.row, cell.col - 1), Cell(cell.row, cell.col + 1)
                ).count { it in emptyCells }
            }
            for (start in stableCr2) {
                if (isBossLevel && occupied.size >= targetOccupied) break
                if (start !in emptyCells) continue
                val currentFree = countCurrentlyFreeArrows(nextArrowId, blockersMap)
                val dynShare = currentFree.toFloat() / max(1, nextArrowId.element)
                val needBlockedPass = currentFree >= config.minInitialFreeCount && dynShare > config.maxInitialFreeShare
                val needFreePass = isBossLevel && dynShare < config.minInitialFreeShare
                var bestCr: BuiltCandidate? = null

                for (d in allDirs.shuffled(rng)) {
                    val cand = buildCycleSafeArrowFromHead(
                        emptyCells,
                        mask,
                        specials,
                        occupied,
                        config,
                        rng,
                        map,
                        blockersMap,
                        start,
                        d,
                        min(4, hardMaxArrowLen),
                        minCreviceLen
                    ) ?: continue
                    if (needFreePass && cand.blockers.isNotEmpty()) continue
                    val ok = when {
                        bestCr == null -> true
                        needBlockedPass && cand.blockers.isNotEmpty() && bestCr!!.blockers.isEmpty() -> true
                        needBlockedPass && cand.blockers.isEmpty() && bestCr!!.blockers.isNotEmpty() -> false
                        cand.path.size > bestCr!!.path.size -> true
                        else -> false
                    }
                    if (ok) bestCr = cand
                }

                bestCr?.let { c ->
                    commitArrow(nextArrowId, arrowPaths, bendMap, map, blockersMap, dependentsMap, occupied, emptyCells, c.path, c.ray, c.blockers)
                }
            }
        }
        if (!(isBossLevel && occupied.size >= targetOccupied)) {
            absorbEmptyCellsIntoTails(
                emptyCells, allDirs, occupied, arrowPaths, hardMaxArrowLen,
                bendMap, map, config, isBossLevel,
                nextArrowId, blockersMap, dependentsMap, 4
            )
        }

        // === FINALISE ===
        if (arrowPaths.isEmpty()) return null

        // Arrow ids are positions in arrowPaths. Ids missing from the maps get empty blocker and
        // dependent sets.
        var arrows = arrowPaths.mapIndexed { index, p ->
            Arrow(index, p.toList(), blockersMap[index]?.toSet() ?: emptySet(), dependentsMap[index]?.toSet() ?: emptySet())
        }

        // At least one arrow must start without blockers.
        val freeArrowsCount = arrows.count { it.blockers.isEmpty() }
        if (freeArrowsCount == 0) return null

        // Reject unsolvable layouts.
        val solveResult = LevelSolver.solve(
            arrows.map { it.id },
            arrows.associate { it.id to it.blockers },
            arrows.associate { it.id to it.dependents }
        )

        if (!solveResult.isSolvable) return null
        val needsSequence = plan.arrowVariations.contains(ArrowVariation.SEQUENCE)
        val targetSeqSize = if (needsSequence) {
            calculateSequenceSize(levelId, arrows.size, allVariationsUnlocked)
        } else {
            0
        }
        // A sequence needs at least targetSeqSize + 2 arrows on the board.
        val sequenceArrowIds = if (targetSeqSize > 0 && arrows.size >= targetSeqSize + 2) {
            selectSequenceArrows(solveResult.removalOrder, arrows, targetSeqSize, rng)
        } else emptyList()

        // A requested sequence with fewer than 3 arrows rejects the attempt.
        if (needsSequence && sequenceArrowIds.size < 3) return null

        // Key and lock arrows come from the solve order, skipping sequence arrows.
        val needsKeyAndLock = plan.arrowVariations.contains(ArrowVariation.KEY_AND_LOCK)
        val targetLockCount = if (needsKeyAndLock) {
            calculateLockCount(levelId, mask.cols, mask.rows, arrows.size, allVariationsUnlocked)
        } else {
            0
        }
        // Key and lock needs at least 2 locks and targetLockCount + 4 arrows.
        val (keyArrowId, lockArrowIds) = if (targetLockCount >= 2 && arrows.size >= targetLockCount + 4) {
            selectKeyAndLockArrows(solveResult.removalOrder, sequenceArrowIds.toSet(), arrows, targetLockCount, rng)
        } else {
            Pair(null, emptyList<Int>())
        }

        // The key must exist and the lock count must match exactly, or the attempt is retried.
        if (needsKeyAndLock && (keyArrowId == null || lockArrowIds.size != targetLockCount)) return null

        val needsScavengerHunt = plan.arrowVariations.contains(ArrowVariation.SCAVENGER_HUNT)
        val targetClueCount = if (needsScavengerHunt) {
            calculateScavengerClueCount(levelId, mask.cols, mask.rows, arrows.size, allVariationsUnlocked)
        } else {
            0
        }
        val reservedKeyLockIds = if (keyArrowId != null) setOf(keyArrowId) + lockArrowIds.toSet() else emptySet()
        // Scavenger arrows are chosen from the solve order, avoiding sequence, key and lock
        // arrows.
        val (scavengerTargetArrowId, scavengerPathArrowIds) = if (targetClueCount >= 2 && arrows.size >= targetClueCount + 2) {
            selectScavengerHuntArrows(
                solveResult.removalOrder,
                sequenceArrowIds.toSet() + reservedKeyLockIds,
                arrows,
                targetClueCount,
                rng
            )
        } else {
            Pair(null, emptyList<Int>())
        }

        // The scavenger clue count must match exactly.
        if (needsScavengerHunt && (scavengerTargetArrowId == null || scavengerPathArrowIds.size != targetClueCount)) return null

        val needsTwinPairs = plan.arrowVariations.contains(ArrowVariation.TWIN)
        val reservedTwinSourceIds = sequenceArrowIds.toSet() + reservedKeyLockIds +
            if (scavengerTargetArrowId != null) setOf(scavengerTargetArrowId) + scavengerPathArrowIds.toSet() else emptySet()
        val twinPair = if (needsTwinPairs && arrows.size >= 4) {
            selectTwinArrows(solveResult.removalOrder, reservedTwinSourceIds, arrows, rng)
        } else null

        if (needsTwinPairs && twinPair == null) return null
        val needsTwoHeaded = plan.arrowVariations.contains(ArrowVariation.TWO_HEADED)
        val targetTwoWayCount = when {
            !needsTwoHeaded -> 0
            plan.isIntro -> 1
            // With 12 or more arrows, 1..min(5, arrows/3) two-way arrows are drawn. 12 arrows give
            // 1..4 and 15 give 1..5. With 6..11 arrows the draw is 1..3.
            arrows.size >= 12 -> rng.nextInt(1, min(5, arrows.size / 3) + 1)
            arrows.size >= 6 -> rng.nextInt(1, 4)
            else -> 1
        }
        val reservedArrowIds = sequenceArrowIds.toSet() + reservedKeyLockIds +
            if (scavengerTargetArrowId != null) setOf(scavengerTargetArrowId) + scavengerPathArrowIds.toSet() else emptySet()
        val reservedBendIds = if (twinPair != null) setOf(twinPair.first, twinPair.second) else emptySet()

        val reservedArrowIds2 = (reservedArrowIds + reservedBendIds).toMutableSet()
        val needsLifeArrow = isBossLevel || plan.arrowVariations.contains(ArrowVariation.LIFE_ARROW)
        // If every arrow is reserved, the first arrow becomes the life arrow even though it
        // already has a role.
        val lifeArrowId = if (!needsLifeArrow) null else {
            // Boss levels pick the life arrow among the ten longest arrows.
            if (isBossLevel) {
                val longArrows = arrows.sortedByDescending { it.path.size }.take(10)
                val longCandidates = longArrows.filter { it.id !in reservedArrowIds2 }
                if (longCandidates.isNotEmpty()) longCandidates.shuffled(rng).first().id
                else arrows.filter { it.id !in reservedArrowIds2 }
                    .sortedByDescending { it.path.size }.take(10)
                    .shuffled(rng).firstOrNull()?.id
                    ?: arrows.firstOrNull()?.id
            } else {
                (arrows.filter { it.id !in reservedArrowIds2 }.shuffled(rng).firstOrNull()
                    ?: arrows.firstOrNull())?.id
            }
        }
        if (lifeArrowId != null) reservedArrowIds2.add(lifeArrowId)

        // === POST-GEN: Two-Head Arrows ===
        val extraCandidates = arrows.filter { it.id !in reservedArrowIds2 }

        // Track blockers including the tails of accepted two-way arrows, and reject
        // any tail that would close a cycle in that graph.
        val activeBlockGraph = HashMap<Int, MutableSet<Int>>(arrows.size * 2)
        for (a in arrows) activeBlockGraph[a.id] = HashSet(a.blockers)

        val activeTwoWayIds = HashMap<Int, Set<Int>>()
        for (cand in extraCandidates.shuffled(rng)) {
            if (activeTwoWayIds.size >= targetTwoWayCount) break
            val tailRay = cand.computeRay(mask, specials, fromTail = true)
            // A tail is accepted only if its ray exits the board without crossing the arrow's own
            // path.
            if (tailRay.status == RayStatus.EXIT) {
                val reprPathSet = cand.path.toSet()
                val allCellsList = tailRay.allCells
                val intersectsHead = allCellsList.any { it in reprPathSet }
                if (!intersectsHead) {
                    val normalCells = tailRay.normalCells
                    // Tail blockers are the arrows standing on the tail ray's normal cells,
                    // excluding the arrow itself.
                    val tailBlockersList = normalCells
                        .mapNotNull { cell -> occupied[cell] }
                        .filter { it != cand.id }
                        .toSet()
                    // Tails are added to the graph one at a time, so each cycle check also sees
                    // earlier accepted tails.
                    if (!createsCycleWithTail(activeBlockGraph, cand.id, tailBlockersList)) {
                        activeTwoWayIds[cand.id] = tailBlockersList
                        activeBlockGraph.getOrPut(cand.id) { HashSet() }.addAll(tailBlockersList)
                    }
                }
            }
        }
        // STRICT requirement: if twoHeaded activated but nothing survived -> reject level
        if (needsTwoHeaded && activeTwoWayIds.isEmpty()) return null

        // Two-way arrows are reserved as well.
        reservedArrowIds2.addAll(activeTwoWayIds.keys)

        // Reverse edges: each tail blocker lists the two-way arrows whose tail it blocks.
        val twoWayTailDependents = HashMap<Int, MutableSet<Int>>()
        for ((twoWayId, tailBlockers) in activeTwoWayIds) {
            for (tb in tailBlockers) {
                twoWayTailDependents.getOrPut(tb) { HashSet() }.add(twoWayId)
            }
        }

        // Update arrows with the calculated tails.
        arrows = arrows.map { a ->
            val tail = activeTwoWayIds[a.id]
            // Every arrow records which two-way arrows its presence blocks from the tail side.
            val tailDeps = twoWayTailDependents[a.id]?.toSet() ?: emptySet()
            if (tail != null) a.copy(
                isTwoWay = true,
                twoWayTailBlockers = tail,
                tailDependents = tailDeps
            ) else a.copy(
                tailDependents = tailDeps
            )
        }

        // Every interactive cell type on the board must be reached by at least one ray.
        val interactiveTypes = plan.cellVariations.filter {
            it == CellVariation.MIRROR || it == CellVariation.DRAIN || it == CellVariation.PORTAL ||
                it == CellVariation.PRISM || it == CellVariation.ROTATOR_STUMP
        }
        // Rays are computed only when an interactive cell type is planned. Two-way arrows add
        // their tail rays.
        val allRayCells: Set<Cell> = if (interactiveTypes.isNotEmpty()) {
            arrows.flatMap { arrow ->
                arrow.computeRay(mask, specials).allCells +
                    (if (arrow.isTwoWay) arrow.computeRay(mask, specials, fromTail = true).allCells else emptyList())
            }.toSet()
        } else emptySet()
        for (cv in interactiveTypes) {
            val touched = when (cv) {
                CellVariation.MIRROR -> specials.any { (cell, sc) -> sc is MirrorCell && cell in allRayCells }
                CellVariation.PORTAL -> specials.any { (cell, sc) -> sc is PortalCell && cell in allRayCells }
                CellVariation.PRISM -> specials.any { (cell, sc) -> sc is PrismCell && cell in allRayCells }
                CellVariation.DRAIN -> specials.any { (cell, sc) -> sc is DrainCell && cell in allRayCells }
                CellVariation.ROTATOR_STUMP -> specials.any { (cell, sc) -> sc is RotatorStumpCell && cell in allRayCells }
                else -> true
            }
            // If a planned interactive cell type is never reached by any ray, the attempt is
            // retried.
            if (!touched) return null
        }

        val hasFrost = plan.arrowVariations.contains(ArrowVariation.FROST)
        // Refreeze moves are always 0 here.
        val frostRefreezeMoves = 0
        val seqSet = sequenceArrowIds.toSet()
        val lockSet = lockArrowIds.toSet()
        val scavengerActive = scavengerTargetArrowId != null && scavengerPathArrowIds.isNotEmpty()
        val (twinA, twinB) = twinPair ?: Pair(-1, -1)
        // This is held in a Ref so the chosen stump twist can replace the map that
        // isInitiallyFreeDynamic reads.
        val finalSpecials = Ref.ObjectRef<Map<Cell, SpecialCell>>()
        finalSpecials.element = specials
        val hasStumps = specials.values.any { it is RotatorStumpCell }
        if (hasStumps) {
            // Twist one stump away from its start direction and keep a twist the level still solves with.
            val stumps = specials.values.filterIsInstance<RotatorStumpCell>()
            val activeStumps = stumps.filter { it.cell in allRayCells }
            // The first stump that lies on a ray is preferred. hasStumps guarantees the first()
            // fallback has a stump.
            val stumpToTwist = activeStumps.firstOrNull() ?: stumps.first()
            val candidateDirs = listOf(
                stumpToTwist.initialDirection.opposite(),
                stumpToTwist.initialDirection.turnRight(),
                stumpToTwist.initialDirection.turnLeft()
            )
            var foundRequiringTurn: Map<Cell, SpecialCell>? = null
            var fallbackTwisted: Map<Cell, SpecialCell>? = null
            for (twistedDir in candidateDirs) {
                val mutated = specials.toMutableMap()
                mutated[stumpToTwist.cell] = stumpToTwist.copy(initialDirection = twistedDir)
                val probe = buildCandidateLevel(
                    mask, arrowVar, cellVar, levelId, extraArrowVar, extraCellVar, seed,
                    arrows, occupied, sequenceArrowIds, keyArrowId, lockArrowIds,
                    scavengerTargetArrowId, scavengerPathArrowIds, twinPair, lifeArrowId,
                    frostRefreezeMoves, mutated, emptySet(), emptySet(), 1, 1
                )
                // Twists that make the level unsolvable are never kept.
                if (!LevelSolver.solve(probe).isSolvable) continue
                if (fallbackTwisted == null) fallbackTwisted = mutated
                // Prefer a twist that cannot be solved without turning the stump.
                if (!LevelSolver.solveWithFixedStumps(probe).isSolvable) {
                    foundRequiringTurn = mutated
                    break
                }
            }
            // Outside intros and level 67, a solvable twist is used, or the untwisted layout if
            // none exists. Intros and level 67 require a twist that forces turning the stump.
            if (!plan.isIntro && levelId != 67) {
                finalSpecials.element = foundRequiringTurn ?: fallbackTwisted ?: specials
            } else {
                if (foundRequiringTurn == null) return null
                finalSpecials.element = foundRequiringTurn
            }
        }
        // Frost and initial-free checks use the stump directions after the twist.
        val initialRotatorDirs = finalSpecials.element.values
            .filterIsInstance<RotatorStumpCell>()
            .associate { it.cell to it.initialDirection }

        val frostArrowIds: Set<Int> = if (hasFrost) {
            // Practice levels freeze 12% of arrows, clamped to 2..3, so 20 arrows give 2. Other
            // levels freeze 13%, clamped to 2..5, so 30 arrows give 4.
            val targetFrostCount = when {
                plan.isIntro -> 2
                plan.isPractice -> (arrows.size * 0.12f).roundToInt().coerceIn(2, 3)
                else -> (arrows.size * 0.13f).roundToInt().coerceIn(2, 5)
            }
            val specialRoleIds = HashSet(reservedArrowIds2)
            specialRoleIds.addAll(sequenceArrowIds)
            if (keyArrowId != null) specialRoleIds.add(keyArrowId)
            specialRoleIds.addAll(lockArrowIds)
            if (scavengerTargetArrowId != null) specialRoleIds.add(scavengerTargetArrowId)
            specialRoleIds.addAll(scavengerPathArrowIds)
            if (twinPair != null) {
                specialRoleIds.add(twinPair.first)
                specialRoleIds.add(twinPair.second)
            }
            if (lifeArrowId != null) specialRoleIds.add(lifeArrowId)

            // Arrows whose only first hit is a single other arrow, grouped by that target.
            val immediateRammersByTarget = HashMap<Int, MutableList<Int>>()
            for (r in arrows) {
                // The first sequence arrow, the key and scavenger path arrows may still act as
                // rammers despite their roles.
                if (r.id in specialRoleIds &&
                    r.id != sequenceArrowIds.firstOrNull() && r.id != keyArrowId && r.id !in scavengerPathArrowIds
                ) continue
                val hits = r.findFirstBlockersPerBranch(
                    mask, finalSpecials.element, occupied, emptySet(),
                    fromTail = false, rotatorDirs = initialRotatorDirs
                ) + (if (r.isTwoWay) r.findFirstBlockersPerBranch(
                    mask, finalSpecials.element, occupied, emptySet(),
                    fromTail = true, rotatorDirs = initialRotatorDirs
                ) else emptyList())
                // Only arrows whose rays produce exactly one first hit, and that hit is an arrow,
                // count as immediate rammers.
                if (hits.size == 1) {
                    val onlyHit = hits[0] as? BranchBlockHit.ArrowHit
                    if (onlyHit != null && onlyHit.arrowId !in specialRoleIds) {
                        immediateRammersByTarget.getOrPut(onlyHit.arrowId) { ArrayList() }.add(r.id)
                    }
                }
            }

            // Shuffling before the stable sort randomises the order among candidates with the same
            // rammer count.
            val rankedCandidates = arrows.filter {
                it.id !in specialRoleIds && !it.isTwoWay &&
                    (it.dependents.isNotEmpty() || it.tailDependents.isNotEmpty() || immediateRammersByTarget.containsKey(it.id))
            }.shuffled(rng).sortedByDescending { immediateRammersByTarget[it.id]?.size ?: 0 }

            val chosen = LinkedHashSet<Int>()
            val protectedRammers = HashSet<Int>()
            for (cand in rankedCandidates) {
                if (chosen.size >= targetFrostCount) break
                // On ram-intro levels the rammer of the first frost arrow is not frozen.
                if ((plan.isIntro || levelId == 43) && protectedRammers.contains(cand.id) && chosen.isNotEmpty()) continue
                chosen.add(cand.id)
                val probe = buildCandidateLevel(
                    mask, arrowVar, cellVar, levelId, extraArrowVar, extraCellVar, seed,
                    arrows, occupied, sequenceArrowIds, keyArrowId, lockArrowIds,
                    scavengerTargetArrowId, scavengerPathArrowIds, twinPair, lifeArrowId,
                    frostRefreezeMoves, finalSpecials.element, chosen.toSet(), emptySet(), 1, 1
                )
                val solveCheck = LevelSolver.solve(probe)
                val introRamOk = if (!plan.isIntro && levelId != 43) {
                    true
                } else {
                    LevelSolver.findLegalRamMoves(probe, emptySet(), chosen, 0, initialRotatorDirs).isNotEmpty()
                }
                // A frost arrow is kept only if the level stays solvable with at least one ram per
                // frozen arrow. Intros and level 43 also need a ram that is legal right away.
                if (solveCheck.isSolvable && solveCheck.ramMovesUsed >= chosen.size && introRamOk) {
                    if (chosen.size == 1 && (plan.isIntro || levelId == 43)) {
                        immediateRammersByTarget[cand.id]?.firstOrNull()?.let { protectedRammers.add(it) }
                    }
                } else {
                    chosen.remove(cand.id)
                }
            }
            chosen.toSet()
        } else emptySet()

        // Frost levels need at least 2 frozen arrows.
        if (hasFrost && frostArrowIds.size < 2) return null

        val initialFreeIds = arrows.filter { arrow ->
            isInitiallyFreeDynamic(
                frostArrowIds, seqSet, sequenceArrowIds, lockSet, scavengerActive,
                scavengerTargetArrowId, twinA, twinB, arrows, hasStumps, mask,
                finalSpecials, initialRotatorDirs, occupied, arrow
            )
        }.map { it.id }.toSet()
        val initialFree = initialFreeIds.size
        // Stumps or frost can provide the opening move, so they waive the need for an initially
        // free arrow.
        if (initialFree < 1 && !hasStumps && !hasFrost) return null

        val initialFogCells: Set<Cell> = if (plan.cellVariations.contains(CellVariation.FOG)) {
            if (initialFreeIds.isEmpty()) return null
            val fog = RampSchedule.buildMorningFogCells(mask, arrows, initialFreeIds, finalSpecials.element, rng, plan.isIntro)
            // Fog covering fewer than 4 cells is rejected.
            if (fog.size < 4) return null
            // At least one initially free arrow has to be fully outside the fog.
            val hasVisibleMove = arrows.any { arrow ->
                arrow.id in initialFreeIds && arrow.path.none { it in fog }
            }
            if (!hasVisibleMove) return null
            fog
        } else emptySet()

        val prelimLevel = buildCandidateLevel(
            mask, arrowVar, cellVar, levelId, extraArrowVar, extraCellVar, seed,
            arrows, occupied, sequenceArrowIds, keyArrowId, lockArrowIds,
            scavengerTargetArrowId, scavengerPathArrowIds, twinPair, lifeArrowId,
            frostRefreezeMoves, finalSpecials.element, frostArrowIds, initialFogCells, initialFree, 1
        )
        val finalSolve = LevelSolver.solve(prelimLevel)
        if (!finalSolve.isSolvable) return null
        // Frost on intros and level 43 must need at least one ram overall, and one ram must be
        // legal at the start.
        if ((plan.isIntro || levelId == 43) && hasFrost) {
            if (finalSolve.ramMovesUsed < 1) return null
            val immRams = LevelSolver.findLegalRamMoves(
                prelimLevel, emptySet(), frostArrowIds, 0, initialRotatorDirs, initialFogCells
            )
            if (immRams.isEmpty()) return null
        }
        // The final level carries the solver's maxDepth for this exact layout.
        return prelimLevel.copy(maxDepth = finalSolve.maxDepth)
    }
}
