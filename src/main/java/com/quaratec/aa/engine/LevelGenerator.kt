package com.quaratec.aa.engine

import com.quaratec.aa.data.BossCatalogRepository
import com.quaratec.aa.data.BossMaskRepository
import com.quaratec.aa.model.ArrowVariation
import com.quaratec.aa.model.BoardMask
import com.quaratec.aa.model.CellVariation
import com.quaratec.aa.model.FeatureFlags
import com.quaratec.aa.model.Level
import com.quaratec.aa.model.getMechanicIntroForLevel
import com.quaratec.aa.model.getUnlockedVariations
import java.util.Random
import java.util.concurrent.ConcurrentHashMap

object LevelGenerator {

    // Versioning for seed stability
    const val GENERATOR_VERSION = 9

    // Sequence introduction threshold
    const val SEQUENCE_START_LEVEL = 7

    // Key-and-Lock introduction
    const val KEY_LOCK_START_LEVEL = 13

    // Key-and-Lock quantity
    const val MIN_LOCK_COUNT = 2
    const val MAX_LOCK_COUNT = 5

    // Mirror introduction
    const val MIRROR_START_LEVEL = 31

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
    const val ROTATOR_STUMP_START_LEVEL = 67

    // Unique shape schedule: level 5 gets shape 0, then levels follow a repeating
    // gap cycle up to 1250, with the gap nudged so no shape lands on a boss level.
    private val UNIQUE_SHAPE_SCHEDULE: Map<Int, Int> = buildMap {
        val gaps = intArrayOf(4, 4, 3, 4, 5, 4, 3, 5, 4, 3)
        put(5, 0)
        var idx = 1
        var level = 5
        var pos = 0
        // Built once when the object initialises, so BossCatalogRepository must answer isBoss by
        // then. The last entry may land past 1250 because the check runs before the gap is added.
        while (level < 1250) {
            var gap = gaps[pos % gaps.size]
            pos++
            var candidate = level + gap
            // Only the first candidate is checked. A gap of 4 becomes 3 and any other gap becomes
            // 4. With no bosses in the way the levels run 5, 9, 13, 16, 20, 25.
            if (BossCatalogRepository.isBoss(candidate)) {
                gap = if (gap == 4) 3 else 4
                candidate = level + gap
            }
            // idx keeps growing past the shape count; readers wrap it with a modulo.
            put(candidate, idx)
            idx++
            level = candidate
        }
    }

    val UNIQUE_SHAPES = listOf(
        "diamond", "circle", "oval",
        "octagon", "hexagon", "pentagon", "decagon",
        "heart", "donut", "double_cross", "star"
    )

    // =========================================================================
    // BOSS PRE-GENERATION
    // =========================================================================

    private val pregeneratedBossCache = ConcurrentHashMap<Long, Level>()

    fun clearPregeneratedCache() {
        pregeneratedBossCache.clear()
    }

    fun pregenerateBoss(levelId: Int, allVariationsUnlocked: Boolean = false) {
        // Bosses with every variation unlocked are skipped because the cached level is always
        // generated with allVariationsUnlocked = false.
        if (!BossCatalogRepository.isBoss(levelId) || allVariationsUnlocked) return
        val maskVersion = BossCatalogRepository.maskVersionFor(levelId)
        // Keyed on the same seed previewMetadata uses, so a new mask version or generator version
        // misses the old entry.
        val cacheKey = hashSeed(levelId, GENERATOR_VERSION, maskVersion)
        if (pregeneratedBossCache.containsKey(cacheKey)) return
        val level = generateProcedural(levelId, false)
        pregeneratedBossCache[cacheKey] = level
    }

    fun getBossShapeName(levelId: Int): String? {
        return BossCatalogRepository.bossFor(levelId)?.id
    }

    // =========================================================================
    // UNIQUE SHAPES
    // =========================================================================

    fun isUniqueShapeLevel(levelId: Int): Boolean {
        return UNIQUE_SHAPE_SCHEDULE.containsKey(levelId)
    }

