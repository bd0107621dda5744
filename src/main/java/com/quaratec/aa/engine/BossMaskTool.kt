/*
 * Turns either an ARGB image or an existing mask into a 30×40 boolean board mask, checks a mask
 * against shape rules, and traces a mask's outline into rounded loops. Image input is resampled
 * and then passed through cleanMask, whose private passes each rewrite one shared flat grid in
 * place, indexed r * 30 + c, so their order matters. validate works on any BoardMask and
 * recomputes its metrics with its own searches rather than reusing the cleanup passes, so it can
 * also judge masks that were never cleaned. The object holds only constants, and every method
 * works on its arguments alone.
 */
package com.quaratec.aa.engine

import com.quaratec.aa.model.BoardMask
import com.quaratec.aa.model.Cell
import com.quaratec.aa.model.Direction
import java.util.ArrayDeque
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

/**
 * Builds and checks the 30×40 boss board mask:
 *
 *  1. resamples an ARGB pixel buffer onto the 30×40 grid,
 *  2. cleans it by morphology + connectivity into one connected silhouette,
 *  3. validates size, spans, connectivity, specks, thin protrusions and enclosed voids, and
 *  4. traces the silhouette outline into simplified, corner-rounded contour loops.
 */
object BossMaskTool {

    /**
     * Grid width in cells; cleanMask requires exactly this size, and the private cleanup passes
     * hard-code it for row-major indexing.
     */
    const val BOSS_COLS = 30
    const val BOSS_ROWS = 40

    /**
     * Inclusive bounds on the playable cell count checked by validate; 950 passes and 951 fails.
     */
    const val MIN_PLAYABLE = 450
    const val MAX_PLAYABLE = 950
    /**
     * Minimum bounding-box widths in columns and rows that validate accepts; a mask spanning
     * columns 3..26 has a col span of 24 and passes.
     */
    const val MIN_COL_SPAN = 24
    const val MIN_ROW_SPAN = 32
    /** Longest allowed connected run of playable cells that lie outside every 2×2 block. */
    const val MAX_SPUR_LENGTH = 2
    /**
     * validate reports an error when enclosed empty cells divided by playable cells reaches this
     * value; 90 enclosed cells against 600 playable gives exactly 0.15 and fails.
     */
    const val MAX_HOLE_FRACTION = 0.15f

    /** Downsamples an ARGB8888 buffer onto 30×40 (a cell is playable when at least half of its
     *  pixels have alpha >= 128), then cleans it. */
    fun generateMaskFromRgba(argbPixels: IntArray, width: Int, height: Int): BoardMask {
        // The buffer may be longer than width * height; only the first width * height entries are
        // read, row by row with stride width.
        require(width > 0 && height > 0 && argbPixels.size >= width * height) { "Invalid portrait pixel buffer" }
        val raw = BooleanArray(BOSS_COLS * BOSS_ROWS)
        for (r in 0 until BOSS_ROWS) {
            // Integer division maps pixel rows onto cell rows, and y1 is forced past y0 so every
            // cell samples at least one row even when the image is shorter than 40 pixels. With
            // height 80, cell row 0 covers pixels 0..1; with height 20, cell rows 0 and 1 both
            // sample pixel row 0.
            val y0 = r * height / BOSS_ROWS
            val y1 = max(y0 + 1, (r + 1) * height / BOSS_ROWS)
            for (c in 0 until BOSS_COLS) {
                val x0 = c * width / BOSS_COLS
                // The same mapping for columns, so every cell also samples at least one pixel
                // column.
                val x1 = max(x0 + 1, (c + 1) * width / BOSS_COLS)
                var opaque = 0
                var total = 0
                for (py in y0 until min(height, y1)) {
                    val row = py * width
                    for (px in x0 until min(width, x1)) {
                        // ushr moves the alpha byte down without sign extension, so the result is
                        // in 0..255.
                        val alpha = (argbPixels[row + px] ushr 24) and 0xFF
                        if (alpha >= 128) opaque++
                        total++
                    }
                }
                // Ties count as playable: a 2×2 pixel block with exactly two opaque pixels yields
                // a playable cell.
                raw[r * BOSS_COLS + c] = total > 0 && opaque * 2 >= total
            }
        }
        return cleanMask(BoardMask(BOSS_COLS, BOSS_ROWS, raw))
    }

