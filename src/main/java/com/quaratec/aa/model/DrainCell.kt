package com.quaratec.aa.model

/** A grated drain: when a ray reaches it, the arrow escapes. */
data class DrainCell(override val cell: Cell, val drainId: Int = 0) : SpecialCell
