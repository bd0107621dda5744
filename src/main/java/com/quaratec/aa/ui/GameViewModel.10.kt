package com.quaratec.aa.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.quaratec.aa.model.Arrow
import com.quaratec.aa.model.Cell
import com.quaratec.aa.model.computeBlockedRayTraceTracks
import com.quaratec.aa.ui.components.ActiveBlockerPulse
import com.quaratec.aa.ui.components.ActiveNudgeAnimation
import com.quaratec.aa.ui.components.ActiveRayTraceAnimation
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

// Handlers for taps that are blocked, locked, disabled or inactive: they apply the
// life loss, show the matching cues and nudges, and push the new state to the flow.
class GameViewModel(app: Application) : AndroidViewModel(app) {

    private val _uiState = kotlinx.coroutines.flow.MutableStateFlow<GameUiState>(GameUiState())



    private val sound = com.quaratec.aa.audio.SoundSynthesizer()


    private var lastBlockedTimeMs = 0L
    /**
     * Shared by all four tap handlers, so a repeat on the same arrow debounces even when the tap
     * goes through a different handler. Null at start, so the first rejected tap never counts as a
     * repeat.
     */
    private var lastBlockedArrowId: Int? = null

    /**
     * Feedback for a tap on a blocked twin arrow: nudges, blocker pulses and ray traces,
     * rejection haptics / error sound and the life penalty.
     * A repeat tap on the same arrow within 400ms is passed on as a double-tap debounce.
     */
    private fun executeBlockedTwinTap(tappedArrow: Arrow, partnerArrow: Arrow?, arrowClear: Boolean, partnerClear: Boolean) {
        val now = System.currentTimeMillis()
        val lastId = lastBlockedArrowId
        // Debounce applies only when the same arrow id is tapped again under 400ms later. The id
        // and time are stored before any early return, so the mist and null-level paths also count
        // as the earlier tap.
        val isDoubleTapDebounce = lastId == tappedArrow.id && (now - lastBlockedTimeMs) < 400L
        lastBlockedArrowId = tappedArrow.id
        lastBlockedTimeMs = now

        val state = _uiState.value
        // With no level loaded, this handler does nothing: no life loss, no sound and no state
        // change.
        val level = state.level ?: return

        // Create nudge animations for both arrows so user sees which one is blocked
        val nudges = mutableListOf<ActiveNudgeAnimation>()
        val blockerPulses = mutableListOf<ActiveBlockerPulse>()
        val rayTraces = mutableListOf<ActiveRayTraceAnimation>()

        // Always nudge the tapped arrow (the one the user actually pressed)
        nudges.add(
            ActiveNudgeAnimation(
                arrowId = tappedArrow.id,
                dir = tappedArrow.dir,
                startTimeMs = now
            )
        )

        // Nudge the partner as well when it is blocked
        if (!partnerClear && partnerArrow != null) {
            nudges.add(
                ActiveNudgeAnimation(
                    arrowId = partnerArrow.id,
                    dir = partnerArrow.dir,
                    startTimeMs = now
                )
            )
        }

        // Find actual blocker cells (head and tail rays) and pulse them
        val blockedArrows = listOfNotNull(
            if (!arrowClear) tappedArrow else null,
            if (!partnerClear) partnerArrow else null
        )
        // Fog blockers stay hidden: if a blocked ray ends in a fogged cell,
        // only a soft mist cue is shown for that cell.
        for (arrow in blockedArrows) {
            val headBlockerCell = findFirstBlockerCellAlongRay(arrow, level, fromTail = false)
            // This fog pass runs before any pulses are built and returns from the whole handler. A
            // blocker inside a fogged cell therefore costs no life and shows no pulses or ray
            // traces, including for the other twin.
            if (headBlockerCell != null && state.remainingFogCells.contains(headBlockerCell)) {
                showMistBlockedCue(headBlockerCell, now, nudges)
                // Only the nudges already collected go with the mist cue. Nothing else from this
                // tap is pushed to the state.
                return
            }
            if (arrow.isTwoWay) {
                val tailBlockerCell = findFirstBlockerCellAlongRay(arrow, level, fromTail = true)
                if (tailBlockerCell != null && state.remainingFogCells.contains(tailBlockerCell)) {
                    showMistBlockedCue(tailBlockerCell, now, nudges)
                    return
                }
            }
        }

        for (arrow in blockedArrows) {
            // Find which specific arrow is blocking the HEAD ray
            val headBlockerId = findFirstBlockerAlongRay(arrow, level, fromTail = false)
            // The blocker id and its cell are looked up separately, so the pulse may carry a null
            // cell.
            val headBlockerCell = findFirstBlockerCellAlongRay(arrow, level, fromTail = false)
            if (headBlockerId != null) {
                blockerPulses.add(
                    ActiveBlockerPulse(
                        arrowId = headBlockerId,
                        startTimeMs = now,
                        durationMs = 450L,
                        blockedCell = headBlockerCell
                    )
                )
            }
            // For two-way arrows, also check the TAIL ray
            if (arrow.isTwoWay) {
                val tailBlockerId = findFirstBlockerAlongRay(arrow, level, fromTail = true)
                val tailBlockerCell = findFirstBlockerCellAlongRay(arrow, level, fromTail = true)
                if (tailBlockerId != null) {
                    blockerPulses.add(
                        ActiveBlockerPulse(
                            arrowId = tailBlockerId,
                            startTimeMs = now,
                            durationMs = 450L,
                            blockedCell = tailBlockerCell
                        )
                    )
                }
            }

            // Create rejection ray-trace so user sees the actual ray path
            if (level.specials.isNotEmpty()) {
                // The ray trace covers only the head ray, even for two-way arrows. It is built
                // only when the level has specials.
                val tracks = computeBlockedRayTraceTracks(
                    from = arrow,
                    mask = level.mask,
                    specials = level.specials,
                    blockerCell = headBlockerCell,
                    fromTail = false,
                    rotatorDirections = state.rotatorDirections
                )
                rayTraces.add(
                    ActiveRayTraceAnimation(
                        arrowId = arrow.id,
                        tracks = tracks,
                        startTimeMs = now
                    )
                )
            }
        }

        // Use extracted helpers for life calculation, recording, and event creation
        val previousLives = state.lives
        // A life is still charged when both twins are clear and no pulses were added.
        val newLives = computePenaltyLives(previousLives, isDoubleTapDebounce)
        val (newLivesLost, isGameOver) = recordLifeLoss(
            levelId = level.id,
            previousLives = previousLives,
            newLives = newLives,
            currentLivesLost = state.livesLostOnCurrentLevel
        )

        if (state.settings.hapticsEnabled) {
            sound.playRejectionHaptic()
        }
        if (state.settings.soundEnabled) {
            sound.playErrorSound()
        }

        // Create life-lost event using extracted helper
        val lifeLostEvent = createLifeLostEventIfPenalty(
            previousLives = previousLives,
            newLives = newLives,
            isDoubleTapDebounce = isDoubleTapDebounce
        )

        // The combo count is also zeroed in the state below, so the counter and the UI match.
        resetComboState()

        // Lives and the lost count come from the snapshot read at the start. The animation lists
        // are appended to the current value, so animations already running are kept.
        _uiState.update { current ->
            current.copy(
                lives = newLives,
                activeLifeLostEvent = lifeLostEvent ?: current.activeLifeLostEvent,
                activeNudges = current.activeNudges + nudges,
                activeBlockerPulses = current.activeBlockerPulses + blockerPulses,
                activeRayTraces = current.activeRayTraces + rayTraces,
                comboCount = 0,
                livesLostOnCurrentLevel = newLivesLost,
                isGameOver = isGameOver
            )
        }
        // Runs after the update so the saved progress already has the new lives and game-over
        // flag.
        saveProgress()

        // Called even when no event was created, with null passed in.
        scheduleGameOverFallbackIfNeeded(lifeLostEvent)
    }

