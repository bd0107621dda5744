/*
 * Decides whether every arrow in a level can be removed, and in what order, while keeping the
 * level's rules: sequence order, key before locks, clues before the scavenger target, twins
 * together, and both ends clear for two-way arrows. Levels without rotator stumps or frost go
 * through a queue-based topological pass over blocker and dependent counts. Other levels go
 * through a greedy round simulation over exits precomputed for each stump configuration, where ram
 * moves thaw frosted arrows. findLegalRamMoves works on its own and lists legal arrows whose every
 * first blocker is iced.
 */
package com.quaratec.aa.engine

import com.quaratec.aa.model.Arrow
import com.quaratec.aa.model.BranchBlockHit
import com.quaratec.aa.model.Cell
import com.quaratec.aa.model.Direction
import com.quaratec.aa.model.Level
import com.quaratec.aa.model.Ray
import com.quaratec.aa.model.RayStatus
import com.quaratec.aa.model.RotatorStumpCell

object LevelSolver {
    /**
     * Runs a Kahn-style pass: each arrow starts with its blocker count, removing an arrow
     * decrements its dependents, and an arrow is queued once its counts reach zero and the rules
     * allow it. An arrow refused by a rule is only retried when a trigger fires: key removal, last
     * clue, sequence advance, a dependent decrement or a twin removal.
     */
    fun solve(
        arrowIds: List<Int>,
        blockersMap: Map<Int, Set<Int>>,
        dependentsMap: Map<Int, Set<Int>>,
        sequenceArrowIds: List<Int> = emptyList(),
        keyArrowId: Int? = null,
        lockArrowIds: List<Int> = emptyList(),
        scavengerTargetArrowId: Int? = null,
        scavengerClueArrowIds: List<Int> = emptyList(),
        twinArrowIds: Pair<Int, Int>? = null,
        twoWayArrowIds: Set<Int> = emptySet(),
        tailBlockersMap: Map<Int, Set<Int>> = emptyMap(),
        tailDependentsMap: Map<Int, Set<Int>> = emptyMap()
    ): SolveResult {
        // headCount and tailCount hold blockers still present in front of the head and tail, and
        // depth holds the longest chain of removals that must precede each arrow.
        val headCount = HashMap<Int, Int>(arrowIds.size)
        val tailCount = HashMap<Int, Int>(arrowIds.size)
        val depth = HashMap<Int, Int>(arrowIds.size)
        val deque = ArrayDeque<Int>()
        val order = ArrayList<Int>(arrowIds.size)

        // Every id ever queued goes into trackedSet, so no arrow is queued twice even when several
        // triggers recheck it.
        val trackedSet = HashSet<Int>(arrowIds.size)

        // Two-way arrows need both ends unblocked, while one-way arrows only need the head. A
        // missing entry counts as zero.
        fun isRayClear(id: Int): Boolean {
            if (id in twoWayArrowIds) {
                return (headCount[id] ?: 0) == 0 && (tailCount[id] ?: 0) == 0
            }
            return (headCount[id] ?: 0) == 0
        }

        val seqSet = sequenceArrowIds.toSet()
        val lockSet = lockArrowIds.toSet()
        val clues = scavengerClueArrowIds.toMutableSet()

        // -1 marks "no twin", and each twin check is also guarded by twinArrowIds != null.
        val twinA = twinArrowIds?.first ?: -1
        val twinB = twinArrowIds?.second ?: -1

        // seqIndex is the position of the only sequence arrow currently allowed. keyRemoved starts
        // true when there is no key, so locks are never gated.
        var seqIndex = 0
        var keyRemoved = keyArrowId == null

        fun canEnterQueue(id: Int): Boolean {
            if (id in trackedSet) return false
            if (!isRayClear(id)) return false

            if (id in seqSet) {
                if (sequenceArrowIds.isEmpty() || seqIndex >= sequenceArrowIds.size || id != sequenceArrowIds[seqIndex]) {
                    return false
                }
            }
            if (id in lockSet && !keyRemoved) return false
            if (scavengerTargetArrowId != null && id == scavengerTargetArrowId && clues.isNotEmpty()) {
                return false
            }

            // A twin also needs its partner's ray clear. The partner's other rules are checked
            // when checkAndEnqueue calls canEnterQueue for it.
            if (twinArrowIds != null) {
                if (id == twinA || id == twinB) {
                    val other = if (id == twinA) twinB else twinA
                    if (!isRayClear(other)) return false
                }
            }
            return true
        }

        // Twins are queued back to back so they are dequeued consecutively. If the partner fails,
        // neither is queued, and both are retried by a later trigger.
        fun checkAndEnqueue(id: Int) {
            if (canEnterQueue(id)) {
                if (twinArrowIds != null && (id == twinA || id == twinB)) {
                    val other = if (id == twinA) twinB else twinA
                    if (canEnterQueue(other)) {
                        trackedSet.add(id)
                        deque.add(id)
                        trackedSet.add(other)
                        deque.add(other)
                    }
                } else {
                    trackedSet.add(id)
                    deque.add(id)
                }
            }
        }

        // An id with no entry in blockersMap starts with zero blockers.
        for (id in arrowIds) {
            headCount[id] = blockersMap[id]?.size ?: 0
            tailCount[id] = tailBlockersMap[id]?.size ?: 0
            depth[id] = 0
        }

        // Seeds the queue in arrowIds order with every arrow free from the start.
        for (id in arrowIds) {
            checkAndEnqueue(id)
        }

        var maxDepth = 0

        // Each dequeued arrow counts as removed. maxDepth ends as the largest depth of any removed
        // arrow.
        while (deque.isNotEmpty()) {
            val a = deque.removeFirst()
            order.add(a)
            val currentDepth = depth[a] ?: 0
            maxDepth = maxOf(maxDepth, currentDepth)

            // Every lock is rechecked, because a lock may already have had zero blockers and been
            // refused only for the key.
            if (keyArrowId != null && a == keyArrowId) {
                keyRemoved = true
                for (lockId in lockArrowIds) {
                    checkAndEnqueue(lockId)
                }
            }

            // remove returns true only the first time a clue is seen, so the target is offered
            // exactly when the last clue goes.
            if (clues.remove(a)) {
                if (clues.isEmpty() && scavengerTargetArrowId != null) {
                    checkAndEnqueue(scavengerTargetArrowId)
                }
            }

            // The sequence advances only when the expected arrow is removed, and then the next one
            // is offered.
            if (sequenceArrowIds.isNotEmpty() && seqIndex < sequenceArrowIds.size && a == sequenceArrowIds[seqIndex]) {
                seqIndex++
                if (seqIndex < sequenceArrowIds.size) {
                    checkAndEnqueue(sequenceArrowIds[seqIndex])
                }
            }

            // Each dependent loses one head blocker and gets depth max(old, current + 1). For
            // example, removing an arrow at depth 2 puts each dependent at depth 3 or more.
            for (d in (dependentsMap[a] ?: emptySet())) {
                depth[d] = maxOf(depth[d] ?: 0, currentDepth + 1)
                headCount[d] = (headCount[d] ?: 1) - 1
                checkAndEnqueue(d)
            }

            // Same step for tail blockers, which only change the outcome for two-way arrows.
            for (td in (tailDependentsMap[a] ?: emptySet())) {
                depth[td] = maxOf(depth[td] ?: 0, currentDepth + 1)
                tailCount[td] = (tailCount[td] ?: 1) - 1
                checkAndEnqueue(td)
            }

            // Offers the partner after a twin is removed. When both were queued together,
            // trackedSet makes this a no-op.
            if (twinArrowIds != null) {
                if (a == twinA || a == twinB) {
                    val other = if (a == twinA) twinB else twinA
                    checkAndEnqueue(other)
                }
            }
        }

        // The level is solvable only if every id was dequeued. maxDepth is 0 when all arrows were
        // free at the start.
        return SolveResult(
            isSolvable = order.size == arrowIds.size,
            maxDepth = maxDepth,
            removalOrder = order
        )
    }

