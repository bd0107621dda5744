package com.quaratec.aa.model

/** Portal half, linked by [pairId] to the half at [partnerCell]. */
data class PortalCell(override val cell: Cell, val pairId: Int, val partnerCell: Cell) : SpecialCell
