/*
 * Builds the distance-based paths that an arrow's slide animation follows, and samples points from
 * them. computeSlideTrajectory places cell-center points first for the body and then for each step
 * of the arrow's ray, adding up a running distance as it goes. It cuts a new SlideTrack at every
 * portal jump and ends with an off-board or drain run-out; at a prism it hands the side beams to
 * traceRayBranchTracks, which walks the grid on its own. computeBlockedRayTraceTracks traces the
 * same ray only until it reaches a blocking cell. extractTrackSlice and
 * findHeadPositionAndDirection then read any track list by distance, giving a polyline for a body
 * window and the head's point and facing.
 */
package com.quaratec.aa.model

import androidx.compose.ui.geometry.Offset
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min
import kotlin.ranges.coerceIn

// ─── Trajectory computation ───────────────────────────────────────────────────

/**
 * Compute the complete 2D visual trajectory for arrow [arrow] based on [mask] and [specials].
 * The trajectory includes the path body, prisms, mirrors, terminal portals, and drains.
 */
fun computeSlideTrajectory(
    arrow: Arrow,
    mask: BoardMask,
    specials: Map<Cell, SpecialCell>,
    fromTail: Boolean = false,
    rotatorDirections: Map<Cell, Direction> = emptyMap()
): SlideTrajectory {
    // Closed continuous segments. A new one begins after each portal jump or a later left-branch
    // track, and distances across all points never decrease, because each step adds a non-negative
    // length.
    val tracks = mutableListOf<SlideTrack>()
    var currentPoints = mutableListOf<TrackPoint>()
    var currentDist = 0f
    
    // Each event list pairs a cell with the distance at which the head reaches it; a portal's
    // entry and exit are logged at the same distance.
    val portalSegments = mutableListOf<Pair<Cell, Float>>()
    val mirrorFlashDists = mutableListOf<Pair<Cell, Float>>()
    val prismFlashDists  = mutableListOf<Pair<Cell, Float>>()
    val stumpDists = mutableListOf<Pair<Cell, Float>>()
    val prismSplitTracks = mutableListOf<SlideTrack>()
    
    var isDrainExit = false

    // 1. Add occupying body cells
    val pathCells = if (fromTail) arrow.path.reversed() else arrow.path
    for (i in pathCells.indices) {
        val c = pathCells[i]
        // Cells map to their centers in grid units, x from column and y from row, so neighbouring
        // cells are 1 apart; a three-cell body gets distances 0, 1 and 2.
        val pt = Offset(c.col + 0.5f, c.row + 0.5f)
        if (i > 0) {
            val prev = currentPoints.last().pt
            val dx = pt.x - prev.x
            val dy = pt.y - prev.y
            currentDist += hypot(dx.toDouble(), dy.toDouble()).toFloat()
        }
        currentPoints.add(TrackPoint(pt, currentDist))
    }

    // 2. Compute front ray trace to capture special cell features
    val ray = arrow.computeRay(mask, specials, fromTail = fromTail, rotatorDirections = rotatorDirections)
    // The heading is tracked beside the ray to aim the prism side beams and the final off-board
    // run-out, so mirrors and stumps below must update it in the order the ray turns.
    var currentDir = if (fromTail) arrow.tailDir else arrow.dir

    for (step in ray.steps) {
        when (step.kind) {
            RayStepKind.NORMAL -> {
                val pt = Offset(step.cell.col + 0.5f, step.cell.row + 0.5f)
                val prev = currentPoints.last().pt
                currentDist += hypot((pt.x - prev.x).toDouble(), (pt.y - prev.y).toDouble()).toFloat()
                currentPoints.add(TrackPoint(pt, currentDist))
            }

            RayStepKind.PORTAL_IN -> {
                // Entry into one portal cell
                val pt = Offset(step.cell.col + 0.5f, step.cell.row + 0.5f)
                val prev = currentPoints.last().pt
                currentDist += hypot((pt.x - prev.x).toDouble(), (pt.y - prev.y).toDouble()).toFloat()
                currentPoints.add(TrackPoint(pt, currentDist))
                
                // Record portal event
                portalSegments += (step.cell to currentDist)
                
                // Break current continuous segment at the portal entrance.
                if (currentPoints.isNotEmpty()) {
                    tracks.add(SlideTrack(currentPoints))
                }
                currentPoints = mutableListOf()
            }

            RayStepKind.PORTAL_OUT -> {
                // We record the exit portal flash event and the cell itself
                portalSegments += (step.cell to currentDist)
                val pt = Offset(step.cell.col + 0.5f, step.cell.row + 0.5f)
                // The exit cell shares the entry distance, so the jump costs nothing and the new
                // track starts at the distance where the previous one ended.
                currentPoints.add(TrackPoint(pt, currentDist))
            }

            RayStepKind.MIRROR -> {
                val pt = Offset(step.cell.col + 0.5f, step.cell.row + 0.5f)
                val prev = currentPoints.last().pt
                currentDist += hypot((pt.x - prev.x).toDouble(), (pt.y - prev.y).toDouble()).toFloat()
                currentPoints.add(TrackPoint(pt, currentDist))
                mirrorFlashDists += (step.cell to currentDist)
                
                // Rotate direction per mirror orientation
                val mirr = specials[step.cell] as? MirrorCell
                // Only a MirrorCell entry changes the heading; any other entry at this cell leaves
                // it as it was.
                if (mirr != null) {
                    currentDir = reflectDirection(currentDir, mirr.orientation)
                }
            }

            RayStepKind.ROTATOR_STUMP -> {
                val pt = Offset(step.cell.col + 0.5f, step.cell.row + 0.5f)
                val prev = currentPoints.last().pt
                currentDist += hypot((pt.x - prev.x).toDouble(), (pt.y - prev.y).toDouble()).toFloat()
                currentPoints.add(TrackPoint(pt, currentDist))
                stumpDists += (step.cell to currentDist)

                val stump = specials[step.cell] as? RotatorStumpCell
                if (stump != null) {
                    // The live rotator state takes precedence over the cell's initial direction,
                    // and the heading is replaced outright rather than turned.
                    currentDir = rotatorDirections[step.cell] ?: stump.initialDirection
                }
            }

            // A prism ends the main trajectory: the right beam is stored only as a side track,
            // while the left beam's points are appended to the main track, so the body itself
            // follows the left turn.
            RayStepKind.PRISM -> {
                val pt = Offset(step.cell.col + 0.5f, step.cell.row + 0.5f)
                val prev = currentPoints.last().pt
                currentDist += hypot((pt.x - prev.x).toDouble(), (pt.y - prev.y).toDouble()).toFloat()
                currentPoints.add(TrackPoint(pt, currentDist))
                prismFlashDists += (step.cell to currentDist)

                // Spawn side tracks!
                val leftDir = currentDir.turnLeft()
                val rightDir = currentDir.turnRight()
                
                // Trace left & right ghost beams separately
                val splitTracksRight = traceRayBranchTracks(step.cell, rightDir, currentDist, mask, specials, arrow.length, rotatorDirections)
                prismSplitTracks.addAll(splitTracksRight)
                
                val splitTracksLeft = traceRayBranchTracks(step.cell, leftDir, currentDist, mask, specials, arrow.length, rotatorDirections)
                // Collect points along left split track as continuous portion of main track
                for ((bIdx, bTrack) in splitTracksLeft.withIndex()) {
                    // The first left-branch track opens on a point that the main track already holds at
                    // the same distance, so that first point is dropped to avoid a doubled vertex.
                    if (bIdx > 0) {
                        // A later left-branch track means the branch passed through a portal, so
                        // the main track is cut here in the same way PORTAL_IN cuts it.
                        tracks.add(SlideTrack(currentPoints))
                        currentPoints = mutableListOf()
                    }
                    for (bPt in bTrack.points.drop(if (bIdx == 0) 1 else 0)) { // skip the first point (the prism cell itself)
                        currentPoints.add(bPt)
                    }
                }
                
                // The main track follows the left branch and ends here.
                tracks.add(SlideTrack(currentPoints))
                currentPoints = mutableListOf()
                // The early return skips the drain and run-out code after the loop. The left
                // branch already ends with its own run-out, drain or stop, and the total is read
                // from the last track's end.
                return SlideTrajectory(tracks, tracks.lastOrNull()?.endDist ?: currentDist, portalSegments, mirrorFlashDists, prismFlashDists, prismSplitTracks, stumpDists)
            }

            RayStepKind.DRAIN -> {
                val pt = Offset(step.cell.col + 0.5f, step.cell.row + 0.5f)
                val prev = currentPoints.last().pt
                currentDist += hypot((pt.x - prev.x).toDouble(), (pt.y - prev.y).toDouble()).toFloat()
                currentPoints.add(TrackPoint(pt, currentDist))
                isDrainExit = true
                // Leaving the loop ignores any later ray steps, so the drain cell is the last real
                // point.
                break
            }

            // A blocking step adds no point and the loop continues, so the off-board run-out below
            // is still applied from the last point.
            RayStepKind.BLOCK -> {
            }
        }
    }

    // 3. If we exit the board, extend the path far off the edge!
    if (!isDrainExit && currentPoints.isNotEmpty()) {
        val lastPt = currentPoints.last().pt
        // The run-out is the larger of 8 and length+4, always longer than the arrow: a 3-cell
        // arrow goes 8 units past the last point, a 6-cell arrow 10.
        val extLen = maxOf(8f, (arrow.length + 4).toFloat())
        val exitPt = Offset(
            lastPt.x + currentDir.dCol * extLen,
            lastPt.y + currentDir.dRow * extLen
        )
        currentDist += extLen
        currentPoints.add(TrackPoint(exitPt, currentDist))
        tracks.add(SlideTrack(currentPoints))
    } else if (isDrainExit && currentPoints.isNotEmpty()) {
        // Drained: keep the body at the drain cell center while the distance runs on, so it vanishes there
        val lastPt = currentPoints.last().pt
        // For a 3-cell arrow the distance grows by 4 while the point stays put, so any window up
        // to the arrow's length that ends at the new total collapses onto the drain center.
        val extLen = (arrow.length + 1).toFloat()
        currentDist += extLen
        currentPoints.add(TrackPoint(lastPt, currentDist))
        tracks.add(SlideTrack(currentPoints))
    }

    val lastTrack = tracks.lastOrNull()
    // Falls back to the running distance if no track was produced.
    val finalTotalDist = lastTrack?.endDist ?: currentDist

    return SlideTrajectory(
        tracks = tracks,
        totalDistance = finalTotalDist,
        portalEvents = portalSegments,
        mirrorEvents = mirrorFlashDists,
        prismEvents = prismFlashDists,
        prismSplitTracks = prismSplitTracks,
        stumpEvents = stumpDists
    )
}