    /**
     * Rotator stumps and frost change blocking as play goes on, so those levels need the
     * simulation. Otherwise the precomputed blocker and dependent sets feed the topological pass.
     */
    fun solve(level: Level): SolveResult {
        val hasRotatorStumps = level.specials.values.any { it is RotatorStumpCell }
        val hasFrost = level.frostArrowIds.isNotEmpty()

        return if (hasRotatorStumps || hasFrost) {
            solveDynamic(level, allowStumpRotation = true)
        } else {
            // Tail blockers are collected only for two-way arrows, so one-way arrows always have
            // tailCount 0.
            solve(
                arrowIds = level.arrows.map { it.id },
                blockersMap = level.arrows.associate { it.id to it.blockers },
                dependentsMap = level.arrows.associate { it.id to it.dependents },
                sequenceArrowIds = level.sequenceArrowIds,
                keyArrowId = level.keyArrowId,
                lockArrowIds = level.lockArrowIds,
                scavengerTargetArrowId = level.scavengerTargetArrowId,
                scavengerClueArrowIds = level.scavengerClueArrowIds,
                twinArrowIds = level.twinArrowIds,
                twoWayArrowIds = level.arrows.filter { it.isTwoWay }.map { it.id }.toSet(),
                tailBlockersMap = level.arrows.filter { it.isTwoWay }.associate { it.id to it.tailBlockers },
                tailDependentsMap = level.arrows.associate { it.id to it.tailDependents }
            )
        }
    }