    /**
     * Holds only the newest clear timer, so a fresh cue restarts the 1.8s window.
     */
    private var mistCueClearJob: kotlinx.coroutines.Job? = null

    /**
     * Fog feedback changes no lives and does not save progress. It only shows the cue, resets the
     * combo and nudges the arrows.
     */
    private fun showMistBlockedCue(hiddenCell: Cell, now: Long, nudges: List<ActiveNudgeAnimation>) {
        val state = _uiState.value
        if (state.settings.hapticsEnabled) {
            sound.playSoftMistHaptic()
        }
        if (state.settings.soundEnabled) {
            sound.playFogMistSound()
        }

        val cue = MistBlockedCue(
            hiddenCell = hiddenCell,
            message = "Something's in the mist",
            timestampMs = now
        )

        resetComboState()
        _uiState.update { current ->
            current.copy(
                activeNudges = current.activeNudges + nudges,
                mistBlockedCue = cue,
                comboCount = 0
            )
        }

        // Cancels the previous timer so an older cue's timer cannot fire against the new cue.
        mistCueClearJob?.cancel()
        // Clear the cue after a while unless a newer one has replaced it
        mistCueClearJob = viewModelScope.launch {
            kotlinx.coroutines.delay(1_800)
            // The timestamp works as the cue's identity. A newer cue with a different time is left
            // in place even if this timer runs.
            _uiState.update { current ->
                if (current.mistBlockedCue?.timestampMs == now) current.copy(mistBlockedCue = null)
                else current
            }
        }
    }