    // ------------------------------------------------------------------
    // Cleanup — morphology + connectivity.
    // ------------------------------------------------------------------

    /** Make the mask one clean connected silhouette: close one-cell gaps, keep the largest
     *  component, fill small enclosed holes, widen thin strips and drop isolated cells. */
    fun cleanMask(input: BoardMask): BoardMask {
        require(input.cols == BOSS_COLS && input.rows == BOSS_ROWS) { "Boss mask must be 30x40" }
        // Copies the mask into a flat row-major array, index i holding column i % 30 and row i /
        // 30, which every private pass below mutates in place.
        val grid = BooleanArray(BOSS_COLS * BOSS_ROWS) { i -> input.isPlayable(i % BOSS_COLS, i / BOSS_COLS) }
        // Running gap closing before the first largest-component pass means pieces separated only
        // by a one-cell crack are joined first rather than discarded.
        closeOneCellGaps(grid)          // fill single empty cells between two playable ones
        keepLargestComponent(grid)      // one silhouette
        fillSmallHoles(grid, 5)         // enclosed holes of up to 5 cells only
        widenThinProtrusions(grid)      // thicken strips that lie outside any 2x2 block
        keepLargestComponent(grid)      // protect against any split from widening
        fillSmallHoles(grid, 5)
        // Removing an isolated cell never changes whether another cell has a neighbour, so one
        // in-place pass is enough.
        pruneIsolatedSpecks(grid)       // drop cells with no orthogonal neighbour
        return BoardMask(BOSS_COLS, BOSS_ROWS, grid)
    }

    private fun closeOneCellGaps(grid: BooleanArray) {
        // Fills are deferred to the end, so each decision uses the grid as it was before the pass,
        // and a newly filled cell cannot qualify a neighbouring empty cell in the same pass.
        val toFill = ArrayList<Int>()
        for (r in 0 until BOSS_ROWS) for (c in 0 until BOSS_COLS) {
            val i = r * BOSS_COLS + c
            if (grid[i]) continue
            // The range checks exclude edge columns and rows so i ± 1 stays in the same row and i
            // ± BOSS_COLS stays inside the array; an empty cell flanked left and right, or above
            // and below, is filled.
            val left  = c in 1..<(BOSS_COLS - 1) && grid[i - 1] && grid[i + 1]
            val up    = r in 1..<(BOSS_ROWS - 1) && grid[i - BOSS_COLS] && grid[i + BOSS_COLS]
            if (left || up) toFill.add(i)
        }
        for (i in toFill) grid[i] = true
    }

