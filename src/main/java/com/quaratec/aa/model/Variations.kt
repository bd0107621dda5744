/*
 * Keeps a fixed table of mechanic intros keyed by level number, and answers level-based questions
 * from it: which intro or practice level a level is, which arrow and cell variations are
 * available, and how hard a level should be rated. BossCatalogRepository.isBoss gates the boss
 * paths. Boss levels get a mastery summary and a fixed difficulty before any table or size rule
 * applies. calculateDifficulty reads the same table through getMechanicIntroForLevel, so adding an
 * entry also makes its intro level rate EASY.
 */
package com.quaratec.aa.model

import androidx.compose.ui.graphics.Color

import com.quaratec.aa.data.BossCatalogRepository

/**
 * Each entry's first two numbers are the intro and practice level ids matched by the lookups
 * below, in ascending order. Lookups use find, so a repeated level id would only ever return the
 * earlier entry. Cell mechanics name cellVariation and pass no arrow variation.
 */
val MECHANIC_INTROS: List<MechanicIntro> = listOf(
    MechanicIntro(7, 8, 20, "Sequence Arrows", "Sequence", "1→2", "Clear the green arrow first", "Sequence arrows must escape in order. The active arrow is green; waiting arrows stay grey until earlier ones escape.", Color(0xFF2E7D32), ArrowVariation.SEQUENCE),
    MechanicIntro(13, 14, 20, "Key & Lock", "Key & Lock", "🔑", "Clear the Key arrow to unlock grey arrows", "Grey locked arrows cannot move until the orange Key arrow escapes. Once the Key flies out, every lock opens!", Color(0xFFE65100), ArrowVariation.KEY_AND_LOCK),
    MechanicIntro(17, 18, 20, "Twin Arrows", "Twin", "∞", "Linked twins escape together", "Two linked purple arrows launch simultaneously when either is tapped—only when BOTH paths are clear!", Color(0xFF8E24AA), ArrowVariation.TWIN),
    MechanicIntro(23, 24, 30, "Two-Headed Arrows", "Two-Headed", "\u2b82\u2b84", "Both ends must be clear to escape", "Golden-yellow arrows with arrowheads at both ends require BOTH directions to be completely clear before they can escape!", Color(0xFFD4A000), ArrowVariation.TWO_HEADED),
    MechanicIntro(27, 28, 30, "Drain", "Drain", "🕳", "Grated drains act as mid-board exits", "Any arrow whose ray hits a grated drain escapes right into the opening—no need to reach the outer edge!", Color(0xFF9C5A25), cellVariation = CellVariation.DRAIN),
    MechanicIntro(31, 32, 40, "Deflector Mirror", "Mirror", "🪞", "Diagonal mirrors bend rays 90°", "Mirrors (/) and (\\) bounce escape rays 90°. An arrow escapes only if its bent path past every mirror is clear.", Color(0xFF9C5A25), cellVariation = CellVariation.MIRROR),
    MechanicIntro(43, 44, 50, "Frost Arrows", "Frost", "❄", "Ram frozen arrows twice to break the ice", "Ice can be broken! Aim another arrow at a frozen arrow and tap to ram it for free — two rams shatter it into a regular arrow. Tapping iced arrows directly costs a heart.", Color(0xFF0288D1), ArrowVariation.FROST),
    MechanicIntro(47, 48, 50, "Scavenger Hunt", "Scavenger", "🧭", "Clear all teal clues to unlock target", "Clear every teal clue arrow first. Once the last clue escapes, the locked grey target arrow unlocks!", Color(0xFF00897B), ArrowVariation.SCAVENGER_HUNT),
    MechanicIntro(53, 54, 60, "Morning Fog", "Fog", "🌫", "Mist clears as nearby arrows fly", "Morning mist hides part of the board. Escape nearby arrows or fly through mist to lift it. Being blocked by something hidden in mist never costs a heart!", Color(0xFF9C5A25), cellVariation = CellVariation.FOG),
    MechanicIntro(57, 58, 60, "Prism Cells", "Prism", "💎", "Splits rays 90° left and right", "A ray hitting a crystal prism splits into two perpendicular rays. Both exits must be clear for the arrow to escape!", Color(0xFF9C5A25), cellVariation = CellVariation.PRISM),
    MechanicIntro(61, 62, 70, "Teleporting Portal", "Portal", "🌀", "Paired portals warp rays across the board", "Matching portals share a center shape. A ray entering one portal emerges from its partner heading in the same direction.", Color(0xFF9C5A25), cellVariation = CellVariation.PORTAL),
    MechanicIntro(67, 68, 70, "Rotator Stump", "Rotator", "🪵", "Tap a stump to turn it 90°", "Carved tree stumps redirect rays in the direction they point (or block if pointing straight back). Tap a stump to rotate it 90°—never costs a heart!", Color(0xFF9C5A25), cellVariation = CellVariation.ROTATOR_STUMP)
)

/**
 * Returns null for any level that is not a boss.
 */