/**
 * Trace ray branch tracks from a prism cell moving in directions [startDir].
 */
fun traceRayBranchTracks(
    startCell: Cell,
    startDir: Direction,
    startDist: Float,
    mask: BoardMask,
    specials: Map<Cell, SpecialCell>,
    arrowLength: Int,
    rotatorDirections: Map<Cell, Direction> = emptyMap()
): List<SlideTrack> {
    val tracks = mutableListOf<SlideTrack>()
    var pts = mutableListOf<TrackPoint>()
    
    // The prism cell center is where the splits start!
    val startPt = Offset(startCell.col + 0.5f, startCell.row + 0.5f)
    // The branch opens on the prism center at the prism's distance, which is why the caller drops
    // this first point for the left branch.
    pts.add(TrackPoint(startPt, startDist))
    
    var currentCell = startCell
    var currentDir = startDir
    var currentDist = startDist
    
    // Safety limit to prevent infinite reflection loops
    val maxSteps = maxOf(100, mask.cols * 4 * mask.rows)
    var steps = 0
    
    while (steps < maxSteps) {
        steps++
        val next = currentCell + currentDir
        // Leaving the mask and reaching an unplayable cell are handled alike: a straight run-out
        // of max(8, length+4) from the last point in the current heading, which ends the branch.
        if (!mask.isInside(next) || !mask.isPlayable(next)) {
            // Walls exit board
            val lastPt = pts.last().pt
            val extLen = maxOf(8f, (arrowLength + 4).toFloat())
            val exitPt = Offset(
                lastPt.x + currentDir.dCol * extLen,
                lastPt.y + currentDir.dRow * extLen
            )
            currentDist += extLen
            pts.add(TrackPoint(exitPt, currentDist))
            tracks.add(SlideTrack(pts))
            return tracks
        }
        
        // The next cell's center is added before its special is handled, so every mirror, stump,
        // portal or drain cell appears as a point.
        val special = specials[next]
        val centerPt = Offset(next.col + 0.5f, next.row + 0.5f)
        val prevPt = pts.last().pt
        val dist = hypot((centerPt.x - prevPt.x).toDouble(), (centerPt.y - prevPt.y).toDouble()).toFloat()
        currentDist += dist
        pts.add(TrackPoint(centerPt, currentDist))
        
        when (special) {
            is MirrorCell -> {
                currentDir = reflectDirection(currentDir, special.orientation)
                currentCell = next
            }
            is RotatorStumpCell -> {
                val rotatedDir = rotatorDirections[next] ?: special.initialDirection
                // A stump facing straight back against the beam ends the branch at the stump cell
                // with no run-out; any other facing becomes the new heading.
                if (rotatedDir == currentDir.opposite()) {
                    // Stump points back against the beam: it is blocked
                    tracks.add(SlideTrack(pts))
                    return tracks
                }
                currentDir = rotatedDir
                currentCell = next
            }
            is PortalCell -> {
                // Ghost bodies pass through portals and teleport instantly!
                tracks.add(SlideTrack(pts))
                pts = mutableListOf()
                val partner = special.partnerCell
                val outPt = Offset(partner.col + 0.5f, partner.row + 0.5f)
                pts.add(TrackPoint(outPt, currentDist)) // Teleport directly to out-portal!
                currentCell = partner
            }
            is DrainCell -> {
                // Ghost beam falls into drain and vanishes below
                val extLen = (arrowLength + 1).toFloat()
                currentDist += extLen
                pts.add(TrackPoint(centerPt, currentDist))
                tracks.add(SlideTrack(pts))
                return tracks
            }
            else -> {
                // Plain cells and any other special, including another prism, are passed straight
                // through.
                currentCell = next
            }
        }
    }
    
    // Reached only when the step cap runs out; the open track is kept as it stands, with no
    // run-out.
    if (pts.isNotEmpty()) {
        tracks.add(SlideTrack(pts))
    }
    return tracks
}

