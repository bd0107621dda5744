package com.quaratec.aa.model

/**
 * A board cell with a special rule for rays: [DrainCell], [MirrorCell], [PortalCell], [PrismCell]
 * or [RotatorStumpCell]. [cell] is where it stands.
 */
sealed interface SpecialCell {
    val cell: Cell
}

/**
 * Each mirror swaps two pairs of directions, so reflecting twice through the same mirror restores
 * the original direction.
 */
fun reflectDirection(dir: Direction, orientation: MirrorOrientation): Direction {
    return when (orientation) {
        MirrorOrientation.FORWARD_SLASH -> when (dir) {
            Direction.RIGHT -> Direction.UP
            Direction.UP -> Direction.RIGHT
            Direction.LEFT -> Direction.DOWN
            Direction.DOWN -> Direction.LEFT
        }

        MirrorOrientation.BACK_SLASH -> when (dir) {
            Direction.RIGHT -> Direction.DOWN
            Direction.UP -> Direction.LEFT
            Direction.LEFT -> Direction.UP
            Direction.DOWN -> Direction.RIGHT
        }
    }
}