    /** Widen thin strips. Playable cells outside every solid 2×2 block are grouped into
     *  4-connected components; each component of more than 2 cells gets one cell added next to
     *  every member — below it (above on the last row) when the member only has horizontal
     *  neighbours, otherwise to its right (left on the last column). Repeats up to three times
     *  while any component was widened. */
    private fun widenThinProtrusions(grid: BooleanArray) {
        repeat(3) {
            // Thin cells are recomputed from the current grid at the start of each round, so cells
            // added in one round are judged in the next.
            val thin = BooleanArray(grid.size)
            for (r in 0 until BOSS_ROWS) for (c in 0 until BOSS_COLS) {
                val i = r * BOSS_COLS + c
                if (grid[i] && !isInside2x2(grid, c, r)) thin[i] = true
            }
            val seen = BooleanArray(grid.size)
            var changed = false
            for (start in grid.indices) {
                if (!thin[start] || seen[start]) continue
                // Breadth-first search over 4-connected thin cells collects one component; seen is
                // set on enqueue so no cell is queued twice.
                val comp = ArrayList<Int>(); val q = ArrayDeque<Int>(); seen[start] = true; q.add(start)
                while (q.isNotEmpty()) {
                    val cur = q.removeFirst(); comp.add(cur)
                    val c = cur % BOSS_COLS; val r = cur / BOSS_COLS
                    if (c > 0 && thin[cur - 1] && !seen[cur - 1]) { seen[cur - 1] = true; q.add(cur - 1) }
                    if (c < BOSS_COLS - 1 && thin[cur + 1] && !seen[cur + 1]) { seen[cur + 1] = true; q.add(cur + 1) }
                    if (r > 0 && thin[cur - BOSS_COLS] && !seen[cur - BOSS_COLS]) { seen[cur - BOSS_COLS] = true; q.add(cur - BOSS_COLS) }
                    if (r < BOSS_ROWS - 1 && thin[cur + BOSS_COLS] && !seen[cur + BOSS_COLS]) { seen[cur + BOSS_COLS] = true; q.add(cur + BOSS_COLS) }
                }
                // Components of one or two cells are left alone, matching MAX_SPUR_LENGTH, which
                // validate allows.
                if (comp.size <= 2) continue
                changed = true
                for (i in comp) {
                    val c = i % BOSS_COLS; val r = i / BOSS_COLS
                    // The grid changes while this loop runs, so members and components handled
                    // later see cells added for earlier ones. Example: a lone strip at columns
                    // 5..8 of row 10 with no vertical neighbours gains columns 5..8 of row 11,
                    // forming a 2×4 block whose cells are no longer thin in the next round.
                    val hasH = (c > 0 && grid[i - 1]) || (c < BOSS_COLS - 1 && grid[i + 1])
                    val hasV = (r > 0 && grid[i - BOSS_COLS]) || (r < BOSS_ROWS - 1 && grid[i + BOSS_COLS])
                    if (hasH && !hasV) {
                        // On the last row the added cell goes above instead, and in the sideways
                        // case on the last column it goes left, so the target always stays inside
                        // the grid.
                        val tr = if (r + 1 < BOSS_ROWS) r + 1 else r - 1
                        grid[tr * BOSS_COLS + c] = true
                    } else {
                        val tc = if (c + 1 < BOSS_COLS) c + 1 else c - 1
                        grid[r * BOSS_COLS + tc] = true
                    }
                }
            }
            // Stops early after a round that widened nothing; otherwise at most three rounds run.
            if (!changed) return
        }
    }

    private fun keepLargestComponent(grid: BooleanArray) {
        // Breadth-first search over 4-connected playable cells; best holds the largest component
        // found so far.
        val seen = BooleanArray(grid.size); var best: List<Int> = emptyList(); val q = ArrayDeque<Int>()
        for (i in grid.indices) {
            if (!grid[i] || seen[i]) continue
            val comp = ArrayList<Int>(); q.add(i); seen[i] = true
            while (q.isNotEmpty()) {
                val cur = q.removeFirst(); comp.add(cur)
                val c = cur % BOSS_COLS; val r = cur / BOSS_COLS
                if (c > 0 && grid[cur - 1] && !seen[cur - 1]) { seen[cur - 1] = true; q.add(cur - 1) }
                if (c < BOSS_COLS - 1 && grid[cur + 1] && !seen[cur + 1]) { seen[cur + 1] = true; q.add(cur + 1) }
                if (r > 0 && grid[cur - BOSS_COLS] && !seen[cur - BOSS_COLS]) { seen[cur - BOSS_COLS] = true; q.add(cur - BOSS_COLS) }
                if (r < BOSS_ROWS - 1 && grid[cur + BOSS_COLS] && !seen[cur + BOSS_COLS]) { seen[cur + BOSS_COLS] = true; q.add(cur + BOSS_COLS) }
            }
            // The strict comparison keeps the earliest-found component on a size tie, that is, the
            // one whose first cell comes first in row-major order.
            if (comp.size > best.size) best = comp
        }
        // The grid is cleared and only the kept component restored; an empty grid stays empty
        // because best stays an empty list.
        java.util.Arrays.fill(grid, false); for (i in best) grid[i] = true
    }

