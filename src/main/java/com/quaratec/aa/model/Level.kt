package com.quaratec.aa.model

/**
 * One generated puzzle level.
 */
data class Level(
    val id: Int,
    val seed: Long,
    val generatorVersion: Int,
    val cols: Int,
    val rows: Int,
    /** Which cells of the grid are playable. */
    val mask: BoardMask,
    /** All arrows in the level. */
    val arrows: List<Arrow>,
    /**
     * The initial occupancy of the grid: Cell -> Arrow.id.
     */
    val occupancy: Map<Cell, Int>,
    /** Number of free cells at the start of the level. */
    val initialFreeCount: Int,
    /** Maximum depth recorded for this level. */
    val maxDepth: Int,

    // ─── Variation metadata (set when corresponding variation is enabled) ────
    /** Arrow ids in the Sequence chain, in order. Empty if disabled. */
    val sequenceArrowIds: List<Int> = emptyList(),
    /** Key arrow id for KeyAndLock; null if disabled. */
    val keyArrowId: Int? = null,
    /** Lock arrow ids for KeyAndLock; empty if disabled. */
    val lockArrowIds: List<Int> = emptyList(),
    /** Target arrow id for Scavenger Hunt; null if disabled. */
    val scavengerTargetArrowId: Int? = null,
    /** Clue arrow ids for Scavenger Hunt; empty if disabled. */
    val scavengerClueArrowIds: List<Int> = emptyList(),
    /** Twin pair arrow ids for TWIN variation; null if disabled. */
    val twinArrowIds: Pair<Int, Int>? = null,
    /** Life Arrow id for LIFE_ARROW variation; null if disabled. */
    val lifeArrowId: Int? = null,

    // ─── Cell variations ─────────────────────────────────────────────────────
    /**
     * Special cells: maps Cell -> SpecialCell subclass instance.
     * Empty if no cell variation is active.
     */
    val specials: Map<Cell, SpecialCell> = emptyMap(),

    // ─── Active variations ───────────────────────────────────────────────────
    /** The arrow variation active in this level (NONE = base game). */
    val arrowVariation: ArrowVariation = ArrowVariation.NONE,
    /** The cell variation active in this level (NONE = no special cells). */
    val cellVariation: CellVariation = CellVariation.NONE,
    /**
     * Optional second arrow variation applied in the same level.
     * NONE means no combo.
     */
    val extraArrowVariation: ArrowVariation = ArrowVariation.NONE,
    /**
     * Optional second cell variation applied in the same level.
     * NONE means no combo.
     */
    val extraCellVariation: CellVariation = CellVariation.NONE,
    /** Difficulty rating of the level. */
    val difficulty: DifficultyRating = DifficultyRating.EASY,
    /** Frost: frozen arrow ids. */
    val frostArrowIds: Set<Int> = emptySet(),
    /** Frost: refreeze interval in moves. */
    val frostRefreezeMoves: Int = 0,
    /** Fog: cells hidden by fog at level start. */
    val initialFogCells: Set<Cell> = emptySet()
) {
    /**
     * Built once per instance. copy() runs the constructor again, so it never goes stale.
     * associateBy keeps the last arrow when two share an id. As a body property it is not part of
     * equals, hashCode or copy.
     */
    private val arrowMap: Map<Int, Arrow> = arrows.associateBy { it.id }

    fun getArrowMap(): Map<Int, Arrow> = arrowMap

    fun getArrow(id: Int): Arrow? = arrowMap[id]

    /** Arrow variations actually present, including the extra arrow variation. */
    val activeArrowVariations: List<ArrowVariation>
        get() = buildList {
            if (sequenceArrowIds.isNotEmpty()) add(ArrowVariation.SEQUENCE)
            // Both halves are required: a key with no locks, or locks with no key, does not count
            // as KEY_AND_LOCK.
            if (keyArrowId != null && lockArrowIds.isNotEmpty()) add(ArrowVariation.KEY_AND_LOCK)
            if (twinArrowIds != null) add(ArrowVariation.TWIN)
            // Derived from the arrows themselves; there is no separate id field for this
            // variation.
            if (arrows.any { it.isTwoWay }) add(ArrowVariation.TWO_HEADED)
            if (frostArrowIds.isNotEmpty()) add(ArrowVariation.FROST)
            // Same rule as KEY_AND_LOCK: a target with no clues, or clues with no target, does not
            // count.
            if (scavengerTargetArrowId != null && scavengerClueArrowIds.isNotEmpty()) add(ArrowVariation.SCAVENGER_HUNT)
            if (lifeArrowId != null) add(ArrowVariation.LIFE_ARROW)
            // Declared variations are appended after the data-derived ones, so a declared
            // variation with no matching metadata is still listed. The contains check keeps each
            // entry unique when the data already produced it.
            if (arrowVariation != ArrowVariation.NONE && !contains(arrowVariation)) add(arrowVariation)
            if (extraArrowVariation != ArrowVariation.NONE && !contains(extraArrowVariation)) add(extraArrowVariation)
        }

    /** Cell variations actually present, including the extra cell variation. */
    val activeCellVariations: List<CellVariation>
        get() = buildList {
            // This getter rebuilds the list on every access, scanning specials once per type.
            if (specials.values.any { it is MirrorCell }) add(CellVariation.MIRROR)
            if (specials.values.any { it is DrainCell }) add(CellVariation.DRAIN)
            if (specials.values.any { it is PortalCell }) add(CellVariation.PORTAL)
            if (specials.values.any { it is PrismCell }) add(CellVariation.PRISM)
            // Fog comes from initialFogCells, not from specials, so it needs no SpecialCell entry.
            if (initialFogCells.isNotEmpty()) add(CellVariation.FOG)
            if (specials.values.any { it is RotatorStumpCell }) add(CellVariation.ROTATOR_STUMP)
            if (cellVariation != CellVariation.NONE && !contains(cellVariation)) add(cellVariation)
            if (extraCellVariation != CellVariation.NONE && !contains(extraCellVariation)) add(extraCellVariation)
        }
}
