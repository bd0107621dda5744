package com.quaratec.aa.model

/**
 * Consolidated level information for easy access
 */
data class ChapterCatalogInfo(
    val chapter: BossChapter,
    val name: String,
    val startLevel: Int,
    val endLevel: Int,
    val bossCount: Int
)
