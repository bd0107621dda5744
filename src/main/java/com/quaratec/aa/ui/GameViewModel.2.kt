package com.quaratec.aa.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import com.quaratec.aa.data.GamePreferencesRepository
import com.quaratec.aa.engine.LevelSolver
import com.quaratec.aa.model.Arrow
import com.quaratec.aa.model.Cell
import com.quaratec.aa.model.Direction
import com.quaratec.aa.model.Level
import com.quaratec.aa.model.RayStatus
import com.quaratec.aa.model.RotatorStumpCell
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

class GameViewModel(
    application: Application,
    private val repository: GamePreferencesRepository,
) : AndroidViewModel(application) {

    private val _uiState = MutableStateFlow(GameUiState())

    /** Dismiss the portal tutorial dialog, marking it seen. */
    fun dismissPortalTip() {
        repository.isPortalTipSeen = true
        _uiState.update { it.copy(showPortalTip = false) }
    }

    /** Dismiss the two-way-arrow tutorial dialog, marking it seen. */
    fun dismissTwoWayTip() {
        repository.isTwoWayTipSeen = true
        _uiState.update { it.copy(showTwoWayTip = false) }
    }

    /** Dismiss the twin-arrows tutorial dialog, marking it seen. */
    fun dismissTwinTip() {
        repository.isTwinTipSeen = true
        _uiState.update { it.copy(showTwinTip = false) }
    }

    /** Dismiss the prism tutorial dialog, marking it seen. */
    fun dismissPrismTip() {
        repository.isPrismTipSeen = true
        _uiState.update { it.copy(showPrismTip = false) }
    }

    /** Dismiss the frost tutorial dialog, marking it seen. */
    fun dismissFrostTip() {
        repository.isFrostTipSeen = true
        _uiState.update { it.copy(showFrostTip = false) }
    }

    /** Dismiss the fog-of-war tutorial dialog, marking it seen. */
    fun dismissFogTip() {
        repository.isFogTipSeen = true
        _uiState.update { it.copy(showFogTip = false) }
    }

    /** Dismiss the rotator tutorial dialog, marking it seen. */
    fun dismissRotatorTip() {
        repository.isRotatorTipSeen = true
        _uiState.update { it.copy(showRotatorTip = false) }
    }

    /** Dismiss the boss zoom tutorial dialog, marking it seen. */
    fun dismissBossZoomTip() {
        repository.isBossZoomTipSeen = true
        _uiState.update { it.copy(showBossZoomTip = false) }
    }

    /**
     * True only when the level has at least one rotator stump among its specials.
     */
    private fun hasDynamicBlockers(level: Level): Boolean =
        level.specials.values.any { it is RotatorStumpCell }

    /** Build head and tail blocker maps for a level given currently-removed arrow ids.
     *  Excludes already-removed arrows as blockers. */
    private fun computeDynamicBlockers(
        level: Level,
        removedIds: Set<Int>,
        rotatorDirections: Map<Cell, Direction>,
    ): Pair<Map<Int, Int>, Map<Int, Int>> {
        val blockersByArrow = HashMap<Int, Int>(level.arrows.size)
        val tailBlockersByArrow = HashMap<Int, Int>(level.arrows.size)
        for (a in level.arrows) {
            // Removed arrows still get zero entries, so later lookups by id always find a value.
            if (a.id in removedIds) { blockersByArrow[a.id] = 0; tailBlockersByArrow[a.id] = 0; continue }
            val ray = a.computeRay(level.mask, level.specials, fromTail = false, rotatorDirections = rotatorDirections)
            val hits = HashSet<Int>()
            for (c in ray.normalCells) {
                val o = level.occupancy[c] ?: continue
                // A set, so an arrow crossing the ray in several cells counts once. The arrow's
                // own cells and removed arrows never count.
                if (o != a.id && o !in removedIds) hits.add(o)
            }
            // The count is the number of distinct other arrows on the ray, plus one if the ray
            // does not exit, so zero means the arrow can leave now. For example, two arrows in the
            // way and a ray that stops without exiting gives 3.
            blockersByArrow[a.id] = hits.size + if (ray.status != RayStatus.EXIT) 1 else 0
            if (a.isTwoWay) {
                val tailRay = a.computeRay(level.mask, level.specials, fromTail = true, rotatorDirections = rotatorDirections)
                val tailHits = HashSet<Int>()
                for (c in tailRay.normalCells) {
                    val o = level.occupancy[c] ?: continue
                    if (o != a.id && o !in removedIds) tailHits.add(o)
                }
                tailBlockersByArrow[a.id] = tailHits.size + if (tailRay.status != RayStatus.EXIT) 1 else 0
            } else {
                // One-way arrows get a tail count of zero, so both maps hold every arrow id.
                tailBlockersByArrow[a.id] = 0
            }
        }
        return blockersByArrow to tailBlockersByArrow
    }

    /** Clear fog cells when arrows escape (release): every cell the arrow passed
     *  through PLUS one extra cell around each passage cell (a 3×3 region) is removed,
     *  along with each escaping arrow's forward ray (and tail ray for two-way arrows).
     *  If after clearing the player has no visible playable move, reveal the path of
     *  the first playable arrow, else of a legal rammer, else of any remaining arrow. */
    private fun clearFogAfterEscape(
        currentFog: Set<Cell>,
        escapedArrows: List<Arrow>,
        level: Level,
        removedIds: Set<Int>,
        blockers: Map<Int, Int>,
        tailBlockers: Map<Int, Int>,
        sequenceIndex: Int,
        rotatorDirections: Map<Cell, Direction>,
        icedArrowIds: Set<Int> = emptySet(),
    ): Set<Cell> {
        // Without fog there is nothing to clear or hint, so the clearing work and playability
        // checks are skipped.
        if (currentFog.isEmpty()) return emptySet()
        val cleared = HashSet<Cell>()
        for (arrow in escapedArrows) {
            for (passage in arrow.path) {
                // This can add cells outside the board, which is harmless because they are only
                // subtracted from the fog.
                for (dc in -1..1) for (dr in -1..1) {
                    cleared.add(Cell(passage.col + dc, passage.row + dr))
                }
            }
            val ray = arrow.computeRay(level.mask, level.specials, fromTail = false, rotatorDirections = rotatorDirections)
            cleared.addAll(ray.allCells)
            if (arrow.isTwoWay) {
                val tailRay = arrow.computeRay(level.mask, level.specials, fromTail = true, rotatorDirections = rotatorDirections)
                cleared.addAll(tailRay.allCells)
            }
        }
        val newFog = (currentFog - cleared).toMutableSet()
        // No hint is needed once every arrow is gone or the fog is fully cleared.
        if (newFog.isNotEmpty() && removedIds.size < level.arrows.size) {
            val stillPlayable = findPlayableArrowsNow(
                level, removedIds, blockers, tailBlockers, sequenceIndex,
                icedArrowIds = icedArrowIds
            )
            // A move is visible only if none of its path cells is still fogged.
            val hasVisibleMove = stillPlayable.any { arrow -> arrow.path.none { it in newFog } }
            if (!hasVisibleMove) {
                // The fallback order is a playable arrow, then a legal rammer, then any remaining
                // arrow. Only the chosen arrow's path is uncovered, not its ray.
                val target = stillPlayable.firstOrNull()
                    ?: LevelSolver.findLegalRamMoves(
                        level, removedIds, icedArrowIds, sequenceIndex, rotatorDirections
                    ).firstOrNull()?.rammer
                    ?: level.arrows.firstOrNull { it.id !in removedIds }
                if (target != null) {
                    newFog.removeAll(target.path.toSet())
                }
            }
        }
        return newFog
    }

    /** Arrows that can be played right now, honouring removed, iced, blocked,
     *  sequence, lock, scavenger and twin rules. */
    private fun findPlayableArrowsNow(
        level: Level,
        removedIds: Set<Int>,
        blockers: Map<Int, Int>,
        tailBlockers: Map<Int, Int>,
        sequenceIndex: Int,
        icedArrowIds: Set<Int> = emptySet(),
    ): List<Arrow> {
        val keyId = level.keyArrowId
        // With no key arrow in the level, lock arrows count as unlocked.
        val keyRemoved = keyId == null || keyId in removedIds
        val scavengerCluesRemain = level.scavengerClueArrowIds.any { it !in removedIds }
        return level.arrows.filter { a ->
            when {
                a.id in removedIds -> false
                a.id in icedArrowIds -> false
                !isArrowUnblocked(a, blockers, tailBlockers) -> false
                // A sequence arrow is playable only when it is the next one in the sequence. Once
                // the index reaches the end of the sequence, no sequence arrow is playable.
                a.id in level.sequenceArrowIds &&
                    (sequenceIndex >= level.sequenceArrowIds.size || a.id != level.sequenceArrowIds[sequenceIndex]) -> false
                a.id in level.lockArrowIds && !keyRemoved -> false
                // The scavenger target waits until every clue arrow has been removed.
                level.scavengerTargetArrowId == a.id && scavengerCluesRemain -> false
                // Half of a twin pair isn't playable while its partner is still
                // on the board but iced or blocked.
                else -> {
                    val twins = level.twinArrowIds
                    if (twins != null && (a.id == twins.first || a.id == twins.second)) {
                        val otherId = if (a.id == twins.first) twins.second else twins.first
                        val other = level.getArrow(otherId)
                        // Half of a twin pair is playable unless its partner is still on the board
                        // and either iced or blocked. A partner that is missing from the level or
                        // already removed never holds it back.
                        !(other != null && otherId !in removedIds &&
                            (otherId in icedArrowIds ||
                                !isArrowUnblocked(other, blockers, tailBlockers)))
                    } else {
                        true
                    }
                }
            }
        }
    }

    fun openVariationInfo() {
        _uiState.update { it.copy(showVariationInfo = true) }
    }

    fun dismissVariationInfo() {
        _uiState.update { it.copy(showVariationInfo = false) }
    }

    fun dismissBossIntroDialog() {
        _uiState.update { it.copy(showBossIntroDialog = false) }
    }

    /** Mark the welcome onboarding as seen and close the overlay. */
    fun completeWelcomeIntro() {
        repository.isWelcomeIntroSeen = true
        // The replay flag is reset so that a later opening starts from a clean state.
        _uiState.update {
            it.copy(showGameIntro = false, welcomeIntroReplay = false)
        }
    }

    /** Reopen the welcome intro as a replay. */
    fun openWelcomeIntro() {
        // This leaves the stored welcome-intro flag unchanged.
        _uiState.update { it.copy(showGameIntro = true, welcomeIntroReplay = true) }
    }

}
