package com.quaratec.aa.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.quaratec.aa.audio.SoundSynthesizer
import com.quaratec.aa.data.BossCatalogRepository
import com.quaratec.aa.data.GamePreferencesRepository
import com.quaratec.aa.model.Arrow
import com.quaratec.aa.model.Level
import com.quaratec.aa.model.SessionMode
import com.quaratec.aa.model.isBossLevel
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class GameViewModel(application: Application) : AndroidViewModel(application) {

    companion object {

        private const val COMBO_WINDOW_MS = 1500L
        private const val AUTO_CLEAR_COMPLETION_DELAY_MS = 220L
        private const val MOVE_TO_EXIT_DIST_MULT = 7.5f
        private const val MOVE_TO_EXIT_BASE_MULT = 210f
        private const val MOVE_TO_EXIT_MIN_MS = 230L
        private const val MOVE_TO_EXIT_MAX_MS = 780L
        private const val REDUCED_MOTION_MOVE_EXIT_MS = 170L
        private const val WIN_CELEBRATION_DELAY_MS = 100L
        private const val BOSS_CELEBRATION_DELAY_MS = 5000L
    }

    private val repository = GamePreferencesRepository.getInstance(application)
    private val sound = SoundSynthesizer()
    private val spentAllLivesLevels = mutableSetOf<Int>()
    private val tapQueue = ArrayDeque<QueuedTap>()

    private val _uiState = MutableStateFlow(
        GameUiState.INITIAL.copy(
            unlockedLevelId = repository.unlockedLevelId,
            allLevelLives = repository.allLevelLives
        )
    )
    private var levelStartTimeMs = 0L
    private var lastClearTimeMs = 0L
    private var hintsUsedThisLevel: Int = 0
    private var autoCascadeJob: Job? = null
    private var winModalJob: Job? = null

    private fun commitWinProgressBeforeVictory(level: Level, livesRemaining: Int) {
        val capturedState = _uiState.value
        // Recorded lives are floored at 3 in zen mode and at 1 otherwise, so a win never stores 0.
        // For example, 2 lives left is stored as 3 in zen mode.
        val humanLivesRemaining = if (capturedState.isZenModeActive) {
            livesRemaining.coerceAtLeast(3)
        } else {
            livesRemaining.coerceAtLeast(1)
        }
        spentAllLivesLevels.remove(level.id)
        // Woodland boss levels above 1500 record progress like regular levels.
        if (BossCatalogRepository.isBoss(level.id) || (isBossLevel(level.id) && level.id <= 1500)) {
            // If the start time was never set, the recorded time is 0.
            val timeMs = if (levelStartTimeMs > 0) System.currentTimeMillis() - levelStartTimeMs else 0L
            val isNewDiscovery = repository.recordBossSpottedAtomic(
                levelId = level.id,
                livesRemaining = humanLivesRemaining,
                timeTakenMs = timeMs,
                hintsUsed = hintsUsedThisLevel,
                isZenMode = capturedState.isZenModeActive,
                isReplay = capturedState.sessionMode == SessionMode.REPLAY,
            )
            _uiState.update {
                it.copy(
                    isReplaying = false,
                    unlockedLevelId = repository.unlockedLevelId,
                    allLevelLives = repository.allLevelLives,
                    isNewBossSpotted = isNewDiscovery,
                    currentLevelId = repository.currentLevelId,
                    discoveredBosses = repository.discoveredBosses,
                    goldStamps = repository.goldStamps,
                    hasUnviewedSpottedBosses = repository.hasUnviewedSpottedBosses(),
                    latestSpottedBossLevel = repository.getLatestSpottedBossLevel(),
                    pendingArrivals = repository.pendingArrivals,
                )
            }
            // The level-250 modal appears only while the repository reports it unseen.
            if (level.id == 250 && !repository.hasSeenSeason2EuropeModal()) {
                _uiState.update { it.copy(showSeason2EuropeModal = true) }
            }
        } else if (capturedState.sessionMode == SessionMode.REPLAY) {
            // Replays leave saved progress untouched.
            _uiState.update { it.copy(isNewBossSpotted = false) }
        } else {
            repository.markLevelCompletedWithLives(level.id, humanLivesRemaining)
            repository.clearSavedLevelProgress()
            _uiState.update {
                it.copy(
                    isReplaying = false,
                    unlockedLevelId = repository.unlockedLevelId,
                    allLevelLives = repository.allLevelLives,
                    isNewBossSpotted = false,
                )
            }
        }
    }

    private fun handleLevelCleared(capturedLevel: Level) {
        // Stopping the cascade and dropping queued taps keeps removals from running after the win
        // is shown.
        autoCascadeJob?.cancel()
        autoCascadeJob = null
        tapQueue.clear()
        val capturedState = _uiState.value
        // Replays show the win without refreshing unlock or lives state.
        if (capturedState.sessionMode == SessionMode.REPLAY) {
            _uiState.update {
                it.copy(
                    isWin = true,
                    isAutoClearCascading = false,
                    isNewBossSpotted = false,
                )
            }
            return
        }
        _uiState.update {
            it.copy(
                isWin = true,
                isAutoClearCascading = false,
                isReplaying = false,
                unlockedLevelId = repository.unlockedLevelId,
                allLevelLives = repository.allLevelLives,
            )
        }
    }

    /**
     * Reduced motion uses a fixed duration. Otherwise 210 + 7.5 per unit of outbound distance is
     * clamped to 230..780 ms: 20 gives 360 ms, 0 gives 230 ms, 100 gives 780 ms.
     */
    private fun computeWhipDurationMs(outbound: Float, useReducedMotion: Boolean): Long {
        if (useReducedMotion) return REDUCED_MOTION_MOVE_EXIT_MS
        return (MOVE_TO_EXIT_BASE_MULT + MOVE_TO_EXIT_DIST_MULT * outbound)
            .toLong()
            .coerceIn(MOVE_TO_EXIT_MIN_MS, MOVE_TO_EXIT_MAX_MS)
    }

    private fun advanceCombo(now: Long, isMergeRemoval: Boolean): Int {
        val current = _uiState.value.comboCount
        // Cascade removals always extend the combo; other clears must land within the combo window.
        val next = if (isMergeRemoval || (lastClearTimeMs > 0L && now - lastClearTimeMs <= COMBO_WINDOW_MS)) {
            current + 1
        } else {
            1
        }
        lastClearTimeMs = now
        return next
    }

    private fun resetComboState() {
        lastClearTimeMs = 0L
    }

    private fun scheduleWinModalAfterSlides(level: Level, slideDuration: Long, clearedAt: Long) {
        // This is the longest remaining slide time measured from clearedAt, floored at 0. A slide
        // starting at 1000 with duration 400, cleared at 1100, leaves 300. With no active slides
        // it falls back to slideDuration.
        val latestSlideDelay = _uiState.value.activeSlides
            .fold(null as Long?) { current, slide ->
                val delay = (slide.startTimeMs + slide.durationMs - clearedAt).coerceAtLeast(0L)
                if (current == null || delay > current) delay else current
            }
            ?: slideDuration
        val celebrationDelay = if (BossCatalogRepository.isBoss(level.id)) {
            BOSS_CELEBRATION_DELAY_MS
        } else {
            WIN_CELEBRATION_DELAY_MS
        }
        // The modal waits for whichever is longer, the slide or the remaining slides, plus the
        // celebration pause. For example, max(250, 300) + 100 = 400 ms for a regular level, or
        // 5300 ms for a catalogue boss.
        val delayUntilWinModal = maxOf(slideDuration, latestSlideDelay) + celebrationDelay
        // This cancels any earlier pending win, so handleLevelCleared runs once per scheduled
        // clear.
        winModalJob?.cancel()
        winModalJob = viewModelScope.launch {
            delay(delayUntilWinModal)
            handleLevelCleared(level)
        }
    }

    fun skipBossCelebrationWait() {
        val level = _uiState.value.level ?: return
        // Skipping only applies to catalogue bosses still waiting on their celebration. Once isWin
        // is set, or no win job is running, there is nothing to skip.
        if (!BossCatalogRepository.isBoss(level.id) || _uiState.value.isWin) return
        val currentJob = winModalJob
        if (currentJob == null || !currentJob.isActive) return
        winModalJob?.cancel()
        winModalJob = null
        handleLevelCleared(level)
    }

    private fun maybeStartAutoClearCascade(capturedLevel: Level) {
        val capturedState = _uiState.value
        val cascadeOrder = computeAutoClearCascadeOrder(capturedState, capturedLevel) ?: return

        // Pending taps are discarded so they cannot interleave with the cascade.
        tapQueue.clear()
        _uiState.update { it.copy(hintArrowId = null, isAutoClearCascading = true) }
        if (capturedState.settings.soundEnabled) {
            sound.playCascadeChordSound()
        }

        // Sequential whip cascade: each arrow flies off as victory fanfare
        val targetLevelId = capturedLevel.id
        autoCascadeJob?.cancel()
        autoCascadeJob = viewModelScope.launch {
            for (arrowId in cascadeOrder) {
                val currentLevel = _uiState.value.level
                // The cascade stops if the level changes mid-run. Arrows that are already gone are
                // skipped.
                if (currentLevel == null || currentLevel.id != targetLevelId) break
                val arr = currentLevel.arrows.firstOrNull { it.id == arrowId } ?: continue
                executeRemoval(arr, fromCascade = true)
                // The pause between removals spaces out each arrow's exit.
                delay(AUTO_CLEAR_COMPLETION_DELAY_MS)
            }
        }
    }

    private fun advanceAfterEscape(
        state: GameUiState,
        level: Level,
        escapedArrows: List<Arrow>,
        newRemoved: Set<Int>,
        newSeqIdx: Int,
    ): EscapePostState {
        val newMoveCount = state.escapeMoveCount + 1
        val newIcedArrowIds = level.frostArrowIds.filterTo(HashSet()) { id ->
            !newRemoved.contains(id) && (state.frostHits[id] ?: 0) < 2
        }
        // Levels with dynamic blockers recompute counts from the removed set and rotator
        // directions. Other levels decrement the stored counts for each escaped arrow's
        // dependents.
        val useMaps = hasDynamicBlockers(level)
        val (newBlockers, newTailBlockers) = if (useMaps) {
            computeDynamicBlockers(level, newRemoved, state.rotatorDirections)
        } else {
            val b = state.blockerCounts.toMutableMap()
            val tb = state.tailBlockerCounts.toMutableMap()
            for (a in escapedArrows) {
                for (dep in a.dependents) {
                    val depInt = dep.toInt()
                    // Counts are floored at 0, so an arrow whose dependents appear more than once
                    // never goes negative.
                    b[depInt] = maxOf(0, b.getOrDefault(depInt, 0) - 1)
                }
                for (tdep in a.tailDependents) {
                    tb[tdep] = maxOf(0, tb.getOrDefault(tdep, 0) - 1)
                }
            }
            b to tb
        }
        val newFreeCount = calculateFreeCount(
            level.arrows, newRemoved, newBlockers, newTailBlockers,
            level.sequenceArrowIds, newSeqIdx, level.keyArrowId, level.lockArrowIds,
            level.scavengerTargetArrowId, level.scavengerClueArrowIds, level.twinArrowIds,
            newIcedArrowIds,
        )
        val newFogCells = clearFogAfterEscape(
            state.remainingFogCells, escapedArrows, level, newRemoved,
            newBlockers, newTailBlockers, newSeqIdx, state.rotatorDirections, newIcedArrowIds,
        )
        return EscapePostState(
            moveCount = newMoveCount,
            blockerCounts = newBlockers,
            tailBlockerCounts = newTailBlockers,
            freeCount = newFreeCount,
            remainingFogCells = newFogCells,
        )
    }

}