/**
 * Slices [track] to implement a moving body window between distances [startS] and [endS].
 * This generates a vertices list ready for spline/stroke rendering.
 */
fun extractTrackSlice(track: SlideTrack, startS: Float, endS: Float): List<Offset> {
    // Fewer than two points leave no segment to interpolate along.
    if (track.points.size < 2) return emptyList()
    
    // Bounds of this track slice
    val tStart = max(startS, track.startDist)
    val tEnd = min(endS, track.endDist)
    
    if (tStart >= tEnd - 0.0001f) return emptyList()
    
    val result = mutableListOf<Offset>()
    
    for (i in 0 until track.points.size - 1) {
        val p1 = track.points[i]
        val p2 = track.points[i + 1]
        
        val seg1D = p1.dist
        val seg2D = p2.dist
        // A segment whose distance does not grow cannot be interpolated by distance, so it is
        // skipped.
        if (seg2D <= seg1D) continue
        
        val sliceD1 = max(tStart, seg1D)
        val sliceD2 = min(tEnd, seg2D)
        
        if (sliceD1 < sliceD2) {
            // Find coordinates
            val u1 = (sliceD1 - seg1D) / (seg2D - seg1D)
            val centerPt1 = Offset(
                p1.pt.x + (p2.pt.x - p1.pt.x) * u1,
                p1.pt.y + (p2.pt.y - p1.pt.y) * u1
            )
            
            val u2 = (sliceD2 - seg1D) / (seg2D - seg1D)
            val centerPt2 = Offset(
                p1.pt.x + (p2.pt.x - p1.pt.x) * u2,
                p1.pt.y + (p2.pt.y - p1.pt.y) * u2
            )
            
            // A piece's start usually equals the previous piece's end, so it is added only if it
            // lies more than 0.001 away; in the example, (1.5,0.5) appears once.
            if (result.isEmpty() || result.last().let { hypot((it.x - centerPt1.x).toDouble(), (it.y - centerPt1.y).toDouble()).toFloat() }
                > 0.001f) {
                result.add(centerPt1)
            }
            result.add(centerPt2)
        }
    }
    
    return result
}

