package com.quaratec.aa.engine

import com.quaratec.aa.model.Arrow
import com.quaratec.aa.model.ArrowVariation
import com.quaratec.aa.model.BoardMask
import com.quaratec.aa.model.Cell
import com.quaratec.aa.model.CellVariation
import com.quaratec.aa.model.Direction
import com.quaratec.aa.model.Level
import com.quaratec.aa.model.RayStatus
import com.quaratec.aa.model.SpecialCell
import com.quaratec.aa.model.calculateDifficulty
import java.util.ArrayDeque
import java.util.Random
import kotlin.jvm.internal.Ref
import kotlin.math.max
import kotlin.math.min

class LevelGenerator {

    /**
     * Iterative BFS cycle check. Returns true if `candId` is reachable from any of
     * its tail blockers via the given effective-blocker map.
     */
    private fun createsCycleWithTail(
        effectiveBlockers: HashMap<Int, MutableSet<Int>>,
        candId: Int,
        tailBlockers: Set<Int>
    ): Boolean {
        if (tailBlockers.isEmpty()) return false
        // The visited set keeps the search finite when the blocker graph already holds cycles.
        val visited = HashSet<Int>(tailBlockers.size * 4 + 4)
        val queue = ArrayDeque<Int>()
        for (tb in tailBlockers) {
            // A tail blocker that is the candidate itself is already a cycle, so no search is
            // needed.
            if (tb == candId) return true
            if (visited.add(tb)) queue.add(tb)
        }
        while (queue.isNotEmpty()) {
            val cur = queue.removeFirst()
            // Ids with no entry in the map have no outgoing edges and add nothing to the search.
            val blks = effectiveBlockers[cur] ?: continue
            for (b in blks) {
                if (b == candId) return true
                if (visited.add(b)) queue.add(b)
            }
        }
        return false
    }

    /** Build a Level from finalized state. */
    private fun buildCandidateLevel(
        mask: BoardMask,
        arrowVar: ArrowVariation, cellVar: CellVariation, levelId: Int,
        extraArrowVar: ArrowVariation, extraCellVar: CellVariation, seed: Long,
        finalizedWithTwoWay: List<Arrow>, occupancy: HashMap<Cell, Int>,
        sequenceArrowIds: List<Int>, keyArrowId: Int?, lockArrowIds: List<Int>,
        scavengerTargetArrowId: Int?, scavengerClueArrowIds: List<Int>,
        twinArrowIds: Pair<Int, Int>, lifeArrowId: Int?, frostRefreezeMoves: Int,
        candidateSpecials: Map<Cell, SpecialCell>, candidateFrostIds: Set<Int>,
        fogCells: Set<Cell>,
        freeCount: Int, maxDepthVal: Int
    ): Level {
        // Difficulty depends only on the board size, the level id and the variations, not on the
        // arrows placed.
        val difficulty = calculateDifficulty(mask.cols, mask.rows, arrowVar, cellVar,
            levelId, extraArrowVar, extraCellVar)
        return Level(
            id = levelId, seed = seed,
            maxArrows = 9,
            gridCols = mask.cols, gridRows = mask.rows,
            mask = mask, arrows = finalizedWithTwoWay, occupancy = occupancy,
            computedFreeCount = freeCount, computedMaxDepth = maxDepthVal,
            sequenceArrowIds = sequenceArrowIds,
            keyArrowId = keyArrowId, lockArrowIds = lockArrowIds,
            scavengerTargetArrowId = scavengerTargetArrowId,
            scavengerClueArrowIds = scavengerClueArrowIds,
            twinArrowIds = twinArrowIds, lifeArrowId = lifeArrowId,
            specialCells = candidateSpecials,
            arrowVariation = arrowVar, cellVariation = cellVar,
            derivedArrowVariation = extraArrowVar, derivedCellVariation = extraCellVar,
            difficulty = difficulty, frostArrowIds = candidateFrostIds,
            frostRefreezeMoves = frostRefreezeMoves,
            fogCells = fogCells
        )
    }

