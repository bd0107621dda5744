/*
 * Builds per-level generator settings for the puzzle generator: which arrow and cell mechanics a
 * level uses, the board and path tuning that goes with it, and where special cells such as drains,
 * rotator stumps and fog sit. Both planForLevel and getTierConfig classify a level id by walking
 * an ordered chain of checks (start levels, bosses, intro, practice, showcase, chapter openers,
 * then a fallback), and the first match wins, so the order of the checks matters. The placement
 * helpers read a BoardMask and the specials placed so far and return only the cells they add.
 * Every random choice comes from the Random the caller passes in, so the same seed reproduces the
 * same level only if the order of draws stays the same.
 */
package com.quaratec.aa.engine

import com.quaratec.aa.data.BossCatalogRepository
import com.quaratec.aa.model.Arrow
import com.quaratec.aa.model.ArrowVariation
import com.quaratec.aa.model.BoardMask
import com.quaratec.aa.model.BossChapter
import com.quaratec.aa.model.Cell
import com.quaratec.aa.model.CellVariation
import com.quaratec.aa.model.Direction
import com.quaratec.aa.model.DrainCell
import com.quaratec.aa.model.RotatorStumpCell
import com.quaratec.aa.model.SpecialCell
import com.quaratec.aa.model.getIntroducedVariations
import com.quaratec.aa.model.getMechanicIntroForLevel
import com.quaratec.aa.model.getMechanicPracticeForLevel
import java.util.Random

/**
 * Per-level mechanic plans, tier configs and special-cell placement for the puzzle generator.
 */
object RampSchedule {
    /**
     * Every id here ends in 1, so both planForLevel and getTierConfig must test this set before
     * their chapter-opener rule (levelId % 10 == 1), or these levels would be treated as openers.
     */
    val SHOWCASE_LEVELS: Set<Int> = setOf(101, 151, 201, 251)

