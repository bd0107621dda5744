/*
 * Immutable saved state of one level; sequenceIndex defaults to 0, maskVersion to 1.
 */
package com.quaratec.aa.data

data class SavedLevelProgress(
    val levelId: Int,
    val generatorVersion: Int,
    val removedArrowIds: Set<Int>,
    val lives: Int,
    val sequenceIndex: Int = 0,
    val maskVersion: Int = 1
)