    fun getUniqueShapeName(levelId: Int): String? {
        val idx = UNIQUE_SHAPE_SCHEDULE[levelId]
        // With 11 shapes, index 11 maps back to "diamond".
        return if (idx != null) UNIQUE_SHAPES[idx % UNIQUE_SHAPES.size] else null
    }

    // =========================================================================
    // VARIATION SELECTION
    // =========================================================================

    fun determineVariations(levelId: Int, rng: Random, allVariationsUnlocked: Boolean = false): LevelVariations {
        // The ramp flag overrides every other rule below, bosses included.
        if (FeatureFlags.newRampLevels1To40Enabled) {
            val plan = RampSchedule.planForLevel(levelId, rng)
            return LevelVariations(
                plan.primaryArrow,
                plan.primaryCell,
                plan.extraArrow,
                plan.extraCell,
            )
        }
        // This runs before the boss check, so it must stay ahead of any rule for level 10.
        if (levelId in 1..9 && !allVariationsUnlocked) {
            return LevelVariations(
                ArrowVariation.NONE,
                CellVariation.NONE,
            )
        }

        if (BossCatalogRepository.isBoss(levelId)) {
            // Level 10 (first boss): no variation mechanics
            // Later bosses: SEQUENCE
            return if (levelId == 10) {
                LevelVariations(ArrowVariation.NONE, CellVariation.NONE)
            } else {
                LevelVariations(ArrowVariation.SEQUENCE, CellVariation.NONE)
            }
        }

        val (unlockedArrows, unlockedCells) = getUnlockedVariations(levelId, allVariationsUnlocked)

        // The 60% roll is skipped when nothing is unlocked. That changes how many values the rng
        // yields here, and with it every later draw from the same rng.
        val arrowVariation = if (unlockedArrows.isNotEmpty() && rng.nextInt(10) < 6) {
            unlockedArrows.shuffled(rng).first()
        } else ArrowVariation.NONE

        // nextInt(5) < 3 is also a 60% chance.
        val cellVariation = if (unlockedCells.isNotEmpty() && rng.nextInt(5) < 3) {
            unlockedCells.shuffled(rng).first()
        } else CellVariation.NONE

        return LevelVariations(arrowVariation, cellVariation)
    }

    fun calculateSequenceSize(levelId: Int, totalArrows: Int, allUnlocked: Boolean = false): Int =
        if (BossCatalogRepository.isBoss(levelId)) {
            // Level 10 (first boss): classic mode, no sequences.
            // Later bosses: SEQUENCE.
            if (levelId == 10 || totalArrows < 8) 0 else 5
        } else {
            // Order matters. Levels 7 and 8 get 3 regardless of arrow count, and below 6 arrows
            // the result is 0. With allUnlocked, levels under 7 fall through to the arrow-count
            // rules.
            when {
                levelId < SEQUENCE_START_LEVEL && !allUnlocked -> 0
                levelId == 7 || levelId == 8 -> 3
                totalArrows < 24 && totalArrows >= 14 -> 4
                totalArrows < 24 && totalArrows >= 6 -> 3
                totalArrows >= 24 -> 5
                else -> 0
            }
        }

    fun calculateLockCount(levelId: Int, cols: Int, rows: Int, totalArrows: Int, allUnlocked: Boolean = false): Int {
        if (levelId < KEY_LOCK_START_LEVEL && !allUnlocked) return 0
        // The introduction level always gets exactly 2 locks, whatever the board size.
        if (levelId == KEY_LOCK_START_LEVEL) return 2
        val area = cols * rows
        // Example: 20x20 = 400 cells caps at 4. With 7 arrows, 7 - 4 = 3, so the count is 3.
        val maxByArea = if (area >= 450 || (cols >= 22 && rows >= 28)) 5 else
            when { area >= 320 -> 4; area >= 180 -> 3; else -> 2 }
        // Never below 2, even when there are fewer than 6 arrows.
        val maxByArrows = (totalArrows - 4).coerceIn(2, 5)
        return minOf(maxByArea, maxByArrows)
    }

