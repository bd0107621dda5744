/*
 * Models the four grid headings as unit column and row steps plus a drawing angle, with helpers to
 * reverse a heading, turn it, or recover it from a step.
 */
package com.quaratec.aa.model

/**
 * Rows grow downward, so UP steps dRow −1, and angles run clockwise on screen from RIGHT at 0°.
 */
enum class Direction(val dCol: Int, val dRow: Int, val angleDegrees: Float) {
    UP(0, -1, -90f),
    DOWN(0, 1, 90f),
    LEFT(-1, 0, 180f),
    RIGHT(1, 0, 0f);

    fun opposite(): Direction = when (this) {
        UP -> DOWN
        DOWN -> UP
        LEFT -> RIGHT
        RIGHT -> LEFT
    }

    /** Rotate 90° counter-clockwise. */
    fun turnLeft(): Direction = when (this) {
        UP -> LEFT
        DOWN -> RIGHT
        LEFT -> DOWN
        RIGHT -> UP
    }

    /** Rotate 90° clockwise. */
    fun turnRight(): Direction = when (this) {
        UP -> RIGHT
        DOWN -> LEFT
        LEFT -> UP
        RIGHT -> DOWN
    }

    companion object {
        /**
         * Only single orthogonal steps map back to a heading, so (2,0), (1,1) or (0,0) give null.
         */
        fun fromDelta(dCol: Int, dRow: Int): Direction? {
            return when {
                dCol == 1 && dRow == 0 -> RIGHT
                dCol == -1 && dRow == 0 -> LEFT
                dCol == 0 && dRow == 1 -> DOWN
                dCol == 0 && dRow == -1 -> UP
                else -> null
            }
        }
    }
}
