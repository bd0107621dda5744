package com.quaratec.aa.engine

import androidx.compose.ui.geometry.Offset
import com.quaratec.aa.model.Arrow
import com.quaratec.aa.model.Cell
import com.quaratec.aa.model.Level
import com.quaratec.aa.model.RotatorStumpCell
import kotlin.math.floor
import kotlin.math.hypot
import kotlin.math.max

/**
 * Classifies user taps into arrow hits or ambiguity.
 *
 * Arrows with a cell near the touch point are measured against the tap; the nearest one within
 * the finger radius wins unless a second arrow is about as close, in which case a zoom is requested.
 */
object HitTester {

    /** Finger radius in dp, converted to cells for the hit radius. */
    const val FINGER_RADIUS_DP = 18f

    /** Cell size (dp) below which every tap asks for a zoom instead of picking an arrow. */
    const val PRECISION_FLOOR_DP = 22f

    /**
     * Order matters: precision floor, then the rotator stump under the finger, then fog, then
     * arrows, so a visible stump is never masked by a nearby arrow.
     */
    fun resolveTap(
        screenPoint: Offset,
        level: Level,
        removedArrowIds: Set<Int>,
        cellDp: Float,
        density: Float,
        boardOriginScreen: Offset,
        fogCells: Set<Cell> = emptySet()
    ): TapResult {
        // Nothing is measured here, so even an isolated arrow gets a zoom request on a board this
        // small.
        if (cellDp < PRECISION_FLOOR_DP) {
            return TapResult.AmbiguousZoom(screenPoint)
        }
        val cellPx = cellDp * density
        // Guards the divisions below against a zero or negative density or cell size.
        if (cellPx <= 0f) return TapResult.None

        val bx = (screenPoint.x - boardOriginScreen.x) / cellPx
        val by = (screenPoint.y - boardOriginScreen.y) / cellPx
        // floor, not toInt, so a tap just left of or above the board maps to -1 instead of folding
        // into column or row 0.
        val touchCol = floor(bx).toInt()
        val touchRow = floor(by).toInt()
        val touchCell = Cell(touchCol, touchRow)

        if (touchCell !in fogCells && level.specials[touchCell] is RotatorStumpCell) {
            return TapResult.HitSpecialCell(touchCell)
        }
        if (touchCell in fogCells) return TapResult.None

        // Hit radius in grid units: the finger radius converted to cells, never below 0.75.
        val r = max(0.75f, FINGER_RADIUS_DP * density / cellPx)
        // Cell search radius; e.g. r = 0.8 gives (1.8).toInt() + 1 = 2, a 5×5 block around the
        // touch cell.
        val rSearch = (1f + r).toInt() + 1

        val candidateIds = HashSet<Int>()
        for (dc in -rSearch..rSearch)
            for (dr in -rSearch..rSearch) {
                val c = Cell(touchCol + dc, touchRow + dr)
                if (c !in fogCells) level.occupancy[c]?.let { id ->
                    if (id !in removedArrowIds) candidateIds.add(id)
                }
            }
        if (candidateIds.isEmpty()) return TapResult.None

        val directArrowId = level.occupancy[touchCell]
        val scoredCandidates = mutableListOf<Pair<Int, Float>>()
        for (id in candidateIds) {
            val arrow = level.getArrow(id) ?: continue
            // Only fully fogged arrows are skipped; a partly fogged arrow is still measured along
            // its whole path.
            if (fogCells.isNotEmpty() && arrow.path.all { it in fogCells }) continue
            val dist = distanceToArrow(bx, by, arrow)
            if (dist <= r)
                scoredCandidates.add(id to dist)
        }
        if (scoredCandidates.isEmpty()) return TapResult.None

        scoredCandidates.sortBy { it.second }
        if (scoredCandidates.size == 1) return TapResult.Hit(scoredCandidates[0].first)

        val firstId = scoredCandidates[0].first
        val d1 = scoredCandidates[0].second
        val d2 = scoredCandidates[1].second
        // Prefer the arrow under the finger. If the finger is on an arrow that is "dominant" (close
        // in absolute terms, or clearly closer than the second), pick it so we don't take a neighbor.
        if (directArrowId != null && directArrowId == firstId) {
            // Under the finger, 0.60 alone is enough; the clear-margin test below only matters
            // when d1 is above 0.60.
            if (d1 <= 0.60f) return TapResult.Hit(firstId)
            // Clear margin: e.g. d1 = 0.70, d2 = 0.85 passes because 0.70 ≤ 0.85 - 0.12.
            if (d1 <= 0.35f || d1 <= d2 - 0.12f || d1 <= d2 * 0.5f) return TapResult.Hit(firstId)
        } else {
            // Otherwise pick the nearest only if it is clearly closer.
            if (d1 <= 0.35f || d1 <= d2 - 0.12f || d1 <= d2 * 0.5f) return TapResult.Hit(firstId)
        }
        // Two arrows about equally close: the caller zooms instead of guessing.
        return TapResult.AmbiguousZoom(screenPoint)
    }