    fun calculateScavengerClueCount(
        levelId: Int,
        cols: Int,
        rows: Int,
        totalArrows: Int,
        allUnlocked: Boolean = false,
    ): Int {
        if (levelId < SCAVENGER_START_LEVEL && !allUnlocked) return 0
        // The introduction level always gets exactly 3 clues.
        if (levelId == SCAVENGER_START_LEVEL) return 3
        val area = cols * rows
        val maxByArea = if (area >= 450 || (cols >= 22 && rows >= 28)) 5 else
            when { area >= 320 -> 4; area >= 180 -> 3; else -> 2 }
        // This is one more than the lock cap for the same arrow count. Example: 7 arrows allow 4
        // clues but only 3 locks.
        val maxByArrows = (totalArrows - 3).coerceIn(2, 5)
        return minOf(maxByArea, maxByArrows)
    }

    // =========================================================================
    // SEED GENERATION
    // =========================================================================

    fun hashSeed(levelId: Int, version: Int = GENERATOR_VERSION, maskVersion: Int = 0): Long {
        // The seed is a 31-multiplier polynomial hash over levelId, version and maskVersion.
        // Changing GENERATOR_VERSION changes every seed and every boss cache key.
        var h = 1125899906842597L
        h = 31L * h + levelId.toLong()
        h = 31L * h + version.toLong()
        // maskVersion is mixed in only when positive, so a call with maskVersion 0 gives the same
        // seed as the two-argument form.
        if (maskVersion > 0) h = 31L * h + maskVersion.toLong()
        // Clearing the sign bit keeps the seed non-negative.
        return h and 0x7FFF_FFFF_FFFF_FFFFL
    }

    // =========================================================================
    // TIER CONFIGURATION
    // =========================================================================

