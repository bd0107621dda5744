package com.quaratec.aa.ui

import android.app.Application
import androidx.compose.ui.geometry.Offset
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.quaratec.aa.audio.SoundSynthesizer
import com.quaratec.aa.data.BossCatalogRepository
import com.quaratec.aa.engine.HitTester
import com.quaratec.aa.engine.TapResult
import com.quaratec.aa.model.Arrow
import com.quaratec.aa.model.Cell
import com.quaratec.aa.model.RotatorStumpCell
import com.quaratec.aa.ui.components.ActiveIceShiver
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlin.collections.ArrayDeque
import kotlin.math.hypot

class GameViewModel(
    application: Application
) : AndroidViewModel(application) {

    private val context: android.content.Context = application.applicationContext
    private val sound = SoundSynthesizer(context)

    private val _uiState = MutableStateFlow(GameUiState())


    private val tapQueue = ArrayDeque<QueuedTap>()
    private var isDrainingTapQueue = false

    private var touchDownPoint: Offset? = null
    private var pendingTapArrowId: Int? = null
    private var lastBlockedArrowId: Int? = null
    private var lastBlockedTimeMs: Long = 0L





    /**
     * The arrow id is read before the pending id is cleared, so a press that only showed a preview
     * can still be tapped on release.
     */
    fun onTouchRelease(releasePoint: Offset, density: Float) {
        val down = touchDownPoint
        val targetId = pendingTapArrowId ?: _uiState.value.previewArrowId
        touchDownPoint = null
        pendingTapArrowId = null

        // The preview is cleared on every release, including when no press was recorded.
        if (_uiState.value.previewArrowId != null) {
            _uiState.update { current ->
                current.copy(
                    previewArrowId = null
                )
            }
        }

        if (down == null) {
            return
        }

        val dx = releasePoint.x - down.x
        val dy = releasePoint.y - down.y
        val distance = hypot(dx.toDouble(), dy.toDouble()).toFloat()
        // Movement beyond 8 dp is treated as a drag. At density 2.5, anything over 20 px is not a
        // tap.
        if (distance > 8f * density) {
            return // Ignore drag gestures
        }

        val activeState = _uiState.value
        val activeLevel = activeState.level ?: return
        if (activeState.isWin || activeState.isGameOver || activeState.isAutoCascading || (!activeState.isZenModeActive && activeState.lives <= 0) || activeState.activeLifeLostEvent != null) {
            return
        }

        // Below scale 22 on a boss level, a tap only zooms the camera and never reaches an arrow
        // or a stump.
        if (BossCatalogRepository.isBoss(activeLevel.id) && activeState.camera.scale < 22f) {
            autoZoomTowards(releasePoint, density)
            return
        }

        // A pending or previewed arrow takes priority over hit testing at the release point.
        if (targetId != null) {
            enqueueTap(QueuedTap.ArrowTap(targetId))
            return
        }

        when (val result = HitTester.resolveTap(releasePoint, activeLevel, activeState.removedArrowIds, activeState.camera.scale, density, activeState.camera.offset, activeState.remainingFogCells)) {
            is TapResult.Hit -> {
                enqueueTap(QueuedTap.ArrowTap(result.arrowId))
            }
            is TapResult.HitSpecialCell -> {
                enqueueTap(QueuedTap.StumpTap(result.cell))
            }
            is TapResult.AmbiguousZoom -> {
                autoZoomTowards(result.targetScreenPoint, density)
            }
            is TapResult.None -> {
                if (activeState.settings.confirmTapEnabled) {
                    _uiState.update { current ->
                        current.copy(selectedArrowId = null)
                    }
                }
            }
        }
    }


    private fun enqueueTap(tap: QueuedTap) {
        val activeState = _uiState.value
        if (activeState.isWin || activeState.isGameOver || activeState.isAutoCascading || (!activeState.isZenModeActive && activeState.lives <= 0)) {
            return
        }

        // The queue holds at most 6 taps. When it is full, the oldest tap is dropped so the newest
        // input is kept.
        if (tapQueue.size >= 6) {
            tapQueue.removeFirst()
        }
        tapQueue.addLast(tap)
        drainTapQueue()
    }

    private fun drainTapQueue() {
        // Re-entry guard. A tap added while the loop is running is handled by that loop rather
        // than by a nested drain.
        if (isDrainingTapQueue) return
        isDrainingTapQueue = true

        try {
            while (tapQueue.isNotEmpty()) {
                val activeState = _uiState.value
                // Once the game ends or a cascade starts, all queued taps are discarded, not kept
                // for later.
                if (activeState.isWin || activeState.isGameOver || activeState.isAutoCascading || (!activeState.isZenModeActive && activeState.lives <= 0)) {
                    tapQueue.clear()
                    break
                }

                val tap = tapQueue.removeFirst()
                when (tap) {
                    is QueuedTap.ArrowTap -> handleArrowTap(tap.arrowId)
                    is QueuedTap.StumpTap -> performStumpRotation(tap.cell)
                }
            }
        } finally {
            // Resetting the flag in finally keeps the queue usable if a handler throws.
            isDrainingTapQueue = false
        }
    }

    fun rotateStump(cell: Cell) {
        enqueueTap(QueuedTap.StumpTap(cell))
    }

    private fun performStumpRotation(cell: Cell) {
        val activeState = _uiState.value
        val activeLevel = activeState.level ?: return
        if (activeState.isWin || activeState.isGameOver || activeState.isAutoCascading || (!activeState.isZenModeActive && activeState.lives <= 0) || activeState.activeLifeLostEvent != null) {
            return
        }
        val stump = activeLevel.specials[cell] as? RotatorStumpCell ?: return
        // A stump still under fog cannot be turned.
        if (activeState.remainingFogCells.contains(cell)) {
            return
        }
        // A stump with no recorded direction starts from its level-defined direction.
        val currentDir = activeState.rotatorDirections[cell] ?: stump.initialDirection
        val newDir = currentDir.turnRight()
        val updatedRotators = activeState.rotatorDirections + (cell to newDir)

        if (activeState.settings.hapticsEnabled) {
            sound.playWoodClickHaptic()
        }
        if (activeState.settings.soundEnabled) {
            sound.playWoodTurnSound()
        }

        // Blockers and the free count are recomputed from the new directions before anything is
        // written, so the state update applies them all together.
        val (updatedBlockers, updatedTailBlockers) = computeDynamicBlockers(activeLevel, activeState.removedArrowIds, updatedRotators)

        val newFreeCount = calculateFreeCount(
            arrows = activeLevel.arrows,
            removedArrowIds = activeState.removedArrowIds,
            blockerCounts = updatedBlockers,
            tailBlockerCounts = updatedTailBlockers,
            sequenceArrowIds = activeLevel.sequenceArrowIds,
            currentSequenceIndex = activeState.currentSequenceIndex,
            keyArrowId = activeLevel.keyArrowId,
            lockArrowIds = activeLevel.lockArrowIds,
            scavengerTargetArrowId = activeLevel.scavengerTargetArrowId,
            scavengerClueArrowIds = activeLevel.scavengerClueArrowIds,
            twinArrowIds = activeLevel.twinArrowIds,
            icedArrowIds = activeState.icedArrowIds()
        )

        _uiState.update { current ->
            current.copy(
                rotatorDirections = updatedRotators,
                blockerCounts = updatedBlockers,
                tailBlockerCounts = updatedTailBlockers,
                currentFreeCount = newFreeCount,
                hintedStumpCell = if (current.hintedStumpCell == cell && newFreeCount > 0) null else current.hintedStumpCell
            )
        }

        maybeStartAutoClearCascade(activeLevel)
    }

    fun tapArrow(arrowId: Int) {
        enqueueTap(QueuedTap.ArrowTap(arrowId))
    }

    /**
     * These ids skip the state check in enqueueTap. The check inside drainTapQueue still discards
     * them once the game has ended.
     */
    fun queueArrowTaps(vararg arrowIds: Int) {
        for (id in arrowIds) {
            if (tapQueue.size >= 6) {
                tapQueue.removeFirst()
            }
            tapQueue.addLast(QueuedTap.ArrowTap(id))
        }
        drainTapQueue()
    }






    private fun handleArrowTap(arrowId: Int) {
        val activeState = _uiState.value
        val activeLevel = activeState.level ?: return
        val tappedArrow = activeLevel.getArrow(arrowId) ?: return

        // Taps on arrows that were already removed are ignored before confirm-tap selection can
        // change.
        if (activeState.removedArrowIds.contains(arrowId)) {
            return
        }

        // With confirm-tap on, the first tap only selects the arrow. A second tap on the same
        // arrow clears the selection and goes on.
        if (activeState.settings.confirmTapEnabled) {
            if (activeState.selectedArrowId != arrowId) {
                _uiState.update { current ->
                    current.copy(selectedArrowId = arrowId)
                }
                return
            } else {
                _uiState.update { current ->
                    current.copy(selectedArrowId = null)
                }
            }
        }

        // Ice is checked before every other rule, so an iced arrow is never removed or rammed.
        if (activeState.isArrowIced(arrowId)) {
            executeDirectIcedTapShiver(tappedArrow)
            return
        }

        val isSequenceArrow = activeLevel.sequenceArrowIds.contains(arrowId)
        // greenArrowId is null once every sequence step is done.
        val greenArrowId = if (activeState.currentSequenceIndex < activeLevel.sequenceArrowIds.size) activeLevel.sequenceArrowIds[activeState.currentSequenceIndex] else null
        if (isSequenceArrow && arrowId != greenArrowId) {
            executeInactiveSequenceTap(tappedArrow, greenArrowId)
            return
        }

        // A level without a key counts as already unlocked.
        val isKeyRemoved = activeLevel.keyArrowId == null || activeState.removedArrowIds.contains(activeLevel.keyArrowId)
        val isLockArrow = activeLevel.lockArrowIds.contains(arrowId)
        if (isLockArrow && !isKeyRemoved) {
            executeLockedKeyLockTap(tappedArrow, activeLevel.keyArrowId)
            return
        }

        val isScavengerTarget = arrowId == activeLevel.scavengerTargetArrowId
        val remainingClues = activeLevel.scavengerClueArrowIds.filter { !activeState.removedArrowIds.contains(it) }
        if (isScavengerTarget && remainingClues.isNotEmpty()) {
            executeDisabledScavengerTargetTap(tappedArrow, remainingClues)
            return
        }

        val twinIds = activeLevel.twinArrowIds
        if (twinIds != null && (arrowId == twinIds.first || arrowId == twinIds.second)) {
            val partnerId = if (arrowId == twinIds.first) twinIds.second else twinIds.first
            val partnerArrow = activeLevel.getArrow(partnerId)
            val isPrimaryFree = isArrowUnblocked(tappedArrow, activeState.blockerCounts, activeState.tailBlockerCounts)
            // isPartnerFree is true only when partnerArrow is non-null, which the !! below relies
            // on.
            val isPartnerFree = partnerArrow != null && isArrowUnblocked(partnerArrow, activeState.blockerCounts, activeState.tailBlockerCounts)

            if (isPrimaryFree && isPartnerFree) {
                executeTwinRemoval(tappedArrow, partnerArrow!!)
            } else {
                // Only the twins that are still blocked are passed to the ram attempt.
                val blockedTwinArrows = listOfNotNull(
                    if (!isPrimaryFree) tappedArrow else null,
                    if (!isPartnerFree) partnerArrow else null
                )
                val rammed = tryExecuteIceBreakerRam(blockedTwinArrows, activeLevel, activeState)
                if (!rammed) {
                    executeBlockedTwinTap(tappedArrow, partnerArrow, isPrimaryFree, isPartnerFree)
                }
            }
            return
        }

        val arrowClear = isArrowUnblocked(tappedArrow, activeState.blockerCounts, activeState.tailBlockerCounts)
        if (arrowClear) {
            executeRemoval(tappedArrow)
        } else {
            val rammed = tryExecuteIceBreakerRam(listOf(tappedArrow), activeLevel, activeState)
            if (!rammed) {
                executeBlockedTap(tappedArrow)
            }
        }
    }

    private fun executeDirectIcedTapShiver(arrow: Arrow) {
        val now = System.currentTimeMillis()
        // A second blocked tap on the same arrow within 400 ms counts as a double tap for the
        // penalty.
        val isDoubleTap = lastBlockedArrowId == arrow.id && (now - lastBlockedTimeMs) < 400L
        lastBlockedArrowId = arrow.id
        lastBlockedTimeMs = now

        val activeState = _uiState.value
        // A missing level falls back to id 1 when recording the life loss.
        val levelId = activeState.level?.id ?: 1
        val currentLives = activeState.lives
        val newLives = computePenaltyLives(currentLives, isDoubleTap)
        val (newLivesLost, spentAll) = recordLifeLoss(levelId, currentLives, newLives, activeState.livesLostOnCurrentLevel)

        if (activeState.settings.hapticsEnabled) {
            sound.playRejectionHaptic()
        }
        if (activeState.settings.soundEnabled) {
            sound.playIceShiverSound()
            sound.playErrorSound()
        }

        val lifeLostEvent = createLifeLostEventIfPenalty(currentLives, newLives, isDoubleTap)

        val activeShiver = ActiveIceShiver(
            arrowId = arrow.id,
            startTimeMs = now,
            durationMs = 220L
        )

        resetComboState()
        _uiState.update { current ->
            current.copy(
                lives = newLives,
                activeLifeLostEvent = lifeLostEvent ?: current.activeLifeLostEvent,
                activeIceShivers = current.activeIceShivers + activeShiver,
                comboCount = 0,
                hasSpentAllLives = spentAll,
                livesLostOnCurrentLevel = newLivesLost
            )
        }
        saveProgress()
        scheduleGameOverFallbackIfNeeded(lifeLostEvent)

        viewModelScope.launch {
            // The 260 ms wait outlasts the 220 ms shiver. Matching on both start time and arrow id
            // removes only this shiver, never a newer one on the same arrow.
            delay(260L)
            _uiState.update { current ->
                current.copy(
                    activeIceShivers = current.activeIceShivers.filterNot { it.startTimeMs == now && it.arrowId == arrow.id }
                )
            }
        }
    }

}