    /**
     * Returns the first plan that matches, in this order: levels 1 to 3, bosses, intro levels,
     * practice levels, showcase levels, chapter openers, a fixed table, then a random pick. Only
     * that last branch draws from rng.
     */
    fun planForLevel(levelId: Int, rng: Random): LevelMechanicPlan {
        // The first three levels get no mechanics at all. This check runs before the boss lookup,
        // so it wins even if one of these ids were also a boss.
        if (levelId in 1..3) {
            return LevelMechanicPlan(emptySet(), emptySet())
        }
        if (BossCatalogRepository.isBoss(levelId)) {
            // Level 10 is the only boss limited to LIFE_ARROW. Every other boss also adds
            // SEQUENCE.
            return if (levelId == 10) {
                LevelMechanicPlan(setOf(ArrowVariation.LIFE_ARROW), emptySet())
            } else {
                LevelMechanicPlan(setOf(ArrowVariation.LIFE_ARROW, ArrowVariation.SEQUENCE), emptySet())
            }
        }
        val introMechanic = getMechanicIntroForLevel(levelId)
        if (introMechanic != null) {
            // The intro record names at most one arrow and one cell mechanic. NONE is dropped, so
            // an intro that only brings in a cell mechanic gets an empty arrow set.
            val arrowVariations = if (introMechanic.arrowVariation != ArrowVariation.NONE)
                setOf(introMechanic.arrowVariation) else emptySet()
            val cellVariations = if (introMechanic.cellVariation != CellVariation.NONE)
                setOf(introMechanic.cellVariation) else emptySet()
            return LevelMechanicPlan(
                arrowVariations = arrowVariations,
                cellVariations = cellVariations,
                isIntro = true
            )
        }
        // Practice is checked only after intro, so a level listed in both tables is planned as an
        // intro.
        val practiceMechanic = getMechanicPracticeForLevel(levelId)
        if (practiceMechanic != null) {
            val arrowVariations = if (practiceMechanic.arrowVariation != ArrowVariation.NONE)
                setOf(practiceMechanic.arrowVariation) else emptySet()
            val cellVariations = if (practiceMechanic.cellVariation != CellVariation.NONE)
                setOf(practiceMechanic.cellVariation) else emptySet()
            return LevelMechanicPlan(
                arrowVariations = arrowVariations,
                cellVariations = cellVariations,
                isPractice = true
            )
        }
        // The when below has no branch of its own for 251. It falls to else, which is the only
        // showcase plan with three cell mechanics.
        if (levelId in SHOWCASE_LEVELS) {
            return when (levelId) {
                101 -> LevelMechanicPlan(
                    arrowVariations = setOf(ArrowVariation.SEQUENCE, ArrowVariation.KEY_AND_LOCK),
                    cellVariations  = setOf(CellVariation.MIRROR, CellVariation.PORTAL),
                    isShowcase = true
                )
                151 -> LevelMechanicPlan(
                    arrowVariations = setOf(ArrowVariation.TWIN, ArrowVariation.FROST),
                    cellVariations  = setOf(CellVariation.PRISM, CellVariation.DRAIN),
                    isShowcase = true
                )
                201 -> LevelMechanicPlan(
                    arrowVariations = setOf(ArrowVariation.TWO_HEADED, ArrowVariation.SCAVENGER_HUNT),
                    cellVariations  = setOf(CellVariation.FOG, CellVariation.ROTATOR_STUMP),
                    isShowcase = true
                )
                else -> LevelMechanicPlan(
                    arrowVariations = setOf(ArrowVariation.SEQUENCE, ArrowVariation.TWIN),
                    cellVariations  = setOf(CellVariation.MIRROR, CellVariation.PORTAL, CellVariation.PRISM),
                    isShowcase = true
                )
            }
        }
        // Chapter openers above level 1. Ids not listed here, such as 31 or 61, open a chapter
        // with no mechanics. An opener that is also a boss, intro, practice or showcase level
        // never reaches this branch.
        if (levelId > 1 && levelId % 10 == 1) {
            return when (levelId) {
                11 -> LevelMechanicPlan(emptySet(), emptySet(), isChapterOpener = true)
                21 -> LevelMechanicPlan(setOf(ArrowVariation.KEY_AND_LOCK), emptySet(), isChapterOpener = true)
                41 -> LevelMechanicPlan(setOf(ArrowVariation.TWO_HEADED), emptySet(), isChapterOpener = true)
                51 -> LevelMechanicPlan(setOf(ArrowVariation.FROST), emptySet(), isChapterOpener = true)
                71 -> LevelMechanicPlan(emptySet(), setOf(CellVariation.ROTATOR_STUMP), isChapterOpener = true)
                else -> LevelMechanicPlan(emptySet(), emptySet(), isChapterOpener = true)
            }
        }
        // Hand-tuned mechanic sets for specific mid-chapter levels. An id listed here only takes
        // effect if none of the earlier checks matched it.
        return when (levelId) {
            6 -> LevelMechanicPlan(emptySet(), emptySet())
            9 -> LevelMechanicPlan(setOf(ArrowVariation.SEQUENCE), emptySet())
            12 -> LevelMechanicPlan(setOf(ArrowVariation.SEQUENCE), emptySet())
            15 -> LevelMechanicPlan(setOf(ArrowVariation.KEY_AND_LOCK), emptySet())
            16 -> LevelMechanicPlan(setOf(ArrowVariation.SEQUENCE), emptySet())
            19 -> LevelMechanicPlan(setOf(ArrowVariation.KEY_AND_LOCK, ArrowVariation.TWIN), emptySet())
            22 -> LevelMechanicPlan(setOf(ArrowVariation.TWIN), emptySet())
            25 -> LevelMechanicPlan(setOf(ArrowVariation.TWO_HEADED), emptySet())
            26 -> LevelMechanicPlan(setOf(ArrowVariation.KEY_AND_LOCK), emptySet())
            29 -> LevelMechanicPlan(setOf(ArrowVariation.TWIN, ArrowVariation.SEQUENCE), setOf(CellVariation.DRAIN))
            35 -> LevelMechanicPlan(setOf(ArrowVariation.TWO_HEADED), setOf(CellVariation.DRAIN))
            36 -> LevelMechanicPlan(setOf(ArrowVariation.SEQUENCE), setOf(CellVariation.MIRROR))
            37 -> LevelMechanicPlan(setOf(ArrowVariation.KEY_AND_LOCK, ArrowVariation.TWIN),
                setOf(CellVariation.MIRROR, CellVariation.DRAIN))
            38 -> LevelMechanicPlan(setOf(ArrowVariation.SEQUENCE), setOf(CellVariation.MIRROR))
            39 -> LevelMechanicPlan(setOf(ArrowVariation.KEY_AND_LOCK, ArrowVariation.TWO_HEADED),
                setOf(CellVariation.MIRROR, CellVariation.DRAIN))
            45 -> LevelMechanicPlan(setOf(ArrowVariation.FROST), setOf(CellVariation.MIRROR))
            46 -> LevelMechanicPlan(setOf(ArrowVariation.FROST, ArrowVariation.KEY_AND_LOCK), emptySet())
            49 -> LevelMechanicPlan(setOf(ArrowVariation.FROST, ArrowVariation.SCAVENGER_HUNT),
                setOf(CellVariation.DRAIN))
            55 -> LevelMechanicPlan(setOf(ArrowVariation.FROST), setOf(CellVariation.FOG))
            59 -> LevelMechanicPlan(setOf(ArrowVariation.TWIN), setOf(CellVariation.FOG, CellVariation.PRISM))
            65 -> LevelMechanicPlan(setOf(ArrowVariation.FROST), setOf(CellVariation.PORTAL))
            69 -> LevelMechanicPlan(setOf(ArrowVariation.SEQUENCE), setOf(CellVariation.ROTATOR_STUMP))
            else -> {
                // Any other level draws from the mechanics already introduced by this level.
                val (introducedArrowVariations, introducedCellVariations) = getIntroducedVariations(levelId)
                val offset = levelId % 10
                // Offsets 8 and 9 are never regular. Offset 0 is regular only up to level 260. For
                // example, 47 is regular, while 48 and 270 are not.
                val isPostShowcaseRegular = offset < 8 && (levelId <= 260 || levelId % 10 != 0)
                val unlockedArrowCount =
                    if (isPostShowcaseRegular) {
                        // Seven of the ten values of nextInt(10) pass, so a regular level gets one
                        // arrow mechanic with about 70% chance and none otherwise. Non-regular
                        // levels ask for two.
                        if (rng.nextInt(10) < 7) 1 else 0
                    } else {
                        2
                    }
                val unlockedCellCount =
                    when {
                        // The cell count is drawn after the arrow count. Reordering these draws or
                        // the shuffles below changes what a given seed produces.
                        isPostShowcaseRegular -> if (rng.nextInt(10) < 7) 1 else 0
                        else -> 2
                    }

                // take caps at the list size, so if fewer mechanics have been introduced than the
                // count asks for, all of them are used. An empty list gives an empty set.
                val arrowPick = introducedArrowVariations.shuffled(rng).take(unlockedArrowCount).toSet()
                val cellPick = introducedCellVariations.shuffled(rng).take(unlockedCellCount).toSet()
                LevelMechanicPlan(arrowPick, cellPick)
            }
        }
    }

