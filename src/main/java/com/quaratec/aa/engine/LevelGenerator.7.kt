package com.quaratec.aa.engine

import com.quaratec.aa.model.Arrow
import java.util.Random

class LevelGenerator {

    // -------------------------------------------------------------------------
    // Sequence selection
    // -------------------------------------------------------------------------

    /**
     * Selects [targetSize] arrows from [removalOrder] to form an ordered Sequence puzzle.
     *
     * Selection strategy: iterate through the removal order in positional bands, each
     * pick coming strictly after the previous one. Within each band, prefer longer arrows
     * (length of at least 3) and pick randomly among qualifying candidates.
     *
     * Returns an empty list if no [targetSize] distinct arrows could be selected.
     */
    private fun selectSequenceArrows(
        removalOrder: List<Int>,
        arrows: List<Arrow>,
        targetSize: Int,
        rng: Random
    ): List<Int> {
        val n = removalOrder.size
        // Fewer arrows than picks can never give targetSize distinct ids.
        if (n < targetSize) return emptyList()
        val arrowMap = arrows.associateBy { it.id }

        // Define non-overlapping fractional bands within the removal order.
        val segments: List<Pair<Float, Float>> = when (targetSize) {
            3    -> listOf(0.12f to 0.32f, 0.40f to 0.65f, 0.72f to 0.95f)
            4    -> listOf(0.10f to 0.28f, 0.32f to 0.50f, 0.55f to 0.75f, 0.80f to 0.96f)
            else -> listOf(
                0.10f to 0.25f, 0.28f to 0.45f, 0.48f to 0.65f,
                0.68f to 0.82f, 0.85f to 0.96f
            )
        }

        val selected = mutableListOf<Int>()
        // Tracks the removal-order index of the previous pick so the next pick
        // always comes strictly after it.
        var lastIdx = -1

        for ((startFrac, endFrac) in segments) {
            // Each band starts after the previous pick; n=20 with targetSize 3 gives slots 2 to 6
            // for the first band.
            val minI = maxOf(lastIdx + 1, (n * startFrac).toInt())
            val maxI = maxOf(minI, minOf(n - 1, (n * endFrac).toInt()))
            if (minI > maxI) break

            val candidates = (minI..maxI).map { i -> i to removalOrder[i] }
            // Ids with no Arrow count as length 0, so they are picked only when the band has no
            // arrow of length 3 or more.
            val preferred = candidates.filter { (arrowMap[it.second]?.length ?: 0) >= 3 }
            val chosen = if (preferred.isNotEmpty()) preferred[rng.nextInt(preferred.size)]
                         else candidates[rng.nextInt(candidates.size)]

            selected.add(chosen.second)
            lastIdx = chosen.first
        }

        // Any targetSize other than 3 or 4 gets five bands, so this passes only for 5 distinct
        // picks; other sizes fall through to the even spacing.
        if (selected.distinct().size == targetSize) return selected

        // Fallback: evenly spaced across the whole removal order.
        val fallback = (1..targetSize)
            .map { i -> removalOrder[(i * n / (targetSize + 1)).coerceIn(0, n - 1)] }
            .distinct()
        return if (fallback.size == targetSize) fallback else emptyList()
    }

    // -------------------------------------------------------------------------
    // Scavenger hunt selection
    // -------------------------------------------------------------------------