    private fun fillSmallHoles(grid: BooleanArray, maxHoleSize: Int) {
        val seen = BooleanArray(grid.size); val q = ArrayDeque<Int>()
        // seed skips playable and already-queued cells, so corner cells reached by both border
        // loops are queued once.
        fun seed(i: Int) { if (!grid[i] && !seen[i]) { seen[i] = true; q.add(i) } }
        for (c in 0 until BOSS_COLS) { seed(c); seed((BOSS_ROWS - 1) * BOSS_COLS + c) }
        for (r in 0 until BOSS_ROWS) { seed(r * BOSS_COLS); seed(r * BOSS_COLS + BOSS_COLS - 1) }
        // Flooding from every empty border cell marks all empty cells reachable from outside
        // through 4-connected empty cells; a region touching the outside only diagonally still
        // counts as enclosed.
        while (q.isNotEmpty()) {
            val cur = q.removeFirst(); val c = cur % BOSS_COLS; val r = cur / BOSS_COLS
            if (c > 0 && !grid[cur - 1] && !seen[cur - 1]) { seen[cur - 1] = true; q.add(cur - 1) }
            if (c < BOSS_COLS - 1 && !grid[cur + 1] && !seen[cur + 1]) { seen[cur + 1] = true; q.add(cur + 1) }
            if (r > 0 && !grid[cur - BOSS_COLS] && !seen[cur - BOSS_COLS]) { seen[cur - BOSS_COLS] = true; q.add(cur - BOSS_COLS) }
            if (r < BOSS_ROWS - 1 && !grid[cur + BOSS_COLS] && !seen[cur + BOSS_COLS]) { seen[cur + BOSS_COLS] = true; q.add(cur + BOSS_COLS) }
        }
        // Each remaining unseen empty cell starts one enclosed hole, and that hole's search also
        // marks seen, so every hole is measured once.
        for (i in seen.indices) {
            if (grid[i] || seen[i]) continue
            val cells = ArrayList<Int>(); val q2 = ArrayDeque<Int>(); seen[i] = true; q2.add(i)
            while (q2.isNotEmpty()) {
                val cur = q2.removeFirst(); cells.add(cur); val c = cur % BOSS_COLS; val r = cur / BOSS_COLS
                if (c > 0 && !grid[cur - 1] && !seen[cur - 1]) { seen[cur - 1] = true; q2.add(cur - 1) }
                if (c < BOSS_COLS - 1 && !grid[cur + 1] && !seen[cur + 1]) { seen[cur + 1] = true; q2.add(cur + 1) }
                if (r > 0 && !grid[cur - BOSS_COLS] && !seen[cur - BOSS_COLS]) { seen[cur - BOSS_COLS] = true; q2.add(cur - BOSS_COLS) }
                if (r < BOSS_ROWS - 1 && !grid[cur + BOSS_COLS] && !seen[cur + BOSS_COLS]) { seen[cur + BOSS_COLS] = true; q2.add(cur + BOSS_COLS) }
            }
            // Holes are filled whole or not at all: with limit 5 a 5-cell hole is filled, while a
            // 2×3 hole of 6 cells stays empty.
            if (cells.size <= maxHoleSize) for (cell in cells) grid[cell] = true
        }
    }

    /** True when cell (c,r) lies inside a fully playable 2x2 block within the grid. */
    private fun isInside2x2(grid: BooleanArray, c: Int, r: Int): Boolean {
        // Checks the four 2×2 blocks that have (c,r) as one of their cells; blocks that would
        // reach past the grid edge are skipped, so a cell only counts as inside when a whole block
        // lies on the grid.
        for (br in (r - 1)..r) for (bc in (c - 1)..c) {
            if (bc < 0 || br < 0 || bc + 1 >= BOSS_COLS || br + 1 >= BOSS_ROWS) continue
            if (grid[br * BOSS_COLS + bc] && grid[br * BOSS_COLS + bc + 1] &&
                grid[(br + 1) * BOSS_COLS + bc] && grid[(br + 1) * BOSS_COLS + bc + 1]) return true
        }
        return false
    }