    /**
     * Feedback for taps on locked arrows: error haptics + sound and the life penalty.
     * Shows a nudge on the locked arrow and a pulse on the key.
     * A repeat tap on the same arrow within 400ms is passed on as a double-tap debounce.
     */
    private fun executeLockedKeyLockTap(lockArrow: Arrow, keyArrowId: Int?) {
        val now = System.currentTimeMillis()
        val lastId = lastBlockedArrowId
        val isDoubleTapDebounce = lastId == lockArrow.id && (now - lastBlockedTimeMs) < 400L
        lastBlockedArrowId = lockArrow.id
        lastBlockedTimeMs = now

        val state = _uiState.value
        val level = state.level

        // Use extracted helper for life calculation and recording
        val levelId = level?.id ?: 1
        val previousLives = state.lives
        val newLives = computePenaltyLives(previousLives, isDoubleTapDebounce)
        val (newLivesLost, isGameOver) = recordLifeLoss(
            levelId = levelId,
            previousLives = previousLives,
            newLives = newLives,
            currentLivesLost = state.livesLostOnCurrentLevel
        )

        val newNudge = ActiveNudgeAnimation(
            arrowId = lockArrow.id,
            dir = lockArrow.dir,
            startTimeMs = now
        )

        // Replaces any existing key pulse. A null key id clears the previous pulse.
        val newKeyPulse = if (keyArrowId != null) {
            com.quaratec.aa.ui.components.ActiveSequencePulse(
                arrowId = keyArrowId,
                startTimeMs = now,
                durationMs = 600L
            )
        } else null

        if (state.settings.hapticsEnabled) {
            sound.playRejectionHaptic()
        }
        if (state.settings.soundEnabled) {
            sound.playErrorSound()
        }

        // Create life-lost event using extracted helper
        val lifeLostEvent = createLifeLostEventIfPenalty(
            previousLives = previousLives,
            newLives = newLives,
            isDoubleTapDebounce = isDoubleTapDebounce
        )

        resetComboState()

        _uiState.update { current ->
            current.copy(
                lives = newLives,
                activeLifeLostEvent = lifeLostEvent ?: current.activeLifeLostEvent,
                activeNudges = current.activeNudges + newNudge,
                activeKeyPulse = newKeyPulse,
                comboCount = 0,
                livesLostOnCurrentLevel = newLivesLost,
                isGameOver = isGameOver
            )
        }
        saveProgress()
        // The life-lost event may be null here when the tap was debounced or no life was lost.
        scheduleGameOverFallbackIfNeeded(lifeLostEvent)
    }

