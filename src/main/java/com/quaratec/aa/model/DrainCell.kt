package com.quaratec.aa.model

/** A grated drain: when a ray reaches it, the arrow escapes. */
data class DrainCell(override val cell: Cell, val groupId: Int = 0) : SpecialCell