    private fun pruneIsolatedSpecks(grid: BooleanArray) {
        for (r in 0 until BOSS_ROWS) for (c in 0 until BOSS_COLS) {
            val i = r * BOSS_COLS + c
            if (!grid[i]) continue
            // A cell is kept when any of its orthogonal neighbours inside the grid is playable.
            val hasNeighbor = (c > 0 && grid[i - 1]) || (c < BOSS_COLS - 1 && grid[i + 1]) ||
                (r > 0 && grid[i - BOSS_COLS]) || (r < BOSS_ROWS - 1 && grid[i + BOSS_COLS])
            if (!hasNeighbor) grid[i] = false
        }
    }

    // ------------------------------------------------------------------
    // Outline contour.
    // ------------------------------------------------------------------

    /**
     * Grid-boundary contour of the playable silhouette: directed boundary edges of the playable
     * cells are chained into closed loops, simplified to their corner points, and every corner
     * is turned into a [RoundedCornerSegment] cut back by up to [cornerRadius].
     */
    fun computeSilhouetteOutline(mask: BoardMask, cornerRadius: Float = 0.5f): BossSilhouetteContour {
        // GridPt is a lattice corner, with cell (c,r) spanning corners (c,r) to (c+1,r+1); dirIdx
        // 0..3 means moving +x, +y, −x, −y.
        data class GridPt(val x: Int, val y: Int)
        data class DirEdge(val from: GridPt, val to: GridPt, val dirIdx: Int)

        val out = HashMap<GridPt, MutableList<DirEdge>>()
        fun addE(fx: Int, fy: Int, tx: Int, ty: Int, dirIdx: Int) {
            out.getOrPut(GridPt(fx, fy)) { mutableListOf() }.add(DirEdge(GridPt(fx, fy), GridPt(tx, ty), dirIdx))
        }
        // Each side of a playable cell whose neighbour isPlayable reports as false becomes a
        // directed edge, oriented so the cell lies on its right with y pointing down; out maps
        // each corner to the edges leaving it.
        for (r in 0 until mask.rows) for (c in 0 until mask.cols) {
            if (!mask.isPlayable(c, r)) continue
            if (!mask.isPlayable(c, r - 1)) addE(c, r, c + 1, r, 0)
            if (!mask.isPlayable(c + 1, r)) addE(c + 1, r, c + 1, r + 1, 1)
            if (!mask.isPlayable(c, r + 1)) addE(c + 1, r + 1, c, r + 1, 2)
            if (!mask.isPlayable(c - 1, r)) addE(c, r + 1, c, r, 3)
        }
        val used = HashSet<DirEdge>(); val loops = ArrayList<List<GridPt>>()
        // Start corners are sorted top to bottom, then left to right, so loop order does not
        // depend on hash order.
        for (startPt in out.keys.sortedWith(compareBy({ it.y }, { it.x }))) {
            for (startEdge in out[startPt] ?: emptyList()) {
                // used.add both marks the start edge and skips edges already consumed by an
                // earlier loop.
                if (!used.add(startEdge)) continue
                val loop = mutableListOf<GridPt>(startEdge.from); var edge = startEdge
                while (true) {
                    val next = (out[edge.to] ?: emptyList()).filter { it !in used }
                    if (next.isEmpty()) break
                    // Prefer turning one way, then straight, then the other way, then back.
                    val priority = listOf((edge.dirIdx + 1) % 4, edge.dirIdx, (edge.dirIdx + 3) % 4, (edge.dirIdx + 2) % 4)
                    // Example: arriving with dirIdx 1 at a corner where cells (c,r) and (c+1,r+1)
                    // touch diagonally, the order 2, 1, 0, 3 picks the edge along the bottom of
                    // (c,r), so tracing stays around that cell instead of crossing to the other
                    // one.
                    val ne = priority.firstNotNullOfOrNull { d -> next.firstOrNull { it.dirIdx == d } } ?: next.first()
                    // The loop stores each edge's start corner, so the closing corner is not
                    // repeated; tracing ends on returning to the start corner or when no unused
                    // edge leaves the current corner.
                    used.add(ne); loop.add(ne.from); edge = ne; if (edge.to == startEdge.from) break
                }
                // A single cell already yields four corners, so shorter chains are dropped before
                // simplification.
                if (loop.size >= 4) loops.add(simplifyPolygon(loop, GridPt::x, GridPt::y))
            }
        }
        val segs = loops.map { loop ->
            val n = loop.size
            loop.indices.map { i ->
                val prev = loop[(i - 1 + n) % n]; val curr = loop[i]; val next = loop[(i + 1) % n]
                val dx1 = (curr.x - prev.x).toFloat(); val dy1 = (curr.y - prev.y).toFloat()
                // The larger absolute delta is the edge length because every simplified edge is
                // horizontal or vertical.
                val len1 = max(abs(dx1), abs(dy1))
                val dx2 = (next.x - curr.x).toFloat(); val dy2 = (next.y - curr.y).toFloat()
                val len2 = max(abs(dx2), abs(dy2))
                // Each corner is cut back along both neighbouring edges by cornerRadius, capped at
                // half of that edge, so the cuts from the two ends of one edge never overlap. With
                // radius 0.5, prev (0,0), corner (3,0) and next (3,2) give entry (2.5,0) and exit
                // (3,0.5); an edge of length 1 caps the cut at 0.5 even with a larger radius.
                val dx = min(cornerRadius, len1 * 0.50f); val dy = min(cornerRadius, len2 * 0.50f)
                RoundedCornerSegment(
                    entryX = curr.x - (dx1 / len1) * dx, entryY = curr.y - (dy1 / len1) * dx,
                    cornerX = curr.x.toFloat(), cornerY = curr.y.toFloat(),
                    exitX = curr.x + (dx2 / len2) * dy, exitY = curr.y + (dy2 / len2) * dy,
                )
            }
        }
        return BossSilhouetteContour(segs, mask.cols, mask.rows)
    }

