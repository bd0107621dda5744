/*
 * Groups one tier's size limits, length bounds and fractional settings into a single immutable
 * value; as a data class it gets value equality and copy for making variants.
 */
package com.quaratec.aa.engine

/**
 * The last six parameters have defaults, so callers can leave them out, and heroCount, heroMinLen
 * and heroMaxLen all default to zero.
 */
data class TierConfig(
    val tier: Int,
    val maxCols: Int,
    val maxRows: Int,
    val minLen: Int,
    val maxLen: Int,
    val targetCoverage: Float,
    val minInitialFreeShare: Float,
    val maxInitialFreeShare: Float,
    val minInitialFreeCount: Int,
    val minMaxDepth: Int,
    val maxMaxDepth: Int,
    val turnProbability: Float,
    val isolationReject: Float,
    val maxShortShare: Float,
    val heroCount: Int = 0,
    val heroMinLen: Int = 0,
    val heroMaxLen: Int = 0,
    val targetLongShare: Float = 0.22f,
    val minStraightRun: Int = 2,
    val maxStraightRun: Int = 5
)