    /**
     * Picks tuning with the same kind of first-match chain as planForLevel: boss chapter, levels 1
     * to 4, intro, practice, showcase, chapter opener, then a sawtooth formula based on chapter
     * and position in the chapter. Unlike planForLevel, the boss check runs before the fixed start
     * levels, and level 4 also has its own fixed config here.
     */
    fun getTierConfig(levelId: Int): TierConfig {
        val bossDefinition = BossCatalogRepository.bossFor(levelId)
        if (bossDefinition != null) {
            return when (bossDefinition.chapter) {
                // Each boss chapter has one fixed positional config. The first argument climbs
                // from 2 to 5 across the four chapters.
                BossChapter.MEADOWS -> TierConfig(2, 30, 40, 3, 7,    0.78f, 0.25f, 0.40f, 12, 5, 9,    0.46f, 0.24f, 0.35f, 0, 0, 0, 0f, 1, 3)
                BossChapter.PINES   -> TierConfig(3, 30, 40, 2, 8,    0.80f, 0.15f, 0.30f, 8,  8, 12,   0.50f, 0.30f, 0.35f, 0, 0, 0, 0f, 1, 4)
                BossChapter.RIDGE   -> TierConfig(4, 30, 40, 2, 10,   0.80f, 0.10f, 0.20f, 6, 11, 16,   0.53f, 0.35f, 0.35f, 0, 0, 0, 0f, 1, 4)
                BossChapter.SUMMIT  -> TierConfig(5, 30, 40, 2, 12,   0.80f, 0.08f, 0.15f, 5, 14, 20,   0.55f, 0.40f, 0.35f, 0, 0, 0, 0f, 2, 5)
            }
        }
        if (levelId == 1) {
            return TierConfig(1, 7, 7, 2, 8, 0.95f, 0.2f, 0.44f, 2, 2, 7, 0.44f, 0.2f, 0.2f, 0, 0, 0, 0f, 1, 2)
        }
        if (levelId == 2) {
            return TierConfig(1, 8, 8, 2, 10, 0.955f, 0.16f, 0.34f, 2, 3, 9, 0.46f, 0.25f, 0.18f, 0, 0, 0, 0f, 1, 3)
        }
        if (levelId == 3) {
            // From level 3 onward, the fixed configs use nonzero values in the slots that the
            // first two levels leave at 0 and 0f.
            return TierConfig(1, 9, 9, 2, 18, 0.955f, 0.14f, 0.28f, 2, 3, 10, 0.47f, 0.28f, 0.22f, 1, 14, 18, 0.08f, 2, 4)
        }
        if (levelId == 4) {
            return TierConfig(2, 11, 11, 2, 35, 0.960f, 0.12f, 0.25f, 2, 4, 12, 0.48f, 0.28f, 0.20f, 1, 30, 35, 0.08f, 2, 4)
        }
        if (getMechanicIntroForLevel(levelId) != null) {
            // Chapter is zero-based and in tens, so level 25 is chapter 2 and gets a 13x13 board.
            // Chapters from 3 onward get 14.
            val chapter = (levelId - 1) / 10
            val boardSize = when (chapter) {
                0 -> 12
                1 -> 13
                2 -> 13
                3 -> 14
                else -> 14
            }
            // The hero length range grows in steps at levels 10 and 30. maxLen reuses heroMax, so
            // no path may be longer than the longest hero.
            val heroMin = if (levelId <= 10) 20 else if (levelId <= 30) 24 else 26
            val heroMax = if (levelId <= 10) 28 else if (levelId <= 30) 32 else 36
            return TierConfig(
                tier = 2,
                maxCols = boardSize,
                maxRows = boardSize,
                minLen = 2,
                maxLen = heroMax,
                targetCoverage = 0.960f,
                minInitialFreeShare = 0.12f,
                maxInitialFreeShare = 0.23f,
                minInitialFreeCount = 2,
                minMaxDepth = 4,
                maxMaxDepth = 14,
                turnProbability = 0.48f,
                isolationReject = 0.28f,
                maxShortShare = 0.20f,
                heroCount = 1,
                heroMinLen = heroMin,
                heroMaxLen = heroMax,
                targetLongShare = 0.09f,
                minStraightRun = 2,
                maxStraightRun = 4
            )
        }
        if (getMechanicPracticeForLevel(levelId) != null) {
            val chapter = (levelId - 1) / 10
            // Offsets 8 and 9 count as late. Offset 0 does not, because (levelId - 1) / 10 already
            // places such a level at the end of the previous chapter.
            val lateInChapter = levelId % 10 >= 8
            val boardSize = when (chapter) {
                0 -> if (lateInChapter) 14 else 13
                1 -> if (lateInChapter) 15 else 14
                2 -> if (lateInChapter) 16 else 15
                3 -> if (lateInChapter) 17 else 16
                else -> if (lateInChapter) 18 else 16
            }
            val heroMin = if (lateInChapter) 28 else 24
            val heroMax = if (lateInChapter) 40 else 34
            // For example, level 38 is chapter 3 and late, so it gets 17 columns, tier 3 and 19
            // rows. Level 12 is chapter 1 and not late, so it gets 14 columns, tier 2 and 15 rows.
            val tier = if (boardSize >= 15) 3 else 2
            val extraRows = if (lateInChapter) 2 else 1
            return TierConfig(
                tier = tier,
                maxCols = boardSize,
                maxRows = boardSize + extraRows,
                minLen = 2,
                maxLen = heroMax,
                targetCoverage = 0.962f,
                minInitialFreeShare = 0.11f,
                maxInitialFreeShare = 0.21f,
                minInitialFreeCount = 2,
                minMaxDepth = 5,
                maxMaxDepth = 16,
                turnProbability = 0.50f,
                isolationReject = 0.30f,
                maxShortShare = 0.18f,
                heroCount = 1,
                heroMinLen = heroMin,
                heroMaxLen = heroMax,
                targetLongShare = 0.10f,
                minStraightRun = 2,
                maxStraightRun = 5
            )
        }
        if (levelId in SHOWCASE_LEVELS) {
            // Every showcase level shares this one largest config, which is also the only one in
            // this branch with two heroes.
            return TierConfig(
                tier = 4,
                maxCols = 22,
                maxRows = 28,
                minLen = 2,
                maxLen = 58,
                targetCoverage = 0.965f,
                minInitialFreeShare = 0.10f,
                maxInitialFreeShare = 0.20f,
                minInitialFreeCount = 4,
                minMaxDepth = 9,
                maxMaxDepth = 26,
                turnProbability = 0.53f,
                isolationReject = 0.36f,
                maxShortShare = 0.16f,
                heroCount = 2,
                heroMinLen = 38,
                heroMaxLen = 58,
                targetLongShare = 0.12f,
                minStraightRun = 2,
                maxStraightRun = 6
            )
        }
        if (levelId > 1 && levelId % 10 == 1) {
            // For example, 21 gets 12, 31 and 41 get 13, and 51 or above gets 14.
            val boardSize = when {
                levelId <= 21 -> 12
                levelId <= 41 -> 13
                else -> 14
            }
            return TierConfig(
                tier = 2,
                maxCols = boardSize,
                maxRows = boardSize,
                minLen = 2,
                maxLen = 26,
                targetCoverage = 0.955f,
                minInitialFreeShare = 0.15f,
                maxInitialFreeShare = 0.25f,
                minInitialFreeCount = 3,
                minMaxDepth = 4,
                maxMaxDepth = 12,
                turnProbability = 0.46f,
                isolationReject = 0.24f,
                maxShortShare = 0.20f,
                heroCount = 1,
                heroMinLen = 18,
                heroMaxLen = 26,
                targetLongShare = 0.08f,
                minStraightRun = 2,
                maxStraightRun = 4
            )
        }
        // Chapter is capped at 6, so every level from 61 onward keeps growing no further. The
        // offset picks a spec that rises and falls within each chapter.
        val chapter = ((levelId - 1) / 10).coerceAtMost(6)
        val offset = levelId % 10

        // Offset 1 never reaches here, because level 1 and all chapter openers returned earlier.
        // Offsets 0, 3 and 4 use the else spec.
        val perChapter = when (offset) {
            5, 6 -> {
                val extra = if (offset == 6) 1 else 0
                // For example, level 36 is chapter 3 with offset 6: 22 columns, 24 rows, 2 heroes
                // (since 22 >= 19), heroMin 37 and heroMax 54.
                SawtoothSpec(
                    cols = (15 + chapter * 2 + extra).coerceAtMost(22),
                    rows = (17 + chapter * 2 + extra).coerceAtMost(26),
                    coverage = 0.966f,
                    freeMin = 0.10f,
                    freeMax = 0.18f,
                    heroCount = if ((15 + chapter * 2 + extra) >= 19) 2 else 1,
                    heroMin = 28 + chapter * 3,
                    heroMax = (42 + chapter * 4).coerceAtMost(64)
                )
            }
            8 -> SawtoothSpec(
                cols = (16 + chapter * 2).coerceAtMost(22),
                rows = (18 + chapter * 2).coerceAtMost(25),
                coverage = 0.965f,
                freeMin = 0.10f,
                freeMax = 0.19f,
                heroCount = 2,
                heroMin = 28 + chapter * 3,
                heroMax = (44 + chapter * 4).coerceAtMost(66)
            )
            9 -> SawtoothSpec(
                cols = (17 + chapter * 2).coerceAtMost(24),
                rows = (19 + chapter * 2).coerceAtMost(28),
                coverage = 0.968f,
                freeMin = 0.10f,
                freeMax = 0.18f,
                heroCount = 2,
                heroMin = (32 + chapter * 3).coerceAtMost(50),
                heroMax = (48 + chapter * 4).coerceAtMost(70)
            )
            // Offsets 2 and 7 grow by one column per chapter instead of two, and have lower caps,
            // so they stay smaller than the peaks at offsets 5, 6, 8 and 9.
            2 -> SawtoothSpec(
                cols = (13 + chapter).coerceAtMost(18),
                rows = (14 + chapter).coerceAtMost(20),
                coverage = 0.958f,
                freeMin = 0.12f,
                freeMax = 0.22f,
                heroCount = 1,
                heroMin = 22 + chapter * 2,
                heroMax = 32 + chapter * 3
            )
            7 -> SawtoothSpec(
                cols = (14 + chapter).coerceAtMost(17),
                rows = (14 + chapter).coerceAtMost(18),
                coverage = 0.958f,
                freeMin = 0.13f,
                freeMax = 0.23f,
                heroCount = 1,
                heroMin = 22 + chapter * 2,
                heroMax = 34 + chapter * 3
            )
            else -> SawtoothSpec(
                cols = (15 + chapter).coerceAtMost(20),
                rows = (16 + chapter).coerceAtMost(22),
                coverage = 0.962f,
                freeMin = 0.10f,
                freeMax = 0.20f,
                heroCount = 1,
                heroMin = 24 + chapter * 2,
                heroMax = (38 + chapter * 3).coerceAtMost(56)
            )
        }
        // This destructures SawtoothSpec by position, so its fields must stay in this order.
        val (cols, rows, coverage, freeMin, freeMax, heroCount, heroMin, heroMax) = perChapter

        // The tier comes from the column count: 22 or more gives 4, 16 or more gives 3, anything
        // smaller gives 2. Level 36 above therefore lands in tier 4.
        val boardSize = when {
            cols >= 22 -> 4
            cols >= 16 -> 3
            else -> 2
        }
        // The local names below do not match the TierConfig fields they fill; the named arguments
        // in the return call are what decide where each value goes. For example, boardSize becomes
        // tier, stateCount becomes minLen, and heroHoleRate becomes targetLongShare.
        val stateCount = 2
        val heroThreshold = heroMax
        val coverageTarget = coverage
        val heroHoleRate = 0.11f
        // Several limits step up once the board is wide. For 22 columns these give 3 initial free
        // arrows, depths 7 to 28, 0.52, 0.35 and a straight run of up to 6.
        val minDiagCount = if (cols >= 16) 3 else 2
        val telegraphStart = if (cols >= 17) 7 else 5
        val maxDiagCount = if (cols >= 20) 28 else 20
        val endLayerRatio = if (cols >= 17) 0.52f else 0.48f
        val phaseLayerRatio = if (cols >= 17) 0.35f else 0.28f
        val randomHoleRate = 0.16f
        val dodgePreChain = if (cols >= 18) 6 else 5

        return TierConfig(
            tier = boardSize,
            maxCols = cols,
            maxRows = rows,
            minLen = stateCount,
            maxLen = heroThreshold,
            targetCoverage = coverageTarget,
            minInitialFreeShare = freeMin,
            maxInitialFreeShare = freeMax,
            minInitialFreeCount = minDiagCount,
            minMaxDepth = telegraphStart,
            maxMaxDepth = maxDiagCount,
            turnProbability = endLayerRatio,
            isolationReject = phaseLayerRatio,
            maxShortShare = randomHoleRate,
            heroCount = heroCount,
            heroMinLen = heroMin,
            heroMaxLen = heroMax,
            targetLongShare = heroHoleRate,
            minStraightRun = 2,
            maxStraightRun = dodgePreChain
        )
    }