    /**
     * Returns the nearest arrow within the hit radius, favouring the arrow under the finger,
     * or null when there is none.
     */
    fun findPreviewCandidate(
        screenPoint: Offset,
        level: Level,
        removedArrowIds: Set<Int>,
        cellDp: Float,
        density: Float,
        boardOriginScreen: Offset,
        fogCells: Set<Cell> = emptySet()
    ): Int? {
        // Unlike resolveTap there is no precision floor here, so a preview is offered on any cell
        // size.
        val cellPx = cellDp * density
        if (cellPx <= 0f) return null
        val bx = (screenPoint.x - boardOriginScreen.x) / cellPx
        val by = (screenPoint.y - boardOriginScreen.y) / cellPx
        val touchCol = floor(bx).toInt()
        val touchRow = floor(by).toInt()
        val touchCell = Cell(touchCol, touchRow)
        if (touchCell in fogCells) return null
        if (level.specials[touchCell] is RotatorStumpCell) return null
        val r = max(0.75f, FINGER_RADIUS_DP * density / cellPx)
        val rSearch = (1f + r).toInt() + 1

        val candidateIds = HashSet<Int>()
        for (dc in -rSearch..rSearch)
            for (dr in -rSearch..rSearch) {
                val c = Cell(touchCol + dc, touchRow + dr)
                if (c !in fogCells) level.occupancy[c]?.let { id ->
                    if (id !in removedArrowIds) candidateIds.add(id)
                }
            }
        if (candidateIds.isEmpty()) return null

        // Prefer the arrow under the finger (slight score boost) so we don't prefer a neighbor at same distance.
        val directArrowId = level.occupancy[touchCell]
        var bestId: Int? = null
        var bestDist = Float.MAX_VALUE
        for (id in candidateIds) {
            val arrow = level.getArrow(id) ?: continue
            if (fogCells.isNotEmpty() && arrow.path.all { it in fogCells }) continue
            val dist = distanceToArrow(bx, by, arrow)
            // Example: the arrow under the finger at 0.50 scores 0.425 and beats a neighbour at
            // 0.45.
            val effectiveDist = if (directArrowId != null && id == directArrowId) dist * 0.85f else dist
            // Raw distance decides the radius and the boosted one the ranking; with exact ties the
            // first id in HashSet order stays.
            if (dist <= r && effectiveDist < bestDist) {
                bestDist = effectiveDist
                bestId = id
            }
        }
        return bestId
    }

    /**
     * Returns the minimum distance from a point to any visual element of an arrow:
     * - All path cell-segment conduits (line from cell center to cell center)
     * - The triangular arrowhead at the head cell
     *
     * The arrowhead distance is 0 when the point lies inside the triangle.
     */
    fun distanceToArrow(px: Float, py: Float, arrow: Arrow): Float {
        var minDist = Float.MAX_VALUE

        // 1. Conduit segments — one per consecutive path pair
        for (i in 0 until arrow.path.size - 1) {
            val c1 = arrow.path[i]
            val c2 = arrow.path[i + 1]
            val x1 = c1.col + 0.5f;  val y1 = c1.row + 0.5f
            val x2 = c2.col + 0.5f;  val y2 = c2.row + 0.5f
            val d = pointToSegmentDistance(px, py, x1, y1, x2, y2)
            if (d < minDist) minDist = d
        }

        // 2. Arrowhead — triangle at the head cell:
        //    tip extends 0.35 cell forward, base sits 0.20 back, half-width 0.25.
        val h = arrow.head
        val hx = h.col + 0.5f;  val hy = h.row + 0.5f
        val dir = arrow.dir
        // Worked example: head (2,3) facing dCol = 1 gives tip (2.85, 3.5) and base corners (2.3,
        // 3.75) and (2.3, 3.25).
        val tipX  = hx + dir.dCol * 0.35f;  val tipY  = hy + dir.dRow * 0.35f
        val baseX = hx - dir.dCol * 0.20f;  val baseY = hy - dir.dRow * 0.20f
        val perpX = -dir.dRow * 0.25f;      val perpY =  dir.dCol * 0.25f
        val b1X = baseX + perpX;  val b1Y = baseY + perpY
        val b2X = baseX - perpX;  val b2Y = baseY - perpY
        val dTriangle = distanceToTriangle(px, py, tipX, tipY, b1X, b1Y, b2X, b2Y)
        if (dTriangle < minDist) minDist = dTriangle

        return minDist
    }

    private fun pointToSegmentDistance(
        px: Float, py: Float,
        x1: Float, y1: Float,
        x2: Float, y2: Float
    ): Float {
        val dx = x2 - x1
        val dy = y2 - y1
        val lenSq = dx * dx + dy * dy
        // Zero-length segment: plain point distance, avoiding division by zero.
        if (lenSq == 0f) return hypot(px - x1, py - y1)
        // t is clamped to [0, 1] so the nearest point stays between the two ends.
        val t = maxOf(0f, minOf(1f, ((px - x1) * dx + (py - y1) * dy) / lenSq))
        val projX = x1 + t * dx
        val projY = y1 + t * dy
        return hypot(px - projX, py - projY)
    }

    private fun distanceToTriangle(
        px: Float, py: Float,
        x1: Float, y1: Float,
        x2: Float, y2: Float,
        x3: Float, y3: Float
    ): Float {
        val d1 = sign(px, py, x1, y1, x2, y2)
        val d2 = sign(px, py, x2, y2, x3, y3)
        val d3 = sign(px, py, x3, y3, x1, y1)
        val hasNeg = (d1 < 0f) || (d2 < 0f) || (d3 < 0f)
        val hasPos = (d1 > 0f) || (d2 > 0f) || (d3 > 0f)
        // Same sign on all edges, or zero, means inside or on an edge, for either winding order.
        if (!(hasNeg && hasPos)) return 0f // inside
        return minOf(
            pointToSegmentDistance(px, py, x1, y1, x2, y2),
            pointToSegmentDistance(px, py, x2, y2, x3, y3),
            pointToSegmentDistance(px, py, x3, y3, x1, y1)
        )
    }

    /** Signed area test telling on which side of edge p2–p3 the point p1 lies. */
    private fun sign(p1x: Float, p1y: Float, p2x: Float, p2y: Float, p3x: Float, p3y: Float): Float =
        (p1x - p3x) * (p2y - p3y) - (p2x - p3x) * (p1y - p3y)
}
