package com.quaratec.aa.engine

import androidx.compose.ui.graphics.Path

/**
 * Outline of a boss mask's playable silhouette on its [cols] x [rows] grid: one closed loop of
 * rounded corners per boundary, in grid units. Loops around enclosed voids run the other way, so
 * the default non-zero fill leaves them empty.
 */
data class BossSilhouetteContour(
    val loops: List<List<RoundedCornerSegment>>,
    val cols: Int,
    val rows: Int,
) {
    /** The outline as a Compose path, with the grid's top-left at ([originX], [originY]) and [cellPx] per cell. */
    fun toComposePath(originX: Float, originY: Float, cellPx: Float): Path {
        val path = Path()
        for (loop in loops) {
            if (loop.isEmpty()) continue
            val first = loop.first()
            path.moveTo(originX + first.entryX * cellPx, originY + first.entryY * cellPx)
            for (seg in loop) {
                path.lineTo(originX + seg.entryX * cellPx, originY + seg.entryY * cellPx)
                path.quadraticTo(
                    originX + seg.cornerX * cellPx, originY + seg.cornerY * cellPx,
                    originX + seg.exitX * cellPx, originY + seg.exitY * cellPx,
                )
            }
            path.close()
        }
        return path
    }
}
