/*
 * Builds seeded arrow-puzzle levels on a masked grid. Each arrow is blocked by the arrows whose
 * cells lie on its head ray. A tier config sets board size and scoring targets, and selectMask
 * picks the board shape. attemptGeneration then places special cells, grows arrows from sampled
 * heads while keeping the blocker graph acyclic, and assigns mechanic roles from the solver's
 * removal order. generateProcedural runs several attempts, each on its own Random seeded from
 * hashSeed plus the attempt index. It returns the first candidate whose penalty is within
 * tolerance, else the best candidate, else a fixed 6x6 layout. Boss results go into a shared
 * concurrent cache keyed by that seed.
 */
package com.quaratec.aa.engine

import com.quaratec.aa.data.BossCatalogRepository
import com.quaratec.aa.data.BossMaskRepository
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
import com.quaratec.aa.model.MirrorOrientation
import com.quaratec.aa.model.PortalCell
import com.quaratec.aa.model.PrismCell
import com.quaratec.aa.model.Ray
import com.quaratec.aa.model.RayStatus
import com.quaratec.aa.model.RotatorStumpCell
import com.quaratec.aa.model.SpecialCell
import com.quaratec.aa.model.calculateDifficulty
import com.quaratec.aa.model.getMechanicIntroForLevel
import com.quaratec.aa.model.getUnlockedVariations
import java.util.ArrayDeque
import java.util.Random
import java.util.concurrent.ConcurrentHashMap
import kotlin.collections.ArrayList
import kotlin.jvm.internal.Ref
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceAtMost

/**
 * The only mutable state is pregeneratedBossCache. Every entry point builds its own Random from a
 * seed, so concurrent calls do not share a random stream. The same level, flags and catalog data
 * replay the same attempts.
 */
object LevelGenerator {

    // Versioning for seed stability
    const val GENERATOR_VERSION = 9

    // Sequence introduction threshold
    const val SEQUENCE_START_LEVEL = 7

    // Key-and-Lock introduction
    const val KEY_LOCK_START_LEVEL = 13

    // Key-and-Lock quantity
    const val MIN_LOCK_COUNT = 2
    /**
     * calculateLockCount keeps its result in the same 2 to 5 range through literal bounds in
     * coerceIn rather than through these constants.
     */
    const val MAX_LOCK_COUNT = 5

    // Mirror introduction
    const val MIRROR_START_LEVEL = 31

    /**
     * calculateScavengerClueCount returns 0 below this level unless everything is unlocked, and
     * exactly 3 clues on this level itself.
     */
    const val SCAVENGER_START_LEVEL = 47

    // Mechanic introduction levels.
    const val FROST_START_LEVEL = 43
    const val FROST_REFREEZE_START_LEVEL = 999999
    const val FROST_REFREEZE_MOVES = 0
    const val FOG_START_LEVEL = 53
    const val PRISM_START_LEVEL = 57
    const val TWIN_START_LEVEL = 17
    const val DRAIN_START_LEVEL = 27
    const val TWO_HEADED_START_LEVEL = 23
    const val PORTAL_START_LEVEL = 61
    /**
     * generateProcedural and attemptGeneration also test levelId == 67 directly, which equals this
     * value. That level gets 36 attempts and must have a stump twist the solver needs. Level 43,
     * equal to FROST_START_LEVEL, is likewise tested directly for the frost ram rules.
     */
    const val ROTATOR_STUMP_START_LEVEL = 67

    // Unique shape schedule: level 5 gets shape 0, then levels follow a repeating
    // gap cycle up to 1250, with the gap nudged so no shape lands on a boss level.
    private val UNIQUE_SHAPE_SCHEDULE: Map<Int, Int> = buildMap {
        // Ten gaps that sum to 39, so one full cycle advances about 39 levels when no boss nudge
        // occurs. pos keeps counting after a nudge, so the cycle is never reset.
        val gaps = intArrayOf(4, 4, 3, 4, 5, 4, 3, 5, 4, 3)
        // Level 5 is put directly with index 0 and is not checked against the boss catalog.
        put(5, 0)
        var idx = 1
        var level = 5
        var pos = 0
        // The bound is checked before the gap is added, so the last entry can sit past 1250 by up
        // to one gap.
        while (level < 1250) {
            var gap = gaps[pos % gaps.size]
            pos++
            var candidate = level + gap
            // A boss at level+gap swaps the gap once: 4 becomes 3, and 3 or 5 become 4. For
            // example, from level 9 with gap 4, a boss at 13 moves the shape entry to 12.
            if (BossCatalogRepository.isBoss(candidate)) {
                gap = if (gap == 4) 3 else 4
                candidate = level + gap
            }
            // idx keeps growing across the whole schedule. getUniqueShapeName and selectMask
            // reduce it modulo UNIQUE_SHAPES.size, so index 11 maps back to diamond.
            put(candidate, idx)
            idx++
            level = candidate
        }
    }

    /**
     * Order matters: schedule indices select from this list by modulo, and selectMask matches
     * these exact strings to pick a BoardMask builder.
     */
    val UNIQUE_SHAPES = listOf(
        "diamond", "circle", "oval",
        "octagon", "hexagon", "pentagon", "decagon",
        "heart", "donut", "double_cross", "star"
    )

    // =========================================================================
    // BOSS PRE-GENERATION
    // =========================================================================

    private val pregeneratedBossCache = ConcurrentHashMap<Long, Level>()

    /**
     * Empties the boss cache. Entries are keyed by hashSeed(level, version, maskVersion) and are
     * otherwise only added, never evicted. The next request for a boss regenerates it from
     * scratch.
     */
    fun clearPregeneratedCache() {
        pregeneratedBossCache.clear()
    }

    /**
     * Returns at once for non-boss levels and when everything is unlocked, since unlocked
     * generation neither reads nor writes the cache. The key matches the baseSeed
     * generateProcedural computes, so a later generate call finds the stored level immediately.
     */
    fun pregenerateBoss(levelId: Int, allVariationsUnlocked: Boolean = false) {
        if (!BossCatalogRepository.isBoss(levelId) || allVariationsUnlocked) return
        val maskVersion = BossCatalogRepository.maskVersionFor(levelId)
        val cacheKey = hashSeed(levelId, GENERATOR_VERSION, maskVersion)
        if (pregeneratedBossCache.containsKey(cacheKey)) return
        // generateProcedural already stores a non-fallback boss result under this same key. The
        // explicit put here also stores a fallback level, which generateProcedural itself would
        // not cache.
        val level = generateProcedural(levelId, false)
        pregeneratedBossCache[cacheKey] = level
    }

    /**
     * Returns the catalog entry's id, or null when bossFor returns null for this level.
     */
    fun getBossShapeName(levelId: Int): String? {
        return BossCatalogRepository.bossFor(levelId)?.id
    }

    // =========================================================================
    // UNIQUE SHAPES
    // =========================================================================

    fun isUniqueShapeLevel(levelId: Int): Boolean {
        return UNIQUE_SHAPE_SCHEDULE.containsKey(levelId)
    }

    /**
     * Wraps the schedule index, so a level with schedule index 13 gets UNIQUE_SHAPES[13 % 11] =
     * oval. Returns null for any level not in the schedule.
     */
    fun getUniqueShapeName(levelId: Int): String? {
        val idx = UNIQUE_SHAPE_SCHEDULE[levelId]
        return if (idx != null) UNIQUE_SHAPES[idx % UNIQUE_SHAPES.size] else null
    }

    // =========================================================================
    // VARIATION SELECTION
    // =========================================================================

    fun determineVariations(levelId: Int, rng: Random, allVariationsUnlocked: Boolean = false): LevelVariations {
        // With the new ramp flag on, the ramp plan decides every level, including bosses and
        // levels 1 to 9, and may supply extra arrow and cell variations. The legacy branches below
        // always leave the extras as NONE.
        if (FeatureFlags.newRampLevels1To40Enabled) {
            val plan = RampSchedule.planForLevel(levelId, rng)
            return LevelVariations(
                plan.primaryArrow,
                plan.primaryCell,
                plan.extraArrow,
                plan.extraCell,
            )
        }
        // Checked before the boss test, so any level in 1..9 returns no mechanics first. Unlocking
        // everything skips this early exit.
        if (levelId in 1..9 && !allVariationsUnlocked) {
            return LevelVariations(
                ArrowVariation.NONE,
                CellVariation.NONE,
            )
        }

        // Boss levels return before any rng draw, so the caller's Random stream is left untouched
        // by this call.
        if (BossCatalogRepository.isBoss(levelId)) {
            // Level 10 (first boss): no variation mechanics
            // Later bosses: SEQUENCE
            return if (levelId == 10) {
                LevelVariations(ArrowVariation.NONE, CellVariation.NONE)
            } else {
                LevelVariations(ArrowVariation.SEQUENCE, CellVariation.NONE)
            }
        }

        // When a list is empty, the && short-circuits and the nextInt draw is skipped. Every later
        // draw on the same rng then shifts by one.
        val (unlockedArrows, unlockedCells) = getUnlockedVariations(levelId, allVariationsUnlocked)

        // nextInt(10) < 6 gives a 60% chance of an arrow mechanic. shuffled(rng).first() then
        // picks one uniformly, but it consumes rng for a full shuffle of the list.
        val arrowVariation = if (unlockedArrows.isNotEmpty() && rng.nextInt(10) < 6) {
            unlockedArrows.shuffled(rng).first()
        } else ArrowVariation.NONE

        // nextInt(5) < 3 also gives a 60% chance. It is drawn after the arrow choice, so both
        // results depend on draw order.
        val cellVariation = if (unlockedCells.isNotEmpty() && rng.nextInt(5) < 3) {
            unlockedCells.shuffled(rng).first()
        } else CellVariation.NONE

        return LevelVariations(arrowVariation, cellVariation)
    }

    /**
     * Returns how many arrows form the ordered sequence. attemptGeneration only calls it when the
     * plan contains SEQUENCE and only selects when there are at least size + 2 arrows. Bosses
     * other than level 10 ask for 5 once they have 8 arrows.
     */
    fun calculateSequenceSize(levelId: Int, totalArrows: Int, allUnlocked: Boolean = false): Int =
        if (BossCatalogRepository.isBoss(levelId)) {
            // Level 10 (first boss): classic mode, no sequences.
            // Later bosses: SEQUENCE.
            if (levelId == 10 || totalArrows < 8) 0 else 5
        } else {
            when {
                // Branch order matters. Levels 7 and 8 get 3 whatever their arrow count, so an
                // attempt on level 7 with only 4 arrows fails the size + 2 test and is then
                // rejected for having fewer than 3 sequence arrows.
                levelId < SEQUENCE_START_LEVEL && !allUnlocked -> 0
                levelId == 7 || levelId == 8 -> 3
                // Examples: 20 arrows give 4, 10 give 3, 30 give 5, and fewer than 6 give 0, which
                // turns off sequence selection.
                totalArrows < 24 && totalArrows >= 14 -> 4
                totalArrows < 24 && totalArrows >= 6 -> 3
                totalArrows >= 24 -> 5
                else -> 0
            }
        }

    /**
     * The result is the smaller of an area cap and an arrow cap. A 20x20 board (area 400) caps at
     * 4 by area, and 7 arrows give 7 - 4 = 3, so 3 locks. The caller also needs at least locks + 4
     * arrows.
     */
    fun calculateLockCount(levelId: Int, cols: Int, rows: Int, totalArrows: Int, allUnlocked: Boolean = false): Int {
        if (levelId < KEY_LOCK_START_LEVEL && !allUnlocked) return 0
        if (levelId == KEY_LOCK_START_LEVEL) return 2
        val area = cols * rows
        val maxByArea = if (area >= 450 || (cols >= 22 && rows >= 28)) 5 else
            when { area >= 320 -> 4; area >= 180 -> 3; else -> 2 }
        // coerceIn lifts tiny counts: with 5 arrows, 5 - 4 = 1 becomes 2, and any count above 9
        // arrows is capped at 5.
        val maxByArrows = (totalArrows - 4).coerceIn(2, 5)
        return minOf(maxByArea, maxByArrows)
    }

