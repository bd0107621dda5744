package com.quaratec.aa.model

/** One-cell prism. */
data class PrismCell(override val cell: Cell, val id: Int = 1) : SpecialCell
