package com.quaratec.aa.model

/** Rotator stump: a ray reaching it leaves in the direction it points, starting at [initialDirection]. */
data class RotatorStumpCell(override val cell: Cell, val initialDirection: Direction, val id: Int = 1) : SpecialCell
