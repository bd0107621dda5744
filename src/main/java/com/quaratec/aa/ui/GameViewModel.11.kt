package com.quaratec.aa.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.quaratec.aa.audio.SoundSynthesizer
import com.quaratec.aa.model.Arrow
import com.quaratec.aa.model.Cell
import com.quaratec.aa.model.Level
import com.quaratec.aa.model.RayStepKind
import com.quaratec.aa.model.computeBlockedRayTraceTracks
import com.quaratec.aa.ui.components.ActiveBlockerPulse
import com.quaratec.aa.ui.components.ActiveNudgeAnimation
import com.quaratec.aa.ui.components.ActiveRayTraceAnimation
import com.quaratec.aa.ui.components.LifeLostEvent
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class GameViewModel(application: Application) : AndroidViewModel(application) {

    private val sound = SoundSynthesizer(application)

    private val _uiState = MutableStateFlow(GameUiState())

    private var gameOverFallbackJob: Job? = null

    private var lifeLostEventCounter = 0L

    // Duplicate tap debounce tracking
    private var lastBlockedArrowId: Int? = null
    private var lastBlockedTimeMs: Long = 0L

    private fun executeBlockedTap(arrow: Arrow) {
        val now = System.currentTimeMillis()

        // Double-tap double-charge guard
        val isDoubleTapDebounce = (lastBlockedArrowId == arrow.id) && (now - lastBlockedTimeMs < 400L)
        // The time is recorded even for a debounced tap, so the 400 ms window slides. Taps on one
        // arrow at 0, 300 and 600 ms charge only the first, because each gap is under 400 ms.
        lastBlockedArrowId = arrow.id
        lastBlockedTimeMs = now

        val state = _uiState.value
        val level = state.level ?: return

        // 1. Add ActiveNudgeAnimation
        val nudge = ActiveNudgeAnimation(
            id = arrow.id,
            dir = arrow.dir,
            startTimeMs = now
        )

        // 2. Resolve the blocker cell first so we can both nudge it and
        //    check it against the remaining fog cells.
        val headBlockerCell = findFirstBlockerCellAlongRay(arrow, level)
        val tailBlockerCell =
            if (arrow.isTwoWay) findFirstBlockerCellAlongRay(arrow, level, true) else null

        // A missing entry counts as 0, so an arrow with no recorded blockers never takes the mist
        // path.
        val headBlockerCount = state.blockerCounts[arrow.id] ?: 0
        val tailBlockerCount = state.tailBlockerCounts[arrow.id] ?: 0
        val headHidden = headBlockerCount > 0 &&
            headBlockerCell != null && headBlockerCell in state.remainingFogCells
        val tailHidden = tailBlockerCount > 0 &&
            tailBlockerCell != null && tailBlockerCell in state.remainingFogCells

        // If either blocker sits in a fog cell that is still present, only the nudge and the mist
        // cue are shown. No life is taken, no pulse or trace is added, and nothing is saved.
        if (headHidden || tailHidden) {
            // The non-null assertion holds because headHidden is true only when headBlockerCell is
            // non-null.
            val hiddenCell = if (headHidden) headBlockerCell!! else tailBlockerCell!!
            showMistBlockedCue(hiddenCell, now, listOf(nudge))
            return
        }

        val pulses = mutableListOf<ActiveBlockerPulse>()
        val traces = mutableListOf<ActiveRayTraceAnimation>()

        // 3. Find first blocking arrow (head path)
        val firstBlockerId = findFirstBlockerAlongRay(arrow, level)
        if (firstBlockerId != null) {
            pulses.add(ActiveBlockerPulse(firstBlockerId, now, 450L, headBlockerCell))
        }

        // 4. Find first blocking arrow (tail path) for two-way arrows
        if (arrow.isTwoWay) {
            val tailBlockerId = findFirstBlockerAlongRay(arrow, level, true)
            if (tailBlockerId != null) {
                pulses.add(ActiveBlockerPulse(tailBlockerId, now, 450L, tailBlockerCell))
            }
        }

        // 5. Ray trace animation, only on levels with specials
        if (level.specials.isNotEmpty()) {
            // The trace is built from the head blocker cell only, even for two-way arrows.
            val blockedTracks = computeBlockedRayTraceTracks(
                arrow = arrow,
                mask = level.mask,
                specials = level.specials,
                blockerCell = headBlockerCell,
                isGuest = false,
                rotatorDirs = state.rotatorDirections
            )
            traces.add(ActiveRayTraceAnimation(arrow.id, blockedTracks, now))
        }

        // 6. Deduct up to 1 life (unless double-tap debounced)
        val prevLives = state.lives
        val newLives = computePenaltyLives(prevLives, isDoubleTapDebounce)
        val (newLossCount, isLevelCountedAsLoss) = recordLifeLoss(level.id, prevLives, newLives, state.livesLostOnCurrentLevel)

        if (state.settings.hapticsEnabled) sound.playRejectionHaptic()
        if (state.settings.soundEnabled) sound.playErrorSound()

        val lifeLostEvent = createLifeLostEventIfPenalty(prevLives, newLives, isDoubleTapDebounce)

        resetComboState()

        // The new nudge, pulses and traces are appended to those already active rather than
        // replacing them.
        _uiState.update {
            it.copy(
                activeLifeLostEvent = lifeLostEvent ?: it.activeLifeLostEvent,
                activeNudges = it.activeNudges + nudge,
                activeBlockerPulses = it.activeBlockerPulses + pulses,
                activeRayTraces = it.activeRayTraces + traces,
                lives = newLives,
                comboCount = 0,
                livesLostOnCurrentLevel = newLossCount,
                isProgressionFallback = isLevelCountedAsLoss
            )
        }
        // Progress is saved after the update so it holds the reduced lives and loss count.
        saveProgress()
        scheduleGameOverFallbackIfNeeded(lifeLostEvent)
    }

    private fun createLifeLostEventIfPenalty(prevLives: Int, newLives: Int, isDoubleTapDebounce: Boolean): LifeLostEvent? {
        // No event is made for a debounced tap or when lives did not drop, so the id counter
        // advances only on a real loss.
        if (isDoubleTapDebounce || newLives >= prevLives) return null
        
        lifeLostEventCounter++
        return LifeLostEvent(
            id = lifeLostEventCounter,
            previousLives = prevLives,
            newLives = newLives
        )
    }

    private fun scheduleGameOverFallbackIfNeeded(lifeLostEvent: LifeLostEvent?) {
        if (lifeLostEvent == null) return
        
        // The fallback ends the event after the animation plus 1.5 s, in case the UI never reports
        // completion. Starting a new one cancels the earlier job.
        val delayMs = lifeLostEvent.totalAnimationDurationMs + 1500L // 1.5s timeout fallback margin
        gameOverFallbackJob?.cancel()
        gameOverFallbackJob = viewModelScope.launch {
            delay(delayMs)
            _uiState.update {
                // Only the event this job was started for is ended. If a newer event has replaced
                // it, the state is left unchanged.
                if (it.activeLifeLostEvent?.id == lifeLostEvent.id) {
                    val completedEvent = it.activeLifeLostEvent
                    
                    // A chapter's death count rises once per game-over event outside zen mode.
                    // Levels with no chapter theme leave the counts unchanged.
                    val newChapterCounts = if (!it.isZenModeActive && completedEvent?.shouldTriggerGameOver == true && it.level != null) {
                        val theme = com.quaratec.aa.data.Chapters.findByLevelId(it.level.id)?.theme
                        if (theme != null) {
                            it.chapterDeathCounts + (theme to ((it.chapterDeathCounts[theme] ?: 0) + 1))
                        } else {
                            it.chapterDeathCounts
                        }
                    } else {
                        it.chapterDeathCounts
                    }
                    
                    it.copy(
                        activeLifeLostEvent = null,
                        isGameOver = if (!it.isZenModeActive && completedEvent?.shouldTriggerGameOver == true) true else it.isGameOver,
                        chapterDeathCounts = newChapterCounts
                    )
                } else it
            }
        }
    }

    fun completeLifeLostEvent(eventId: Long) {
        gameOverFallbackJob?.cancel()
        gameOverFallbackJob = null

        _uiState.update {
            it.copy(
                activeLifeLostEvent = if (it.activeLifeLostEvent?.id == eventId) null else it.activeLifeLostEvent,
                isGameOver = if (!it.isZenModeActive && it.lives <= 0 && !it.isWin) true else it.isGameOver
            )
        }
    }

    /**
     * Returns the occupant id of the first NORMAL step held by another arrow that has not been
     * removed. Steps of any other kind are skipped.
     */
    private fun findFirstBlockerAlongRay(arrow: Arrow, level: Level, fromTail: Boolean = false): Int? {
        val state = _uiState.value
        val headRay = arrow.computeRay(level.mask, level.specials, fromTail = fromTail, rotatorDirs = state.rotatorDirections)
        return headRay.steps.firstOrNull { step ->
            step.kind == RayStepKind.NORMAL &&
            (level.occupancy[step.cell]?.let { it != arrow.id && it !in state.removedArrowIds } == true)
        }?.let { level.occupancy[it.cell] }
    }

    /**
     * Unlike findFirstBlockerAlongRay, a BLOCK step ends the search and its cell is returned even
     * though no arrow is there.
     */
    private fun findFirstBlockerCellAlongRay(arrow: Arrow, level: Level, fromTail: Boolean = false): Cell? {
        val state = _uiState.value
        val headRay = arrow.computeRay(level.mask, level.specials, fromTail = fromTail, rotatorDirs = state.rotatorDirections)
        for (step in headRay.steps) {
            when (step.kind) {
                RayStepKind.NORMAL -> {
                    val occupantId = level.occupancy[step.cell]
                    if (occupantId != null && occupantId != arrow.id && occupantId !in state.removedArrowIds) {
                        return step.cell
                    }
                }
                RayStepKind.BLOCK -> return step.cell
                else -> continue
            }
        }
        return null
    }
}
