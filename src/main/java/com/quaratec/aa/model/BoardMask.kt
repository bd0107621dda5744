/*
 * Keeps a cols-by-rows grid of playable flags in one flat row-major array, where cell (col, row)
 * sits at index row * cols + col, and answers lookups through bounds-checked accessors. The
 * companion factories each fill such an array from ASCII art or a geometric formula and hand it to
 * the constructor, whose size check is the only rule it enforces. validate then runs its checks in
 * a fixed order, cheapest first: minimum size, no isolated cells, a breadth-first search for
 * connectivity, and a border flood fill over walls that counts enclosed wall cells.
 */
package com.quaratec.aa.model

import java.util.ArrayDeque
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow

/**
 * Represents the irregular playable shape of the board.
 *
 * Cells inside the grid are either [playable] or not.
 *
 * Coordinate system matches [Cell]: (col, row), stored row by row.
 */
class BoardMask(
    val cols: Int,
    val rows: Int,
    private val playable: BooleanArray
) {
    /**
     * Rejects a mismatched array with IllegalArgumentException; for example 5 columns by 4 rows
     * needs exactly 20 entries.
     */
    init {
        require(playable.size == cols * rows) {
            "Playable array size must equal cols * rows"
        }
    }

    fun isInside(col: Int, row: Int): Boolean =
        col in 0 until cols && row in 0 until rows

    fun isInside(cell: Cell): Boolean = isInside(cell.col, cell.row)

    /**
     * The isInside test must run first: the flat index wraps, so (cols, r) would otherwise read
     * the first cell of row r + 1, and negative or too-large rows would throw.
     */
    fun isPlayable(col: Int, row: Int): Boolean =
        isInside(col, row) && playable[row * cols + col]

    fun isPlayable(cell: Cell): Boolean = isPlayable(cell.col, cell.row)

    /**
     * Scans the whole array on every call, so callers that need the count repeatedly should keep
     * it.
     */
    fun countPlayable(): Int = playable.count { it }

    /**
     * Returns cells top row first and left to right within a row, so the first element is the
     * topmost, leftmost playable cell.
     */
    fun allPlayableCells(): List<Cell> =
        buildList(countPlayable()) {
            for (r in 0 until rows) {
                for (c in 0 until cols) {
                    if (isPlayable(c, r)) add(Cell(c, r))
                }
            }
        }

    /**
     * Validates that the mask has enough playable cells, has no isolated
     * playable cell, is 4-directionally connected, and has no large enclosed
     * holes (cavities that don't touch the boundary of the grid).
     */
    fun validate(): Boolean {
        val count = countPlayable()
        // Fewer than 16 playable cells, or either side under 5, fails before any traversal is
        // done.
        if (count < 16) return false
        if (cols < 5 || rows < 5) return false

        val cells = allPlayableCells()

        // Every playable cell must touch at least one other playable cell.
        for (cell in cells) {
            // Neighbours off the grid count as not playable here, so a lone cell on the edge also
            // fails.
            if (Direction.values().none { isPlayable(cell + it) }) return false
        }

        // 1. Connectivity check (BFS).
        val start = cells.firstOrNull() ?: return false
        // Cells are marked when enqueued rather than when dequeued, so each one enters the queue
        // at most once and visitedCount counts it exactly once.
        val visited = BooleanArray(cols * rows)
        val queue = ArrayDeque<Cell>()
        queue.add(start)
        visited[start.row * cols + start.col] = true
        var visitedCount = 0

        while (queue.isNotEmpty()) {
            val cur = queue.removeFirst()
            visitedCount++
            for (dir in Direction.values()) {
                val next = cur + dir
                if (isPlayable(next) && !visited[next.row * cols + next.col]) {
                    visited[next.row * cols + next.col] = true
                    queue.add(next)
                }
            }
        }
        // A shortfall means a second component exists; two separate 10-cell blobs give
        // visitedCount 10 against a count of 20.
        if (visitedCount != count) return false

        // 2. Enclosed holes (caverns) check.
        // Count how many non-playable cells are completely enclosed by playable cells
        // (i.e. they are not connected to the grid boundary).
        val extVisited = BooleanArray(cols * rows)
        // This fill spreads over wall cells only, starting from every wall on the border, so any
        // wall it cannot reach is fully surrounded by playable cells.
        val extQueue = ArrayDeque<Cell>()

        // Seed with all non-playable cells on the boundaries of the grid.
        for (c in 0 until cols) {
            // Corner walls are seeded by both loops and can sit in the queue twice; the second
            // copy only re-checks neighbours that are already marked.
            if (!isPlayable(c, 0)) extQueue.add(Cell(c, 0))
            if (!isPlayable(c, rows - 1)) extQueue.add(Cell(c, rows - 1))
        }
        for (r in 0 until rows) {
            if (!isPlayable(0, r)) extQueue.add(Cell(0, r))
            if (!isPlayable(cols - 1, r)) extQueue.add(Cell(cols - 1, r))
        }
        // Marking all seeds before the fill starts stops neighbouring seeds from enqueueing each
        // other again.
        for (it in extQueue) extVisited[it.row * cols + it.col] = true

        while (extQueue.isNotEmpty()) {
            val cur = extQueue.removeFirst()
            for (dir in Direction.values()) {
                val next = cur + dir
                // isInside is needed because isPlayable returns false off the grid, which would
                // otherwise let outside coordinates through to the index.
                if (isInside(next) && !isPlayable(next) && !extVisited[next.row * cols + next.col]) {
                    extVisited[next.row * cols + next.col] = true
                    extQueue.add(next)
                }
            }
        }

        // Counts enclosed wall cells one by one, not cavities, so a single enclosed 3x3 pocket
        // adds 9.
        var holes = 0
        for (r in 0 until rows) {
            for (c in 0 until cols) {
                if (!isPlayable(c, r) && !extVisited[r * cols + c]) {
                    holes++
                }
            }
        }
        // Enclosed holes may number at most 40% of the playable cells.
        val maxHoles = (count * 0.4f).toInt()
        // Integer truncation sets the limit: 50 playable cells allow 20 holes, and 16 allow 6 (6.4
        // truncated), so a 7th enclosed wall fails.
        if (holes > maxHoles) return false

        return true
    }

    /**
     * Every factory fills a fresh array in the same row-major order the class uses for lookups.
     */
    companion object {
        /**
         * Build a mask from ASCII lines. Each row may be shorter than
         * the others (ragged edges are padded with walls).
         * Legend: `#` or `X` -> playable, any other character -> wall.
         */
        fun fromAscii(lines: List<String>): BoardMask {
            val rows = lines.size
            // The widest line sets the width; an empty list gives a 0-by-0 mask, which the size
            // check accepts.
            val cols = lines.maxOfOrNull { it.length } ?: 0
            val arr = BooleanArray(cols * rows)
            for (r in 0 until rows) {
                val line = lines[r]
                for (c in 0 until cols) {
                    // Positions past the end of a short line read as a space, which counts as a
                    // wall.
                    val ch = if (c < line.length) line[c] else ' '
                    // The match is case-sensitive, so a lowercase x is a wall.
                    arr[r * cols + c] = ch == '#' || ch == 'X'
                }
            }
            return BoardMask(cols, rows, arr)
        }

        /** Full all-playable rectangle of size cols x rows. */
        fun rectangle(cols: Int, rows: Int): BoardMask {
            val arr = BooleanArray(cols * rows) { true }
            return BoardMask(cols, rows, arr)
        }

        /** Rectangle with rounded corners. */
        fun roundedRectangle(cols: Int, rows: Int, cornerRadius: Float = 2f): BoardMask {
            val arr = BooleanArray(cols * rows)
            for (r in 0 until rows) {
                for (c in 0 until cols) {
                    // dx and dy measure how far a cell sits into a corner band. With cols 10 and
                    // radius 2, columns 0, 1, 8 and 9 give dx 2, 1, 1 and 2, and columns 2 to 7
                    // give 0.
                    val dx = when {
                        c < cornerRadius -> cornerRadius - c
                        c >= cols - cornerRadius -> c - (cols - 1 - cornerRadius)
                        else -> 0f
                    }
                    val dy = when {
                        r < cornerRadius -> cornerRadius - r
                        r >= rows - cornerRadius -> r - (rows - 1 - cornerRadius)
                        else -> 0f
                    }
                    val dist = Math.hypot(dx.toDouble(), dy.toDouble()).toFloat()
                    // The 0.5 slack keeps most of the band. With radius 2, cell (0,0) has dist
                    // 2.83 and becomes a wall, while (1,0) has dist 2.24 and stays playable, so
                    // only the very corner cell of each corner is removed.
                    arr[r * cols + c] = dist <= cornerRadius + 0.5f
                }
            }
            return BoardMask(cols, rows, arr)
        }

        /** Elliptical / chamfered-oval grid shape. */
        fun ellipse(cols: Int, rows: Int): BoardMask {
            val arr = BooleanArray(cols * rows)
            // Radii shrink by 0.2 and the test allows 1.05 instead of 1. With 9 columns, the
            // middle-row edge cell c=0 gives (4/4.3)^2 = 0.87 and stays playable.
            val cx = (cols - 1) / 2f
            val cy = (rows - 1) / 2f
            val rx = cols / 2f - 0.2f
            val ry = rows / 2f - 0.2f
            for (r in 0 until rows) {
                for (c in 0 until cols) {
                    val normSq = ((c - cx) / rx).pow(2) + ((r - cy) / ry).pow(2)
                    arr[r * cols + c] = normSq <= 1.05f
                }
            }
            return BoardMask(cols, rows, arr)
        }

        /** Diamond (taxicab) grid shape. */
        fun diamond(cols: Int, rows: Int): BoardMask {
            val arr = BooleanArray(cols * rows)
            val cx = (cols - 1) / 2f
            val cy = (rows - 1) / 2f
            val rx = cols / 2f
            val ry = rows / 2f
            for (r in 0 until rows) {
                for (c in 0 until cols) {
                    // This is a taxicab-style norm. On a 9x9 grid, corner (0,0) scores 4/4.5 +
                    // 4/4.5 = 1.78 and is a wall, while top-middle (4,0) scores 0.89 and is kept.
                    val norm = Math.abs(c - cx) / rx + Math.abs(r - cy) / ry
                    arr[r * cols + c] = norm <= 1.05f
                }
            }
            return BoardMask(cols, rows, arr)
        }

        /** Plus-sign (+) shaped board. */
        fun plus(cols: Int, rows: Int): BoardMask {
            val arr = BooleanArray(cols * rows)
            // Arms are at least 2 cells thick and centred by integer division; with 9 columns,
            // armW is 3 and the vertical arm covers columns 3 to 5.
            val armW = max(2, cols / 3)
            val armH = max(2, rows / 3)
            val startC = (cols - armW) / 2
            val endC = startC + armW
            val startR = (rows - armH) / 2
            val endR = startR + armH
            for (r in 0 until rows) {
                for (c in 0 until cols) {
                    val isHoriz = r in startR until endR
                    val isVert = c in startC until endC
                    arr[r * cols + c] = isHoriz || isVert
                }
            }
            return BoardMask(cols, rows, arr)
        }

        /** Ring/Donut board mask. */
        fun ring(cols: Int, rows: Int): BoardMask {
            val arr = BooleanArray(cols * rows) { true }
            // The hole is at least 2x2. On an 8x8 grid it covers columns and rows 3 and 4, which
            // validate counts as 4 enclosed holes against a limit of 24.
            val holeW = max(2, cols / 4)
            val holeH = max(2, rows / 4)
            val startC = (cols - holeW) / 2
            val startR = (rows - holeH) / 2
            for (r in startR until startR + holeH) {
                for (c in startC until startC + holeW) {
                    arr[r * cols + c] = false
                }
            }
            return BoardMask(cols, rows, arr)
        }

        /** L-shaped board mask. */
        fun lShape(cols: Int, rows: Int): BoardMask {
            val arr = BooleanArray(cols * rows)
            // On an 8x8 grid, rows 0 to 3 of columns 4 to 7 are removed, leaving 48 playable
            // cells.
            val cutW = cols / 2
            val cutH = rows / 2
            for (r in 0 until rows) {
                for (c in 0 until cols) {
                    // Top-right corner cutout
                    val isCut = r < cutH && c >= cutW
                    arr[r * cols + c] = !isCut
                }
            }
            return BoardMask(cols, rows, arr)
        }

        /** U-shaped board mask. */
        fun uShape(cols: Int, rows: Int): BoardMask {
            val arr = BooleanArray(cols * rows)
            // The notch is at least 2 wide, centred, and rows / 2 deep; with 9 columns and 8 rows
            // it removes columns 3 to 5 of rows 0 to 3.
            val cutW = max(2, cols / 3)
            val cutH = rows / 2
            val startC = (cols - cutW) / 2
            for (r in 0 until rows) {
                for (c in 0 until cols) {
                    // Top-center notch cutout
                    val isCut = r < cutH && c in startC until startC + cutW
                    arr[r * cols + c] = !isCut
                }
            }
            return BoardMask(cols, rows, arr)
        }

        /** Heart-shaped board mask. */
        fun heart(cols: Int, rows: Int): BoardMask {
            val arr = BooleanArray(cols * rows)
            val cx = (cols - 1) / 2f
            for (r in 0 until rows) {
                // ny is 1 on the top row and falls by 2 / rows per row toward -1, so y points up
                // while rows run down.
                val ny = (1.0f - 2f * r / rows)
                for (c in 0 until cols) {
                    val nx = (c - cx) / (cols / 2f)
                    // This is the heart curve (x²+y²−a)³ − x²y³ with a set to 0.7 and a slack of
                    // 0.05; at the centre, (−0.7)³ = −0.343, so the cell is playable.
                    val eq = (nx * nx + ny * ny - 0.7f).pow(3) - (nx * nx * ny * ny * ny)
                    arr[r * cols + c] = eq <= 0.05f
                }
            }
            return BoardMask(cols, rows, arr)
        }

        /** Circle board mask. */
        fun circle(cols: Int, rows: Int): BoardMask {
            // Only the smaller side is used, so the returned mask is square: circle(10, 7) yields
            // a 7x7 mask.
            val size = min(cols, rows)
            val arr = BooleanArray(size * size)
            val c0 = (size - 1) / 2f
            val r0 = size / 2f - 0.2f
            for (r in 0 until size) {
                for (c in 0 until size) {
                    val dist2 = ((c - c0) / r0).pow(2) + ((r - c0) / r0).pow(2)
                    arr[r * size + c] = dist2 <= 1.05f
                }
            }
            return BoardMask(size, size, arr)
        }

        /** Octagon board mask (rectangle with chamfered corners). */
        fun octagon(cols: Int, rows: Int): BoardMask {
            val arr = BooleanArray(cols * rows)
            // Each corner loses the cells whose taxicab distance to it is below cut. On an 8x8
            // grid cut is 2, so each corner loses 3 cells and 52 remain.
            val cut = max(1, min(cols, rows) / 4)
            for (r in 0 until rows) {
                for (c in 0 until cols) {
                    val inCornerTopLeft = (c + r) < cut
                    val inCornerTopRight = (cols - 1 - c + r) < cut
                    val inCornerBottomLeft = (rows - 1 - r + c) < cut
                    val inCornerBottomRight = (cols - 1 - c + (rows - 1 - r)) < cut
                    val isPlayable = !inCornerTopLeft && !inCornerTopRight &&
                                     !inCornerBottomLeft && !inCornerBottomRight
                    arr[r * cols + c] = isPlayable
                }
            }
            return BoardMask(cols, rows, arr)
        }

        /**
         * Regular hexagon normalised to the grid.
         *
         * Formula: |dy| <= 1 (vertical bounds) and 0.866*|dx| + 0.5*|dy| <= 1.05.
         */
        fun hexagon(cols: Int, rows: Int): BoardMask {
            val arr = BooleanArray(cols * rows)
            val cx = (cols - 1) / 2f
            val cy = (rows - 1) / 2f
            val rx = cols / 2f
            val ry = rows / 2f
            for (r in 0 until rows) {
                for (c in 0 until cols) {
                    val nx = Math.abs(c - cx) / rx
                    val ny = Math.abs(r - cy) / ry
                    // On a 9x9 grid, middle-row cell c=0 scores 0.866 × 0.89 = 0.77 and is kept,
                    // while corner (0,0) scores 0.77 + 0.44 = 1.21 and becomes a wall.
                    val inBounds = ny <= 1.0f && (0.866f * nx + 0.5f * ny) <= 1.05f
                    arr[r * cols + c] = inBounds
                }
            }
            return BoardMask(cols, rows, arr)
        }

        /**
         * Donut — outer ellipse minus inner ellipse.
         */
        fun donut(cols: Int, rows: Int): BoardMask {
            val arr = BooleanArray(cols * rows)
            val cx = (cols - 1) / 2f
            val cy = (rows - 1) / 2f
            val rx = cols / 2f - 0.2f
            val ry = rows / 2f - 0.2f
            for (r in 0 until rows) {
                for (c in 0 until cols) {
                    // On a 9x9 grid, (4,5) gives (1/4.3)^2 = 0.05 and becomes a wall, while (4,6)
                    // gives 0.22 and is playable; the inner hole is enclosed, so validate counts
                    // it.
                    val normSq = ((c - cx) / rx).pow(2) + ((r - cy) / ry).pow(2)
                    // Playable when inside the outer ellipse AND outside a
                    // central ellipse of ~40% radius.
                    arr[r * cols + c] = normSq <= 1.05f && normSq >= 0.16f
                }
            }
            return BoardMask(cols, rows, arr)
        }

        /**
         * Double-cross — two horizontal bars crossed by a central
         * vertical trunk.
         */
        fun doubleCross(cols: Int, rows: Int): BoardMask {
            val arr = BooleanArray(cols * rows)
            // With a 20x20 grid, the trunk covers columns 7 to 11, the upper bar rows 4 to 6, the
            // lower bar rows 11 to 13, and both bars span columns 2 to 17.
            val trunkW = max(3, (cols * 0.28f).toInt())
            val trunkMinC = (cols - trunkW) / 2
            val trunkMaxC = trunkMinC + trunkW
            val barH = max(2, (rows * 0.16f).toInt())
            val upperMinR = max(1, (rows * 0.20f).toInt())
            val upperMaxR = upperMinR + barH
            // The min keeps the lower bar's last row at most rows − 2, leaving at least one empty
            // row below it.
            val lowerMinR = min(rows - barH - 1, (rows * 0.55f).toInt())
            val lowerMaxR = lowerMinR + barH
            val barW = max(1, (cols * 0.10f).toInt())
            val barMinC = barW
            val barMaxC = cols - barW
            for (r in 0 until rows) {
                for (c in 0 until cols) {
                    val inTrunk = c in trunkMinC until trunkMaxC
                    val inUpper = r in upperMinR until upperMaxR && c in barMinC until barMaxC
                    val inLower = r in lowerMinR until lowerMaxR && c in barMinC until barMaxC
                    arr[r * cols + c] = inTrunk || inUpper || inLower
                }
            }
            return BoardMask(cols, rows, arr)
        }

        /**
         * Five-pointed star centred in the grid.
         */
        fun star(cols: Int, rows: Int): BoardMask {
            val arr = BooleanArray(cols * rows)
            val cx = (cols - 1) / 2f
            val cy = (rows - 1) / 2f
            for (r in 0 until rows) {
                for (c in 0 until cols) {
                    val x = (c - cx) / (cols / 2f)
                    val y = (r - cy) / (rows / 2f)
                    val dist = Math.hypot(x.toDouble(), y.toDouble()).toFloat()
                    val ang = atan2((r - cy).toDouble(), (c - cx).toDouble()).toFloat()
                    // Ray envelope — 5 points, inner ring at 0.45, outer at 1.0
                    val starFactor = cos(5f * ang) * 0.5f + 0.5f
                    val maxDist = 0.55f * starFactor + 0.45f
                    arr[r * cols + c] = dist <= maxDist
                }
            }
            return BoardMask(cols, rows, arr)
        }

        /**
         * Regular pentagon centred in the grid, one vertex pointing up.
         */
        fun pentagon(cols: Int, rows: Int): BoardMask {
            val arr = BooleanArray(cols * rows)
            val cx = (cols - 1) / 2f
            val cy = (rows - 1) / 2f
            val rx = cols / 2f
            val ry = rows / 2f
            val sides = 5
            val step = (2.0 * Math.PI / sides).toFloat()
            val halfStep = step / 2f
            // apothem is the edge distance of a polygon with circumradius 1, about 0.809 for five
            // sides.
            val apothem = cos(Math.PI.toFloat() / sides)
            for (r in 0 until rows) {
                for (c in 0 until cols) {
                    val nx = (c - cx) / rx
                    val ny = (r - cy) / ry
                    val dist = Math.hypot(nx.toDouble(), ny.toDouble()).toFloat()
                    // The exact centre only occurs when both dimensions are odd; it is forced
                    // playable rather than given an angle.
                    if (dist < 0.0001f) {
                        arr[r * cols + c] = true
                        continue
                    }
                    // Angle measured from straight up, wrapped into [0, 2π).
                    val angle = ((atan2(ny, nx) + 1.5707964f) % 6.2831855f + 6.2831855f) % 6.2831855f
                    val relative = angle % step - halfStep
                    // Vertices sit at multiples of step: angle 0 gives relative −36 degrees and a
                    // reach of 0.809 / cos(36 degrees) = 1.0, while mid-edge gives 0.809; the
                    // factor 1.02 adds slack.
                    val maxDist = apothem / cos(relative) * 1.02f
                    arr[r * cols + c] = dist <= maxDist
                }
            }
            return BoardMask(cols, rows, arr)
        }

        /**
         * Regular decagon centred in the grid, one vertex pointing up.
         */
        fun decagon(cols: Int, rows: Int): BoardMask {
            val arr = BooleanArray(cols * rows)
            val cx = (cols - 1) / 2f
            val cy = (rows - 1) / 2f
            val rx = cols / 2f
            val ry = rows / 2f
            val sides = 10
            // Same sector method as pentagon, with 36-degree sectors and an apothem of cos(18
            // degrees), about 0.951.
            val step = (2.0 * Math.PI / sides).toFloat()
            val halfStep = step / 2f
            val apothem = cos(Math.PI.toFloat() / sides)
            for (r in 0 until rows) {
                for (c in 0 until cols) {
                    val nx = (c - cx) / rx
                    val ny = (r - cy) / ry
                    val dist = Math.hypot(nx.toDouble(), ny.toDouble()).toFloat()
                    if (dist < 0.0001f) {
                        arr[r * cols + c] = true
                        continue
                    }
                    // Angle measured from straight up, wrapped into [0, 2π).
                    val angle = ((atan2(ny, nx) + 1.5707964f) % 6.2831855f + 6.2831855f) % 6.2831855f
                    val relative = angle % step - halfStep
                    val maxDist = apothem / cos(relative) * 1.02f
                    arr[r * cols + c] = dist <= maxDist
                }
            }
            return BoardMask(cols, rows, arr)
        }
    }
}
