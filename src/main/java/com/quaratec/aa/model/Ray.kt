package com.quaratec.aa.model

/** A ray traced from an arrow's head (or tail): its [steps] in order and how it ends. */
data class Ray(val steps: List<RayStep>, val status: RayStatus) {
    /** Cells of every step. */
    val allCells: List<Cell>
        get() = steps.map { it.cell }

    /** Cells of the plain steps, where an arrow standing on them blocks the ray. */
    val normalCells: List<Cell>
        get() = steps.filter { it.kind == RayStepKind.NORMAL }.map { it.cell }
}