    /**
     * Holds the sawtooth numbers for a single level before they are turned into a TierConfig.
     */
    private data class SawtoothSpec(
        val cols: Int,
        val rows: Int,
        val coverage: Float,
        val freeMin: Float,
        val freeMax: Float,
        val heroCount: Int,
        val heroMin: Int,
        val heroMax: Int
    )

    /**
     * Returns only the drains it adds, each with a group id counting up from 1. If no cell is
     * eligible it returns nothing, and it returns nothing on boards narrower or shorter than 5,
     * because the 2..size-3 range is then empty.
     */
    fun placeExplicitDrainCells(mask: BoardMask, rng: Random, existingSpecials: Map<Cell, SpecialCell>, isIntro: Boolean = false): Map<Cell, SpecialCell> {
        // Free cells away from the border whose whole 3x3 neighbourhood is playable
        val eligible = mask.allPlayableCells().filter { cell ->
            cell !in existingSpecials &&
            cell.col in 2..(mask.cols - 3) && cell.row in 2..(mask.rows - 3) &&
            (-1..1).all { dc -> (-1..1).all { dr -> mask.isPlayable(Cell(cell.col + dc, cell.row + dr)) } }
        }
        if (eligible.isEmpty()) return emptyMap()
        val result = hashMapOf<Cell, SpecialCell>()
        var nextGroupId = 1
        val center = Cell(mask.cols / 2, mask.rows / 2)
        /**
         * In intro mode it places a single drain at the centre, or at the eligible cell nearest to
         * it. Ties go to the first such cell in the eligible list.
         */
        if (isIntro) {
            val pick = if (center in eligible) center else eligible.minByOrNull { it.manhattanDistanceTo(center) }
            pick?.let { result[it] = DrainCell(cell = it, groupId = nextGroupId++) }
            return result
        }
        /**
         * The count depends on board area. For example, 22x24 (528) gives 4 drains and 15x16 (240)
         * gives 3.
         */
        val count = when {
            mask.cols * mask.rows >= 450 -> 4
            mask.cols * mask.rows >= 220 -> 3
            else -> 2
        }
        /**
         * Candidates are the cells nearest the centre, at least 12 of them (16 when count is 4),
         * shuffled so that drains cluster centrally but in a random order.
         */
        val candidates = eligible.sortedBy { it.manhattanDistanceTo(center) }.take(maxOf(count * 4, 12)).shuffled(rng)
        for (cell in candidates) {
            if (result.size >= count) break
            // A candidate is rejected if it touches an existing special or a drain placed so far,
            // including diagonally (Chebyshev distance 1).
            val tooClose = (result.keys + existingSpecials.keys).any { placed ->
                maxOf(kotlin.math.abs(cell.col - placed.col), kotlin.math.abs(cell.row - placed.row)) <= 1
            }
            if (!tooClose) {
                result[cell] = DrainCell(cell = cell, groupId = nextGroupId++)
            }
        }
        /**
         * If spacing ruled out every candidate, it places one drain at the eligible cell nearest
         * the centre and does not check spacing for it.
         */
        if (result.isEmpty()) {
            eligible.sortedBy { it.manhattanDistanceTo(center) }.firstOrNull()?.let { pick ->
                result[pick] = DrainCell(cell = pick, groupId = nextGroupId++)
            }
        }
        return result
    }

