package com.quaratec.aa.model

/** Mirror placed on a cell with a given orientation. */
data class MirrorCell(override val cell: Cell, val orientation: MirrorOrientation) : SpecialCell