    /**
     * Uses the same area caps as calculateLockCount, but the arrow cap subtracts 3. Example: 10
     * arrows on a 14x14 board (area 196) give min(3, 7 clamped to 5) = 3 clues.
     */
    fun calculateScavengerClueCount(
        levelId: Int,
        cols: Int,
        rows: Int,
        totalArrows: Int,
        allUnlocked: Boolean = false,
    ): Int {
        if (levelId < SCAVENGER_START_LEVEL && !allUnlocked) return 0
        if (levelId == SCAVENGER_START_LEVEL) return 3
        val area = cols * rows
        val maxByArea = if (area >= 450 || (cols >= 22 && rows >= 28)) 5 else
            when { area >= 320 -> 4; area >= 180 -> 3; else -> 2 }
        val maxByArrows = (totalArrows - 3).coerceIn(2, 5)
        return minOf(maxByArea, maxByArrows)
    }

    // =========================================================================
    // SEED GENERATION
    // =========================================================================

    fun hashSeed(levelId: Int, version: Int = GENERATOR_VERSION, maskVersion: Int = 0): Long {
        // Polynomial hash with multiplier 31 over the inputs. Long multiplication wraps silently
        // on overflow, and the result stays deterministic for the same inputs.
        var h = 1125899906842597L
        h = 31L * h + levelId.toLong()
        h = 31L * h + version.toLong()
        // maskVersion 0 is skipped rather than mixed in. Non-boss seeds, and bosses with mask
        // version 0, therefore equal hashSeed(levelId, version).
        if (maskVersion > 0) h = 31L * h + maskVersion.toLong()
        // Clearing the sign bit keeps the seed non-negative. It serves both as the Random seed and
        // as the boss cache key.
        return h and 0x7FFF_FFFF_FFFF_FFFFL
    }

    // =========================================================================
    // TIER CONFIGURATION
    // =========================================================================

    fun getTierConfig(levelId: Int): TierConfig = when {
        // With the new ramp enabled, RampSchedule provides every tier, so the hand-written table
        // below only applies when the flag is off.
        FeatureFlags.newRampLevels1To40Enabled -> RampSchedule.getTierConfig(levelId)
        // Bosses take their config from RampSchedule whether or not the flag is set.
        BossCatalogRepository.isBoss(levelId) -> RampSchedule.getTierConfig(levelId)
        // Fixed configs cover levels 1 to 9 and levels 11, 21, 31 and so on up to 81. Every other
        // non-boss level falls through to the size formula in else.
        levelId == 1 -> TierConfig(
            tier = 1, maxCols = 6, maxRows = 6,
            minLen = 2, maxLen = 4,
            targetCoverage = 0.78f, minInitialFreeShare = 0.25f, maxInitialFreeShare = 1.0f,
            minInitialFreeCount = 2, minMaxDepth = 1, maxMaxDepth = 4,
            turnProbability = 0.3f, isolationReject = 0.15f, maxShortShare = 1.0f,
        )
        levelId == 2 -> TierConfig(
            tier = 1, maxCols = 6, maxRows = 6,
            minLen = 2, maxLen = 4,
            targetCoverage = 0.78f, minInitialFreeShare = 0.20f, maxInitialFreeShare = 0.7f,
            minInitialFreeCount = 2, minMaxDepth = 2, maxMaxDepth = 5,
            turnProbability = 0.35f, isolationReject = 0.2f, maxShortShare = 0.8f,
        )
        levelId in 3..4 -> TierConfig(
            tier = 1, maxCols = 7, maxRows = 7,
            minLen = 2, maxLen = 4,
            targetCoverage = 0.78f, minInitialFreeShare = 0.18f, maxInitialFreeShare = 0.6f,
            minInitialFreeCount = 2, minMaxDepth = 2, maxMaxDepth = 6,
            turnProbability = 0.4f, isolationReject = 0.2f, maxShortShare = 0.7f,
        )
        levelId in 5..6 -> TierConfig(
            tier = 1, maxCols = 8, maxRows = 8,
            minLen = 2, maxLen = 5,
            targetCoverage = 0.78f, minInitialFreeShare = 0.16f, maxInitialFreeShare = 0.6f,
            minInitialFreeCount = 2, minMaxDepth = 2, maxMaxDepth = 7,
            turnProbability = 0.4f, isolationReject = 0.2f, maxShortShare = 0.7f,
        )
        levelId in 7..8 -> TierConfig(
            tier = 2, maxCols = 9, maxRows = 9,
            minLen = 2, maxLen = 5,
            targetCoverage = 0.78f, minInitialFreeShare = 0.15f, maxInitialFreeShare = 0.6f,
            minInitialFreeCount = 2, minMaxDepth = 2, maxMaxDepth = 8,
            turnProbability = 0.42f, isolationReject = 0.2f, maxShortShare = 0.6f,
        )
        levelId == 9 -> TierConfig(
            tier = 2, maxCols = 10, maxRows = 10,
            minLen = 2, maxLen = 6,
            targetCoverage = 0.80f, minInitialFreeShare = 0.12f, maxInitialFreeShare = 0.5f,
            minInitialFreeCount = 2, minMaxDepth = 3, maxMaxDepth = 10,
            turnProbability = 0.45f, isolationReject = 0.25f, maxShortShare = 0.5f,
        )
        levelId == 11 -> TierConfig(
            tier = 2, maxCols = 10, maxRows = 10,
            minLen = 2, maxLen = 5,
            targetCoverage = 0.78f, minInitialFreeShare = 0.15f, maxInitialFreeShare = 0.6f,
            minInitialFreeCount = 2, minMaxDepth = 2, maxMaxDepth = 8,
            turnProbability = 0.4f, isolationReject = 0.2f, maxShortShare = 0.6f,
        )
        levelId == 21 -> TierConfig(
            tier = 2, maxCols = 12, maxRows = 12,
            minLen = 2, maxLen = 6,
            targetCoverage = 0.78f, minInitialFreeShare = 0.12f, maxInitialFreeShare = 0.5f,
            minInitialFreeCount = 2, minMaxDepth = 3, maxMaxDepth = 10,
            turnProbability = 0.42f, isolationReject = 0.2f, maxShortShare = 0.5f,
        )
        levelId == 31 || levelId == 41 -> TierConfig(
            tier = 2, maxCols = 14, maxRows = 14,
            minLen = 2, maxLen = 7,
            targetCoverage = 0.80f, minInitialFreeShare = 0.10f, maxInitialFreeShare = 0.45f,
            minInitialFreeCount = 2, minMaxDepth = 3, maxMaxDepth = 12,
            turnProbability = 0.45f, isolationReject = 0.25f, maxShortShare = 0.45f,
        )
        levelId == 51 || levelId == 61 || levelId == 71 -> TierConfig(
            tier = 3, maxCols = 16, maxRows = 16,
            minLen = 2, maxLen = 8,
            targetCoverage = 0.80f, minInitialFreeShare = 0.08f, maxInitialFreeShare = 0.40f,
            minInitialFreeCount = 2, minMaxDepth = 4, maxMaxDepth = 14,
            turnProbability = 0.48f, isolationReject = 0.25f, maxShortShare = 0.40f,
        )
        levelId == 81 -> TierConfig(
            tier = 3, maxCols = 18, maxRows = 18,
            minLen = 2, maxLen = 9,
            targetCoverage = 0.80f, minInitialFreeShare = 0.08f, maxInitialFreeShare = 0.35f,
            minInitialFreeCount = 3, minMaxDepth = 4, maxMaxDepth = 14,
            turnProbability = 0.50f, isolationReject = 0.30f, maxShortShare = 0.35f,
        )
        else -> {
            // Board grows with the level's position within its group of ten,
            // plus a small deterministic per-level jitter.
            val posInGroup = levelId % 10
            // posInGroup 1 gives t = 0 and 9 gives t = 1. Levels ending in 0 give (0 - 1) / 8,
            // which the clamp lifts to 0.
            val t = ((posInGroup - 1).toFloat() / 8f).coerceIn(0f, 1f)
            // At t = 0 the base board is 20 by 20, and at t = 1 it is 26 by 34, before jitter.
            var cols = 20 + (t * 6).toInt()
            var rows = 20 + (t * 14).toInt()
            // The multiplier spreads consecutive level numbers into unrelated values. The mask
            // keeps the value non-negative before the modulo steps.
            val variance = (levelId * 7919) and 0x7FFFFFFF
            // dc is -1, 0 or 1, and dr is -2 to 2. Level 15: t = 0.5 gives 23 by 27. variance
            // 118785 % 3 = 0 gives dc = -1, and 39595 % 5 = 0 gives dr = -2, for a 22 by 25 board
            // with max arrow length 16.
            val dc = (variance % 3).toInt() - 1
            val dr = ((variance / 3) % 5).toInt() - 2
            cols = (cols + dc).coerceIn(20, 26)
            rows = (rows + dr).coerceIn(20, 34)
            val maxLength = when {
                // Boards at least 24 columns wide allow arrows up to 18 cells and count as tier 4.
                // All other formula boards are tier 3.
                cols >= 24 -> 18
                cols >= 20 -> 16
                else -> 14
            }
            TierConfig(
                tier = if (cols >= 24) 4 else 3,
                maxCols = cols, maxRows = rows,
                minLen = 2, maxLen = maxLength,
                targetCoverage = 0.82f, minInitialFreeShare = 0.06f, maxInitialFreeShare = 0.3f,
                minInitialFreeCount = 3, minMaxDepth = 5, maxMaxDepth = 16,
                turnProbability = 0.54f, isolationReject = 0.35f, maxShortShare = 0.3f,
            )
        }
    }

    // =========================================================================
    // MASK SELECTION
    // =========================================================================

    private fun selectMask(levelId: Int, config: TierConfig, rng: Random): BoardMask {
        val cols = config.maxCols
        val rows = config.maxRows

        // Bosses use the stored mask from the repository. Its dimensions can differ from the tier
        // config, which is why later code reads cols and rows from the mask.
        if (BossCatalogRepository.isBoss(levelId)) {
            return BossMaskRepository.loadMask(levelId)
        }

        // Levels 1-9 and mechanic-introduction levels always use a plain rectangle.
        if (levelId in 1..9 || getMechanicIntroForLevel(levelId) != null) {
            // Even levels get a square board using the smaller dimension, and odd levels get the
            // full rectangle. A 22 by 25 tier gives 22x22 on even levels and 22x25 on odd ones.
            return if (levelId % 2 == 0) BoardMask.rectangle(minOf(cols, rows), minOf(cols, rows))
            else                        BoardMask.rectangle(cols, rows)
        }

        val shapeIdx = UNIQUE_SHAPE_SCHEDULE[levelId]
        // A scheduled shape is only used when the tier board is at least 8 on each side and has 64
        // cells or more, so small tiers keep rectangles.
        val isUniqueShape = shapeIdx != null && minOf(cols, rows) >= 8 && (cols * rows) >= 64

        if (isUniqueShape) {
            val shapeName = UNIQUE_SHAPES[shapeIdx!! % UNIQUE_SHAPES.size]
            val shapeMask = when (shapeName) {
                "diamond"      -> BoardMask.diamond(cols, rows)
                "circle"       -> BoardMask.circle(cols, rows)
                "oval"         -> BoardMask.ellipse(cols, rows)
                "octagon"      -> BoardMask.octagon(cols, rows)
                "hexagon"      -> BoardMask.hexagon(cols, rows)
                "pentagon"     -> BoardMask.pentagon(cols, rows)
                "decagon"      -> BoardMask.decagon(cols, rows)
                "heart"        -> BoardMask.heart(cols, rows)
                "donut"        -> BoardMask.donut(cols, rows)
                "double_cross" -> BoardMask.doubleCross(cols, rows)
                "star"         -> BoardMask.star(cols, rows)
                else           -> BoardMask.diamond(cols, rows)
            }
            // A shape that fails validation or leaves fewer than 32 playable cells falls through
            // to the same even/odd rectangle rule.
            if (shapeMask.validate() && shapeMask.countPlayable() >= 32) return shapeMask
        }

        return if (levelId % 2 == 0) BoardMask.rectangle(minOf(cols, rows), minOf(cols, rows))
        else                        BoardMask.rectangle(cols, rows)
    }

    // =========================================================================
    // PREVIEW METADATA
    // =========================================================================