    /**
     * Works like the drain placer but with wider spacing, and each stump gets a random solved
     * direction. Returns only the stumps it adds.
     */
    fun placeRotatorStumpCells(mask: BoardMask, rng: Random, existingSpecials: Map<Cell, SpecialCell>, isIntro: Boolean = false): Map<Cell, SpecialCell> {
        // Free cells away from the border whose whole 3x3 neighbourhood is playable
        val eligible = mask.allPlayableCells().filter { cell ->
            cell !in existingSpecials &&
            cell.col in 2..(mask.cols - 3) && cell.row in 2..(mask.rows - 3) &&
            (-1..1).all { dc -> (-1..1).all { dr -> mask.isPlayable(Cell(cell.col + dc, cell.row + dr)) } }
        }
        if (eligible.isEmpty()) return emptyMap()
        // Intro levels always get one stump. Otherwise the count depends on area: for example,
        // 14x15 (210) gives 2 and 20x22 (440) gives 3.
        val count = when {
            isIntro -> 1
            mask.cols * mask.rows >= 400 -> 3
            mask.cols * mask.rows >= 140 -> 2
            else -> 1
        }
        val center = Cell(mask.cols / 2, mask.rows / 2)
        // Intro levels pick from the 8 cells nearest the centre. Other levels may use any eligible
        // cell.
        val candidates = if (isIntro)
            eligible.sortedBy { it.manhattanDistanceTo(center) }.take(8).shuffled(rng)
        else
            eligible.shuffled(rng)
        val allDirs = Direction.values()
        val result = hashMapOf<Cell, SpecialCell>()
        var nextGroupId = 1
        for (cell in candidates) {
            if (result.size >= count) break
            // This spacing is two cells, so any two stumps, or a stump and an existing special,
            // have at least two free cells between them on some axis.
            val tooClose = (result.keys + existingSpecials.keys).any { placed ->
                maxOf(kotlin.math.abs(cell.col - placed.col), kotlin.math.abs(cell.row - placed.row)) <= 2
            }
            if (!tooClose) {
                // The direction is drawn only when a stump is placed, so rejected candidates use
                // up no random draws.
                val solvedDir = allDirs[rng.nextInt(allDirs.size)]
                result[cell] = RotatorStumpCell(cell, solvedDir, nextGroupId++)
            }
        }
        // The fallback ignores spacing and always uses group 1.
        if (result.isEmpty()) {
            val fallback = eligible.minByOrNull { it.manhattanDistanceTo(center) } ?: return emptyMap()
            result[fallback] = RotatorStumpCell(fallback, allDirs[rng.nextInt(allDirs.size)], 1)
        }
        return result
    }