    /**
     * Simulates with every stump held at its initial direction.
     */
    fun solveWithFixedStumps(level: Level): SolveResult {
        return solveDynamic(level, allowStumpRotation = false)
    }

    /**
     * Returns arrows that pass the rules, are not fogged, and whose first blockers on every branch
     * (twin partner's included) are all iced arrows. Each result carries the iced ids and the
     * distinct hit cells. Returns nothing when no arrow is iced.
     */
    fun findLegalRamMoves(
        level: Level,
        removedIds: Set<Int>,
        icedArrowIds: Set<Int>,
        sequenceIndex: Int = 0,
        rotatorDirections: Map<Cell, Direction> = emptyMap(),
        fogCells: Set<Cell> = emptySet()
    ): List<RamMoveCandidate> {
        if (icedArrowIds.isEmpty()) return emptyList()

        val seqSet = level.sequenceArrowIds.toSet()
        // Rule state is derived from removedIds instead of being tracked step by step. Clues count
        // as remaining while any clue id has not been removed.
        val keyRemoved = level.keyArrowId == null || level.keyArrowId in removedIds
        val lockSet = level.lockArrowIds.toSet()
        val cluesRemaining = level.scavengerClueArrowIds.any { it !in removedIds }
        val twinPair = level.twinArrowIds
        val candidates = ArrayList<RamMoveCandidate>()

        // Removed or iced arrows are never candidates, and the sequence position comes from the
        // caller's sequenceIndex.
        fun isRuleLegal(id: Int): Boolean {
            if (id in removedIds || id in icedArrowIds) return false
            if (id in seqSet && (sequenceIndex >= level.sequenceArrowIds.size || id != level.sequenceArrowIds[sequenceIndex])) {
                return false
            }
            if (id in lockSet && !keyRemoved) return false
            if (level.scavengerTargetArrowId != null && id == level.scavengerTargetArrowId && cluesRemaining) return false
            return true
        }

        // Head branches are always scanned, and tail branches are added only for two-way arrows.
        fun collectHits(arrow: Arrow): List<BranchBlockHit> {
            val headHits = arrow.findFirstBlockersPerBranch(level.mask, level.specials, level.occupancy, removedIds, fromTail = false, rotatorDirections = rotatorDirections)
            if (!arrow.isTwoWay) return headHits
            val tailHits = arrow.findFirstBlockersPerBranch(level.mask, level.specials, level.occupancy, removedIds, fromTail = true, rotatorDirections = rotatorDirections)
            return headHits + tailHits
        }

        fun hasFogBlockedPath(arrow: Arrow): Boolean {
            return arrow.path.any { it in fogCells }
        }

        for (arrow in level.arrows) {
            // Check primary arrow
            if (isRuleLegal(arrow.id)) {
                if (fogCells.isNotEmpty() && hasFogBlockedPath(arrow)) continue

                // Check twin partner
                var partner: Arrow? = null
                // A twin qualifies only if its partner is legal and exists, and then the hits of
                // both arrows are judged together.
                if (twinPair != null && (arrow.id == twinPair.first || arrow.id == twinPair.second)) {
                    val otherId = if (arrow.id == twinPair.first) twinPair.second else twinPair.first
                    if (!isRuleLegal(otherId)) continue
                    partner = level.getArrow(otherId)
                    if (partner == null) continue
                }

                val allHits = if (partner != null) collectHits(arrow) + collectHits(partner) else collectHits(arrow)
                // No hits means nothing stands in the way, so there is nothing to ram.
                if (allHits.isEmpty()) continue
                if (fogCells.isNotEmpty() && allHits.any { hit ->
                    val cell = when (hit) {
                        is BranchBlockHit.ArrowHit -> hit.cell
                        is BranchBlockHit.StaticObstacleHit -> hit.cell
                    }
                    cell in fogCells
                }) continue
                // A single static obstacle or non-iced arrow among the hits rules the arrow out.
                // For example, hits on iced 5 and iced 9 give targets {5, 9}, while hits on iced 5
                // and a wall give nothing.
                val allIceBlocked = allHits.all { it is BranchBlockHit.ArrowHit && it.arrowId in icedArrowIds }
                if (allIceBlocked) {
                    val arrowHits = allHits.filterIsInstance<BranchBlockHit.ArrowHit>()
                    val iceIds = arrowHits.map { it.arrowId }.toSet()
                    // Several branches can stop at the same cell, so cells are deduplicated.
                    val obstacleCells = arrowHits.map { it.cell }.distinct()
                    candidates.add(RamMoveCandidate(arrow, iceIds, obstacleCells))
                }
            }
        }

        return candidates
    }