    fun previewMetadata(levelId: Int): LevelPreviewMetadata {
        // A frozen level answers from its stored data. If no frozen copy exists, the seeded path
        // below runs even with the flag on.
        if (FeatureFlags.newRampLevels1To40Enabled && levelId in 1..40) {
            FrozenLevelsRepository.getFrozenLevel(levelId)?.let {
                return LevelPreviewMetadata(
                    levelId,
                    it.cols,
                    it.rows,
                    it.activeArrowVariations,
                    it.activeCellVariations,
                )
            }
        }
        // Same seed as generateProcedural's attempt 0, so the preview reproduces that attempt's
        // mask and variation draw. It differs only when the returned level came from a later
        // attempt or from unlocked generation, since allVariationsUnlocked is left false here.
        val maskVersion = if (BossCatalogRepository.isBoss(levelId)) BossCatalogRepository.maskVersionFor(levelId) else 0
        val seed = hashSeed(levelId, GENERATOR_VERSION, maskVersion)
        val rng = Random(seed)
        val config = getTierConfig(levelId)
        // selectMask runs before the plan is drawn on the same rng. Reordering these calls changes
        // the plan that is drawn.
        val mask = selectMask(levelId, config, rng)
        // Builds the same kind of set-based plan as attemptGeneration, dropping NONE so previews
        // list only real mechanics.
        val plan = if (FeatureFlags.newRampLevels1To40Enabled) {
            RampSchedule.planForLevel(levelId, rng)
        } else {
            val vars = determineVariations(levelId, rng)
            LevelMechanicPlan(
                listOf(vars.arrowVar, vars.extraArrowVar)
                    .filter { it != ArrowVariation.NONE }.toSet(),
                listOf(vars.cellVar, vars.extraCellVar)
                    .filter { it != CellVariation.NONE }.toSet()
            )
        }
        // Dimensions come from the mask, not the tier config, so boss masks report their own size.
        return LevelPreviewMetadata(
            levelId,
            mask.cols,
            mask.rows,
            plan.arrowVariations.toList(),
            plan.cellVariations.toList(),
        )
    }

    // =========================================================================
    // GENERATION
    // =========================================================================

    fun generate(levelId: Int, allVariationsUnlocked: Boolean = false): Level {
        // Levels 1-40 prefer their frozen copy when the new ramp is enabled.
        if (FeatureFlags.newRampLevels1To40Enabled && levelId in 1..40) {
            // A frozen copy returns immediately. When it is missing, generation falls through to
            // the procedural path, which is not cached for non-boss levels.
            FrozenLevelsRepository.getFrozenLevel(levelId)?.let { return it }
        }
        return generateProcedural(levelId, allVariationsUnlocked)
    }

    /**
     * The attempt loop runs indices 0 to count - 1, so bosses get 30 tries, level 4 gets 24 and
     * level 67 gets 36.
     */
    private const val BOSS_ATTEMPT_COUNT = 30
    private const val LEVEL4_MICRO_OPT_ATTEMPTS = 24
    private const val DYNAMO_MICRO_OPT_ATTEMPTS = 36

    /**
     * Generates a procedural level by trying several seeded attempts, scoring each
     * solvable candidate and returning the first one within tolerance, else the best
     * one found, else a fallback level.
     */
    fun generateProcedural(levelId: Int, allVariationsUnlocked: Boolean): Level {
        val isBoss = BossCatalogRepository.isBoss(levelId)
        val maskVersion = if (isBoss) BossCatalogRepository.maskVersionFor(levelId) else 0
        // The literal 9 equals GENERATOR_VERSION, so this baseSeed is the same key that
        // pregenerateBoss stores under.
        val baseSeed = hashSeed(levelId, 9, maskVersion)

        // Unlocked runs bypass the cache for both reads and writes, because their variation
        // choices differ from the cached level's.
        if (isBoss && !allVariationsUnlocked) {
            pregeneratedBossCache[baseSeed]?.let { return it }
        }

        val tierConfig = getTierConfig(levelId)
        // Ordinary tiers get 18 attempts (indices 0 to 17). Boards 22 or more columns wide get 12
        // (indices 0 to 11).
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
            // Seeds are consecutive from baseSeed, so attempt k always replays the same stream. A
            // fresh Random per attempt keeps it independent of how many values earlier attempts
            // consumed.
            val attemptSeed = baseSeed + attemptIndex
            val random = Random(attemptSeed)
            val mask = selectMask(levelId, tierConfig, random)
            // A null result means the attempt failed a structural check. It is skipped without
            // scoring and does not count toward the best candidate.
            val candidate = attemptGeneration(levelId, attemptSeed, mask, tierConfig, random, allVariationsUnlocked)
                ?: continue

            // Re-solves the finished level. A candidate must be solvable and have at least one
            // initially free arrow, unless it contains a rotator stump.
            val solve = LevelSolver.solve(candidate)
            val hasRotatorCell = candidate.specials.values.any { it is RotatorStumpCell }
            if (!solve.isSolvable || (candidate.initialFreeCount < 1 && !hasRotatorCell)) continue

            // Special cells are removed from the coverage denominator. max(1, …) avoids division
            // by zero when specials fill the mask.
            val reserved = candidate.specials.size
            val playable = max(1, mask.countPlayable() - reserved)
            val totalPathLength = candidate.arrows.sumOf { it.path.size }
            // Example: 380 path cells on 400 playable cells give coverage 0.95, so coveragePenalty
            // is 0 for non-boss levels.
            val coverage = totalPathLength.toFloat() / playable
            val arrowCount = max(1, candidate.arrows.size)
            val freeShare = candidate.initialFreeCount.toFloat() / arrowCount
            val shortCount = candidate.arrows.count { it.path.size <= 2 }
            // Arrows of at most 2 cells count as short. Long arrows, counted just below, have 15
            // cells or more.
            val shortShare = shortCount.toFloat() / max(1, candidate.arrows.size)

            val longCount = candidate.arrows.count { it.path.size >= 15 }
            val longShare = longCount.toFloat() / max(1, candidate.arrows.size)
            val maxPathLen = candidate.arrows.maxOfOrNull { it.path.size } ?: 0
            val sortedLens = candidate.arrows.map { it.path.size }.sorted()
            // Upper median: for lengths [2, 3, 5, 8], index 4 / 2 = 2 picks 5.
            val medianPathLen = if (sortedLens.isEmpty()) 0.0f else sortedLens[sortedLens.size / 2].toFloat()
            val meanPathLen = totalPathLength.toFloat() / max(1, candidate.arrows.size)

            // Only the shortfall below the tier target counts here, and overshoot costs nothing.
            // It is weighted by 35 in the total.
            val coverageLow = max(0.0f, tierConfig.targetCoverage - coverage)
            // Non-boss boards pay extra below 95% coverage. At 0.90 this adds 0.05 * 65 = 3.25,
            // far above the 0.6 acceptance line, so non-boss levels must be nearly full to return
            // early.
            val coveragePenalty = if (!isBoss && coverage < 0.95f) (0.95f - coverage) * 65.0f else 0.0f
            // Distance outside the tier's initially-free band. A share of 0.5 against a max of 0.3
            // gives 0.2, which the weight of 10 turns into 2.0.
            val freePenalty = when {
                freeShare < tierConfig.minInitialFreeShare -> tierConfig.minInitialFreeShare - freeShare
                freeShare > tierConfig.maxInitialFreeShare -> freeShare - tierConfig.maxInitialFreeShare
                else -> 0.0f
            }
            // Each step of solver depth outside the tier's min/max band costs 0.45 after
            // weighting.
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
                // The band tolerates 4 points under and 5 points over the target. Target 0.2 with
                // longShare 0.1 gives an undershoot of 0.06, times 18 in the total, for 1.08.
                // Overshoot weighs 1.4 times as much.
                val undershoot = max(0.0f, (tierConfig.targetLongShare - 0.04f) - longShare)
                val overshoot = max(0.0f, longShare - (tierConfig.targetLongShare + 0.05f))
                undershoot + 1.4f * overshoot
            } else 0.0f
            // A median outside 4 to 6 cells is penalised, with long medians 1.5 times as steeply.
            // A median of 8 gives 3.0, times 1.2 = 3.6.
            val medianPathPenalty = if (!isBoss && playable >= 90) {
                when {
                    medianPathLen < 4.0f -> 4.0f - medianPathLen
                    medianPathLen > 6.0f -> (medianPathLen - 6.0f) * 1.5f
                    else -> 0.0f
                }
            } else 0.0f
            // A mean above 7.2 cells costs 1.2 per extra cell, so a mean of 9.2 adds 2.4.
            val meanPathPenalty = if (!isBoss && playable >= 100 && meanPathLen > 7.2f) (meanPathLen - 7.2f) * 1.2f else 0.0f
            // Level 4 is pushed toward an arrow of at least 30 cells. Without one, 50 is added, so
            // such a layout can only be returned as best when no attempt reaches 30.
            val level4MicroPenalty = if (levelId == 4 && maxPathLen < 30) 50.0f else 0.0f

            // Weighted sum of all terms. A 10% coverage shortfall below the tier target alone
            // costs 3.5, which makes coverage the dominant factor.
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

