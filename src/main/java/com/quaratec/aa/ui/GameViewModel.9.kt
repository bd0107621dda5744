package com.quaratec.aa.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.quaratec.aa.audio.SoundSynthesizer
import com.quaratec.aa.model.Arrow
import com.quaratec.aa.model.SessionMode
import com.quaratec.aa.model.computeSlideTrajectory
import com.quaratec.aa.ui.components.ActiveSequencePulse
import com.quaratec.aa.ui.components.ActiveSlideAnimation
import com.quaratec.aa.ui.soundtrack.isSystemReduceMotionEnabled
import com.quaratec.aa.ui.theme.keyOrange
import com.quaratec.aa.ui.theme.lifeArrowPink
import com.quaratec.aa.ui.theme.scavengerTeal
import com.quaratec.aa.ui.theme.sequenceGreen
import com.quaratec.aa.ui.theme.terracottaSelection
import com.quaratec.aa.ui.theme.twinPurple
import com.quaratec.aa.ui.theme.twoHeadedYellow
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

// ── ViewModel ─────────────────────────────────────────────────────────────────

class GameViewModel(
    application: Application,
    private val sound: SoundSynthesizer = SoundSynthesizer.shared,
) : AndroidViewModel(application) {

    private val _uiState = MutableStateFlow(GameUiState())

    /**
     * Level ids stay in this set for the life of the ViewModel, so any later life loss on a listed
     * level reports all lives spent, even if lives remain.
     */
    private val spentAllLivesLevels = mutableSetOf<Int>()

    // ── Arrow removal ─────────────────────────────────────────────────────────

    /**
     * Removes a single escaped arrow: advances the combo and green sequence, plays feedback,
     * starts its slide animation and pulses the next sequence / lock / scavenger target.
     */
    internal fun executeRemoval(arrow: Arrow, fromCascade: Boolean) {
        val state = _uiState.value
        val level = state.level ?: return
        // Only the arrow at the current index advances the green sequence. An index equal to the
        // list size means the sequence is complete, and no arrow matches after that.
        val isGreenSequence = level.sequenceArrowIds.isNotEmpty() &&
            state.currentSequenceIndex < level.sequenceArrowIds.size &&
            arrow.id == level.sequenceArrowIds[state.currentSequenceIndex]
        val newSeqIdx = if (isGreenSequence) state.currentSequenceIndex + 1 else state.currentSequenceIndex
        // One timestamp is shared by the slide start, the pulses and the unlock times, so they
        // line up exactly.
        val now = System.currentTimeMillis()
        val newRemoved = state.removedArrowIds + arrow.id
        val nextCombo = advanceCombo(now, fromCascade)
        val post = advanceAfterEscape(state, level, listOf(arrow), newRemoved, newSeqIdx)

        val isLifeArrow = arrow.id == level.lifeArrowId
        // A life arrow restores one life, capped at 10.
        val newLives = if (isLifeArrow) minOf(10, state.lives + 1) else state.lives

        if (state.settings.hapticsEnabled) {
            sound.playComboMicroHaptic(nextCombo)
        }
        if (state.settings.soundEnabled) {
            if (isLifeArrow) {
                sound.playLifeRestoredSound()
            } else {
                sound.playComboClearSound(nextCombo)
            }
        }

        val trajectory = computeSlideTrajectory(arrow, level.mask, level.specials, false, state.rotatorDirections)
        val extCells = trajectory.totalDistance
        val durationMs = computeWhipDurationMs(
            extCells,
            isSystemReduceMotionEnabled(getApplication<Application>())
        )

        val isKey = arrow.id == level.keyArrowId
        val isScavengerClue = level.scavengerClueArrowIds.contains(arrow.id)
        val twinIds = level.twinArrowIds
        val isTwin = twinIds != null && (arrow.id == twinIds.first || arrow.id == twinIds.second)
        val isTwoHeaded = arrow.isTwoWay

        // An arrow can have several roles, and the first match sets its colour: life, two-headed,
        // twin, sequence, key, clue, then the default.
        val slideColor = when {
            isLifeArrow -> lifeArrowPink
            isTwoHeaded -> twoHeadedYellow
            isTwin -> twinPurple
            isGreenSequence -> sequenceGreen
            isKey -> keyOrange
            isScavengerClue -> scavengerTeal
            else -> terracottaSelection
        }

        val slide = ActiveSlideAnimation(
            arrow,
            now,
            durationMs,
            extCells,
            slideColor,
            trajectory.tracks,
            trajectory.portalEvents,
            trajectory.mirrorEvents,
            trajectory.prismEvents,
            trajectory.prismSplitTracks,
            trajectory.stumpEvents,
        )

        // The next green arrow pulses only while the sequence has arrows left. Removing the last
        // one gives no pulse.
        val nextGreenPulse = if (isGreenSequence && newSeqIdx < level.sequenceArrowIds.size) {
            ActiveSequencePulse(level.sequenceArrowIds[newSeqIdx], now, 450L)
        } else {
            null
        }

        // Removing the key pulses the first lock that is still on the board.
        val unlockPulse = if (isKey && level.lockArrowIds.isNotEmpty()) {
            // This picks the first lock in list order that is still on the board. If every lock is
            // already gone, there is no pulse.
            level.lockArrowIds.firstOrNull { it !in newRemoved }?.let { ActiveSequencePulse(it, now, 600L) }
        } else {
            null
        }

        // This is true only when this arrow is a clue and no clue remains, so the target pulse
        // fires on the removal that clears the last clue.
        val isAllCluesNowRemoved = isScavengerClue &&
            level.scavengerClueArrowIds.all { it == arrow.id || it in newRemoved }

        val targetUnlockPulse = if (isAllCluesNowRemoved) {
            level.scavengerTargetArrowId?.let { ActiveSequencePulse(it, now, 600L) }
        } else {
            null
        }

        // A win is detected by comparing counts, so the removed ids must not hold duplicates or
        // ids that are not in the level.
        val isAllRemoved = newRemoved.size == level.arrows.size
        // The hint is cleared only if it pointed at this arrow. A hint on another arrow is kept.
        val newHintedArrowId = if (state.hintedArrowId == arrow.id) null else state.hintedArrowId
        val newGuidedRamId = if (state.guidedRamArrowId == arrow.id) null else state.guidedRamArrowId

        // At most one pulse is shown. The next green arrow wins over a lock pulse, which wins over
        // the scavenger target.
        _uiState.update { current ->
            current.copy(
                removedArrowIds = newRemoved,
                blockerCounts = post.blockerCounts,
                tailBlockerCounts = post.tailBlockerCounts,
                freeCount = post.freeCount,
                lives = newLives,
                activeSlides = current.activeSlides + slide,
                hintedArrowId = newHintedArrowId,
                activeHintState = null,
                currentSequenceIndex = newSeqIdx,
                greenArrowTurnTimeMs = if (isGreenSequence) now else current.greenArrowTurnTimeMs,
                keyUnlockTimeMs = if (isKey) now else current.keyUnlockTimeMs,
                scavengerUnlockTimeMs = if (isAllCluesNowRemoved) now else current.scavengerUnlockTimeMs,
                activeSequencePulse = nextGreenPulse ?: unlockPulse ?: targetUnlockPulse,
                easyAssistPrompt = null,
                assistGlyphBadges = emptyList(),
                guidedRamArrowId = newGuidedRamId,
                escapeMoveCount = post.escapeMoveCount,
                remainingFogCells = post.remainingFogCells,
                comboCount = nextCombo,
            )
        }

        // Drop the slide once its animation has run.
        viewModelScope.launch {
            // All slides for this arrow id are dropped here, not just the one started above.
            delay(durationMs)
            _uiState.update { current ->
                current.copy(activeSlides = current.activeSlides.filterNot { it.arrow.id == arrow.id })
            }
        }

        // Win progress is committed before the modal is scheduled, so it is stored even if the
        // modal never shows.
        if (isAllRemoved) {
            commitWinProgressBeforeVictory(level, newLives)
            scheduleWinModalAfterSlides(level, durationMs, now)
        } else {
            saveProgress()
            // Only a removal the player made starts an auto-clear cascade. Removals made by the
            // cascade itself pass true here, so cascades never nest.
            if (!fromCascade) {
                maybeStartAutoClearCascade(level)
            }
        }
    }

    /** Removes both twins of a pair at once; the sequence index and lives stay as they are. */
    internal fun executeTwinRemoval(arrow1: Arrow, arrow2: Arrow, fromCascade: Boolean = false) {
        val state = _uiState.value
        val level = state.level ?: return
        val now = System.currentTimeMillis()
        val newRemoved = state.removedArrowIds + arrow1.id + arrow2.id
        val nextCombo = advanceCombo(now, fromCascade)
        val post = advanceAfterEscape(state, level, listOf(arrow1, arrow2), newRemoved, state.currentSequenceIndex)

        if (state.settings.hapticsEnabled) {
            sound.playComboMicroHaptic(nextCombo)
        }
        if (state.settings.soundEnabled) {
            sound.playComboClearSound(nextCombo)
        }

        val trajectory1 = computeSlideTrajectory(arrow1, level.mask, level.specials, false, state.rotatorDirections)
        val durationMs1 = computeWhipDurationMs(
            trajectory1.totalDistance,
            isSystemReduceMotionEnabled(getApplication<Application>())
        )
        val trajectory2 = computeSlideTrajectory(arrow2, level.mask, level.specials, false, state.rotatorDirections)
        val durationMs2 = computeWhipDurationMs(
            trajectory2.totalDistance,
            isSystemReduceMotionEnabled(getApplication<Application>())
        )

        val slide1 = ActiveSlideAnimation(
            arrow1,
            now,
            durationMs1,
            trajectory1.totalDistance,
            twinPurple,
            trajectory1.tracks,
            trajectory1.portalEvents,
            trajectory1.mirrorEvents,
            trajectory1.prismEvents,
            trajectory1.prismSplitTracks,
            trajectory1.stumpEvents,
        )
        val slide2 = ActiveSlideAnimation(
            arrow2,
            now,
            durationMs2,
            trajectory2.totalDistance,
            twinPurple,
            trajectory2.tracks,
            trajectory2.portalEvents,
            trajectory2.mirrorEvents,
            trajectory2.prismEvents,
            trajectory2.prismSplitTracks,
            trajectory2.stumpEvents,
        )
        // Both slides stay until the longer one finishes, and the win modal waits that long too.
        val maxDurationMs = maxOf(durationMs1, durationMs2)

        val isAllRemoved = newRemoved.size == level.arrows.size
        val newHintedArrowId = if (state.hintedArrowId == arrow1.id || state.hintedArrowId == arrow2.id) {
            null
        } else {
            state.hintedArrowId
        }

        _uiState.update { current ->
            current.copy(
                removedArrowIds = newRemoved,
                blockerCounts = post.blockerCounts,
                tailBlockerCounts = post.tailBlockerCounts,
                freeCount = post.freeCount,
                activeSlides = current.activeSlides + slide1 + slide2,
                hintedArrowId = newHintedArrowId,
                activeHintState = null,
                escapeMoveCount = post.escapeMoveCount,
                remainingFogCells = post.remainingFogCells,
                comboCount = nextCombo,
            )
        }

        // Drop both slides once the longer animation has run.
        viewModelScope.launch {
            delay(maxDurationMs)
            _uiState.update { current ->
                current.copy(
                    activeSlides = current.activeSlides.filterNot {
                        it.arrow.id == arrow1.id || it.arrow.id == arrow2.id
                    }
                )
            }
        }

        if (isAllRemoved) {
            // Twin removal never changes lives, so the lives from before the removal are
            // committed.
            commitWinProgressBeforeVictory(level, state.lives)
            scheduleWinModalAfterSlides(level, maxDurationMs, now)
        } else {
            saveProgress()
            if (!fromCascade) {
                maybeStartAutoClearCascade(level)
            }
        }
    }

    // ── Lives ─────────────────────────────────────────────────────────────────

    /** A wrong tap costs one life, except for a double-tap debounce or in Zen mode. */
    private fun computePenaltyLives(currentLives: Int, isDoubleTapDebounce: Boolean): Int {
        if (!isDoubleTapDebounce && !_uiState.value.isZenModeActive) {
            // Lives never go below zero. For example, 1 becomes 0, and 0 stays 0.
            return maxOf(0, currentLives - 1)
        }
        return currentLives
    }

    private fun recordLifeLoss(levelId: Int, previousLives: Int, newLives: Int, currentLivesLost: Int): Pair<Int, Boolean> {
        val state = _uiState.value
        // A gain in lives counts as no loss. For example, going from 2 to 3 adds 0, and going from
        // 3 to 2 with 1 already lost gives 2.
        val deltaLosses = maxOf(0, previousLives - newLives)
        val updatedLivesLost = currentLivesLost + deltaLosses

        val isReplay = state.sessionMode == SessionMode.REPLAY
        val isZen = state.isZenModeActive
        // Replay and Zen never report all lives spent and never add the level to the set.
        if (isReplay || isZen) {
            return updatedLivesLost to false
        }

        var spentAll = false

        // Three cumulative losses count as spending all lives, even when restored lives keep the
        // count above zero.
        if (newLives <= 0 || updatedLivesLost >= 3 || spentAllLivesLevels.contains(levelId)) {
            spentAll = true
        }

        if (spentAll) {
            spentAllLivesLevels.add(levelId)
        }

        return updatedLivesLost to spentAll
    }
}
