package com.quaratec.aa.engine

import com.quaratec.aa.data.BossCatalogRepository
import com.quaratec.aa.model.Level
import com.quaratec.aa.model.RotatorStumpCell
import java.util.Random
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.max

object LevelGenerator {

    private const val BOSS_ATTEMPT_COUNT = 30
    private const val LEVEL4_MICRO_OPT_ATTEMPTS = 24
    private const val DYNAMO_MICRO_OPT_ATTEMPTS = 36

    // In-memory cache of generated boss levels keyed by their base seed.
    private val pregeneratedBossCache = ConcurrentHashMap<Long, Level>()

    /**
     * Generates a procedural level by trying several seeded attempts, scoring each
     * solvable candidate and returning the first one within tolerance, else the best
     * one found, else a fallback level.
     */
    fun generateProcedural(levelId: Int, allVariationsUnlocked: Boolean): Level {
        val isBoss = BossCatalogRepository.isBoss(levelId)
        val maskVersion = if (isBoss) BossCatalogRepository.maskVersionFor(levelId) else 0
        val baseSeed = hashSeed(levelId, 9, maskVersion)

        // Cached boss levels are only served when variations are locked. The key folds in the mask
        // version, so a changed version misses the cache and regenerates.
        if (isBoss && !allVariationsUnlocked) {
            pregeneratedBossCache[baseSeed]?.let { return it }
        }

        val tierConfig = getTierConfig(levelId)
        val maxAttemptIndex = when {
            isBoss -> BOSS_ATTEMPT_COUNT - 1
            levelId == 67 -> DYNAMO_MICRO_OPT_ATTEMPTS - 1
            levelId == 4 -> LEVEL4_MICRO_OPT_ATTEMPTS - 1
            tierConfig.maxCols >= 22 -> 11
            else -> 17
        }

        var best: Level? = null
        var bestPenalty = Float.MAX_VALUE

        for (attemptIndex in 0..maxAttemptIndex) {
            // Each attempt's seed is baseSeed plus its index, so the same levelId and mask version
            // always replay the same sequence of candidates.
            val attemptSeed = baseSeed + attemptIndex
            val random = Random(attemptSeed)
            val mask = selectMask(levelId, tierConfig, random)
            val candidate = attemptGeneration(levelId, attemptSeed, mask, tierConfig, random, allVariationsUnlocked)
                ?: continue

            val solve = LevelSolver.solve(candidate)
            val hasRotatorCell = candidate.specials.values.any { it is RotatorStumpCell }
            // A board with no initially free arrow is kept only when a rotator cell can unlock
            // play.
            if (!solve.isSolvable || (candidate.initialFreeCount < 1 && !hasRotatorCell)) continue

            val reserved = candidate.specials.size
            // Clamped to 1 so a mask fully taken by specials cannot divide by zero.
            val playable = max(1, mask.countPlayable() - reserved)
            val totalPathLength = candidate.arrows.sumOf { it.path.size }
            val coverage = totalPathLength.toFloat() / playable
            val arrowCount = max(1, candidate.arrows.size)
            val freeShare = candidate.initialFreeCount.toFloat() / arrowCount
            val shortCount = candidate.arrows.count { it.path.size <= 2 }
            val shortShare = shortCount.toFloat() / max(1, candidate.arrows.size)

            val longCount = candidate.arrows.count { it.path.size >= 15 }
            val longShare = longCount.toFloat() / max(1, candidate.arrows.size)
            val maxPathLen = candidate.arrows.maxOfOrNull { it.path.size } ?: 0
            val sortedLens = candidate.arrows.map { it.path.size }.sorted()
            // For even counts this takes the upper middle. Lengths [2,3,5,8] give 5.
            val medianPathLen = if (sortedLens.isEmpty()) 0.0f else sortedLens[sortedLens.size / 2].toFloat()
            val meanPathLen = totalPathLength.toFloat() / max(1, candidate.arrows.size)

            val coverageLow = max(0.0f, tierConfig.targetCoverage - coverage)
            // Coverage 0.85 gives (0.95 - 0.85) * 65 = 6.5.
            val coveragePenalty = if (!isBoss && coverage < 0.95f) (0.95f - coverage) * 65.0f else 0.0f
            val freePenalty = when {
                freeShare < tierConfig.minInitialFreeShare -> tierConfig.minInitialFreeShare - freeShare
                freeShare > tierConfig.maxInitialFreeShare -> freeShare - tierConfig.maxInitialFreeShare
                else -> 0.0f
            }
            val depthPenalty = when {
                solve.maxDepth < tierConfig.minMaxDepth -> (tierConfig.minMaxDepth - solve.maxDepth).toFloat()
                solve.maxDepth > tierConfig.maxMaxDepth -> (solve.maxDepth - tierConfig.maxMaxDepth).toFloat()
                else -> 0.0f
            }
            val shortPenalty = max(0.0f, shortShare - tierConfig.maxShortShare)
            // Non-boss only: a board whose longest arrow falls short of heroMinLen
            // eats a penalty proportional to the shortfall.
            val heroPenalty = if (!isBoss && tierConfig.heroMinLen > 0 && maxPathLen < tierConfig.heroMinLen) {
                (tierConfig.heroMinLen - maxPathLen).toFloat() / tierConfig.heroMinLen
            } else {
                0.0f
            }
            // Soft nudge towards the tier's target share of long (≥15-cell) arrows on larger boards.
            val longShareBias = if (!isBoss && playable >= 100 && tierConfig.targetLongShare > 0.0f) {
                // With a target of 0.10 and longShare 0.02, the undershoot is (0.10 - 0.04) - 0.02
                // = 0.04.
                val undershoot = max(0.0f, (tierConfig.targetLongShare - 0.04f) - longShare)
                val overshoot = max(0.0f, longShare - (tierConfig.targetLongShare + 0.05f))
                undershoot + 1.4f * overshoot
            } else 0.0f
            val medianPathPenalty = if (!isBoss && playable >= 90) {
                when {
                    medianPathLen < 4.0f -> 4.0f - medianPathLen
                    medianPathLen > 6.0f -> (medianPathLen - 6.0f) * 1.5f
                    else -> 0.0f
                }
            } else 0.0f
            val meanPathPenalty = if (!isBoss && playable >= 100 && meanPathLen > 7.2f) (meanPathLen - 7.2f) * 1.2f else 0.0f
            // The 50-point penalty is far above the 0.6 acceptance bar. A level-4 board whose
            // longest arrow is under 30 cells can only win as the best fallback candidate.
            val level4MicroPenalty = if (levelId == 4 && maxPathLen < 30) 50.0f else 0.0f

            val penalty = 35.0f * coverageLow +
                coveragePenalty +
                10.0f * freePenalty +
                0.45f * depthPenalty +
                14.0f * shortPenalty +
                14.0f * heroPenalty +
                18.0f * longShareBias +
                1.2f * medianPathPenalty +
                meanPathPenalty +
                level4MicroPenalty

            // The first candidate within 0.6 ends the search, and later attempts are never tried.
            if (penalty <= 0.6f) {
                if (isBoss && !allVariationsUnlocked) pregeneratedBossCache[baseSeed] = candidate
                return candidate
            }
            // The strict comparison keeps the earliest candidate when penalties tie.
            if (penalty < bestPenalty) {
                bestPenalty = penalty
                best = candidate
            }
        }

        val levelOut = best ?: fallbackLevel(levelId, baseSeed, allVariationsUnlocked)
        // The fallback level is never cached, so a later call with the same seed runs every
        // attempt again instead of reusing it.
        if (isBoss && !allVariationsUnlocked && best != null) pregeneratedBossCache[baseSeed] = levelOut
        return levelOut
    }

}