    fun getTierConfig(levelId: Int): TierConfig = when {
        // Bosses use the ramp schedule even when the flag is off. Their check must stay ahead of
        // the hand-tuned level entries.
        FeatureFlags.newRampLevels1To40Enabled -> RampSchedule.getTierConfig(levelId)
        BossCatalogRepository.isBoss(levelId) -> RampSchedule.getTierConfig(levelId)
        levelId == 1 -> TierConfig(
            difficultyTier = 1, maxCols = 6, maxRows = 6,
            minArrowCount = 2, maxArrowCount = 4,
            directionBalance = 0.78f, bendChance = 0.25f, maxAvgCandidates = 1.0f,
            minSpawnLength = 2, maxSpawnLength = 1, adjacencyRiskBudget = 4,
            targetCollisionDensity = 0.3f, straightnessWeight = 0.15f, diversityWeight = 1.0f,
        )
        levelId == 2 -> TierConfig(
            difficultyTier = 1, maxCols = 6, maxRows = 6,
            minArrowCount = 2, maxArrowCount = 4,
            directionBalance = 0.78f, bendChance = 0.20f, maxAvgCandidates = 0.7f,
            minSpawnLength = 2, maxSpawnLength = 2, adjacencyRiskBudget = 5,
            targetCollisionDensity = 0.35f, straightnessWeight = 0.2f, diversityWeight = 0.8f,
        )
        levelId in 3..4 -> TierConfig(
            difficultyTier = 1, maxCols = 7, maxRows = 7,
            minArrowCount = 2, maxArrowCount = 4,
            directionBalance = 0.78f, bendChance = 0.18f, maxAvgCandidates = 0.6f,
            minSpawnLength = 2, maxSpawnLength = 2, adjacencyRiskBudget = 6,
            targetCollisionDensity = 0.4f, straightnessWeight = 0.2f, diversityWeight = 0.7f,
        )
        levelId in 5..6 -> TierConfig(
            difficultyTier = 1, maxCols = 8, maxRows = 8,
            minArrowCount = 2, maxArrowCount = 5,
            directionBalance = 0.78f, bendChance = 0.16f, maxAvgCandidates = 0.6f,
            minSpawnLength = 2, maxSpawnLength = 2, adjacencyRiskBudget = 7,
            targetCollisionDensity = 0.4f, straightnessWeight = 0.2f, diversityWeight = 0.7f,
        )
        levelId in 7..8 -> TierConfig(
            difficultyTier = 2, maxCols = 9, maxRows = 9,
            minArrowCount = 2, maxArrowCount = 5,
            directionBalance = 0.78f, bendChance = 0.15f, maxAvgCandidates = 0.6f,
            minSpawnLength = 2, maxSpawnLength = 2, adjacencyRiskBudget = 8,
            targetCollisionDensity = 0.42f, straightnessWeight = 0.2f, diversityWeight = 0.6f,
        )
        levelId == 9 -> TierConfig(
            difficultyTier = 2, maxCols = 10, maxRows = 10,
            minArrowCount = 2, maxArrowCount = 6,
            directionBalance = 0.80f, bendChance = 0.12f, maxAvgCandidates = 0.5f,
            minSpawnLength = 2, maxSpawnLength = 3, adjacencyRiskBudget = 10,
            targetCollisionDensity = 0.45f, straightnessWeight = 0.25f, diversityWeight = 0.5f,
        )
        levelId == 11 -> TierConfig(
            difficultyTier = 2, maxCols = 10, maxRows = 10,
            minArrowCount = 2, maxArrowCount = 5,
            directionBalance = 0.78f, bendChance = 0.15f, maxAvgCandidates = 0.6f,
            minSpawnLength = 2, maxSpawnLength = 2, adjacencyRiskBudget = 8,
            targetCollisionDensity = 0.4f, straightnessWeight = 0.2f, diversityWeight = 0.6f,
        )
        levelId == 21 -> TierConfig(
            difficultyTier = 2, maxCols = 12, maxRows = 12,
            minArrowCount = 2, maxArrowCount = 6,
            directionBalance = 0.78f, bendChance = 0.12f, maxAvgCandidates = 0.5f,
            minSpawnLength = 2, maxSpawnLength = 3, adjacencyRiskBudget = 10,
            targetCollisionDensity = 0.42f, straightnessWeight = 0.2f, diversityWeight = 0.5f,
        )
        levelId == 31 || levelId == 41 -> TierConfig(
            difficultyTier = 2, maxCols = 14, maxRows = 14,
            minArrowCount = 2, maxArrowCount = 7,
            directionBalance = 0.80f, bendChance = 0.10f, maxAvgCandidates = 0.45f,
            minSpawnLength = 2, maxSpawnLength = 3, adjacencyRiskBudget = 12,
            targetCollisionDensity = 0.45f, straightnessWeight = 0.25f, diversityWeight = 0.45f,
        )
        levelId == 51 || levelId == 61 || levelId == 71 -> TierConfig(
            difficultyTier = 3, maxCols = 16, maxRows = 16,
            minArrowCount = 2, maxArrowCount = 8,
            directionBalance = 0.80f, bendChance = 0.08f, maxAvgCandidates = 0.40f,
            minSpawnLength = 2, maxSpawnLength = 4, adjacencyRiskBudget = 14,
            targetCollisionDensity = 0.48f, straightnessWeight = 0.25f, diversityWeight = 0.40f,
        )
        levelId == 81 -> TierConfig(
            difficultyTier = 3, maxCols = 18, maxRows = 18,
            minArrowCount = 2, maxArrowCount = 9,
            directionBalance = 0.80f, bendChance = 0.08f, maxAvgCandidates = 0.35f,
            minSpawnLength = 3, maxSpawnLength = 4, adjacencyRiskBudget = 14,
            targetCollisionDensity = 0.50f, straightnessWeight = 0.30f, diversityWeight = 0.35f,
        )
        else -> {
            // Board grows with the level's position within its group of ten,
            // plus a small deterministic per-level jitter.
            val posInGroup = levelId % 10
            // Levels ending in 0 give posInGroup 0 and clamp to t = 0. Levels ending in 9 give t =
            // 1, the full 26x34 board.
            val t = ((posInGroup - 1).toFloat() / 8f).coerceIn(0f, 1f)
            var cols = 20 + (t * 6).toInt()
            var rows = 20 + (t * 14).toInt()
            // The mask keeps the product non-negative even when the multiplication wraps, so dc is
            // -1..1 and dr is -2..2.
            val variance = (levelId * 7919) and 0x7FFFFFFF
            val dc = (variance % 3).toInt() - 1
            val dr = ((variance / 3) % 5).toInt() - 2
            // Example: level 45 gives t = 0.5 and a base of 23x27. 45 * 7919 = 356355, so dc = -1
            // and dr = -2, which gives 22x25.
            cols = (cols + dc).coerceIn(20, 26)
            rows = (rows + dr).coerceIn(20, 34)
            val maxLength = when {
                cols >= 24 -> 18
                cols >= 20 -> 16
                else -> 14
            }
            TierConfig(
                difficultyTier = if (cols >= 24) 4 else 3,
                maxCols = cols, maxRows = rows,
                minArrowCount = 2, maxArrowCount = maxLength,
                directionBalance = 0.82f, bendChance = 0.06f, maxAvgCandidates = 0.3f,
                minSpawnLength = 3, maxSpawnLength = 5, adjacencyRiskBudget = 16,
                targetCollisionDensity = 0.54f, straightnessWeight = 0.35f, diversityWeight = 0.3f,
            )
        }
    }