            // 0.6 is the acceptance tolerance. The first candidate at or under it wins without
            // trying later seeds.
            if (penalty <= 0.6f) {
                // Only boss results from locked progression are cached, under the same key as the
                // lookup at the top.
                if (isBoss && !allVariationsUnlocked) pregeneratedBossCache[baseSeed] = candidate
                return candidate
            }
            // Strict less-than keeps the earliest attempt among candidates with equal penalty.
            if (penalty < bestPenalty) {
                bestPenalty = penalty
                best = candidate
            }
        }

        // best is null only when every attempt returned null or failed the solvability check. The
        // fixed 6x6 layout is then returned and is never cached here.
        val levelOut = best ?: fallbackLevel(levelId, baseSeed, allVariationsUnlocked)
        if (isBoss && !allVariationsUnlocked && best != null) pregeneratedBossCache[baseSeed] = levelOut
        return levelOut
    }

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
        // NONE returns before filtering, so no rng value is consumed for it.
        if (cellVariation == CellVariation.NONE) return emptyMap()

        // Eligible cells lie at least 2 cells inside the mask's bounding box and have all 8
        // neighbours playable, so a special never borders a hole or edge. On a 6x6 board only
        // columns and rows 2 and 3 qualify.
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
        // Small or heavily shaped boards can leave no eligible cell. An empty map then makes
        // attemptGeneration reject the attempt whenever mirror, portal or prism was wanted.
        if (eligibleCells.isEmpty()) return emptyMap()

        val result = mutableMapOf<Cell, SpecialCell>()
        // boardSize uses the bounding box rather than the playable count, so a shaped mask gets
        // the count of its full rectangle.
        val boardSize = mask.cols * mask.rows

        when (cellVariation) {
            CellVariation.MIRROR -> {
                // The count is a ceiling, not a guarantee. Candidates within Chebyshev distance 1
                // of any special are skipped, so a crowded eligible set may yield fewer mirrors.
                val count =
                    when {
                        boardSize >= 450 -> 5
                        boardSize >= 320 -> 4
                        boardSize >= 180 -> 3
                        else -> 2
                    }
                val shuffled = eligibleCells.shuffled(rng)
                for (target in shuffled) {
                    if (result.size >= count) break
                    // Rebuilt each iteration so that mirrors placed earlier in this loop also keep
                    // their neighbours clear.
                    val occupied = result.keys + existingSpecials.keys
                    val tooClose = occupied.any { other ->
                        maxOf(abs(target.col - other.col), abs(target.row - other.row)) <= 1
                    }
                    if (!tooClose) {
                        // One nextBoolean is drawn per placed mirror, so rng use depends on how
                        // many placements succeed.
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
                // Pairs are tried in shuffled order with i < j, and the first pair meeting every
                // rule wins. In the worst case this is quadratic in the number of eligible cells.
                outer@ for (i in shuffled.indices) {
                    if (placed) break
                    val entry = shuffled[i]
                    // Taken once per entry. Nothing is placed until a pair is found, so it holds
                    // only specials from earlier variations.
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
                        // With (3,3) as entry: (5,5) is accepted at Manhattan 4, (4,5) is rejected
                        // at 3, and (3,8) is rejected for sharing a column.
                        if (chebyshev <= 1) continue
                        if (manhattan < 4) continue // too short
                        // Entry and exit must differ in both column and row.
                        val sameCol = entry.col == exit.col
                        val sameRow = entry.row == exit.row
                        if (sameCol || sameRow) continue
                        // Each end stores the other as its link, and both carry id 1. This allows
                        // only one pair per board.
                        result[entry] = PortalCell(entry, 1, exit)
                        result[exit] = PortalCell(exit, 1, entry)
                        placed = true
                        break@outer
                    }
                }
                // The fallback drops the special-adjacency, Chebyshev and row/column rules. It
                // keeps only a Manhattan distance of at least 3 between the two ends.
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
                // Same size thresholds and spacing as mirrors. Each prism gets its own id from 1
                // upward, while a portal pair shares a single id.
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
                    if (result.size >= groupCount) break
                    val occupied = result.keys + existingSpecials.keys
                    val tooClose = occupied.any { other ->
                        maxOf(abs(target.col - other.col), abs(target.row - other.row)) <= 1
                    }
                    if (!tooClose) {
                        result[target] = PrismCell(target, id = nextGroupId++)
                    }
                }
            }
            // FOG places no special cells.
            CellVariation.FOG -> {}
            // Both delegate to RampSchedule with the current specials, without the isIntro
            // argument that attemptGeneration passes.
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
        // With the new ramp on, drains are placed explicitly by attemptGeneration, so the input
        // map is returned unchanged.
        if (FeatureFlags.newRampLevels1To40Enabled) return specials

        // Drain cells are not introduced until level 27
        if (levelId < 27) return specials
        
        val result = specials.toMutableMap()
        // Boards under 10 cells in either dimension get no drain. Like the other early exits, this
        // returns the caller's own map instance.
        if (mask.cols < 10 || mask.rows < 10) return specials
        
        // Only some boards get a drain
        val drainChance = 0.40f
        // nextFloat is drawn only after the level and size checks, so early exits consume no rng.
        // Draws above 0.40 skip the drain.
        if (rng.nextFloat() > drainChance) return specials
        
        // Determine drain size
        // up to 1x1 on small boards, up to 2x2 or 3x3 on medium/large boards
        val maxDrainSize = when {
            mask.cols >= 24 && mask.rows >= 28 -> 3  // Large boards: up to 3x3
            mask.cols >= 16 && mask.rows >= 18 -> 2  // Medium boards: up to 2x2
            else -> 1  // Small boards: 1x1
        }
        // nextInt(1, max + 1) gives 1 to max for each side independently, so a large board can get
        // a 3x1 strip.
        val drainWidth = rng.nextInt(1, maxDrainSize + 1)
        val drainHeight = rng.nextInt(1, maxDrainSize + 1)
        
        // Find a center position near the middle of the board
        val startCol = (mask.cols / 2) - (drainWidth / 2)
        val startRow = (mask.rows / 2) - (drainHeight / 2)
        
        // Place drain cells (no blockers)
        val newDrainCells = mutableMapOf<Cell, SpecialCell>()
        for (dc in 0 until drainWidth) {
            for (dr in 0 until drainHeight) {
                val cell = Cell(startCol + dc, startRow + dr)
                // Mask holes and cells already special are skipped, so the drain can end up
                // smaller than drawn or even empty.
                if (mask.isPlayable(cell) && cell !in result) {
                    newDrainCells[cell] = DrainCell(cell)
                }
            }
        }
        
        result.putAll(newDrainCells)
        return result
    }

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
            // The plan is drawn first on this rng, and every later placement and choice reads the
            // same stream. Moving this call changes the whole attempt.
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
        // Each placement sees the specials placed so far, so later variations avoid earlier cells
        // and their neighbours. Iteration follows the set's order, which decides which variation
        // picks cells first.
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
        // With the flag off, legacy random drains can be added after explicit placement. From
        // level 27 on this can happen even when the plan holds no DRAIN.
        val specials = if (FeatureFlags.newRampLevels1To40Enabled) {
            // Drain cells were already placed explicitly above.
            specialCells
        } else {
            placeDrainCells(levelId, mask, specialCells, rng)
        }

        // Every wanted interactive type needs at least one placed cell. Otherwise the attempt
        // returns null and generateProcedural moves to the next seed.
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

        // Arrows may only occupy playable cells that no special cell holds.
        val playableCells = mask.allPlayableCells().filter { it !in specials }
        val totalPlayable = playableCells.size
        // Level 1 is exempt from the 16-cell minimum. Every other level with fewer usable cells is
        // retried.
        if (totalPlayable < 16 && levelId > 1) return null

        // ═══════════════════════════════════════════════════════════════
        //  ARROW PLACEMENT
        // ═══════════════════════════════════════════════════════════════
        val occupied = HashMap<Cell, Int>(totalPlayable * 2)
        // Shared state for this attempt. occupied maps a cell to its arrow id, and map lists the
        // arrows whose head ray passes over a cell. blockersMap and dependentsMap hold the
        // blocking graph. emptyCells keeps insertion order so sampling and sorting stay
        // deterministic.
        val map = HashMap<Cell, MutableSet<Int>>(totalPlayable * 2)
        val arrowPaths = ArrayList<MutableList<Cell>>()
        val bendMap = HashMap<Int, MutableSet<Cell>>()
        val blockersMap = HashMap<Int, MutableSet<Int>>()
        val dependentsMap = HashMap<Int, MutableSet<Int>>()
        val emptyCells = LinkedHashSet(playableCells)
        // IntRef lets helpers advance the id counter in place. Ids double as indexes into
        // arrowPaths.
        val nextArrowId = Ref.IntRef()
        // Non-boss levels aim for at least 96.5% of the playable cells whatever the tier's
        // coverage, so 400 cells give a target of 386. Bosses use the tier value as is.
        val targetOccupied = if (isBossLevel) {
            (totalPlayable * config.targetCoverage).roundToInt().coerceAtMost(totalPlayable)
        } else {
            (totalPlayable * max(config.targetCoverage, 0.965f)).roundToInt().coerceAtMost(totalPlayable)
        }
        // Hard cap on any arrow, including later tail growth. For non-boss levels it is
        // max(maxLen, heroMaxLen) clamped to 14 to 84, so maxLen 16 with heroMaxLen 30 gives 30.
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
        // heroCount comes from the tier. A hero is skipped when fewer empty cells or less
        // remaining budget than heroMinLen are left. With 400 cells the budget is 0.28 * 400 = 112
        // cells shared by all heroes.
        repeat(config.heroCount) { heroIndex ->
            val remainingHeroBudget = maxHeroCellsTotal - heroCellsUsed
            if (emptyCells.size < config.heroMinLen) return@repeat
            if (remainingHeroBudget < config.heroMinLen) return@repeat

            // The desired length is uniform in heroMinLen to heroMaxLen, then capped by the hard
            // max, the empty cells and the remaining budget. The acceptable length is 78% of that
            // but never under 14, so when the cap pushes the desired length below 14 no candidate
            // can qualify.
            val desiredHeroLen = (config.heroMinLen +
                rng.nextInt((config.heroMaxLen - config.heroMinLen + 1).coerceAtLeast(1)))
                .coerceAtMost(minOf(hardMaxArrowLen, emptyCells.size, remainingHeroBudget))
            val acceptableHeroLen = max(14, (desiredHeroLen * 0.78f).toInt())

            var best: BuiltCandidate? = null

            // Blocked later heroes score 4 extra, so an arrow sitting behind others beats a free
            // one up to 4 cells longer.
            fun heroScore(c: BuiltCandidate): Int {
                var s = c.path.size
                if (heroIndex > 0 && c.blockers.isNotEmpty()) s += 4
                return s
            }

            // The search is bounded by up to 26 sampled heads, each tried in every direction.
            val maxHeadTrials = 26
            for (head in sampleCandidateHeads(emptyCells, rng, maxHeadTrials, true)) {
                for (d in allDirs.shuffled(rng)) {
                    val cand = buildCycleSafeArrowFromHead(
                        emptyCells, mask, specials, occupied,
                        config, rng, map, blockersMap,
                        head, d,
                        desiredHeroLen, acceptableHeroLen
                    ) ?: continue

                    // The best candidate is kept even if it never reaches the desired length, so a
                    // shorter hero can still be committed below.
                    if (best == null || heroScore(cand) > heroScore(best!!)) best = cand
                    if (cand.path.size >= desiredHeroLen) {
                        // Later heroes only count as done when they have blockers.
                        if (heroIndex > 0 && cand.blockers.isEmpty()) continue
                        break
                    }
                }
                // Even when the best candidate is long enough, a later hero without blockers keeps
                // searching further heads.
                if (best != null && best!!.path.size >= desiredHeroLen) {
                    // Same requirement for stopping the head search.
                    if (heroIndex > 0 && best!!.blockers.isEmpty()) continue
                    break
                }
            }
            // Committing removes the hero's cells from emptyCells before the next hero samples
            // heads.
            best?.let { c ->
                commitArrow(
                    nextArrowId, arrowPaths, bendMap, map, blockersMap, dependentsMap,
                    occupied, emptyCells, c.path, c.ray, c.blockers
                )
                heroCellsUsed += c.path.size
            }
        }

        var fails = 0
        // Allowed failures are 4 per playable cell, clamped to 220 to 1100, so 100 cells give 400.
        val maxFails = min(1100, max(220, totalPlayable * 4))
        var longPlaced = arrowPaths.count { it.size >= 15 }

        // Stops at target coverage, when too few empty cells remain for a minimal arrow, or when
        // fails reaches maxFails. Each success lowers fails by one, so steady progress keeps the
        // loop running.
        while (occupied.size < targetOccupied && emptyCells.size >= max(2, config.minLen) && fails < maxFails) {
            val arrowCountNow = max(1, nextArrowId.element)
            val longPlacedShare = longPlaced.toFloat() / arrowCountNow

            // Steer toward blocked or free arrows based on the current initially-free share.
            val currentFreeCount = countCurrentlyFreeArrows(nextArrowId, blockersMap)
            val currentFreeShare = currentFreeCount.toFloat() / arrowCountNow
            // needBlocked applies when enough free arrows exist and their share is above the tier
            // max, so candidates with blockers are preferred. needFree applies once 4 arrows exist
            // and the free count (or, on bosses, the free share) is too low.
            val needBlockedDynamic = currentFreeCount >= config.minInitialFreeCount && currentFreeShare > config.maxInitialFreeShare
            val needFreeDynamic = (currentFreeCount < config.minInitialFreeCount || (isBossLevel && currentFreeShare < config.minInitialFreeShare)) && nextArrowId.element >= 4

            val freeCells = emptyCells.size
            val pick = rng.nextFloat()

            // A long arrow is wanted on about a quarter of draws while the long share is under
            // target. pick is the same value that selects the length band below.
            val wantLong = !isBossLevel && config.targetLongShare > 0f && freeCells >= 22 &&
                nextArrowId.element >= 4 && longPlacedShare < config.targetLongShare && pick < 0.25f  // 25% chance

            val targetLen = if (isBossLevel) {
                // With minLen 3, 35% of draws give 3 to 5 cells and the rest 4 up to maxLen. Both
                // are capped by the empty cells and maxLen, then floored at 3 or at the empty
                // count.
                if (config.minLen >= 3) {
                    val len = if (pick < 0.35f) (3 + rng.nextInt(max(1, min(3, config.maxLen - 2)))).coerceAtMost(min(freeCells, config.maxLen))
                    else (min(4, config.maxLen) + rng.nextInt(max(1, config.maxLen - min(4, config.maxLen) + 1))).coerceAtMost(min(freeCells, config.maxLen))
                    len.coerceAtLeast(min(freeCells, 3))
                } else {
                    // Boss bands: 24% of draws give 2 to 3 cells, 54% give 4 to 7, and the rest
                    // give 7 up to maxLen. Each result is capped by the empty cells and maxLen.
                    val len = if (pick < 0.24f) (2 + rng.nextInt(2)).coerceAtMost(min(freeCells, config.maxLen))
                    else if (pick < 0.78f) (4 + rng.nextInt(max(1, min(7, config.maxLen) - 3))).coerceAtMost(min(freeCells, config.maxLen))
                    else (min(7, config.maxLen) + rng.nextInt(max(1, config.maxLen - min(7, config.maxLen) + 1))).coerceAtMost(min(freeCells, config.maxLen))
                    len.coerceAtLeast(min(freeCells, 2))
                }
            } else {
                // Non-boss: otherwise 46% short (3 to 5), 40% medium (6 to 9) and 14% long (10 to
                // 13). Example with wantLong, 40 empty cells and maxLen 18: min(26, 40, 17) - 14 =
                // 3, so 15 to 17 cells.
                val len = if (wantLong) 15 + rng.nextInt(max(1, minOf(26, freeCells, max(17, config.maxLen * 2 / 3)) - 14))
                else if (pick < 0.46f) (3 + rng.nextInt(3)).coerceAtMost(min(freeCells, config.maxLen))
                else if (pick < 0.86f) (6 + rng.nextInt(4)).coerceAtMost(min(freeCells, config.maxLen))
                else (10 + rng.nextInt(4)).coerceAtMost(min(freeCells, max(8, config.maxLen)))
                len.coerceAtLeast(3)
            }

            // acceptMin is the shortest result the builder may return. Non-boss values are 15 for
            // wanted long arrows, 8 for targets of 10 or more, 5 for 6 or more and 3 otherwise,
            // never above the empty count.
            val acceptMin = if (isBossLevel) {
                min(targetLen, max(config.minLen, if (targetLen >= 6) 4 else config.minLen)).coerceAtMost(freeCells)
            } else {
                val largeFloor = when {
                    wantLong -> 15
                    targetLen >= 10 -> 8
                    targetLen >= 6 -> 5
                    else -> 3
                }
                largeFloor.coerceAtMost(freeCells)
            }

            // Twelve heads, each tried in every direction, bound one loop turn.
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
                    // The first candidate meeting the free/blocked goal is taken at once.
                    // Otherwise the longest candidate seen becomes the fallback.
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

            // When blocked arrows are needed, a non-matching fallback is taken only 14% of the
            // time. A turn with nothing committed counts as a failure.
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
                // Feeds longPlacedShare, which turns wantLong off once the tier's long share is
                // reached.
                if (picked.path.size >= 15) longPlaced++
                fails = max(0, fails - 1)
            } else {
                fails++
            }
        }

        // Crevice pass: fill leftover gaps with short arrows, then absorb cells into tails.
        for ((crevMin, crevMax) in listOf(4 to min(6, hardMaxArrowLen), 3 to min(5, hardMaxArrowLen))) {
            // Two crevice rounds follow, 4 to 6 cells and then 3 to 5, each followed by up to 4
            // tail-absorption passes. Bosses that already reached their target stop here.
            if (isBossLevel && occupied.size >= targetOccupied) break
            // Cells with the fewest empty neighbours come first.
            val stableCrevices = emptyCells.sortedWith(AttemptGenerationSortedBy1(emptyCells))
            for (start in stableCrevices) {
                if (isBossLevel && occupied.size >= targetOccupied) break
                // The sort runs once per round. Cells filled during the round by earlier commits
                // are skipped by this membership check.
                if (start !in emptyCells) continue
                // The free/blocked balance is recomputed for each start cell, because every commit
                // can change it.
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
                    if (needFreeDynNow && cand.blockers.isNotEmpty()) continue
                    // When blocked arrows are needed, a blocked candidate replaces a free one and
                    // never the reverse. Otherwise the longer candidate wins.
                    val ok = when {
                        bestCrev == null -> true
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

            // A boss that hit its target skips absorption. The next round's first check then
            // breaks the loop.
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
        // Bosses keep their tier minimum for crevice arrows, while others accept 2-cell arrows.
        // The short-share penalty weighs those later.
        if (!isBossLevel || occupied.size < targetOccupied) {
            val stableCr2 = emptyCells.sortedWith(AttemptGenerationSortedBy2(emptyCells))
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

        // Ids equal list indexes. Blocker and dependent sets are copied so later mutation of the
        // maps cannot reach the arrows.
        var arrows = arrowPaths.mapIndexed { index, p ->
            Arrow(index, p.toList(), blockersMap[index]?.toSet() ?: emptySet(), dependentsMap[index]?.toSet() ?: emptySet())
        }

        // At least one arrow must start without blockers.
        val freeArrowsCount = arrows.count { it.blockers.isEmpty() }
        // With no arrow free of blockers, no first move exists.
        if (freeArrowsCount == 0) return null

        // Reject unsolvable layouts.
        val solveResult = LevelSolver.solve(
            arrows.map { it.id },
            arrows.associate { it.id to it.blockers },
            arrows.associate { it.id to it.dependents }
        )

        // Solvability of the bare blocking graph, before roles. Its removalOrder drives every role
        // choice below.
        if (!solveResult.isSolvable) return null
        val needsSequence = plan.arrowVariations.contains(ArrowVariation.SEQUENCE)
        val targetSeqSize = if (needsSequence) {
            calculateSequenceSize(levelId, arrows.size, allVariationsUnlocked)
        } else {
            0
        }
        // Needs at least two arrows beyond the sequence size, so a size of 5 needs 7 arrows.
        val sequenceArrowIds = if (targetSeqSize > 0 && arrows.size >= targetSeqSize + 2) {
            selectSequenceArrows(solveResult.removalOrder, arrows, targetSeqSize, rng)
        } else emptyList()

        // A wanted sequence with fewer than 3 members rejects the attempt.
        if (needsSequence && sequenceArrowIds.size < 3) return null

        // Key and lock arrows come from the solve order, skipping sequence arrows.
        val needsKeyAndLock = plan.arrowVariations.contains(ArrowVariation.KEY_AND_LOCK)
        val targetLockCount = if (needsKeyAndLock) {
            calculateLockCount(levelId, mask.cols, mask.rows, arrows.size, allVariationsUnlocked)
        } else {
            0
        }
        // Key/lock needs four arrows beyond the lock count. Sequence arrows are excluded from
        // candidacy.
        val (keyArrowId, lockArrowIds) = if (targetLockCount >= 2 && arrows.size >= targetLockCount + 4) {
            selectKeyAndLockArrows(solveResult.removalOrder, sequenceArrowIds.toSet(), arrows, targetLockCount, rng)
        } else {
            Pair(null, emptyList<Int>())
        }

        // The lock count must match exactly.
        if (needsKeyAndLock && (keyArrowId == null || lockArrowIds.size != targetLockCount)) return null

        val needsScavengerHunt = plan.arrowVariations.contains(ArrowVariation.SCAVENGER_HUNT)
        val targetClueCount = if (needsScavengerHunt) {
            calculateScavengerClueCount(levelId, mask.cols, mask.rows, arrows.size, allVariationsUnlocked)
        } else {
            0
        }
        val reservedKeyLockIds = if (keyArrowId != null) setOf(keyArrowId) + lockArrowIds.toSet() else emptySet()
        // Candidates exclude sequence, key and lock arrows. The clue count must match exactly or
        // the attempt is rejected.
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

        if (needsScavengerHunt && (scavengerTargetArrowId == null || scavengerPathArrowIds.size != targetClueCount)) return null

        val needsTwinPairs = plan.arrowVariations.contains(ArrowVariation.TWIN)
        val reservedTwinSourceIds = sequenceArrowIds.toSet() + reservedKeyLockIds +
            if (scavengerTargetArrowId != null) setOf(scavengerTargetArrowId) + scavengerPathArrowIds.toSet() else emptySet()
        // Twins come only from arrows holding no other role, and a twin mechanic without a pair
        // rejects the attempt.
        val twinPair = if (needsTwinPairs && arrows.size >= 4) {
            selectTwinArrows(solveResult.removalOrder, reservedTwinSourceIds, arrows, rng)
        } else null

        if (needsTwinPairs && twinPair == null) return null
        val needsTwoHeaded = plan.arrowVariations.contains(ArrowVariation.TWO_HEADED)
        // Two-headed count: intro levels get 1. With 12 or more arrows it is 1 to min(5, n / 3),
        // so 15 arrows give 1 to 5. With 6 to 11 arrows it is 1 to 3.
        val targetTwoWayCount = when {
            !needsTwoHeaded -> 0
            plan.isIntro -> 1
            arrows.size >= 12 -> rng.nextInt(1, min(5, arrows.size / 3) + 1)
            arrows.size >= 6 -> rng.nextInt(1, 4)
            else -> 1
        }
        // Same members as reservedTwinSourceIds. The twins are added next, so life and two-headed
        // choices avoid every earlier role.
        val reservedArrowIds = sequenceArrowIds.toSet() + reservedKeyLockIds +
            if (scavengerTargetArrowId != null) setOf(scavengerTargetArrowId) + scavengerPathArrowIds.toSet() else emptySet()
        val reservedBendIds = if (twinPair != null) setOf(twinPair.first, twinPair.second) else emptySet()

        val reservedArrowIds2 = (reservedArrowIds + reservedBendIds).toMutableSet()
        val needsLifeArrow = isBossLevel || plan.arrowVariations.contains(ArrowVariation.LIFE_ARROW)
        // A non-boss life arrow is any unreserved arrow at random. When every arrow is reserved,
        // both paths fall back to the first arrow, which then holds two roles.
        val lifeArrowId = if (!needsLifeArrow) null else {
            // Boss levels pick the life arrow among the ten longest arrows.
            if (isBossLevel) {
                val longArrows = arrows.sortedWith(AttemptGenerationSortedByDescending1()).take(10)
                val longCandidates = longArrows.filter { it.id !in reservedArrowIds2 }
                // If none of the ten longest arrows is free of roles, the ten longest unreserved
                // arrows are used instead.
                if (longCandidates.isNotEmpty()) longCandidates.shuffled(rng).first().id
                else arrows.filter { it.id !in reservedArrowIds2 }
                    .sortedWith(AttemptGenerationSortedByDescending2()).take(10)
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
        // Starts from head blockers only. Each accepted tail adds its edges, so later candidates
        // are checked against earlier tails too.
        for (a in arrows) activeBlockGraph[a.id] = HashSet(a.blockers)

        val activeTwoWayIds = HashMap<Int, Set<Int>>()
        for (cand in extraCandidates.shuffled(rng)) {
            if (activeTwoWayIds.size >= targetTwoWayCount) break
            // The tail ray must exit the board and must not cross the arrow's own path, the same
            // rules the head ray met.
            val tailRay = cand.computeRay(mask, specials, fromTail = true)
            if (tailRay.status == RayStatus.EXIT) {
                val reprPathSet = cand.path.toSet()
                val allCellsList = tailRay.allCells
                val intersectsHead = allCellsList.any { it in reprPathSet }
                if (!intersectsHead) {
                    val normalCells = tailRay.normalCells
                    // Tail blockers are the arrows on the tail ray's normal cells, excluding the
                    // arrow itself.
                    val tailBlockersList = normalCells
                        .mapNotNull { cell -> occupied[cell] }
                        .filter { it != cand.id }
                        .toSet()
                    // A tail blocked by an arrow that transitively waits on this one would make
                    // the two wait on each other, so such candidates are skipped.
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
        // Inverts the tail edges: if arrow 7's tail is blocked by arrow 3, arrow 3 gets
        // tailDependents {7}.
        for ((twoWayId, tailBlockers) in activeTwoWayIds) {
            for (tb in tailBlockers) {
                twoWayTailDependents.getOrPut(tb) { HashSet() }.add(twoWayId)
            }
        }

        // Update arrows with the calculated tails.
        arrows = arrows.map { a ->
            val tail = activeTwoWayIds[a.id]
            val tailDeps = twoWayTailDependents[a.id]?.toSet() ?: emptySet()
            // copy keeps the head blockers and dependents. Only two-way arrows get isTwoWay and
            // tail blockers, but any arrow can receive tail dependents.
            if (tail != null) a.copy(
                isTwoWay = true,
                tailBlockers = tail,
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
        // Union of every head ray and each two-way tail ray. It is computed with the specials as
        // placed, before any stump twist, and without rotator directions.
        val allRayCells: Set<Cell> = if (interactiveTypes.isNotEmpty()) {
            arrows.flatMap { arrow ->
                arrow.computeRay(mask, specials).allCells +
                    (if (arrow.isTwoWay) arrow.computeRay(mask, specials, fromTail = true).allCells else emptyList())
            }.toSet()
        } else emptySet()
        for (cv in interactiveTypes) {
            // One reached cell per type is enough. With two mirrors, a ray crossing either one
            // satisfies MIRROR.
            val touched = when (cv) {
                CellVariation.MIRROR -> specials.any { (cell, sc) -> sc is MirrorCell && cell in allRayCells }
                CellVariation.PORTAL -> specials.any { (cell, sc) -> sc is PortalCell && cell in allRayCells }
                CellVariation.PRISM -> specials.any { (cell, sc) -> sc is PrismCell && cell in allRayCells }
                CellVariation.DRAIN -> specials.any { (cell, sc) -> sc is DrainCell && cell in allRayCells }
                CellVariation.ROTATOR_STUMP -> specials.any { (cell, sc) -> sc is RotatorStumpCell && cell in allRayCells }
                else -> true
            }
            if (!touched) return null
        }

        val hasFrost = plan.arrowVariations.contains(ArrowVariation.FROST)
        val frostRefreezeMoves = 0
        val seqSet = sequenceArrowIds.toSet()
        val lockSet = lockArrowIds.toSet()
        val scavengerActive = scavengerTargetArrowId != null && scavengerPathArrowIds.isNotEmpty()
        val (twinA, twinB) = twinPair ?: Pair(-1, -1)
        // Held in a Ref so that isInitiallyFreeDynamic reads whichever specials map the stump step
        // below settles on.
        val finalSpecials = Ref.ObjectRef<Map<Cell, SpecialCell>>()
        finalSpecials.element = specials
        val hasStumps = specials.values.any { it is RotatorStumpCell }
        if (hasStumps) {
            // Twist one stump away from its start direction and keep a twist the level still solves with.
            val stumps = specials.values.filterIsInstance<RotatorStumpCell>()
            // Prefers the first stump that some ray touches. When none is touched, it twists the
            // first stump found.
            val activeStumps = stumps.filter { it.cell in allRayCells }
            val stumpToTwist = activeStumps.firstOrNull() ?: stumps.first()
            // Tries the reverse, right and left directions in that order. Each probe is a full
            // level with no frost or fog, free count 1 and depth 1.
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
                // A twist that makes the level unsolvable is discarded. The first solvable twist
                // is kept as the fallback.
                if (!LevelSolver.solve(probe).isSolvable) continue
                if (fallbackTwisted == null) fallbackTwisted = mutated
                // Prefer a twist that cannot be solved without turning the stump.
                if (!LevelSolver.solveWithFixedStumps(probe).isSolvable) {
                    foundRequiringTurn = mutated
                    break
                }
            }
            // Ordinary levels accept the fallback twist or, failing that, the untwisted specials.
            // Intro levels and level 67 need a twist the solver cannot do without, or the attempt
            // is rejected.
            if (!plan.isIntro && levelId != 67) {
                finalSpecials.element = foundRequiringTurn ?: fallbackTwisted ?: specials
            } else {
                if (foundRequiringTurn == null) return null
                finalSpecials.element = foundRequiringTurn
            }
        }
        // Stump directions after the twist. They are passed to ray, freedom and ram queries so
        // those queries use the twisted directions.
        val initialRotatorDirs = finalSpecials.element.values
            .filterIsInstance<RotatorStumpCell>()
            .associate { it.cell to it.initialDirection }

        val frostArrowIds: Set<Int> = if (hasFrost) {
            // Frost target: intro levels get 2, practice levels 12% of arrows clamped to 2 or 3,
            // and others 13% clamped to 2 to 5. So 30 arrows give round(3.9) = 4.
            val targetFrostCount = when {
                plan.isIntro -> 2
                plan.isPractice -> (arrows.size * 0.12f).roundToInt().coerceIn(2, 3)
                else -> (arrows.size * 0.13f).roundToInt().coerceIn(2, 5)
            }
            // Every arrow with a role is barred from frost. This set also excludes role arrows
            // from counting as ram targets.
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
            // Role arrows are skipped as rammers, except the first sequence arrow, the key and the
            // clue arrows.
            for (r in arrows) {
                if (r.id in specialRoleIds &&
                    r.id != sequenceArrowIds.firstOrNull() && r.id != keyArrowId && r.id !in scavengerPathArrowIds
                ) continue
                // Collects each ray branch's first hit from the head and, for two-way arrows, from
                // the tail. Only an arrow with exactly one hit, landing on a non-role arrow, is
                // recorded as that arrow's rammer.
                val hits = r.findFirstBlockersPerBranch(
                    mask, finalSpecials.element, occupied, emptySet(),
                    fromTail = false, rotatorDirections = initialRotatorDirs
                ) + (if (r.isTwoWay) r.findFirstBlockersPerBranch(
                    mask, finalSpecials.element, occupied, emptySet(),
                    fromTail = true, rotatorDirections = initialRotatorDirs
                ) else emptyList())
                if (hits.size == 1) {
                    val onlyHit = hits[0] as? BranchBlockHit.ArrowHit
                    if (onlyHit != null && onlyHit.arrowId !in specialRoleIds) {
                        immediateRammersByTarget.getOrPut(onlyHit.arrowId) { ArrayList() }.add(r.id)
                    }
                }
            }

            // Candidates are non-role, one-headed arrows that something waits on or that a rammer
            // hits. Shuffling before the stable descending sort randomises ties between equal
            // rammer counts.
            val rankedCandidates = arrows.filter {
                it.id !in specialRoleIds && !it.isTwoWay &&
                    (it.dependents.isNotEmpty() || it.tailDependents.isNotEmpty() || immediateRammersByTarget.containsKey(it.id))
            }.shuffled(rng).sortedByDescending { immediateRammersByTarget[it.id]?.size ?: 0 }

            val chosen = LinkedHashSet<Int>()
            val protectedRammers = HashSet<Int>()
            // Greedy selection: add a candidate and probe the level. It is kept only if the level
            // stays solvable and the solver used at least as many ram moves as there are frozen
            // arrows.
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
                // On intro levels and level 43 there must also be a legal ram move from the
                // starting position.
                val introRamOk = if (!plan.isIntro && levelId != 43) {
                    true
                } else {
                    LevelSolver.findLegalRamMoves(probe, emptySet(), chosen, 0, initialRotatorDirs).isNotEmpty()
                }
                if (solveCheck.isSolvable && solveCheck.ramMovesUsed >= chosen.size && introRamOk) {
                    // Once the first frost arrow is accepted, its first rammer is protected, so
                    // later candidates cannot freeze it.
                    if (chosen.size == 1 && (plan.isIntro || levelId == 43)) {
                        immediateRammersByTarget[cand.id]?.firstOrNull()?.let { protectedRammers.add(it) }
                    }
                } else {
                    chosen.remove(cand.id)
                }
            }
            chosen.toSet()
        } else emptySet()

        // A frost level needs at least two frozen arrows. Fewer rejects the attempt.
        if (hasFrost && frostArrowIds.size < 2) return null

        // Freedom here accounts for frost, roles, twins and stump directions, not just raw
        // blockers. The count becomes the level's initialFreeCount.
        val initialFreeIds = arrows.filter { arrow ->
            isInitiallyFreeDynamic(
                frostArrowIds, seqSet, sequenceArrowIds, lockSet, scavengerActive,
                scavengerTargetArrowId, twinA, twinB, arrows, hasStumps, mask,
                finalSpecials, initialRotatorDirs, occupied, arrow
            )
        }.map { it.id }.toSet()
        val initialFree = initialFreeIds.size
        if (initialFree < 1 && !hasStumps && !hasFrost) return null

        val initialFogCells: Set<Cell> = if (plan.cellVariations.contains(CellVariation.FOG)) {
            // Fog is built around the free arrows, so it needs at least one of them. Fewer than 4
            // fog cells also rejects the attempt.
            if (initialFreeIds.isEmpty()) return null
            val fog = RampSchedule.buildMorningFogCells(mask, arrows, initialFreeIds, finalSpecials.element, rng, plan.isIntro)
            if (fog.size < 4) return null
            // At least one initially free arrow has to be fully outside the fog.
            val hasVisibleMove = arrows.any { arrow ->
                arrow.id in initialFreeIds && arrow.path.none { it in fog }
            }
            if (!hasVisibleMove) return null
            fog
        } else emptySet()

        // The depth argument 1 is replaced with the solver's maxDepth through copy on return.
        val prelimLevel = buildCandidateLevel(
            mask, arrowVar, cellVar, levelId, extraArrowVar, extraCellVar, seed,
            arrows, occupied, sequenceArrowIds, keyArrowId, lockArrowIds,
            scavengerTargetArrowId, scavengerPathArrowIds, twinPair, lifeArrowId,
            frostRefreezeMoves, finalSpecials.element, frostArrowIds, initialFogCells, initialFree, 1
        )
        val finalSolve = LevelSolver.solve(prelimLevel)
        if (!finalSolve.isSolvable) return null
        // Intro frost levels and level 43 must use a ram in the solution. They must also offer one
        // immediately with the fog applied.
        if ((plan.isIntro || levelId == 43) && hasFrost) {
            if (finalSolve.ramMovesUsed < 1) return null
            val immRams = LevelSolver.findLegalRamMoves(
                prelimLevel, emptySet(), frostArrowIds, 0, initialRotatorDirs, initialFogCells
            )
            if (immRams.isEmpty()) return null
        }
        // copy keeps every other field of the solved level and replaces only maxDepth.
        return prelimLevel.copy(maxDepth = finalSolve.maxDepth)
    }

    /**
     * Counts the neighbours of c, one per Direction entry, that are in emptySet and not in
     * exclude. Used for head sampling, dead-end scoring and crevice ordering.
     */
    internal fun countEmptyNeighbors(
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

    /**
     * Breadth-first walk along blocker edges from the roots. The result includes the roots and
     * every arrow that transitively blocks them, i.e. all arrows that must clear before them.
     */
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

    /**
     * Counts ids 0 to next - 1 with no blockers. An id with no entry in blockersMap counts as
     * free.
     */
    private fun countCurrentlyFreeArrows(nextArrowId: Ref.IntRef, blockersMap: Map<Int, Set<Int>>): Int {
        var free = 0
        for (id in 0 until nextArrowId.element) {
            val blks = blockersMap[id]
            if (blks == null || blks.isEmpty()) free++
        }
        return free
    }

    /**
     * Registers a new arrow. It takes the next id, records the ray cells, and links the arrow to
     * the arrows blocking its head ray. It also makes it a blocker of earlier arrows whose rays
     * pass over its path, then marks its cells occupied and its ray as cover.
     */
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
        // All ray cells are stored, including cells the ray passes as specials. Tail absorption
        // uses them to stop the arrow from growing into its own ray.
        placedRayCellSets[id] = ray.allCells.toHashSet()
        
        // Who does our path overlap with?
        val newDependents = HashSet<Int>()
        // Any earlier arrow whose ray covers a cell of this path now waits on this arrow.
        for (c in path) {
            rayCover[c]?.let { newDependents.addAll(it) }
        }
        
        // Register graph
        blockersMap[id] = HashSet(newBlockers)
        dependentsMap[id] = HashSet()
        
        for (b in newBlockers) {
            dependentsMap.getOrPut(b) { HashSet() }.add(id)
        }
        for (d in newDependents) {
            blockersMap.getOrPut(d) { HashSet() }.add(id)
            dependentsMap.getOrPut(id) { HashSet() }.add(d)
        }
        
        // Update occupancy and empty background cells
        for (c in path) {
            occupancy[c] = id
            emptySet.remove(c)
        }
        
        // Only normalCells are registered as cover, matching how buildCycleSafeArrowFromHead reads
        // blockers from normalCells.
        for (rc in ray.normalCells) {
            rayCover.getOrPut(rc) { HashSet() }.add(id)
        }
        
    }

    /**
     * Grows one arrow backwards from its head and returns it only if the blocking graph stays
     * acyclic. The head ray is fixed by the first two cells, so its blockers are known up front.
     * Each later cell is refused if it lies on that ray or under the ray of an arrow that is
     * transitively a blocker of this one.
     */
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
        // The second cell sits opposite the head direction, so the arrow points along headDir.
        val firstTail = headCell + headDir.opposite()
        if (firstTail !in emptySet) return null

        // Probe arrow with id -1 and just two cells, tail first and head last. It yields the head
        // ray before the rest of the path exists.
        val probe = Arrow(-1, listOf(firstTail, headCell))
        val ray = probe.computeRay(mask, specials)
        // Only rays with status EXIT are accepted. A ray passing over the arrow's own first cells
        // is refused just after.
        if (ray.status != RayStatus.EXIT) return null
        val rayCells = ray.allCells.toHashSet()
        if (headCell in rayCells || firstTail in rayCells) return null

        val newBlockers = HashSet<Int>()
        for (rc in ray.normalCells) {
            val occId = occupancy[rc]
            if (occId != null) newBlockers.add(occId)
        }

        // These arrows must clear before this one. Covering a cell under one of their rays would
        // make this arrow block an arrow it waits on.
        val forbiddenDependents = computeUpstreamAncestors(blockersMap, newBlockers)

        if (!isCellCycleSafe(emptySet, rayCells, rayCover, forbiddenDependents, headCell)) return null
        if (!isCellCycleSafe(emptySet, rayCells, rayCover, forbiddenDependents, firstTail)) return null

        val revPath = ArrayList<Cell>(targetLen)
        revPath.add(headCell)
        revPath.add(firstTail)
        val visited = HashSet<Cell>(targetLen * 2)
        visited.add(headCell)
        visited.add(firstTail)
        var curr = firstTail
        var currentDir = headDir.opposite()
        var straightStreak = 1
        // Straight-run lengths between turns. Targets of 15 or more use the tier's straight-run
        // settings with floors of 3 and 6. Targets of 5 or less turn after 1 or 2 cells.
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

        // Greedy walk: each step scores straight, left and right and takes the best. The loop ends
        // early when no option is allowed.
        while (revPath.size < targetLen) {
            var bestDir: Direction? = null
            var bestDirScore = Float.NEGATIVE_INFINITY
            var bestTurnSign = 0
            val remainingSteps = targetLen - revPath.size
            val leftDir = currentDir.turnLeft()
            val rightDir = currentDir.turnRight()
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
                    // Going straight scores well until the run budget is used up, and turning
                    // scores well after that. A turn opposite to the previous one adds 0.4,
                    // favouring zig-zags.
                    score += if (straightStreak < runBudget) 3.4f else -1.5f
                } else {
                    score += if (straightStreak >= runBudget) 2.6f else -2.1f
                    if (lastTurnSign != 0 && turnSign != lastTurnSign) score += 0.4f
                }

                // A dead end is only welcome when the path is about to finish
                val availableNextExits = countEmptyNeighbors(emptySet, next, visited)
                // Cells with few exits are preferred, so paths fill corners and pockets first. A
                // dead end costs 4.8 unless 2 or fewer steps remain.
                score += when {
                    availableNextExits == 0 ->
                        if (remainingSteps <= 2) 3.4f else -4.8f
                    availableNextExits == 1 -> 3.1f
                    availableNextExits == 2 -> 1.8f
                    else -> 0.25f
                }

                // An orphan is an empty neighbour of the current cell that keeps no empty
                // neighbour of its own after the step. The inner loop stops at the first one
                // found, and each orphan costs 5.2.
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

                // Stepping under existing rays earns 0.65, which makes the new arrow a blocker of
                // those arrows. A random 0 to 0.65 then breaks ties.
                val coverDeps = rayCover[next]
                if (coverDeps != null && coverDeps.isNotEmpty()) score += 0.65f
                score += rng.nextFloat() * 0.65f

                if (score > bestDirScore) {
                    bestDirScore = score
                    bestDir = d
                    bestTurnSign = turnSign
                }
            }

            val bd = bestDir ?: break
            if (bd == currentDir) {
                straightStreak++
            } else {
                straightStreak = 1
                // A fresh run budget is drawn after each turn.
                runBudget = minRun + rng.nextInt(maxOf(1, maxRun - minRun + 1))
                lastTurnSign = bestTurnSign
            }
            currentDir = bd
            curr = curr + currentDir
            revPath.add(curr)
            visited.add(curr)
        }

        // Walks shorter than minAcceptLen are discarded. The reversal stores the path tail first
        // and head last.
        if (revPath.size < minAcceptLen) return null
        revPath.reverse()
        return BuiltCandidate(revPath, ray, newBlockers)
    }

    /**
     * A cell is usable when it is empty, off this arrow's own ray, and not under the ray of any
     * forbidden arrow.
     */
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

    /**
     * Draws random empty cells with replacement, so duplicates can occur. Cells with 1 or 2 empty
     * neighbours are always accepted, others at 35% in perimeter mode or 45% otherwise. Tries are
     * capped at three per wanted head and at the set size. If none is accepted, one random cell is
     * returned.
     */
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
        if (picked.isEmpty()) {
            picked.add(list[rng.nextInt(total)])
        }
        return picked
    }

    /**
     * Grows arrows backwards by prepending empty cells next to their tails. Passes repeat until
     * one absorbs nothing or maxPasses is reached. Heads and rays stay fixed, so only the new
     * blocking edges from covered cells need checking.
     */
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
                val currentFree = countCurrentlyFreeArrows(nextArrowId, blockersMap)
                var bestTargetArrowId = -1
                var bestTargetScore = Int.MIN_VALUE
                for (d in dirsAll) {
                    val adj = e + d
                    val arrowId = occupancy[adj] ?: continue
                    val pathList = arrowPaths[arrowId]
                    // Paths are stored tail first, so first() is the tail cell.
                    if (pathList.first() != adj) continue // adjacent must be a tail
                    if (pathList.size >= hardMaxArrowLen) continue // stay within max limits
                    
                    val ownRayCells = placedRayCellSets[arrowId] ?: continue
                    // Growing into its own ray would make the arrow block itself.
                    if (e in ownRayCells) continue // careful for ray crossing
                    
                    // Does extending this tail by adding a cell create a cycle in the layered DAG?
                    val covering = rayCover[e]
                    // The covering arrows would start waiting on this one. If any of them already
                    // blocks it, a cycle would form, and the free-count floors must also still
                    // hold.
                    if (covering != null && covering.isNotEmpty()) {
                        val anc = computeUpstreamAncestors(blockersMap, listOf(arrowId))
                        if (covering.any { it in anc }) continue
                        
                        // Counts covering arrows that are free now. They lose that status once
                        // this tail lies on their ray.
                        val newlyBlockedFree = covering.count { blockersMap[it].isNullOrEmpty() }
                        val nextFree = currentFree - newlyBlockedFree
                        if (nextFree < config.minInitialFreeCount) continue
                        if (isBossLevel && nextArrowId.element >= 12 && ((nextFree.toFloat() / maxOf(1, nextArrowId.element)) < config.minInitialFreeShare)) continue
                    }

                    val len = pathList.size
                    // True when the new cell continues the tail's direction. Tail (5,3) after
                    // (6,3) with e = (4,3) gives -1 == -1 on columns and 0 == 0 on rows.
                    val isStraightTailExt = pathList.size >= 2 && (e.col - pathList[0].col == pathList[0].col - pathList[1].col) && (e.row - pathList[0].row == pathList[0].row - pathList[1].row)
                    val straightBonus = if (isStraightTailExt) 18 else 0

                    // Short arrows are preferred: length 3 scores 48, 6 scores 30, 10 scores 8, 13
                    // scores -10 and 20 scores -29. A straight extension adds 18.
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
                    // Prepending at index 0 keeps the tail-first order.
                    arrowPaths[bestTargetArrowId].add(0, e)
                    occupancy[e] = bestTargetArrowId
                    emptySet.remove(e)
                    // Extending keeps DAG valid, update covering mappings
                    val covering = rayCover[e]
                    // Each covering arrow gains this arrow as a blocker, mirroring what
                    // commitArrow does for a new path.
                    if (covering != null && covering.isNotEmpty()) {
                        for (dep in covering) {
                            blockersMap.getOrPut(dep) { HashSet() }.add(bestTargetArrowId)
                            dependentsMap.getOrPut(bestTargetArrowId) { HashSet() }.add(dep)
                        }
                    }
                    absorbedAny = true
                }
            }
            if (!absorbedAny) break
            pass++
        }
    }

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
        val visited = HashSet<Int>(tailBlockers.size * 4 + 4)
        val queue = ArrayDeque<Int>()
        for (tb in tailBlockers) {
            // A tail blocked by the arrow itself is an immediate cycle.
            if (tb == candId) return true
            if (visited.add(tb)) queue.add(tb)
        }
        while (queue.isNotEmpty()) {
            val cur = queue.removeFirst()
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
        twinArrowIds: Pair<Int, Int>?, lifeArrowId: Int?, frostRefreezeMoves: Int,
        candidateSpecials: Map<Cell, SpecialCell>, candidateFrostIds: Set<Int>,
        fogCells: Set<Cell>,
        freeCount: Int, maxDepthVal: Int
    ): Level {
        // Difficulty depends only on board size, variations and level id, not on the arrows
        // placed.
        val difficulty = calculateDifficulty(mask.cols, mask.rows, arrowVar, cellVar,
            levelId, extraArrowVar, extraCellVar)
        // generatorVersion is stamped as 9, the same value as GENERATOR_VERSION.
        return Level(
            id = levelId, seed = seed,
            generatorVersion = 9,
            cols = mask.cols, rows = mask.rows,
            mask = mask, arrows = finalizedWithTwoWay, occupancy = occupancy,
            initialFreeCount = freeCount, maxDepth = maxDepthVal,
            sequenceArrowIds = sequenceArrowIds,
            keyArrowId = keyArrowId, lockArrowIds = lockArrowIds,
            scavengerTargetArrowId = scavengerTargetArrowId,
            scavengerClueArrowIds = scavengerClueArrowIds,
            twinArrowIds = twinArrowIds, lifeArrowId = lifeArrowId,
            specials = candidateSpecials,
            arrowVariation = arrowVar, cellVariation = cellVar,
            extraArrowVariation = extraArrowVar, extraCellVariation = extraCellVar,
            difficulty = difficulty, frostArrowIds = candidateFrostIds,
            frostRefreezeMoves = frostRefreezeMoves,
            initialFogCells = fogCells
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
        // Frozen arrows never count as initially free.
        if (arrow.id in frostArrowIds) return false
        // Among sequence arrows only the first may start free, and lock arrows never do. When
        // isScavengerDisabled is true, the scavenger target is not free either.
        val isSeqOk = !(arrow.id in seqSet && (sequenceArrowIds.isEmpty() || arrow.id != sequenceArrowIds[0]))
        val isLockOk = arrow.id !in lockSet
        val isScavOk = if (isScavengerDisabled) arrow.id != scavengerTargetArrowId else true
        if (!(isSeqOk && isLockOk && isScavOk)) return false

        fun rayClear(a: Arrow): Boolean {
            // Without stumps the stored blocker sets decide. With stumps, rays are recomputed
            // using initialRotatorDirs, and any occupied normal cell belonging to another arrow
            // blocks.
            if (!hasStumps) {
                return if (a.isTwoWay) a.blockers.isEmpty() && a.tailBlockers.isEmpty() else a.blockers.isEmpty()
            }
            val pathSet = a.path.toSet()
            val hr = a.computeRay(mask, specials = finalSpecials.element, fromTail = false, rotatorDirections = initialRotatorDirs)
            if (hr.status != RayStatus.EXIT || hr.allCells.any { it in pathSet }) return false
            if (hr.normalCells.any { occupancy[it].let { occ -> occ != null && occ != a.id } }) return false
            if (a.isTwoWay) {
                val tr = a.computeRay(mask, specials = finalSpecials.element, fromTail = true, rotatorDirections = initialRotatorDirs)
                if (tr.status != RayStatus.EXIT || tr.allCells.any { it in pathSet }) return false
                if (tr.normalCells.any { occupancy[it].let { occ -> occ != null && occ != a.id } }) return false
            }
            return true
        }

        if (!rayClear(arrow)) return false
        // A twin counts as free only if its partner exists, is not frozen and is clear as well.
        if (arrow.id == twinA || arrow.id == twinB) {
            val partnerId = if (arrow.id == twinA) twinB else twinA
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
        // Candidates keep removal order. There must be more of them than locks, leaving room for
        // the key.
        val candidates = removalOrder.filter { it !in excludedIds }
        val n = candidates.size
        if (n < targetLockCount + 1) return Pair(null, emptyList())

        val arrowMap = arrows.associateBy { it.id }

        // ── Key pool: indices [8%..35%] of n, capped so that at least
        // targetLockCount candidates remain after the key.
        val keyPoolMin = max(0, (n * 0.08f).toInt())
        // Example: 20 candidates and 3 locks give keyPoolMin 1 and keyPoolMax min(16, 7) = 7, so
        // the key comes from positions 1 to 7.
        val keyPoolMax = max(keyPoolMin, minOf(n - targetLockCount - 1, (n * 0.35f).toInt()))
        val keyPool    = (keyPoolMin..keyPoolMax).map { i -> Pair(i, candidates[i]) }

        // Prefer long arrows (≥3 cells) for the key.
        val preferredKeyPool = keyPool.filter { (_, id) -> (arrowMap[id]?.length ?: 0) >= 3 }
        val (keyIdx, keyId) = when {
            preferredKeyPool.isNotEmpty() -> preferredKeyPool[rng.nextInt(preferredKeyPool.size)]
            keyPool.isNotEmpty()          -> keyPool[rng.nextInt(keyPool.size)]
            else                          -> Pair(0, candidates[0])
        }

        // Locks come only from positions after the key in removal order.
        val remaining = ((keyIdx + 1) until n).map { i -> Pair(i, candidates[i]) }
        if (remaining.size < targetLockCount) return Pair(null, emptyList())

        // ── Lock spread: divide the remaining sequence into targetLockCount equal
        //    segments in the same order they appear in removal, then pick one arrow
        //    per segment, so locks come from progressively later positions.
        // If that doesn't yield distinct locks, the fallbacks below are tried.
        val remSize = remaining.size
        val locks = mutableListOf<Int>()
        for (si in 0 until targetLockCount) {
            // With 12 remaining and 3 locks, the segments are 0 to 3, 4 to 7 and 8 to 11.
            val segStart = si       * remSize / targetLockCount
            val segEnd   = min((si + 1) * remSize / targetLockCount - 1, remSize - 1)
            val seg = (segStart..maxOf(segEnd, segStart)).map { idx -> remaining[idx].second }
            locks.add(seg[rng.nextInt(seg.size)])
        }

        val locksDistinct = locks.distinct()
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
        // n counts every arrow in the removal order, and the bands are fractions of it.
        val n = removalOrder.size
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
            // Each band starts after the previous pick. With n = 20 and size 3, the bands span 2
            // to 6, 8 to 13 and 14 to 19.
            val minI = maxOf(lastIdx + 1, (n * startFrac).toInt())
            val maxI = maxOf(minI, minOf(n - 1, (n * endFrac).toInt()))
            if (minI > maxI) break

            val candidates = (minI..maxI).map { i -> i to removalOrder[i] }
            val preferred = candidates.filter { (arrowMap[it.second]?.length ?: 0) >= 3 }
            val chosen = if (preferred.isNotEmpty()) preferred[rng.nextInt(preferred.size)]
                         else candidates[rng.nextInt(candidates.size)]

            selected.add(chosen.second)
            lastIdx = chosen.first
        }

        // There is one pick per band, and sizes other than 3 or 4 use five bands. So only sizes 3
        // to 5 can pass here, and larger sizes go to the fallback.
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
        val candidates = removalOrder.filter { it !in excludedIds }
        val n = candidates.size
        if (n < targetClueCount + 1) return null to emptyList()

        val map = arrows.associateBy { it.id }

        // Pick target from the middle-to-late portion of the removal order.
        val targetMinIdx = maxOf(targetClueCount, (n * 0.35f).toInt())
        // The target index is at least the clue count, so enough earlier slots exist. With 20
        // candidates and 3 clues the range is 7 to 17.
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
        // Eligible clue slots are cut into equal slices, with one clue per slice, preferring
        // arrows of 3 or more cells.
        for (i in 0 until targetClueCount) {
            val segStart = i * clueSize / targetClueCount
            val segEnd = ((i + 1) * clueSize / targetClueCount - 1)
                .coerceAtLeast(segStart).coerceAtMost(clueSize - 1)
            val slice = (segStart..segEnd).map { eligibleClues[it].second }
            val preferred = slice.filter { (map[it]?.length ?: 0) >= 3 }
            clues.add(if (preferred.isNotEmpty()) preferred[rng.nextInt(preferred.size)]
                      else slice[rng.nextInt(slice.size)])
        }

        // When picks repeat or hit the target, two fallbacks are tried: evenly spaced slots, then
        // the first eligible arrows. If neither gives enough distinct clues, no hunt is formed.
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
        // Fewer than two unreserved arrows means no pair.
        val eligible = removalOrder.filter { it !in excludedIds }
        if (eligible.size < 2) return null
        val map = arrows.associateBy { it.id }

        // Try candidate pairs in random order; return the first valid one found.
        val shuffled = eligible.shuffled(rng)
        // Quadratic search over shuffled pairs. indexOf and subList add a linear scan for each
        // pair tested.
        for (i in shuffled.indices) {
            val aId = shuffled[i]
            val aArrow = map[aId] ?: continue
            for (j in i + 1 until shuffled.size) {
                val bId = shuffled[j]
                val bArrow = map[bId] ?: continue
                // Neither must block the other
                if (aArrow.blockers.contains(bId) || bArrow.blockers.contains(aId)) continue
                // Both must be free at the point in the removal order where the later one appears
                val maxIdx = maxOf(removalOrder.indexOf(aId), removalOrder.indexOf(bId))
                // If one twin sits at index 3 and the other at 7, every blocker of both must be
                // among the first 7 removed arrows.
                val earlier = removalOrder.subList(0, maxIdx).toSet()
                val aClear = aArrow.blockers.all { blkId -> blkId in earlier }
                val bClear = bArrow.blockers.all { blkId -> blkId in earlier }
                if (aClear && bClear) return aId to bId
            }
        }
        return null
    }

    /**
     * Builds a fixed 6x6 level with five hand-placed arrows. The chosen variations decide which
     * arrows take part in sequence, key/lock, scavenger, twin and life-arrow rules; [seed] drives
     * variation selection and special cell placement.
     */
    private fun fallbackLevel(levelId: Int, seed: Long, allVariationsUnlocked: Boolean): Level {
        // Fixed size, independent of the tier config.
        val cols = 6
        val rows = 6
        val mask = BoardMask.rectangle(cols, rows)
        // Variations are drawn from a fresh Random(seed), so they can differ from those of any
        // earlier attempt.
        val variations = determineVariations(levelId, Random(seed), allVariationsUnlocked)
        val arrowVar = variations.arrowVar
        val cellVar = variations.cellVar
        val extraArrowVar = variations.extraArrowVar
        val extraCellVar = variations.extraCellVar

        // Paths are tail first: arrow 0 runs from (1,1) to its head at (3,1).
        val arrows = listOf(
            Arrow(0, listOf(Cell(1, 1), Cell(2, 1), Cell(3, 1)), isTwoWay = arrowVar == ArrowVariation.TWO_HEADED || extraArrowVar == ArrowVariation.TWO_HEADED),
            Arrow(1, listOf(Cell(1, 2), Cell(2, 2), Cell(3, 2))),
            Arrow(2, listOf(Cell(4, 1), Cell(4, 2), Cell(4, 3))),
            Arrow(3, listOf(Cell(2, 4), Cell(2, 3), Cell(1, 3))),
            Arrow(4, listOf(Cell(3, 4), Cell(3, 3)))
        )
        // Role ids are fixed: sequence 0, 1, 2; key 0 with locks 3 and 4; scavenger target 4 with
        // clues 0, 1, 2; twins 0 and 1; life arrow 0. With two variations active, one arrow can
        // hold several roles.
        val sequenceArrowIds = if (arrowVar == ArrowVariation.SEQUENCE || extraArrowVar == ArrowVariation.SEQUENCE) listOf(0, 1, 2) else emptyList()
        val keyArrowId = if (arrowVar == ArrowVariation.KEY_AND_LOCK || extraArrowVar == ArrowVariation.KEY_AND_LOCK) 0 else null
        val lockArrowIds = if (keyArrowId != null) listOf(3, 4) else emptyList()
        val scavengerTarget = if (arrowVar == ArrowVariation.SCAVENGER_HUNT || extraArrowVar == ArrowVariation.SCAVENGER_HUNT) 4 else null
        val scavengerClues = if (scavengerTarget != null) listOf(0, 1, 2) else emptyList()
        val twinArrows = if (arrowVar == ArrowVariation.TWIN || extraArrowVar == ArrowVariation.TWIN) Pair(0, 1) else null
        val isBossFallback = BossCatalogRepository.isBoss(levelId)
        val lifeArrowId = if (isBossFallback || arrowVar == ArrowVariation.LIFE_ARROW || extraArrowVar == ArrowVariation.LIFE_ARROW) 0 else null
        val occupancy = mutableMapOf<Cell, Int>()
        for (arrow in arrows) for (cell in arrow.path) occupancy[cell] = arrow.id
        val blockersMap = mutableMapOf<Int, MutableSet<Int>>()
        val dependentsMap = mutableMapOf<Int, MutableSet<Int>>()
        // Blockers come from each arrow's ray over the plain mask, without specials, before any
        // special cell is placed.
        for (arrow in arrows) {
            val ray = arrow.computeRay(mask)
            blockersMap[arrow.id] = ray.normalCells.mapNotNull { occupancy[it] }.filter { it != arrow.id }.toMutableSet()
        }
        // Inverts the blocker map: an arrow's dependents are every arrow that lists it as a
        // blocker.
        for (arrow in arrows) dependentsMap[arrow.id] = blockersMap.filter { arrow.id in it.value }.keys.toMutableSet()
        val specialCells = mutableMapOf<Cell, SpecialCell>()
        // Specials landing on arrow cells are filtered out. Each placement uses a new
        // Random(seed), so both passes start from the same stream.
        if (cellVar != CellVariation.NONE) specialCells.putAll(placeSpecialCells(mask, cellVar, Random(seed), specialCells).filterKeys { it !in occupancy })
        if (extraCellVar != CellVariation.NONE && extraCellVar != cellVar) specialCells.putAll(placeSpecialCells(mask, extraCellVar, Random(seed), specialCells).filterKeys { it !in occupancy })
        val finalTransitions = placeDrainCells(levelId, mask, specialCells, Random(seed))
        val fallbackArrows = arrows.map { a -> Arrow(a.id, a.path, blockersMap.getOrDefault(a.id, emptySet()), dependentsMap.getOrDefault(a.id, emptySet()), a.isTwoWay) }
        // The solver receives the roles, but only its maxDepth is used in the returned level.
        val solverResult = LevelSolver.solve(arrowIds = fallbackArrows.map { it.id }, blockersMap = blockersMap, dependentsMap = dependentsMap, sequenceArrowIds = sequenceArrowIds, keyArrowId = keyArrowId, lockArrowIds = lockArrowIds, scavengerTargetArrowId = scavengerTarget, scavengerClueArrowIds = scavengerClues, twinArrowIds = twinArrows)
        val sequenceSet = sequenceArrowIds.toSet()
        val lockSet = lockArrowIds.toSet()
        val scavengerDisabled = if (scavengerTarget != null) scavengerClues.isNotEmpty() else false
        val (firstTwin, secondTwin) = twinArrows ?: Pair(-1, -1)
        // An arrow is initially free when it has no blockers, is first in any sequence, is not a
        // lock, and is not the active scavenger target. A twin also needs its partner unblocked.
        val initialFreeCount = fallbackArrows.count { arrow ->
            if (arrow.blockers.isEmpty() && (arrow.id !in sequenceSet || (sequenceArrowIds.isNotEmpty() && arrow.id == sequenceArrowIds[0])) && arrow.id !in lockSet && (!scavengerDisabled || arrow.id != scavengerTarget)) {
                arrow.id != firstTwin && arrow.id != secondTwin || fallbackArrows.any { other -> (other.id == firstTwin || other.id == secondTwin) && other.id != arrow.id && other.blockers.isEmpty() }
            } else false
        }
        val difficulty = calculateDifficulty(cols, rows, arrowVar, cellVar, levelId, extraArrowVar, extraCellVar)
        // Positional arguments must follow the Level constructor order. Frost and fog fields are
        // left at their defaults.
        return Level(levelId, seed, 9, cols, rows, mask, fallbackArrows, occupancy, initialFreeCount, solverResult.maxDepth, sequenceArrowIds, keyArrowId, lockArrowIds, scavengerTarget, scavengerClues, twinArrows, lifeArrowId, finalTransitions, arrowVar, cellVar, extraArrowVar, extraCellVar, difficulty)
    }

    /**
     * Size and active mechanics for a level, produced by previewMetadata without building the
     * arrows.
     */
    data class LevelPreviewMetadata(
        val levelId: Int,
        val cols: Int,
        val rows: Int,
        val arrowVariations: List<ArrowVariation>,
        val cellVariations: List<CellVariation>,
    )

    /**
     * The legacy branches of determineVariations never fill the extras. Only the ramp plan sets
     * them.
     */
    data class LevelVariations(
        val arrowVar: ArrowVariation,
        val cellVar: CellVariation,
        val extraArrowVar: ArrowVariation = ArrowVariation.NONE,
        val extraCellVar: CellVariation = CellVariation.NONE,
    )
}
