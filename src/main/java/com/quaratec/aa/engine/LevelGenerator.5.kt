package com.quaratec.aa.engine

import com.quaratec.aa.model.Arrow
import com.quaratec.aa.model.BoardMask
import com.quaratec.aa.model.Cell
import com.quaratec.aa.model.Direction
import com.quaratec.aa.model.Ray
import com.quaratec.aa.model.RayStatus
import com.quaratec.aa.model.SpecialCell
import java.util.ArrayDeque
import java.util.Random
import kotlin.jvm.internal.Ref

object LevelGenerator {
    private fun countEmptyNeighbors(
        emptySet: Set<Cell>,
        c: Cell,
        exclude: Set<Cell>? = null,
    ): Int {
        var count = 0
        for (d in Direction.entries) {
            val n = c + d
            if (n in emptySet && (exclude == null || n !in exclude)) count++
        }
        return count
    }

    private fun computeUpstreamAncestors(
        blockersMap: Map<Int, Set<Int>>,
        roots: Collection<Int>,
    ): Set<Int> {
        if (roots.isEmpty()) return emptySet()
        val visited = HashSet<Int>(roots.size * 4 + 4)
        val queue = ArrayDeque<Int>()
        for (r in roots) {
            if (visited.add(r)) queue.add(r)
        }
        while (queue.isNotEmpty()) {
            val curr = queue.removeFirst()
            val blks = blockersMap[curr] ?: continue
            for (b in blks) {
                if (visited.add(b)) queue.add(b)
            }
        }
        return visited
    }

    private fun countCurrentlyFreeArrows(nextArrowId: Ref.IntRef, blockersMap: Map<Int, Set<Int>>): Int {
        var free = 0
        for (id in 0 until nextArrowId.element) {
            val blks = blockersMap[id]
            if (blks == null || blks.isEmpty()) free++
        }
        return free
    }

    private fun commitArrow(
        nextArrowId: Ref.IntRef,
        arrowPaths: MutableList<MutableList<Cell>>,
        placedRayCellSets: MutableMap<Int, MutableSet<Cell>>,
        rayCover: MutableMap<Cell, MutableSet<Int>>,
        blockersMap: MutableMap<Int, MutableSet<Int>>,
        dependentsMap: MutableMap<Int, MutableSet<Int>>,
        occupancy: MutableMap<Cell, Int>,
        emptySet: MutableSet<Cell>,
        path: List<Cell>,
        ray: Ray,
        newBlockers: Set<Int>,
    ) {
        val id = nextArrowId.element
        nextArrowId.element = id + 1
        arrowPaths.add(path.toMutableList())
        placedRayCellSets[id] = ray.allCells.toHashSet()
        
        // Who does our path overlap with?
        val newDependents = HashSet<Int>()
        for (c in path) {
            rayCover[c]?.let { newDependents.addAll(it) }
        }
        
        // Register graph
        blockersMap[id] = HashSet(newBlockers)
        dependentsMap[id] = HashSet()
        
        // Each blocker gains the new arrow as a dependent.
        for (b in newBlockers) {
            dependentsMap.getOrPut(b) { HashSet() }.add(id)
        }
        // Arrows whose rays cross the new path now wait on it. The cycle checks at build time keep
        // this set disjoint from newBlockers.
        for (d in newDependents) {
            blockersMap.getOrPut(d) { HashSet() }.add(id)
            dependentsMap.getOrPut(id) { HashSet() }.add(d)
        }
        
        // Update occupancy and empty background cells
        for (c in path) {
            occupancy[c] = id
            emptySet.remove(c)
        }
        
        // rayCover holds only normalCells, while placedRayCellSets above keeps allCells.
        for (rc in ray.normalCells) {
            rayCover.getOrPut(rc) { HashSet() }.add(id)
        }
        
    }