    private fun <P> simplifyPolygon(pts: List<P>, xOf: (P) -> Int, yOf: (P) -> Int): List<P> {
        // Fewer than four points are returned unchanged.
        if (pts.size < 4) return pts
        val n = pts.size; val out = ArrayList<P>(n)
        for (i in 0 until n) {
            val prev = pts[(i - 1 + n) % n]; val curr = pts[i]; val next = pts[(i + 1) % n]
            val dx1 = xOf(curr) - xOf(prev); val dy1 = yOf(curr) - yOf(prev)
            val dx2 = xOf(next) - xOf(curr); val dy2 = yOf(next) - yOf(curr)
            // The cross product of the incoming and outgoing steps is zero for a straight run and
            // also for a full reversal, so both kinds of point are dropped. In (0,0), (1,0),
            // (2,0), (2,1), the point (1,0) has steps (1,0) and (1,0) and is removed.
            val cross = dx1 * dy2 - dy1 * dx2
            // Keep only corner points; collinear points are dropped.
            if (cross != 0) out.add(curr)
        }
        return out
    }

    // ------------------------------------------------------------------
    // Validation.
    // ------------------------------------------------------------------

    fun validate(mask: BoardMask): BossMaskValidationResult {
        // All checks run and every failure is collected, so one result can carry several errors; a
        // size mismatch is reported, but the metrics are still computed on the mask's actual
        // dimensions.
        val errors = mutableListOf<String>()
        if (mask.cols != BOSS_COLS || mask.rows != BOSS_ROWS) errors += "Expected ${BOSS_COLS}x$BOSS_ROWS, got ${mask.cols}x${mask.rows}"
        var playableCount = 0; var minC = mask.cols; var maxC = -1; var minR = mask.rows; var maxR = -1; var speckCount = 0
        for (r in 0 until mask.rows) for (c in 0 until mask.cols) if (mask.isPlayable(c, r)) {
            playableCount++; if (c < minC) minC = c; if (c > maxC) maxC = c; if (r < minR) minR = r; if (r > maxR) maxR = r
            // A playable cell counts as a speck when no cell one Direction step away is playable.
            if (Direction.values().none { mask.isPlayable(c + it.dCol, r + it.dRow) }) speckCount++
        }
        // An empty mask leaves maxC below minC, giving spans of 0.
        val colSpan = if (maxC >= minC) maxC - minC + 1 else 0
        val rowSpan = if (maxR >= minR) maxR - minR + 1 else 0
        val components = countConnectedComponents(mask)
        val spurLen = computeMaxThinProtrusionLength(mask)
        val holeCount = countEnclosedVoidCells(mask)
        // With no playable cells the fraction is set to 1, which always fails the hole check.
        val holeFraction = if (playableCount > 0) holeCount.toFloat() / playableCount else 1f

        if (components != 1) errors += "Expected 1 connected component, got $components"
        // The range is inclusive, so 450 and 950 themselves pass.
        if (playableCount !in MIN_PLAYABLE..<(MAX_PLAYABLE + 1)) errors += "Playable count $playableCount outside $MIN_PLAYABLE..$MAX_PLAYABLE"
        if (colSpan < MIN_COL_SPAN) errors += "Col span $colSpan < $MIN_COL_SPAN"
        if (rowSpan < MIN_ROW_SPAN) errors += "Row span $rowSpan < $MIN_ROW_SPAN"
        if (speckCount > 0) errors += "Found $speckCount isolated 1-cell specks"
        if (spurLen > MAX_SPUR_LENGTH) errors += "Found thin protrusion of length $spurLen > $MAX_SPUR_LENGTH"
        if (holeFraction >= MAX_HOLE_FRACTION) errors += "Enclosed void fraction ${"%.1f".format(holeFraction * 100)}% >= 15%"

        return BossMaskValidationResult(
            isValid = errors.isEmpty(), playableCount = playableCount, colSpan = colSpan, rowSpan = rowSpan,
            componentCount = components, speckCount = speckCount, maxThinSpurLength = spurLen,
            holeCount = holeCount, holeFraction = holeFraction, errors = errors,
        )
    }