    /** Initial-freedom check using the current special cells state. */
    private fun isInitiallyFreeDynamic(
        frostArrowIds: Set<Int>, seqSet: Set<Int>, sequenceArrowIds: List<Int>,
        lockSet: Set<Int>, isScavengerDisabled: Boolean, scavengerTargetArrowId: Int?,
        twinA: Int, twinB: Int, finalizedWithTwoWay: List<Arrow>,
        hasStumps: Boolean, mask: BoardMask,
        finalSpecials: Ref.ObjectRef<Map<Cell, SpecialCell>>,
        initialRotatorDirs: Map<Cell, Direction>,
        occupancy: HashMap<Cell, Int>,
        arrow: Arrow
    ): Boolean {
        if (arrow.id in frostArrowIds) return false
        // A sequence member may start free only if it is the first id of the sequence. With an
        // empty sequence, no member qualifies.
        val isSeqOk = !(arrow.id in seqSet && (sequenceArrowIds.isEmpty() || arrow.id != sequenceArrowIds[0]))
        val isLockOk = arrow.id !in lockSet
        // While the scavenger is disabled, its target arrow cannot start free. Every other arrow
        // passes this check.
        val isScavOk = if (isScavengerDisabled) arrow.id != scavengerTargetArrowId else true
        if (!(isSeqOk && isLockOk && isScavOk)) return false

        fun rayClear(a: Arrow): Boolean {
            // Without stumps, the stored blocker sets are enough. A two-way arrow needs both its
            // head and tail blockers empty.
            if (!hasStumps) {
                return if (a.isTwoWay) a.blockers.isEmpty() && a.tailBlockers.isEmpty() else a.blockers.isEmpty()
            }
            // With stumps, rays are traced again against the current special cells and the initial
            // rotator directions. Each ray must exit the board, avoid the arrow's own path, and
            // enter no cell held by another arrow.
            val pathSet = a.path.toSet()
            val hr = a.computeRay(mask, specialCells = finalSpecials.element, usingTail = false, rotatorDirs = initialRotatorDirs)
            if (hr.status != RayStatus.EXIT || hr.allCells.any { it in pathSet }) return false
            if (hr.normalCells.any { occupancy[it].let { occ -> occ != null && occ != a.id } }) return false
            if (a.isTwoWay) {
                val tr = a.computeRay(mask, specialCells = finalSpecials.element, usingTail = true, rotatorDirs = initialRotatorDirs)
                if (tr.status != RayStatus.EXIT || tr.allCells.any { it in pathSet }) return false
                if (tr.normalCells.any { occupancy[it].let { occ -> occ != null && occ != a.id } }) return false
            }
            return true
        }

        if (!rayClear(arrow)) return false
        // Twins count as free only when both the arrow and its partner are unfrozen and have clear
        // rays.
        if (arrow.id == twinA || arrow.id == twinB) {
            val partnerId = if (arrow.id == twinA) twinB else twinA
            // A partner id that matches no arrow makes the twin not free.
            val partnerArrow = finalizedWithTwoWay.firstOrNull { it.id == partnerId } ?: return false
            if (partnerId in frostArrowIds) return false
            if (!rayClear(partnerArrow)) return false
        }
        return true
    }

    /** Select key + spread lock arrow targets across the removal order. */
    private fun selectKeyAndLockArrows(
        removalOrder: List<Int>,
        excludedIds: Set<Int>,
        arrows: List<Arrow>,
        targetLockCount: Int,
        rng: Random
    ): Pair<Int?, List<Int>> {
        val candidates = removalOrder.filter { it !in excludedIds }
        val n = candidates.size
        // At least one key plus targetLockCount locks must be available, or no key is chosen.
        if (n < targetLockCount + 1) return Pair(null, emptyList())

        val arrowMap = arrows.associateBy { it.id }

        // ── Key pool: indices [8%..35%] of n, capped so that at least
        // targetLockCount candidates remain after the key.
        val keyPoolMin = max(0, (n * 0.08f).toInt())
        // Example: n = 20 and targetLockCount = 3 give keyPoolMin 1 and keyPoolMax min(16, 7) = 7.
        val keyPoolMax = max(keyPoolMin, minOf(n - targetLockCount - 1, (n * 0.35f).toInt()))
        val keyPool    = (keyPoolMin..keyPoolMax).map { i -> Pair(i, candidates[i]) }

        // Prefer long arrows (≥3 cells) for the key.
        val preferredKeyPool = keyPool.filter { (_, id) -> (arrowMap[id]?.length ?: 0) >= 3 }
        val (keyIdx, keyId) = when {
            preferredKeyPool.isNotEmpty() -> preferredKeyPool[rng.nextInt(preferredKeyPool.size)]
            keyPool.isNotEmpty()          -> keyPool[rng.nextInt(keyPool.size)]
            else                          -> Pair(0, candidates[0])
        }

        val remaining = ((keyIdx + 1) until n).map { i -> Pair(i, candidates[i]) }
        // The key pick can leave fewer than targetLockCount later arrows, so this is checked again
        // here.
        if (remaining.size < targetLockCount) return Pair(null, emptyList())

        // ── Lock spread: divide the remaining sequence into targetLockCount equal
        //    segments in the same order they appear in removal, then pick one arrow
        //    per segment, so locks come from progressively later positions.
        // If that doesn't yield distinct locks, the fallbacks below are tried.
        val remSize = remaining.size
        val locks = mutableListOf<Int>()
        for (si in 0 until targetLockCount) {
            // Example: remSize = 12 and targetLockCount = 3 give segments 0..3, 4..7 and 8..11.
            val segStart = si       * remSize / targetLockCount
            val segEnd   = min((si + 1) * remSize / targetLockCount - 1, remSize - 1)
            // maxOf keeps every segment at least one element long.
            val seg = (segStart..maxOf(segEnd, segStart)).map { idx -> remaining[idx].second }
            locks.add(seg[rng.nextInt(seg.size)])
        }

        val locksDistinct = locks.distinct()
        // Repeated ids in the removal order can make picks collide or match the key.
        if (locksDistinct.size == targetLockCount && keyId !in locksDistinct) {
            return Pair(keyId, locksDistinct)
        }

        // Fallback: pick every (n / (k+1))-th arrow from remaining — still spread
        val fallback = (1..targetLockCount).map { i ->
            remaining[(i * remSize / (targetLockCount + 1)).coerceIn(0, remSize - 1)].second
        }.distinct()
        if (fallback.size == targetLockCount && keyId !in fallback) {
            return Pair(keyId, fallback)
        }

        // Last resort: last K unique remaining arrows
        val last = remaining.map { it.second }.filter { it != keyId }.distinct().takeLast(targetLockCount)
        if (last.size == targetLockCount) return Pair(keyId, last)

        return Pair(null, emptyList())
    }

}
