/*
 * Holds the result of a boss mask check: a validity flag, shape measurements and error messages.
 */
package com.quaratec.aa.engine

data class BossMaskValidationResult(
    val isValid: Boolean,
    val playableCount: Int,
    val colSpan: Int,
    val rowSpan: Int,
    val componentCount: Int,
    val speckCount: Int,
    val maxThinSpurLength: Int,
    val holeCount: Int,
    val holeFraction: Float,
    val errors: List<String>
)
