/*
 * Defines palettes in ascending order of requiredSpottedCount, and nextMilestone depends on that
 * order: it returns the first entry whose threshold exceeds the count. For example, a count of 12
 * gives TWILIGHT (15), and 26 or more gives null. findById maps unknown ids to CLASSIC.
 */
package com.quaratec.aa.data

/**
 * Named palettes unlocked once the spotted count reaches [requiredSpottedCount].
 */
enum class CosmeticPalette(
    val id: String,
    val displayName: String,
    val requiredSpottedCount: Int,
    val description: String,
) {
    /**
     * A threshold of 0 means CLASSIC is unlocked at any non-negative count, which suits its role
     * as the findById default.
     */
    CLASSIC(
        id = "CLASSIC",
        displayName = "Classic Woodland",
        requiredSpottedCount = 0,
        description = "Original crafted pine & birch earth tones",
    ),
    AUTUMN(
        id = "AUTUMN",
        displayName = "Autumn Palette",
        requiredSpottedCount = 5,
        description = "Warm amber leaves, harvest cider & rust",
    ),
    PINE_HEARTH(
        id = "PINE_HEARTH",
        displayName = "Pine Hearth",
        requiredSpottedCount = 10,
        description = "Deep forest fir, glowing embers & spruce",
    ),
    TWILIGHT(
        id = "TWILIGHT",
        displayName = "Twilight Ridgeline",
        requiredSpottedCount = 15,
        description = "Dusk violet, alpine indigo & mountain mist",
    ),
    FIREFLY(
        id = "FIREFLY",
        displayName = "Firefly Meadow",
        requiredSpottedCount = 20,
        description = "Night sage, starlight gold & glowing moss",
    ),
    /**
     * As the highest threshold, reaching 26 leaves nextMilestone with nothing locked.
     */
    TRAIL_MASTER(
        id = "TRAIL_MASTER",
        displayName = "Trail Master",
        requiredSpottedCount = 26,
        description = "Luminous emerald aurora & golden laurels",
    );

    companion object {
        /**
         * An unknown id resolves to CLASSIC rather than null, so a stored selection always maps to
         * a palette.
         */
        fun findById(id: String): CosmeticPalette =
            entries.firstOrNull { it.id == id } ?: CLASSIC

        /** Next milestone still locked, or null if all palettes are unlocked. */
        fun nextMilestone(spottedCount: Int): CosmeticPalette? =
            entries.firstOrNull { it.requiredSpottedCount > spottedCount }
    }
}