    /**
     * Lists stump-direction maps to try. With no stumps it returns one empty map, so configs[0]
     * always exists for callers.
     */
    private fun buildStumpConfigs(
        level: Level,
        allowStumpRotation: Boolean
    ): List<Map<Cell, Direction>> {
        val stumps = level.specials.values.filterIsInstance<RotatorStumpCell>()
        if (stumps.isEmpty()) return listOf(emptyMap())

        val baseConfig = stumps.associate { it.cell to it.initialDirection }

        // If rotation is disabled, only use the initial configuration (no brute force)
        if (!allowStumpRotation) return listOf(baseConfig)

        val dirs = Direction.entries

        return when {
            // Three or fewer stumps get the full cross product, each stump multiplying the count
            // by the number of Direction entries. Here configs[0] points every stump at the first
            // entry, not necessarily its initial direction.
            stumps.size <= 3 -> {
                var configs = listOf<Map<Cell, Direction>>(emptyMap())
                for (stump in stumps) {
                    configs = buildList(configs.size * 4) {
                        for (cfg in configs) {
                            for (d in dirs) add(cfg.toMutableMap().also { it[stump.cell] = d })
                        }
                    }
                }
                configs
            }

            else -> {
                val configs = mutableListOf<Map<Cell, Direction>>()
                configs.add(baseConfig)
                for (stump in stumps) {
                    for (d in dirs) {
                        if (d != stump.initialDirection) {
                            val cfg = baseConfig.toMutableMap()
                            cfg[stump.cell] = d
                            configs.add(cfg)
                        }
                    }
                }
                configs
            }
        }
    }

    /**
     * configIndex points into the config list. blockerIds are arrows sitting on the rays' normal
     * cells, and rayCells covers every head and tail ray cell.
     */
    private data class PrecomputedArrowExit(
        val configIndex: Int,
        val blockerIds: IntArray,
        val rayCells: Set<Cell>
    )

