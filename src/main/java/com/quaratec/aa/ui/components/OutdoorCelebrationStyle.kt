package com.quaratec.aa.ui.components

/**
 * The five outdoor celebration variants, each with a display label.
 */
enum class OutdoorCelebrationStyle(val label: String) {
    /**
     * Declaration order fixes each variant's ordinal and its position in entries.
     */
    CANOPY_LEAVES("Woodland Canopy"),
    EMBERS_FIREFLIES("Campfire Embers & Fireflies"),
    SUNBURST_SONGBIRDS("Sunburst & Songbirds"),
    CRITTER_PARADE("Woodland Critter Parade"),
    DUSK_STARLIGHT("Dusk Starlight & Lantern"),
}