    /**
     * Returns the fogged cells as one or two random connected blobs covering about 40% of the
     * playable cells (34% on intro levels). It also makes sure at least one arrow that is not free
     * at the start is touched by fog, and that at least one free arrow stays fully visible. It
     * returns nothing when there are no playable cells or no initially free arrows.
     */
    fun buildMorningFogCells(mask: BoardMask, arrows: List<Arrow>, initialFreeArrowIds: Set<Int>, specials: Map<Cell, SpecialCell>, rng: Random, isIntro: Boolean = false): Set<Cell> {
        val playable = mask.allPlayableCells()
        if (playable.isEmpty() || initialFreeArrowIds.isEmpty()) return emptySet()

        val freeArrows = arrows.filter { it.id in initialFreeArrowIds }.shuffled(rng)
        // The paths of up to two randomly chosen free arrows, and every rotator stump cell, are
        // kept clear of fog while the blobs grow.
        val reserveCount = if (freeArrows.size >= 2) 2 else 1
        val protectedCells = hashSetOf<Cell>()
        freeArrows.take(reserveCount).forEach { arrow -> protectedCells += arrow.path }
        specials.forEach { (cell, special) ->
            if (special is RotatorStumpCell) protectedCells += cell
        }

        val fogCandidates = playable.filter { it !in protectedCells }
        if (fogCandidates.isEmpty()) return emptySet()

        val targetFraction = if (isIntro) 0.34f else 0.40f
        // For example, 300 playable cells on a non-intro level give a target of 120. The target is
        // never below 4 and never above the number of cells that may be fogged.
        val targetSize = (playable.size * targetFraction)
            .toInt()
            .coerceIn(4, fogCandidates.size)
        val fogSet = hashSetOf<Cell>()
        // Large boards, with 200 or more playable cells, start two blobs. Smaller boards start
        // one.
        val seeds = fogCandidates.shuffled(rng).take(if (playable.size >= 200) 2 else 1)
        val frontier = ArrayList<Cell>(seeds)

        // Grow the fog as connected blobs from the seeds
        while (fogSet.size < targetSize && frontier.isNotEmpty()) {
            // Taking a random frontier entry instead of the oldest one makes the blob outlines
            // ragged. Growth can stop short of the target if the frontier runs out against
            // protected or unplayable cells.
            val index = rng.nextInt(frontier.size)
            val current = frontier.removeAt(index)
            // A cell can be queued more than once. Here add returning false skips the repeats, and
            // protected cells are dropped.
            if (current in protectedCells || !fogSet.add(current)) continue
            Direction.values().toList().shuffled(rng).forEach { dir ->
                val next = current.plus(dir)
                if (mask.isPlayable(next) && next !in protectedCells && next !in fogSet) {
                    frontier += next
                }
            }
        }

        val obscuredDependentCount = arrows.count { arrow ->
            arrow.id !in initialFreeArrowIds && arrow.path.any { it in fogSet }
        }
        // If the blobs missed every arrow that is not free at the start, the whole path of the
        // first such arrow that avoids protected cells is fogged. This can push the fog past
        // targetSize.
        if (obscuredDependentCount == 0) {
            arrows.firstOrNull { arrow ->
                arrow.id !in initialFreeArrowIds && arrow.path.none { it in protectedCells }
            }?.let { dependentArrow ->
                fogSet += dependentArrow.path
            }
        }

        val remainingVisibleFree = freeArrows.any { arrow ->
            arrow.path.all { it !in fogSet }
        }
        if (!remainingVisibleFree) {
            // freeArrows.first() is one of the reserved arrows, since take used the same shuffled
            // order. Clearing its path leaves at least one free arrow visible.
            fogSet.removeAll(freeArrows.first().path.toSet())
        }

        return fogSet
    }
}
