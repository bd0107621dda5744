package com.quaratec.aa.model

/** One cell of a ray trace. */
data class RayStep(val cell: Cell, val kind: RayStepKind)