    private fun countConnectedComponents(mask: BoardMask): Int {
        val visited = BooleanArray(mask.cols * mask.rows); var components = 0
        val q = ArrayDeque<Cell>()
        for (r in 0 until mask.rows) for (c in 0 until mask.cols) {
            val start = Cell(c, r)
            // Each unvisited playable cell starts a new breadth-first search that marks its whole
            // component, so components counts the searches started; neighbours are indexed only
            // after isPlayable accepts them.
            if (mask.isPlayable(start) && !visited[r * mask.cols + c]) {
                components++; visited[r * mask.cols + c] = true; q.add(start)
                while (q.isNotEmpty()) {
                    val cur = q.removeFirst()
                    for (d in Direction.values()) {
                        val nb = cur + d
                        if (!mask.isPlayable(nb)) continue
                        val idx = nb.row * mask.cols + nb.col
                        if (!visited[idx]) { visited[idx] = true; q.add(nb) }
                    }
                }
            }
        }
        return components
    }

    private fun computeMaxThinProtrusionLength(mask: BoardMask): Int {
        val thin = BooleanArray(mask.cols * mask.rows)
        for (r in 0 until mask.rows) for (c in 0 until mask.cols) {
            // Marks thin cells by the same rule as the cleanup, playable but outside every fully
            // playable 2×2 block, judged here through isPlayable.
            if (mask.isPlayable(c, r) && !isCellIn2x2(mask, c, r)) thin[r * mask.cols + c] = true
        }
        var maxLen = 0; val visited = BooleanArray(thin.size); val q = ArrayDeque<Cell>()
        for (r in 0 until mask.rows) for (c in 0 until mask.cols) {
            val start = Cell(c, r); val idx = r * mask.cols + c
            if (thin[idx] && !visited[idx]) {
                visited[idx] = true; q.add(start); var len = 0
                while (q.isNotEmpty()) {
                    // len counts cells in the component, not its geometric extent: an L of three
                    // thin cells scores 3 and fails the MAX_SPUR_LENGTH check.
                    val cur = q.removeFirst(); len++
                    for (d in Direction.values()) {
                        val nb = cur + d
                        if (!mask.isInside(nb)) continue
                        val nIdx = nb.row * mask.cols + nb.col
                        if (thin[nIdx] && !visited[nIdx]) { visited[nIdx] = true; q.add(nb) }
                    }
                }
                if (len > maxLen) maxLen = len
            }
        }
        return maxLen
    }