    /**
     * Produces one exit per config in which the arrow can leave the board. If config 0's rays
     * touch no stump, the other configs cannot change them and are skipped. An empty result means
     * the arrow can never exit.
     */
    private fun precomputeArrowExits(
        arrow: Arrow,
        level: Level,
        configs: List<Map<Cell, Direction>>,
        stumpCellSet: Set<Cell>
    ): List<PrecomputedArrowExit> {
        val pathSet = arrow.path.toSet()

        fun buildForConfig(
            cfgIdx: Int,
            cfg: Map<Cell, Direction>
        ): Pair<PrecomputedArrowExit?, Boolean> {
            // The head ray must exit and must not cross the arrow's own path. Two-way arrows must
            // satisfy the same for the tail.
            val headRay = arrow.computeRay(level.mask, level.specials, fromTail = false, rotatorDirections = cfg)
            var touchesStump = stumpCellSet.isNotEmpty() && headRay.allCells.any { it in stumpCellSet }
            var isValid = headRay.status == RayStatus.EXIT && headRay.allCells.none { it in pathSet }

            var tailRay: Ray? = null
            if (arrow.isTwoWay) {
                val tRay = arrow.computeRay(level.mask, level.specials, fromTail = true, rotatorDirections = cfg)
                if (stumpCellSet.isNotEmpty() && tRay.allCells.any { it in stumpCellSet }) touchesStump = true
                if (tRay.status == RayStatus.EXIT) {
                    if (tRay.allCells.any { it in pathSet }) isValid = false
                } else {
                    isValid = false
                }
                tailRay = tRay
            }

            // touchesStump is returned even for an invalid exit so the caller still tries the
            // other configs.
            if (!isValid) return null to touchesStump

            // Blockers are fixed occupant ids, which are later compared against the arrows still
            // remaining.
            val blockers = HashSet<Int>()
            for (rc in headRay.normalCells) {
                level.occupancy[rc]?.let { if (it != arrow.id) blockers.add(it) }
            }
            val rayCells = HashSet<Cell>(headRay.allCells.size + (tailRay?.allCells?.size ?: 0))
            rayCells.addAll(headRay.allCells)

            if (tailRay != null) {
                for (rc in tailRay.normalCells) {
                    level.occupancy[rc]?.let { if (it != arrow.id) blockers.add(it) }
                }
                rayCells.addAll(tailRay.allCells)
            }

            return PrecomputedArrowExit(cfgIdx, blockers.toIntArray(), rayCells) to touchesStump
        }

        /**
         * Config 0 acts as the probe that decides whether the other configs need computing.
         */
        val (first, touchesStump) = buildForConfig(0, configs[0])
        if (!touchesStump || configs.size <= 1) {
            return if (first != null) listOf(first) else emptyList()
        }

        val result = ArrayList<PrecomputedArrowExit>(configs.size)
        if (first != null) result.add(first)
        for (i in 1 until configs.size) {
            val (e, _) = buildForConfig(i, configs[i])
            if (e != null) result.add(e)
        }
        return result
    }

    /**
     * An exit is clear once none of its blockers remain.
     */
    private fun isPrecomputedExitClear(exit: PrecomputedArrowExit, remainingIds: Set<Int>): Boolean {
        return exit.blockerIds.none { it in remainingIds }
    }

