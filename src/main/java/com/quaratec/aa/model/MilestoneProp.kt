package com.quaratec.aa.model

/**
 * Visual camp-scene props revealed at specific discovery thresholds.
 */
enum class MilestoneProp(
    val threshold: Int,
    val label: String,
    val description: String,
    val reachedAtBossLevel: Int
) {
    /**
     * Each reachedAtBossLevel is ten times its threshold, and entries are declared in ascending
     * threshold order.
     */
    KETTLE(
        threshold = 5,
        label = "Camp Kettle",
        description = "A steaming tin camp kettle on a tripod over the campfire",
        reachedAtBossLevel = 50
    ),
    SIGNPOST(
        threshold = 10,
        label = "Trailhead Signpost",
        description = "A carved wooden trailhead signpost at the edge of the clearing",
        reachedAtBossLevel = 100
    ),
    LANTERNS(
        threshold = 15,
        label = "Paper Lanterns",
        description = "A string of warm paper camp lanterns between two midground pines",
        reachedAtBossLevel = 150
    ),
    FIREFLIES(
        threshold = 20,
        label = "Clearing Fireflies",
        description = "Gentle drifting fireflies across the clearing",
        reachedAtBossLevel = 200
    ),
    AURORA(
        threshold = 26,
        label = "Starlight Aurora",
        description = "A subtle aurora in the upper sky and Master Naturalist ribbon",
        reachedAtBossLevel = 260
    );

    /**
     * Thresholds must stay distinct, because associateBy keeps only the last entry per key. A
     * count of 17 unlocks KETTLE, SIGNPOST and LANTERNS, and any count below 5 unlocks none.
     */
    companion object {
        /** Map from threshold count → the one MilestoneProp that unlocks at that count. */
        val MILESTONES_BY_THRESHOLD: Map<Int, MilestoneProp> =
            values().associateBy { it.threshold }

        /** Returns all MilestoneProps that should be unlocked given the discovered count. */
        fun unlockedForCount(discoveredCount: Int): List<MilestoneProp> =
            values().filter { discoveredCount >= it.threshold }
    }
}