    private fun buildCycleSafeArrowFromHead(
        emptySet: MutableSet<Cell>,
        mask: BoardMask,
        specials: Map<Cell, SpecialCell>,
        occupancy: Map<Cell, Int>,
        config: TierConfig,
        rng: Random,
        rayCover: Map<Cell, Set<Int>>,
        blockersMap: Map<Int, Set<Int>>,
        headCell: Cell,
        headDir: Direction,
        targetLen: Int,
        minAcceptLen: Int,
    ): BuiltCandidate? {
        if (headCell !in emptySet) return null
        val firstTail = headCell + headDir.opposite()
        if (firstTail !in emptySet) return null

        // Paths are ordered tail first and head last, so the probe's ray leaves from headCell in
        // headDir.
        val probe = Arrow(-1, listOf(firstTail, headCell))
        val ray = probe.computeRay(mask, specials)
        if (ray.status != RayStatus.EXIT) return null
        val rayCells = ray.allCells.toHashSet()
        // A ray that crosses its own arrow's cells would leave the arrow blocking itself.
        if (headCell in rayCells || firstTail in rayCells) return null

        val newBlockers = HashSet<Int>()
        for (rc in ray.normalCells) {
            val occId = occupancy[rc]
            if (occId != null) newBlockers.add(occId)
        }

        // Every arrow the new one waits on, plus everything those wait on. Placing the new arrow
        // on a ray of any of them would make that arrow wait on the new one, closing a cycle.
        val forbiddenDependents = computeUpstreamAncestors(blockersMap, newBlockers)

        if (!isCellCycleSafe(emptySet, rayCells, rayCover, forbiddenDependents, headCell)) return null
        if (!isCellCycleSafe(emptySet, rayCells, rayCover, forbiddenDependents, firstTail)) return null

        // The path grows backwards from the head and is reversed at the end, so index 0 is the
        // tail.
        val revPath = ArrayList<Cell>(targetLen)
        revPath.add(headCell)
        revPath.add(firstTail)
        val visited = HashSet<Cell>(targetLen * 2)
        visited.add(headCell)
        visited.add(firstTail)
        var curr = firstTail
        var currentDir = headDir.opposite()
        var straightStreak = 1
        // Example: targetLen 10 with maxStraightRun 5 gives minRun 2 and maxRun 4, so runBudget
        // falls in 2..4.
        val minRun = when {
            targetLen >= 15 -> maxOf(3, config.minStraightRun)
            targetLen <= 5 -> 1
            else -> 2
        }
        val maxRun = when {
            targetLen >= 15 -> maxOf(6, config.maxStraightRun + 1)
            targetLen <= 5 -> 2
            else -> minOf(4, maxOf(3, config.maxStraightRun))
        }
        var runBudget = minRun + rng.nextInt(maxOf(1, maxRun - minRun + 1))
        var lastTurnSign = 0

        while (revPath.size < targetLen) {
            var bestDir: Direction? = null
            var bestDirScore = Float.NEGATIVE_INFINITY
            var bestTurnSign = 0
            val remainingSteps = targetLen - revPath.size
            val leftDir = currentDir.turnLeft()
            val rightDir = currentDir.turnRight()
            // Index 0 is straight, 1 is left (turnSign -1) and 2 is right (+1). Reversing is never
            // offered.
            val options = arrayOf(currentDir, leftDir, rightDir)

            for ((idx, d) in options.withIndex()) {
                val next = curr + d
                if (next in visited) continue
                if (!isCellCycleSafe(emptySet, rayCells, rayCover, forbiddenDependents, next)) continue

                var score = 0f
                val isTurn = idx != 0
                val turnSign = when (idx) {
                    1 -> -1
                    2 -> 1
                    else -> 0
                }
                if (!isTurn) {
                    score += if (straightStreak < runBudget) 3.4f else -1.5f
                } else {
                    score += if (straightStreak >= runBudget) 2.6f else -2.1f
                    // A small bonus when this turn goes the other way from the previous one, which
                    // favours zig-zags over spirals.
                    if (lastTurnSign != 0 && turnSign != lastTurnSign) score += 0.4f
                }

                // A dead end is only welcome when the path is about to finish
                val availableNextExits = countEmptyNeighbors(emptySet, next, visited)
                score += when {
                    availableNextExits == 0 ->
                        if (remainingSteps <= 2) 3.4f else -4.8f
                    availableNextExits == 1 -> 3.1f
                    availableNextExits == 2 -> 1.8f
                    else -> 0.25f
                }

                // Counts empty neighbours of curr that would be left with no empty, unvisited
                // neighbour once next is taken. Each such cell is penalised as a likely unfillable
                // gap. The inner loop stops at the first open neighbour, so adjNeighborCount is
                // only 0 or 1.
                var orphansCreated = 0
                for (adjDir in Direction.entries) {
                    val adj = curr + adjDir
                    if (adj == next || adj in visited || adj !in emptySet) continue
                    var adjNeighborCount = 0
                    for (d2 in Direction.entries) {
                        val n2 = adj + d2
                        if (n2 != next && n2 !in visited && n2 in emptySet) {
                            adjNeighborCount++
                            break
                        }
                    }
                    if (adjNeighborCount == 0) orphansCreated++
                }
                if (orphansCreated > 0) {
                    score -= orphansCreated * 5.2f
                }

                val coverDeps = rayCover[next]
                // Cells on existing rays make those arrows wait on this one. Rays already cover
                // only cells that passed the cycle check, so this favours interlocking.
                if (coverDeps != null && coverDeps.isNotEmpty()) score += 0.65f
                // Random jitter of up to 0.65 breaks ties between otherwise equal directions.
                score += rng.nextFloat() * 0.65f

                if (score > bestDirScore) {
                    bestDirScore = score
                    bestDir = d
                    bestTurnSign = turnSign
                }
            }

            // No direction is usable, so the path stops short. It is still kept if it reaches
            // minAcceptLen.
            val bd = bestDir ?: break
            if (bd == currentDir) {
                straightStreak++
            } else {
                straightStreak = 1
                runBudget = minRun + rng.nextInt(maxOf(1, maxRun - minRun + 1))
                lastTurnSign = bestTurnSign
            }
            currentDir = bd
            curr = curr + currentDir
            revPath.add(curr)
            visited.add(curr)
        }

        if (revPath.size < minAcceptLen) return null
        revPath.reverse()
        return BuiltCandidate(revPath, ray, newBlockers)
    }