    // =========================================================================
    // MASK SELECTION
    // =========================================================================

    private fun selectMask(levelId: Int, config: TierConfig, rng: Random): BoardMask {
        val cols = config.maxCols
        val rows = config.maxRows

        // Bosses always take their stored mask, before any size-based rule.
        if (BossCatalogRepository.isBoss(levelId)) {
            return BossMaskRepository.loadMask(levelId)
        }

        // Levels 1-9 and mechanic-introduction levels always use a plain rectangle.
        if (levelId in 1..9 || getMechanicIntroForLevel(levelId) != null) {
            // Even levels get a square of the smaller side, odd levels the full cols x rows.
            return if (levelId % 2 == 0) BoardMask.rectangle(minOf(cols, rows), minOf(cols, rows))
            else                        BoardMask.rectangle(cols, rows)
        }

        val shapeIdx = UNIQUE_SHAPE_SCHEDULE[levelId]
        // Unique shapes need at least an 8x8 board. Smaller boards skip the shape and fall through
        // to a rectangle.
        val isUniqueShape = shapeIdx != null && minOf(cols, rows) >= 8 && (cols * rows) >= 64

        if (isUniqueShape) {
            // isUniqueShape already implies shapeIdx is non-null.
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
            // A shape that fails validation or has fewer than 32 playable cells falls back to the
            // rectangle below.
            if (shapeMask.validate() && shapeMask.countPlayable() >= 32) return shapeMask
        }

        return if (levelId % 2 == 0) BoardMask.rectangle(minOf(cols, rows), minOf(cols, rows))
        else                        BoardMask.rectangle(cols, rows)
    }

    // =========================================================================
    // PREVIEW METADATA
    // =========================================================================

    fun previewMetadata(levelId: Int): LevelPreviewMetadata {
        // A frozen copy wins. If it is missing, the preview is computed below even for levels
        // 1-40.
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
        // Same seed as pregenerateBoss uses for bosses; maskVersion is 0 for every other level.
        val maskVersion = if (BossCatalogRepository.isBoss(levelId)) BossCatalogRepository.maskVersionFor(levelId) else 0
        val seed = hashSeed(levelId, GENERATOR_VERSION, maskVersion)
        val rng = Random(seed)
        val config = getTierConfig(levelId)
        // selectMask runs before planForLevel on the same rng. Reordering these calls changes the
        // plan that is drawn.
        val mask = selectMask(levelId, config, rng)
        val plan = RampSchedule.planForLevel(levelId, rng)
        // Dimensions come from the chosen mask, which for even levels can be smaller than the
        // config maximum.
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
            // Falls through to procedural generation when no frozen copy exists for this level.
            FrozenLevelsRepository.getFrozenLevel(levelId)?.let { return it }
        }
        return generateProcedural(levelId, allVariationsUnlocked)
    }
}