    /**
     * Selects a scavenger hunt: [targetClueCount] clue arrows plus one target arrow.
     *
     * All clue arrows come from earlier in the removal order than the target.
     *
     * Returns [(targetId, clueIds)], or [(null, emptyList())] if the removal order
     * is too short to form a valid hunt.
     */
    private fun selectScavengerHuntArrows(
        removalOrder: List<Int>,
        excludedIds: Set<Int>,
        arrows: List<Arrow>,
        targetClueCount: Int,
        rng: Random
    ): Pair<Int?, List<Int>> {
        // Indices below refer to this filtered list, not to removalOrder.
        val candidates = removalOrder.filter { it !in excludedIds }
        val n = candidates.size
        if (n < targetClueCount + 1) return null to emptyList()

        val map = arrows.associateBy { it.id }

        // Pick target from the middle-to-late portion of the removal order.
        val targetMinIdx = maxOf(targetClueCount, (n * 0.35f).toInt())
        val targetMaxIdx = maxOf(targetMinIdx, minOf(n - 1, (n * 0.85f).toInt()))
        val targetPool = (targetMinIdx..targetMaxIdx).map { i -> i to candidates[i] }
        val (targetIdx, targetId) = if (targetPool.isNotEmpty()) {
            val preferred = targetPool.filter { (map[it.second]?.length ?: 0) >= 3 }
            if (preferred.isNotEmpty()) preferred[rng.nextInt(preferred.size)]
            else targetPool[rng.nextInt(targetPool.size)]
        } else {
            (n - 1) to candidates[n - 1]
        }

        // All clue arrows must come from earlier in the removal order than the target.
        val eligibleClues = (0 until targetIdx).map { i -> i to candidates[i] }
        if (eligibleClues.size < targetClueCount) return null to emptyList()

        // Distribute clues across eligible slots for variety.
        val clueSize = eligibleClues.size
        val clues = mutableListOf<Int>()
        for (i in 0 until targetClueCount) {
            // Slices split the eligible clues into near-equal runs, one clue per run; clueSize 10
            // and 3 clues give slots 0-2, 3-5 and 6-9.
            val segStart = i * clueSize / targetClueCount
            val segEnd = ((i + 1) * clueSize / targetClueCount - 1)
                .coerceAtLeast(segStart).coerceAtMost(clueSize - 1)
            val slice = (segStart..segEnd).map { eligibleClues[it].second }
            val preferred = slice.filter { (map[it]?.length ?: 0) >= 3 }
            clues.add(if (preferred.isNotEmpty()) preferred[rng.nextInt(preferred.size)]
                      else slice[rng.nextInt(slice.size)])
        }

        // Duplicate ids in the removal order can make picks repeat or match the target, so both
        // are checked before accepting.
        if (clues.distinct().size != targetClueCount || clues.contains(targetId)) {
            // Fallback: evenly spaced across eligible clue slots.
            val fallback = (1..targetClueCount)
                .map { i -> eligibleClues[(i * clueSize / (targetClueCount + 1)).coerceIn(0, clueSize - 1)].second }
                .distinct()
            if (fallback.size == targetClueCount && !fallback.contains(targetId)) {
                return targetId to fallback
            }
            // Last resort: just take the first targetClueCount eligible IDs.
            val firstN = eligibleClues.map { it.second }.distinct().take(targetClueCount)
            if (firstN.size == targetClueCount && !firstN.contains(targetId)) {
                return targetId to firstN
            }
            return null to emptyList()
        }

        return targetId to clues
    }

    // -------------------------------------------------------------------------
    // Twin mode
    // -------------------------------------------------------------------------

    /**
     * Selects a pair of arrows that do not block each other.
     *
     * Requirements:
     *   - Neither arrow has the other in its blocker set.
     *   - Every blocker of either arrow appears in [removalOrder] before the later
     *     of the two — so both are free at that point.
     *
     * Returns null if no valid pair exists in [removalOrder].
     */
    fun selectTwinArrows(
        removalOrder: List<Int>,
        excludedIds: Set<Int>,
        arrows: List<Arrow>,
        rng: Random
    ): Pair<Int, Int>? {
        val eligible = removalOrder.filter { it !in excludedIds }
        if (eligible.size < 2) return null
        val map = arrows.associateBy { it.id }

        // Try candidate pairs in random order; return the first valid one found.
        val shuffled = eligible.shuffled(rng)
        for (i in shuffled.indices) {
            val aId = shuffled[i]
            // Ids with no matching Arrow are skipped rather than failing.
            val aArrow = map[aId] ?: continue
            for (j in i + 1 until shuffled.size) {
                val bId = shuffled[j]
                val bArrow = map[bId] ?: continue
                // Neither must block the other
                if (aArrow.blockers.contains(bId) || bArrow.blockers.contains(aId)) continue
                // Both must be free at the point in the removal order where the later one appears
                val maxIdx = maxOf(removalOrder.indexOf(aId), removalOrder.indexOf(bId))
                // The later arrow's own slot is excluded, and ids in excludedIds still count as
                // removed earlier.
                val earlier = removalOrder.subList(0, maxIdx).toSet()
                val aClear = aArrow.blockers.all { blkId -> blkId in earlier }
                val bClear = bArrow.blockers.all { blkId -> blkId in earlier }
                if (aClear && bClear) return aId to bId
            }
        }
        return null
    }

}