    private fun isCellCycleSafe(
        emptySet: Set<Cell>,
        rayCells: Set<Cell>,
        rayCover: Map<Cell, Set<Int>>,
        forbiddenDependents: Set<Int>,
        c: Cell,
    ): Boolean {
        if (c !in emptySet) return false
        if (c in rayCells) return false
        val covering = rayCover[c] ?: return true
        for (dep in covering) {
            if (dep in forbiddenDependents) return false
        }
        return true
    }

    private fun sampleCandidateHeads(
        emptySet: Set<Cell>,
        rng: Random,
        sampleSize: Int,
        preferPerimeter: Boolean,
    ): List<Cell> {
        if (emptySet.isEmpty()) return emptyList()
        val list = ArrayList(emptySet)
        val picked = ArrayList<Cell>(sampleSize)
        val total = list.size
        // Sampling is with replacement, so picked may hold duplicates. Cells with 1 or 2 open
        // neighbours are always accepted, and others only by chance.
        val tries = minOf(total, sampleSize * 3)
        for (t in 0 until tries) {
            val idx = rng.nextInt(total)
            val c = list[idx]
            val openN = countEmptyNeighbors(emptySet, c, null)
            val accept = if (preferPerimeter) {
                openN in 1..2 || rng.nextFloat() < 0.35f
            } else {
                openN in 1..2 || rng.nextFloat() < 0.45f
            }
            if (accept) {
                picked.add(c)
                if (picked.size >= sampleSize) break
            }
        }
        // Any non-empty emptySet yields at least one head, even when sampleSize is 0.
        if (picked.isEmpty()) {
            picked.add(list[rng.nextInt(total)])
        }
        return picked
    }

