package com.quaratec.aa.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.quaratec.aa.audio.SoundSynthesizer
import com.quaratec.aa.model.Arrow
import com.quaratec.aa.model.BranchBlockHit
import com.quaratec.aa.model.Level
import com.quaratec.aa.model.computeBlockedRayTraceTracks
import com.quaratec.aa.ui.components.ActiveIceShardBurst
import com.quaratec.aa.ui.components.ActiveIceShiver
import com.quaratec.aa.ui.components.ActiveNudgeAnimation
import com.quaratec.aa.ui.components.ActiveRayTraceAnimation
import com.quaratec.aa.ui.theme.frostIceBlue
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class GameViewModel(application: Application) : AndroidViewModel(application) {

    private val sound = SoundSynthesizer()

    private val _uiState = MutableStateFlow(GameUiState())

    /**
     * Returns true only after running the ram. Every false return leaves the state, sound and
     * animations untouched.
     */
    private fun tryExecuteIceBreakerRam(
        rammers: List<Arrow>,
        level: Level,
        state: GameUiState
    ): Boolean {
        if (rammers.isEmpty() || level.frostArrowIds.isEmpty()) return false
        // The ram only applies while at least one arrow is still iced, even if the level defines
        // frost arrows.
        if (state.icedArrowIds().isEmpty()) return false

        val allHits = mutableListOf<BranchBlockHit>()
        val hitsByRammer = HashMap<Int, List<BranchBlockHit>>()
        for (rammer in rammers) {
            val headBranches = rammer.findFirstBlockersPerBranch(
                level.mask, level.specials, level.occupancy, state.removedArrowIds, scanFromTail = false, rotatorDirections = state.rotatorDirections
            )
            // A two-way rammer also scans from its tail, so blockers at both ends must be ice for
            // the ram to go ahead.
            val tailBranches = if (rammer.isTwoWay) {
                rammer.findFirstBlockersPerBranch(
                    level.mask, level.specials, level.occupancy, state.removedArrowIds, scanFromTail = true, rotatorDirections = state.rotatorDirections
                )
            } else {
                emptyList()
            }
            val branches = headBranches + tailBranches
            hitsByRammer[rammer.id] = branches
            allHits.addAll(branches)
        }
        if (allHits.isEmpty()) return false

        // Check if any of the blocking hits are in fog
        if (state.remainingFogCells.isNotEmpty()) {
            // A blocker hidden in fog aborts the whole ram, even if every other hit is ice.
            val anyInFog = allHits.any { hit ->
                val cell = when(hit) {
                    is BranchBlockHit.ArrowHit -> hit.cell
                    is BranchBlockHit.StaticObstacleHit -> hit.cell
                }
                state.remainingFogCells.contains(cell)
            }
            if (anyInFog) return false
        }

        // Condition: All active branch hits MUST be ice-locked arrows
        val allHitsAreIce = allHits.all { hit ->
            (hit is BranchBlockHit.ArrowHit) && state.icedArrowIds().contains(hit.arrowId)
        }

        // A single static obstacle or un-iced arrow among the hits cancels the ram for all
        // rammers.
        if (!allHitsAreIce) return false

        // All valid ice blockade obstacles confirmed! Execute the impact mechanics!
        val arrowHits = allHits.filterIsInstance<BranchBlockHit.ArrowHit>()
        executeIceBreakerRam(rammers, arrowHits, hitsByRammer, level, state)
        return true
    }

    private fun executeIceBreakerRam(
        rammers: List<Arrow>,
        arrowHits: List<BranchBlockHit.ArrowHit>,
        hitsByRammer: Map<Int, List<BranchBlockHit>>,
        level: Level,
        state: GameUiState
    ) {
        val now = System.currentTimeMillis()
        val updatedFrostHits = state.frostHits.toMutableMap()
        val updatedThawTimes = state.frostThawTimesMs.toMutableMap()
        // An arrow hit by several rammers or branches still gains only one hit per ram.
        val hitIds = arrowHits.map { it.arrowId }.distinct()

        var shatteredSomething = false
        hitIds.forEach { id ->
            val hits = (updatedFrostHits[id] ?: 0) + 1
            // The counter is capped at 2. For example, a first ram moves 0 to 1 (crack), a second
            // moves 1 to 2 (shatter) and stamps the thaw time.
            updatedFrostHits[id] = hits.coerceAtMost(2)
            if (hits >= 2) {
                updatedThawTimes[id] = now
                shatteredSomething = true
            }
        }

        // Trigger unique feedback
        if (state.settings.hapticsEnabled) sound.playIceCrackHaptic()
        if (state.settings.soundEnabled) {
            if (shatteredSomething) sound.playIceShatterSound()
            else sound.playIceCrackSound()
        }

        // Execute physical nudges on all rammers pushing the ice
        val newNudges = rammers.map { ram ->
            ActiveNudgeAnimation(
                arrowId = ram.id,
                direction = ram.dir,
                startTimeMs = now,
                durationMs = 200L
            )
        }

        // Scramble shiver and crystal shards shatter burst!
        val newShivers = hitIds.map { id ->
            ActiveIceShiver(id, now, 220L)
        }
        // Branches that stop on the same cell share one shard burst.
        val newShards = arrowHits
            .distinctBy { it.cell }
            .map { hit ->
                val currentHits = updatedFrostHits[hit.arrowId] ?: 0
                ActiveIceShardBurst(
                    cell = hit.cell,
                    startTimeMs = now,
                    isShattered = currentHits >= 2
                )
            }

        // Trace rammer trajectories when the level has specials
        val newRayTraces = mutableListOf<ActiveRayTraceAnimation>()
        if (level.specials.isNotEmpty()) {
            rammers.forEach { rammer ->
                val rammerBranches = hitsByRammer[rammer.id] ?: emptyList()
                // Only the first arrow hit of this rammer cuts its trace short. If there is none,
                // the cell is null.
                val firstHitCell = rammerBranches.filterIsInstance<BranchBlockHit.ArrowHit>()
                    .firstOrNull()?.cell
                val tracks = computeBlockedRayTraceTracks(
                    ray = rammer,
                    mask = level.mask,
                    specials = level.specials,
                    blockingArrowCell = firstHitCell,
                    ignoreRotators = false,
                    rotatorDirections = state.rotatorDirections
                )
                if (tracks.isNotEmpty()) {
                    newRayTraces += ActiveRayTraceAnimation(
                        arrowId = rammer.id,
                        tracks = tracks,
                        startTimeMs = now,
                        durationMs = 650L,
                        color = frostIceBlue
                    )
                }
            }
        }

        // Update freeCount
        // Arrows whose ice has shattered are no longer iced, which may free up moves
        val newIcedIds = level.frostArrowIds.filter { id ->
            id !in state.removedArrowIds && (updatedFrostHits[id] ?: 0) < 2
        }.toHashSet()

        val newFreeCount = calculateFreeCount(
            level.arrows,
            state.removedArrowIds,
            state.blockerCounts,
            state.tailBlockerCounts,
            level.sequenceArrowIds,
            state.currentSequenceIndex,
            level.keyArrowId,
            level.lockArrowIds,
            level.scavengerTargetArrowId,
            level.scavengerClueArrowIds,
            level.twinArrowIds,
            newIcedIds
        )

        val rammerIds = rammers.map { it.id }.toSet()
        // Animation lists are appended to the current state inside update, so entries added
        // meanwhile are kept.
        _uiState.update { s ->
            s.copy(
                frostHits = updatedFrostHits,
                frostThawTimesMs = updatedThawTimes,
                activeNudges = s.activeNudges + newNudges,
                activeIceShivers = s.activeIceShivers + newShivers,
                activeIceShards = s.activeIceShards + newShards,
                activeRayTraces = s.activeRayTraces + newRayTraces,
                freeCount = newFreeCount,
                hintedArrowId = if (s.hintedArrowId in rammerIds && shatteredSomething) null else s.hintedArrowId
            )
        }

        // Cleanup animations
        viewModelScope.launch {
            // This removes only the shards and shivers stamped with this ram's time. 520 ms
            // outlasts the 220 ms shiver.
            kotlinx.coroutines.delay(520L)
            _uiState.update { s ->
                s.copy(
                    activeIceShards = s.activeIceShards.filter { it.startTimeMs != now },
                    activeIceShivers = s.activeIceShivers.filter { it.startTimeMs != now }
                )
            }
        }

        if (newRayTraces.isNotEmpty()) {
            viewModelScope.launch {
                // 700 ms outlasts the 650 ms trace duration before the trace is dropped.
                kotlinx.coroutines.delay(700L)
                _uiState.update { s -> s.copy(activeRayTraces = s.activeRayTraces.filter { it.startTimeMs != now }) }
            }
        }

        // Auto-clear free arrows cascade if free arrows are triggered by the smash
        if (shatteredSomething) {
            // A crack changes no iced set, so a cascade is tried only after a shatter.
            maybeStartAutoClearCascade(level)
        }
    }

    private fun isArrowUnblocked(
        arrow: Arrow,
        blockerCounts: Map<Int, Int>,
        tailBlockerCounts: Map<Int, Int>
    ): Boolean {
        // A missing count means zero blockers. A two-way arrow needs both its head and tail clear.
        val headClear = (blockerCounts[arrow.id] ?: 0) == 0
        if (arrow.isTwoWay) return headClear && ((tailBlockerCounts[arrow.id] ?: 0) == 0)
        return headClear
    }

}