    /**
     * Each round either thaws frosted arrows by ram or removes one scored arrow (a twin pair
     * counts as one). The simulation fails as soon as no arrow can be removed.
     */
    private fun solveDynamic(level: Level, allowStumpRotation: Boolean): SolveResult {
        val configs = buildStumpConfigs(level, allowStumpRotation)
        val stumpCellSet = level.specials.values.filterIsInstance<RotatorStumpCell>().map { it.cell }.toSet()

        val exitsByArrowId = HashMap<Int, List<PrecomputedArrowExit>>(level.arrows.size * 2)
        val isStumpIndependent = HashMap<Int, Boolean>(level.arrows.size * 2)
        for (a in level.arrows) {
            val exits = precomputeArrowExits(a, level, configs, stumpCellSet)
            exitsByArrowId[a.id] = exits
            // An arrow counts as stump-independent when there is only one config, or when its sole
            // exit is config 0 and its rays cross no stump cell.
            isStumpIndependent[a.id] = (configs.size <= 1) || (exits.size == 1 && exits[0].configIndex == 0 && stumpCellSet.none { it in exits[0].rayCells })
        }

        // remaining and removedIds change together in removeArrow. frostedIds shrinks only through
        // ram moves.
        val remaining = level.arrows.map { it.id }.toMutableSet()
        val removedIds = HashSet<Int>(level.arrows.size)
        val frostedIds = level.frostArrowIds.toMutableSet()
        val order = ArrayList<Int>(level.arrows.size)
        var rounds = 0
        var ramMoveCount = 0

        val seqSet = level.sequenceArrowIds.toSet()
        val lockSet = level.lockArrowIds.toSet()
        val cluesRemaining = level.scavengerClueArrowIds.toMutableSet()
        val twinA = level.twinArrowIds?.first ?: -1
        val twinB = level.twinArrowIds?.second ?: -1

        var seqIndex = 0
        var keyRemoved = level.keyArrowId == null

        // Frosted arrows stay illegal until rammed, besides the same sequence, lock and scavenger
        // rules as solve.
        fun isRuleLegal(id: Int): Boolean {
            if (id !in remaining) return false
            if (id in frostedIds) return false
            if (id in seqSet) {
                if (seqIndex >= level.sequenceArrowIds.size || id != level.sequenceArrowIds[seqIndex]) return false
            }
            if (id in lockSet && !keyRemoved) return false
            if (level.scavengerTargetArrowId != null && id == level.scavengerTargetArrowId && cluesRemaining.isNotEmpty()) return false
            return true
        }

        fun isArrowClearForAnyConfig(arrowId: Int, rem: Set<Int>): Boolean {
            val exits = exitsByArrowId[arrowId] ?: return false
            return exits.any { isPrecomputedExitClear(it, rem) }
        }

        // If either twin is stump-independent, each may use its own config. Otherwise both need a
        // shared clear config. For example, A clear in {2, 5} and B clear in {5} gives true, while
        // B clear only in {3} gives false.
        fun areTwinsJointlyClear(idA: Int, idB: Int, rem: Set<Int>): Boolean {
            val exitsA = exitsByArrowId[idA] ?: return false
            val exitsB = exitsByArrowId[idB] ?: return false
            if (exitsA.isEmpty() || exitsB.isEmpty()) return false

            val aIndep = isStumpIndependent[idA] == true
            val bIndep = isStumpIndependent[idB] == true

            if (aIndep || bIndep) {
                return isArrowClearForAnyConfig(idA, rem) && isArrowClearForAnyConfig(idB, rem)
            }

            val clearConfigsA = HashSet<Int>()
            for (ea in exitsA) if (isPrecomputedExitClear(ea, rem)) clearConfigsA.add(ea.configIndex)
            if (clearConfigsA.isEmpty()) return false
            for (eb in exitsB) if (eb.configIndex in clearConfigsA && isPrecomputedExitClear(eb, rem)) return true
            return false
        }

        // Each twin is listed separately when the pair is jointly clear, so either member can be
        // picked.
        fun findClearArrows(): List<Arrow> {
            return buildList {
                for (a in level.arrows) {
                    val id = a.id
                    if (!isRuleLegal(id)) continue

                    if (level.twinArrowIds != null && (id == twinA || id == twinB)) {
                        val partner = if (id == twinA) twinB else twinA
                        if (!isRuleLegal(partner)) continue
                        if (areTwinsJointlyClear(id, partner, remaining)) add(a)
                    } else {
                        if (isArrowClearForAnyConfig(id, remaining)) add(a)
                    }
                }
            }
        }

        fun hitsInConfig(
            a: Arrow,
            cfg: Map<Cell, Direction>,
            remOut: Set<Int>
        ): List<BranchBlockHit> {
            val h = a.findFirstBlockersPerBranch(level.mask, level.specials, level.occupancy, remOut, fromTail = false, rotatorDirections = cfg)
            return if (!a.isTwoWay) h else h + a.findFirstBlockersPerBranch(level.mask, level.specials, level.occupancy, remOut, fromTail = true, rotatorDirections = cfg)
        }

        // For each legal arrow, finds the first config whose hits are all frosted arrows, and
        // keeps the largest such target set. On a tie the earlier arrow wins.
        fun findBestRamTargets(): Set<Int> {
            if (frostedIds.isEmpty()) return emptySet()
            var bestTargets: Set<Int> = emptySet()

            for (a in level.arrows) {
                val id = a.id
                if (!isRuleLegal(id)) continue

                val isTwin = level.twinArrowIds != null && (id == twinA || id == twinB)
                var partnerArrow: Arrow? = null

                if (isTwin) {
                    val partnerId = if (id == twinA) twinB else twinA
                    if (!isRuleLegal(partnerId)) continue
                    partnerArrow = level.getArrow(partnerId)
                    if (partnerArrow == null) continue
                }

                // Independent arrows, whose partners are independent too, are checked only in
                // config 0.
                val cfgsToCheck = if (isStumpIndependent[id] == true) {
                    if (!isTwin || isStumpIndependent[partnerArrow!!.id] == true) listOf(configs[0]) else configs
                } else configs

                for (cfg in cfgsToCheck) {
                    val hits = if (isTwin) hitsInConfig(a, cfg, removedIds) + hitsInConfig(partnerArrow!!, cfg, removedIds)
                    else hitsInConfig(a, cfg, removedIds)

                    if (hits.isEmpty()) continue
                    if (hits.all { it is BranchBlockHit.ArrowHit && it.arrowId in frostedIds }) {
                        val t = hits.map { (it as BranchBlockHit.ArrowHit).arrowId }.toSet()
                        if (t.size > bestTargets.size) bestTargets = t
                        // Stops at the first qualifying config for this arrow, even if a later
                        // config would thaw more.
                        break
                    }
                }
            }
            return bestTargets
        }

        // Updates key, clue and sequence state along with the three collections.
        fun removeArrow(id: Int) {
            remaining.remove(id); removedIds.add(id); order.add(id)
            if (id == level.keyArrowId) keyRemoved = true
            cluesRemaining.remove(id)
            if (level.sequenceArrowIds.isNotEmpty() && seqIndex < level.sequenceArrowIds.size && id == level.sequenceArrowIds[seqIndex]) {
                seqIndex++
            }
        }

        while (remaining.isNotEmpty()) {
            rounds++

            if (frostedIds.isNotEmpty()) {
                val targets = findBestRamTargets()
                if (targets.isNotEmpty()) {
                    frostedIds.removeAll(targets)
                    ramMoveCount += targets.size
                    continue
                }
            }

            val clearedArrows = findClearArrows()
            // When stuck, the rounds so far are reported in the maxDepth slot.
            if (clearedArrows.isEmpty()) return SolveResult(false, rounds, order, ramMovesUsed = ramMoveCount)

            // The score is dependents plus bonuses: 50 for the key, 45 for the next sequence
            // arrow, 40 for a clue. For example, a key with no dependents (50) beats a clue with 5
            // dependents (45). maxByOrNull keeps the first of equal scores.
            val a = clearedArrows.maxByOrNull { arr ->
                var s = arr.dependents.size + arr.tailDependents.size
                if (arr.id == level.keyArrowId) s += 50
                if (arr.id in cluesRemaining) s += 40
                if (level.sequenceArrowIds.isNotEmpty() && seqIndex < level.sequenceArrowIds.size && arr.id == level.sequenceArrowIds[seqIndex]) s += 45
                s
            } ?: clearedArrows.first()

            // Removing either twin removes both, in twinA, twinB order.
            if (level.twinArrowIds != null && (a.id == twinA || a.id == twinB)) {
                listOf(twinA, twinB).filter { it in remaining }.forEach { removeArrow(it) }
            } else {
                removeArrow(a.id)
            }
        }
        // Depth is reported as half the round count, rounded down and at least 1. For example, 7
        // rounds give 3.
        return SolveResult(order.size == level.arrows.size, maxOf(1, rounds / 2), order, ramMovesUsed = ramMoveCount)
    }
}