    /**
     * Feedback for taps on scavenger targets that are still disabled:
     * error haptics + sound and the life penalty.
     * Shows a nudge on the target and pulses on the remaining clue arrows.
     * A repeat tap on the same arrow within 400ms is passed on as a double-tap debounce.
     */
    private fun executeDisabledScavengerTargetTap(targetArrow: Arrow, remainingClueIds: List<Int>) {
        val now = System.currentTimeMillis()
        val lastId = lastBlockedArrowId
        val isDoubleTapDebounce = lastId == targetArrow.id && (now - lastBlockedTimeMs) < 400L
        lastBlockedArrowId = targetArrow.id
        lastBlockedTimeMs = now

        val state = _uiState.value
        val level = state.level

        // Use extracted helper for life calculation and recording
        val levelId = level?.id ?: 1
        val previousLives = state.lives
        val newLives = computePenaltyLives(previousLives, isDoubleTapDebounce)
        val (newLivesLost, isGameOver) = recordLifeLoss(
            levelId = levelId,
            previousLives = previousLives,
            newLives = newLives,
            currentLivesLost = state.livesLostOnCurrentLevel
        )

        val newNudge = ActiveNudgeAnimation(
            arrowId = targetArrow.id,
            dir = targetArrow.dir,
            startTimeMs = now
        )

        // Pulse all remaining clue arrows so user knows exactly where to look
        val newSequencePulses = remainingClueIds.map { clueId ->
            com.quaratec.aa.ui.components.ActiveSequencePulse(
                arrowId = clueId,
                startTimeMs = now,
                durationMs = 600L
            )
        }

        if (state.settings.hapticsEnabled) {
            sound.playRejectionHaptic()
        }
        if (state.settings.soundEnabled) {
            sound.playErrorSound()
        }

        // Create life-lost event using extracted helper
        val lifeLostEvent = createLifeLostEventIfPenalty(
            previousLives = previousLives,
            newLives = newLives,
            isDoubleTapDebounce = isDoubleTapDebounce
        )

        resetComboState()

        _uiState.update { current ->
            current.copy(
                lives = newLives,
                activeLifeLostEvent = lifeLostEvent ?: current.activeLifeLostEvent,
                activeNudges = current.activeNudges + newNudge,
                activeSequencePulses = newSequencePulses,
                comboCount = 0,
                livesLostOnCurrentLevel = newLivesLost,
                isGameOver = isGameOver
            )
        }
        saveProgress()
        scheduleGameOverFallbackIfNeeded(lifeLostEvent)
    }

    /**
     * Feedback for taps on inactive sequence arrows: error haptics + sound and the life penalty.
     * Shows a nudge on the inactive arrow and a pulse on the next correct arrow.
     * A repeat tap on the same arrow within 400ms is passed on as a double-tap debounce.
     */
    private fun executeInactiveSequenceTap(arrow: Arrow, correctArrowId: Int?) {
        val now = System.currentTimeMillis()
        val lastId = lastBlockedArrowId
        val isDoubleTapDebounce = lastId == arrow.id && (now - lastBlockedTimeMs) < 400L
        lastBlockedArrowId = arrow.id
        lastBlockedTimeMs = now

        val state = _uiState.value
        val level = state.level

        // Use extracted helper for life calculation and recording
        val levelId = level?.id ?: 1
        val previousLives = state.lives
        val newLives = computePenaltyLives(previousLives, isDoubleTapDebounce)
        val (newLivesLost, isGameOver) = recordLifeLoss(
            levelId = levelId,
            previousLives = previousLives,
            newLives = newLives,
            currentLivesLost = state.livesLostOnCurrentLevel
        )

        val newNudge = ActiveNudgeAnimation(
            arrowId = arrow.id,
            dir = arrow.dir,
            startTimeMs = now
        )

        // Shorter at 500ms than the 600ms key and clue pulses. A null id clears the earlier single
        // pulse.
        val newSequencePulse = if (correctArrowId != null) {
            com.quaratec.aa.ui.components.ActiveSequencePulse(
                arrowId = correctArrowId,
                startTimeMs = now,
                durationMs = 500L
            )
        } else null

        if (state.settings.hapticsEnabled) {
            sound.playRejectionHaptic()
        }
        if (state.settings.soundEnabled) {
            sound.playErrorSound()
        }

        // Create life-lost event using extracted helper
        val lifeLostEvent = createLifeLostEventIfPenalty(
            previousLives = previousLives,
            newLives = newLives,
            isDoubleTapDebounce = isDoubleTapDebounce
        )

        resetComboState()

        _uiState.update { current ->
            current.copy(
                lives = newLives,
                activeLifeLostEvent = lifeLostEvent ?: current.activeLifeLostEvent,
                activeNudges = current.activeNudges + newNudge,
                activeSequencePulse = newSequencePulse,
                comboCount = 0,
                livesLostOnCurrentLevel = newLivesLost,
                isGameOver = isGameOver
            )
        }
        saveProgress()
        scheduleGameOverFallbackIfNeeded(lifeLostEvent)
    }

}
