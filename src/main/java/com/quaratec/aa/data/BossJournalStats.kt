/*
 * Carries one boss's journal figures and whether it earned a gold stamp.
 */
package com.quaratec.aa.data

data class BossJournalStats(
    val dateSpotted: String,
    val bestHearts: Int,
    val fastestClearMs: Long,
    val fewestHints: Int,
    val hasGoldStamp: Boolean,
)
