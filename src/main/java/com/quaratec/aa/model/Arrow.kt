package com.quaratec.aa.model

/** Default for whether an arrow's ray may pass over void (non-playable) cells. */
const val RAY_CROSSES_VOID = false

/**
 * An arrow on the board. It occupies a [path] of cells (tail first, head last).
 * Its travel direction is [dir]. [isTwoWay] marks double-headed arrows.
 */
data class Arrow(
    val id: Int,
    val path: List<Cell>,
    val blockers: Set<Int> = emptySet(),
    val dependents: Set<Int> = emptySet(),
    val isTwoWay: Boolean = false,
    val tailBlockers: Set<Int> = emptySet(),
    val tailDependents: Set<Int> = emptySet()
) {
    /**
     * dir reads path[size-2] and tailDir reads path[1], so both need at least two cells.
     */
    init {
        require(path.size >= 2) { "Arrow must have at least 2 cells" }
    }

    val head: Cell get() = path.last()
    val tail: Cell get() = path.first()

    /** Direction of travel: from the second-to-last cell to the head. */
    val dir: Direction
        get() {
            val p = path[path.size - 2]
            // When the last two cells yield no direction (the subtraction returns null), the arrow
            // is treated as pointing RIGHT.
            return (head - p) ?: Direction.RIGHT
        }

    /** Direction from path[1] toward tail (opposite of initial arrow direction typically). */
    val tailDir: Direction
        get() {
            val p = path[1]
            // Falls back to the reverse of dir when the first two cells yield no direction.
            return (tail - p) ?: dir.opposite()
        }

    /**
     * Walks the ray from this arrow's head along [dir] (or from the tail along [tailDir] if
     * [fromTail]) and records, for each branch, what stops it: a live arrow that is not in
     * [removedArrowIds] ([BranchBlockHit.ArrowHit]), or a static obstacle such as a rotator
     * stump facing back at the ray, a revisited cell, or this arrow itself
     * ([BranchBlockHit.StaticObstacleHit]). Prisms split the ray into two branches; drains,
     * the board edge and void cells end a branch without a hit.
     */
    fun findFirstBlockersPerBranch(
        mask: BoardMask,
        specials: Map<Cell, SpecialCell> = emptyMap(),
        occupancy: Map<Cell, Int>,
        removedArrowIds: Set<Int> = emptySet(),
        rayCrossesVoid: Boolean = RAY_CROSSES_VOID,
        fromTail: Boolean = false,
        rotatorDirections: Map<Cell, Direction> = emptyMap()
    ): List<BranchBlockHit> {
        data class Branch(val cell: Cell, val d: Direction)

        val hits = mutableListOf<BranchBlockHit>()
        val startCell = if (fromTail) tail else head
        val startDir = if (fromTail) tailDir else dir
        val branches = ArrayDeque<Branch>().apply { add(Branch(startCell, startDir)) }
        // Step budget shared by all branches, with a floor of 120 for tiny boards; a 10x10 board
        // gives 600.
        val maxSteps = maxOf(120, mask.cols * 6 * mask.rows)
        var totalSteps = 0
        // Visited (cell, direction) pairs, shared by all branches, to detect loops.
        val visited = mutableSetOf<Pair<Cell, Direction>>()

        while (branches.isNotEmpty()) {
            val branch = branches.removeFirst()
            var cell = branch.cell
            var d = branch.d
            while (totalSteps < maxSteps) {
                totalSteps += 1
                cell += d
                // The branch ends at the board edge, or at a void cell unless the ray may cross it.
                if (!mask.isInside(cell) || (!mask.isPlayable(cell) && !rayCrossesVoid)) break
                // Visited pairs are shared across branches, so a prism branch re-entering a path
                // another branch already took also counts as a loop.
                if (!visited.add(cell to d)) {
                    // Already visited this cell in this direction: the branch would loop forever.
                    hits.add(BranchBlockHit.StaticObstacleHit(cell))
                    break
                }
                val special = specials[cell]
                if (special is DrainCell) break
                if (special is PrismCell) {
                    branches.add(Branch(cell, d.turnLeft()))
                    branches.add(Branch(cell, d.turnRight()))
                    break
                }
                if (special is PortalCell) {
                    // The ray jumps to the partner and keeps its direction; the partner cell
                    // itself is not checked, only the cells after it.
                    cell = special.partnerCell
                    continue
                }
                if (special is MirrorCell) {
                    d = reflectDirection(d, special.orientation)
                    continue
                }
                if (special is RotatorStumpCell) {
                    // rotatorDirections overrides a stump's initial direction once it has turned.
                    val activeDir = rotatorDirections[cell] ?: special.initialDirection
                    if (activeDir == d.opposite()) {
                        hits.add(BranchBlockHit.StaticObstacleHit(cell))
                        break
                    }
                    d = activeDir
                    continue
                }
                // Any other special-cell type throws instead of being treated as an empty cell.
                if (special != null) throw NoWhenBranchMatchedException()
                val occId = occupancy[cell] ?: continue
                // Removed arrows are transparent, so the ray passes through their cells.
                if (occId in removedArrowIds) continue
                if (occId == id) {
                    // Route returned to this same arrow: it can never bump itself, so this
                    // is a static obstacle rather than a swappable blocker.
                    hits.add(BranchBlockHit.StaticObstacleHit(cell))
                } else {
                    hits.add(BranchBlockHit.ArrowHit(occId, cell, d))
                }
                // Only the first occupied cell on each branch is reported.
                break
            }
        }
        // If the step budget runs out, the unfinished branch and any still queued add no hit.
        return hits
    }

    /**
     * Traces the ray leaving this arrow's head (or tail if [fromTail]) through the board's
     * special cells, splitting it at prisms, and reports whether it exits, loops or is blocked.
     */
    fun computeRay(
        mask: BoardMask,
        specials: Map<Cell, SpecialCell> = emptyMap(),
        rayCrossesVoid: Boolean = RAY_CROSSES_VOID,
        fromTail: Boolean = false,
        rotatorDirections: Map<Cell, Direction> = emptyMap()
    ): Ray {
        data class Branch(var cell: Cell, var d: Direction)

        val steps = mutableListOf<RayStep>()
        var cell = if (fromTail) tail else head
        var d = if (fromTail) tailDir else dir
        val visited = mutableSetOf<Pair<Cell, Direction>>()
        val branches = ArrayDeque<Branch>().apply { add(Branch(cell, d)) }
        val maxSteps = maxOf(120, mask.cols * 6 * mask.rows)
        var totalSteps = 0

        while (branches.isNotEmpty()) {
            val branch = branches.removeFirst()
            cell = branch.cell
            d = branch.d
            while (totalSteps < maxSteps) {
                totalSteps += 1
                cell += d
                // The branch ends at the board edge, or at a void cell unless the ray may cross it.
                if (!mask.isInside(cell) || (!mask.isPlayable(cell) && !rayCrossesVoid)) break
                // Unlike findFirstBlockersPerBranch, a loop ends the whole trace at once and drops
                // any queued branches.
                if (!visited.add(cell to d)) return Ray(steps, RayStatus.LOOP)
                // Steps are recorded branch by branch in queue order, left turn before right turn
                // at each prism.
                when (val special = specials[cell]) {
                    is DrainCell -> {
                        steps.add(RayStep(cell, RayStepKind.DRAIN))
                        break
                    }
                    is PrismCell -> {
                        steps.add(RayStep(cell, RayStepKind.PRISM))
                        branches.add(Branch(cell, d.turnLeft()))
                        branches.add(Branch(cell, d.turnRight()))
                        break
                    }
                    is PortalCell -> {
                        steps.add(RayStep(cell, RayStepKind.PORTAL_IN))
                        cell = special.partnerCell
                        // The partner's own special cell is not inspected.
                        steps.add(RayStep(cell, RayStepKind.PORTAL_OUT))
                    }
                    is MirrorCell -> {
                        steps.add(RayStep(cell, RayStepKind.MIRROR))
                        d = reflectDirection(d, special.orientation)
                    }
                    is RotatorStumpCell -> {
                        // A stump facing straight back at the ray blocks it; otherwise the
                        // ray turns to the stump's active direction.
                        val activeDir = rotatorDirections[cell] ?: special.initialDirection
                        if (activeDir == d.opposite()) {
                            steps.add(RayStep(cell, RayStepKind.BLOCK))
                            return Ray(steps, RayStatus.BLOCKED)
                        }
                        steps.add(RayStep(cell, RayStepKind.ROTATOR_STUMP))
                        d = activeDir
                    }
                    null -> steps.add(RayStep(cell, RayStepKind.NORMAL))
                }
            }
            // Running out of the step budget is reported as LOOP, not EXIT.
            if (totalSteps >= maxSteps) return Ray(steps, RayStatus.LOOP)
        }
        // EXIT means every branch ended at the edge, a void cell or a drain.
        return Ray(steps, RayStatus.EXIT)
    }

    /**
     * Number of direction changes along the body.
     * Computed from consecutive path-segment directions.
     */
    val bends: Int
        get() {
            if (path.size < 3) return 0
            var bends = 0
            var prevDir = path[1] - path[0]
            for (i in 2 until path.size) {
                val curDir = path[i] - path[i - 1]
                // A segment with no direction is never counted, and neither is the segment right
                // after it. Segment directions R, R, D, D, L give 2 bends.
                if (curDir != null && prevDir != null && curDir != prevDir) bends++
                prevDir = curDir
            }
            return bends
        }

    /** Arrow length (number of steps from tail to head). */
    val length: Int get() = path.size - 1
}