/**
 * Returns the position and the physical direction of the head based on its position on the path segment.
 */
fun findHeadPositionAndDirection(
    tracks: List<SlideTrack>,
    headDist: Float,
    fallbackDir: Direction
): Pair<Offset, Direction> {
    // With no tracks there is no position to report, so the origin and the fallback direction are
    // returned.
    if (tracks.isEmpty()) return Offset.Zero to fallbackDir
    
    // Find which track the head is currently on
    val currentTrack = tracks.find { headDist <= it.endDist && it.startDist <= headDist }
        ?: if (headDist < tracks.first().startDist) tracks.first() else tracks.last()
        
    val ptsList = currentTrack.points
    if (ptsList.size < 2) return (ptsList.firstOrNull()?.pt ?: Offset.Zero) to fallbackDir
    
    for (i in 0 until ptsList.size - 1) {
        val p1 = ptsList[i]
        val p2 = ptsList[i + 1]
        
        // If no segment holds headDist, the last segment is used with u clamped, so a head past
        // the end sits on the final point.
        if (headDist <= p2.dist && p1.dist <= headDist || i == ptsList.size - 2) {
            val segLen = p2.dist - p1.dist
            val u = if (segLen > 0.0001f) ((headDist - p1.dist) / segLen).coerceIn(0f, 1f) else 0f
            
            val centerPt = Offset(
                p1.pt.x + (p2.pt.x - p1.pt.x) * u,
                p1.pt.y + (p2.pt.y - p1.pt.y) * u
            )
            
            // When a segment has no length in space, as in a drain hold, the direction is measured
            // from the point before it, so the head keeps facing the way it entered.
            val back = if (p2.pt == p1.pt && i > 0) ptsList[i - 1].pt else p1.pt
            val dx = p2.pt.x - back.x
            val dy = p2.pt.y - back.y
            
            // Snap the local segment direction to an axis direction
            val locDir = when {
                dx == 0f && dy == 0f -> fallbackDir
                kotlin.math.abs(dx) >= kotlin.math.abs(dy) && dx > 0 -> Direction.RIGHT
                kotlin.math.abs(dx) >= kotlin.math.abs(dy) && dx < 0 -> Direction.LEFT
                dy > 0 -> Direction.DOWN
                else -> Direction.UP
            }
            return centerPt to locDir
        }
    }
    
    return ptsList.last().pt to fallbackDir
}
/**
 * Compute the trajectory of a ray trace before it enters a blocked state (i.e., stops when [firstBlockerCell] is reached).
 */