    private fun isCellIn2x2(mask: BoardMask, c: Int, r: Int): Boolean {
        for (br in (r - 1)..r) for (bc in (c - 1)..c) {
            if (mask.isPlayable(bc, br) && mask.isPlayable(bc + 1, br) && mask.isPlayable(bc, br + 1) && mask.isPlayable(bc + 1, br + 1)) return true
        }
        return false
    }

    private fun countEnclosedVoidCells(mask: BoardMask): Int {
        // Counts empty cells not reachable from an empty border cell; unlike fillSmallHoles, every
        // enclosed region counts, whatever its size.
        val boundaryVisited = BooleanArray(mask.cols * mask.rows); val q = ArrayDeque<Cell>()
        for (c in 0 until mask.cols) {
            if (!mask.isPlayable(c, 0)) { boundaryVisited[c] = true; q.add(Cell(c, 0)) }
            if (!mask.isPlayable(c, mask.rows - 1)) {
                boundaryVisited[(mask.rows - 1) * mask.cols + c] = true; q.add(Cell(c, mask.rows - 1))
            }
        }
        for (r in 0 until mask.rows) {
            // The boundaryVisited check keeps corner cells already queued by the column loop from
            // being queued twice.
            if (!mask.isPlayable(0, r) && !boundaryVisited[r * mask.cols]) {
                boundaryVisited[r * mask.cols] = true; q.add(Cell(0, r))
            }
            if (!mask.isPlayable(mask.cols - 1, r) && !boundaryVisited[r * mask.cols + mask.cols - 1]) {
                boundaryVisited[r * mask.cols + mask.cols - 1] = true; q.add(Cell(mask.cols - 1, r))
            }
        }
        while (q.isNotEmpty()) {
            val cur = q.removeFirst()
            for (d in Direction.values()) {
                val nb = cur + d
                if (!mask.isInside(nb) || mask.isPlayable(nb)) continue
                val idx = nb.row * mask.cols + nb.col
                if (!boundaryVisited[idx]) { boundaryVisited[idx] = true; q.add(nb) }
            }
        }
        var holes = 0
        for (r in 0 until mask.rows) for (c in 0 until mask.cols) {
            if (!mask.isPlayable(c, r) && !boundaryVisited[r * mask.cols + c]) holes++
        }
        return holes
    }

    fun toAscii(mask: BoardMask): String {
        // Capacity is exact: one character per cell plus a newline per row, with every row,
        // including the last, ending in '\n'.
        val sb = StringBuilder(mask.rows * (mask.cols + 1))
        for (r in 0 until mask.rows) {
            for (c in 0 until mask.cols) sb.append(if (mask.isPlayable(c, r)) '#' else '.')
            sb.append('\n')
        }
        return sb.toString()
    }
}