fun getBossMasterySummary(bossLevelId: Int): BossMasterySummary? {
    if (!BossCatalogRepository.isBoss(bossLevelId)) return null
    // Level 10 gets its own summary. Every other boss id gets the same Woodland summary with only
    // bossLevelId changed.
    return if (bossLevelId == 10) BossMasterySummary(
        bossLevelId = 10,
        headline = "Trailhead Mystery",
        featuredMechanics = listOf("Standard Arrows"),
        summary = "Clear every arrow in the hidden silhouette to discover a new woodland visitor.",
        accentColor = Color(0xFF9C5A25),
        primaryArrowVariation = ArrowVariation.NONE,
        primaryCellVariation = CellVariation.NONE
    ) else BossMasterySummary(
        bossLevelId = bossLevelId,
        headline = "Woodland Mystery",
        featuredMechanics = listOf("Standard Arrows", "5 Sequence Arrows"),
        summary = "Untangle the hidden silhouette using ordinary arrows and a 5-step Sequence.",
        accentColor = Color(0xFF2E7D32),
        primaryArrowVariation = ArrowVariation.SEQUENCE,
        primaryCellVariation = CellVariation.NONE
    )
}

/**
 * Returns the first entry whose intro level equals levelId, or null. For example, 13 gives Key &
 * Lock and 14 gives null.
 */
fun getMechanicIntroForLevel(levelId: Int): MechanicIntro? =
    MECHANIC_INTROS.find { it.introLevelId == levelId }

/**
 * Matches on practiceLevelId instead, so 14 gives Key & Lock.
 */
fun getMechanicPracticeForLevel(levelId: Int): MechanicIntro? =
    MECHANIC_INTROS.find { it.practiceLevelId == levelId }

fun getOnboardingTitle(levelId: Int): String? =
    getMechanicIntroForLevel(levelId)?.title

/**
 * Takes every entry introduced at or before levelId, keeping the order of the table. For example,
 * levelId 30 takes the entries at 7, 13, 17, 23 and 27. NONE placeholders are then dropped from
 * each list.
 */
fun getIntroducedVariations(levelId: Int): Pair<List<ArrowVariation>, List<CellVariation>> {
    val introduced = MECHANIC_INTROS.filter { it.introLevelId <= levelId }
    val arrows = introduced.map { it.arrowVariation }.filter { it != ArrowVariation.NONE }
    val cells = introduced.map { it.cellVariation }.filter { it != CellVariation.NONE }
    return arrows to cells
}

/**
 * With allUnlocked, levelId is ignored and every entry in the table counts.
 */
fun getUnlockedVariations(levelId: Int, allUnlocked: Boolean = false): Pair<List<ArrowVariation>, List<CellVariation>> =
    if (allUnlocked) {
        val arrows = MECHANIC_INTROS.map { it.arrowVariation }.filter { it != ArrowVariation.NONE }
        val cells = MECHANIC_INTROS.map { it.cellVariation }.filter { it != CellVariation.NONE }
        arrows to cells
    } else getIntroducedVariations(levelId)

fun calculateDifficulty(
    cols: Int,
    rows: Int,
    arrowVariation: ArrowVariation,
    cellVariation: CellVariation,
    levelId: Int,
    extraArrowVariation: ArrowVariation = ArrowVariation.NONE,
    extraCellVariation: CellVariation = CellVariation.NONE
): DifficultyRating {
    // Bosses are checked first, so their rating never depends on grid size or variations: 10 is
    // MEDIUM, other bosses up to 60 are HARD, and later ones are EXTREME.
    if (BossCatalogRepository.isBoss(levelId)) {
        return if (levelId == 10) DifficultyRating.MEDIUM else if (levelId <= 60) DifficultyRating.HARD else DifficultyRating.EXTREME
    }
    // First levels, mechanic intros and the first level of each block of ten stay easy
    if (levelId in 1..3) return DifficultyRating.EASY
    if (getMechanicIntroForLevel(levelId) != null) return DifficultyRating.EASY
    // Catches 11, 21, 31 and so on. Level 1 is already covered by the 1..3 rule.
    if (levelId % 10 == 1 && levelId > 1) return DifficultyRating.EASY

    val totalCells = cols * rows
    // Counts how many of the four slots are not NONE. The same variation passed in two slots
    // counts twice.
    val variationCount = listOf(arrowVariation != ArrowVariation.NONE, extraArrowVariation != ArrowVariation.NONE, cellVariation != CellVariation.NONE, extraCellVariation != CellVariation.NONE).count { it }
    // The branches are tried in order, and && binds tighter than ||. For example, a 12×12 grid
    // (144 cells) with two variations is not EXTREME, but it reaches HARD through 144 ≥ 120. A
    // 10×8 grid with none is MEDIUM by size alone, and a 9×8 grid with none is EASY.
    return when {
        variationCount >= 3 || (totalCells >= 260 && variationCount >= 2) -> DifficultyRating.EXTREME
        totalCells >= 200 && variationCount >= 1 || totalCells >= 120 && variationCount >= 2 -> DifficultyRating.HARD
        totalCells >= 80 || variationCount >= 1 -> DifficultyRating.MEDIUM
        else -> DifficultyRating.EASY
    }
}