fun computeBlockedRayTraceTracks(
    arrow: Arrow,
    mask: BoardMask,
    specials: Map<Cell, SpecialCell>,
    firstBlockerCell: Cell?,
    fromTail: Boolean = false,
    rotatorDirections: Map<Cell, Direction> = emptyMap()
): List<SlideTrack> {
    // Unlike computeSlideTrajectory, distances start at 0 on the head or tail cell rather than
    // after the body, no heading is tracked and no run-out is added; points are laid only along
    // the ray's own cells.
    val tracks = mutableListOf<SlideTrack>()
    var currentPoints = mutableListOf<TrackPoint>()
    var currentDist = 0f
    
    val ray = arrow.computeRay(mask, specials, fromTail = fromTail, rotatorDirections = rotatorDirections)
    val startCell = if (fromTail) arrow.tail else arrow.head
    val startPt = Offset(startCell.col + 0.5f, startCell.row + 0.5f)
    currentPoints.add(TrackPoint(startPt, 0f))
    
    for (step in ray.steps) {
        when (step.kind) {
            RayStepKind.NORMAL -> {
                val pt = Offset(step.cell.col + 0.5f, step.cell.row + 0.5f)
                val prev = currentPoints.last().pt
                currentDist += hypot((pt.x - prev.x).toDouble(), (pt.y - prev.y).toDouble()).toFloat()
                currentPoints.add(TrackPoint(pt, currentDist))
                
                // The blocker is matched only on NORMAL steps; with a null firstBlockerCell, the
                // trace never stops here.
                if (step.cell == firstBlockerCell) {
                    if (currentPoints.isNotEmpty()) {
                        tracks.add(SlideTrack(currentPoints))
                    }
                    return tracks
                }
            }
            // Portals are handled as in computeSlideTrajectory: entry closes the track, and exit
            // opens a new one at the same distance.
            RayStepKind.PORTAL_IN -> {
                val pt = Offset(step.cell.col + 0.5f, step.cell.row + 0.5f)
                val prev = currentPoints.last().pt
                currentDist += hypot((pt.x - prev.x).toDouble(), (pt.y - prev.y).toDouble()).toFloat()
                currentPoints.add(TrackPoint(pt, currentDist))
                tracks.add(SlideTrack(currentPoints))
                currentPoints = mutableListOf()
            }
            RayStepKind.PORTAL_OUT -> {
                val pt = Offset(step.cell.col + 0.5f, step.cell.row + 0.5f)
                currentPoints.add(TrackPoint(pt, currentDist))
            }
            // These special cells just add their center point, since the ray's steps already carry
            // the turns. BLOCK is the only kind here that stops the trace, and its cell becomes
            // the final point.
            RayStepKind.DRAIN, RayStepKind.PRISM, RayStepKind.MIRROR, RayStepKind.ROTATOR_STUMP, RayStepKind.BLOCK -> {
                val pt = Offset(step.cell.col + 0.5f, step.cell.row + 0.5f)
                val prev = currentPoints.last().pt
                currentDist += hypot((pt.x - prev.x).toDouble(), (pt.y - prev.y).toDouble()).toFloat()
                currentPoints.add(TrackPoint(pt, currentDist))
                if (step.kind == RayStepKind.BLOCK) {
                    if (currentPoints.isNotEmpty()) {
                        tracks.add(SlideTrack(currentPoints))
                    }
                    return tracks
                }
            }
        }
    }
    
    // If the ray ends without a blocker, the open track is kept as it stands.
    if (currentPoints.isNotEmpty()) {
        tracks.add(SlideTrack(currentPoints))
    }
    return tracks
}