    private fun absorbEmptyCellsIntoTails(
        emptySet: MutableSet<Cell>,
        dirsAll: List<Direction>,
        occupancy: MutableMap<Cell, Int>,
        arrowPaths: MutableList<MutableList<Cell>>,
        hardMaxArrowLen: Int,
        placedRayCellSets: Map<Int, Set<Cell>>,
        rayCover: MutableMap<Cell, MutableSet<Int>>,
        config: TierConfig,
        isBossLevel: Boolean,
        nextArrowId: Ref.IntRef,
        blockersMap: MutableMap<Int, MutableSet<Int>>,
        dependentsMap: MutableMap<Int, MutableSet<Int>>,
        maxPasses: Int,
    ) {
        var pass = 0
        while (pass < maxPasses) {
            var absorbedAny = false
            for (e in emptySet.toList()) {
                if (e !in emptySet) continue
                // This is recomputed per cell because earlier absorptions in the same pass may
                // have blocked arrows that were free.
                val currentFree = countCurrentlyFreeArrows(nextArrowId, blockersMap)
                var bestTargetArrowId = -1
                var bestTargetScore = Int.MIN_VALUE
                for (d in dirsAll) {
                    val adj = e + d
                    val arrowId = occupancy[adj] ?: continue
                    val pathList = arrowPaths[arrowId]
                    // Only an arrow whose tail (index 0) touches e can take it, so the head is
                    // never moved.
                    if (pathList.first() != adj) continue // adjacent must be a tail
                    if (pathList.size >= hardMaxArrowLen) continue // stay within max limits
                    
                    val ownRayCells = placedRayCellSets[arrowId] ?: continue
                    // Absorbing a cell on the arrow's own ray would make it block itself.
                    if (e in ownRayCells) continue // careful for ray crossing
                    
                    // Does extending this tail by adding a cell create a cycle in the layered DAG?
                    val covering = rayCover[e]
                    if (covering != null && covering.isNotEmpty()) {
                        // The ancestors include arrowId itself. Any of them whose ray covers e
                        // would start waiting on arrowId, closing a cycle.
                        val anc = computeUpstreamAncestors(blockersMap, listOf(arrowId))
                        if (covering.any { it in anc }) continue
                        
                        // Covering arrows that have no blockers stop being free once e joins
                        // arrowId.
                        val newlyBlockedFree = covering.count { blockersMap[it].isNullOrEmpty() }
                        val nextFree = currentFree - newlyBlockedFree
                        if (nextFree < config.minInitialFreeCount) continue
                        // Example: with 20 arrows and nextFree 3 the share is 0.15, which is
                        // rejected if minInitialFreeShare is higher.
                        if (isBossLevel && nextArrowId.element >= 12 && ((nextFree.toFloat() / maxOf(1, nextArrowId.element)) < config.minInitialFreeShare)) continue
                    }

                    val len = pathList.size
                    // True when e continues the line from pathList[1] through the tail.
                    val isStraightTailExt = pathList.size >= 2 && (e.col - pathList[0].col == pathList[0].col - pathList[1].col) && (e.row - pathList[0].row == pathList[0].row - pathList[1].row)
                    val straightBonus = if (isStraightTailExt) 18 else 0

                    // Short arrows are strongly preferred. Example: len 3 scores 48, len 6 scores
                    // 30, len 10 scores 8 and len 20 scores -29, with 18 more for a straight
                    // extension. Since bestTargetScore starts at Int.MIN_VALUE, any eligible arrow
                    // is taken.
                    val candidateScore = when {
                        len <= 3 -> 48
                        len in 4..7 -> 36 - len
                        len in 8..11 -> 18 - len
                        len in 12..14 -> -10
                        else -> -25 - len / 5
                    } + straightBonus
                    if (candidateScore > bestTargetScore) {
                        bestTargetScore = candidateScore
                        bestTargetArrowId = arrowId
                    }
                }
                if (bestTargetArrowId >= 0) {
                    // Prepending keeps the tail at index 0. Only the path grows, and this arrow's
                    // entries in placedRayCellSets and rayCover are left as they are.
                    arrowPaths[bestTargetArrowId].add(0, e)
                    occupancy[e] = bestTargetArrowId
                    emptySet.remove(e)
                    // Extending keeps DAG valid, update covering mappings
                    val covering = rayCover[e]
                    // Arrows whose rays cover e now wait on the arrow that took it.
                    if (covering != null && covering.isNotEmpty()) {
                        for (dep in covering) {
                            blockersMap.getOrPut(dep) { HashSet() }.add(bestTargetArrowId)
                            dependentsMap.getOrPut(bestTargetArrowId) { HashSet() }.add(dep)
                        }
                    }
                    absorbedAny = true
                }
            }
            // Absorbed cells create new tails next to other empty cells, so passes repeat until
            // one absorbs nothing or maxPasses is reached.
            if (!absorbedAny) break
            pass++
        }
    }

}
