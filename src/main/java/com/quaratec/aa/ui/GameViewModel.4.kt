package com.quaratec.aa.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.quaratec.aa.data.BossCatalogRepository
import com.quaratec.aa.data.GamePreferencesRepository
import com.quaratec.aa.data.LevelRepository
import com.quaratec.aa.engine.LevelSolver
import com.quaratec.aa.model.DrainCell
import com.quaratec.aa.model.MirrorCell
import com.quaratec.aa.model.PortalCell
import com.quaratec.aa.model.PrismCell
import com.quaratec.aa.model.RotatorStumpCell
import com.quaratec.aa.model.SessionMode
import kotlin.collections.ArrayDeque
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class GameViewModel(application: Application) : AndroidViewModel(application) {

    private val repository = GamePreferencesRepository(application.applicationContext)

    private val _uiState = MutableStateFlow(GameUiState())

    private val spentAllLivesLevels = mutableSetOf<Int>()

    private val tapQueue = ArrayDeque<QueuedTap>()

    private var levelStartTimeMs: Long = 0L

    private var lastClearTimeMs: Long = 0L

    private var hintsUsedThisLevel: Int = 0

    private var gameOverFallbackJob: Job? = null

    private var autoZoomJob: Job? = null

    private var winModalJob: Job? = null
    private var autoCascadeJob: Job? = null

    private var loadLevelJob: Job? = null

    private var mistCueClearJob: Job? = null

    /**
     * Cancels the running jobs, resets the per-level counters, then loads the level
     * together with its saved progress and publishes the resulting UI state.
     */
    fun loadLevel(
        levelId: Int,
        forceBoss: Boolean = false,
        showBossIntro: Boolean = false,
        sessionMode: SessionMode = SessionMode.CAMPAIGN,
    ) {
        // Pending jobs from the previous level are cancelled first, so their delayed updates can't
        // land in the new level's state.
        gameOverFallbackJob?.cancel()
        gameOverFallbackJob = null
        autoCascadeJob?.cancel()
        autoCascadeJob = null
        winModalJob?.cancel()
        winModalJob = null
        autoZoomJob?.cancel()
        autoZoomJob = null
        tapQueue.clear()
        lastClearTimeMs = 0L
        hintsUsedThisLevel = 0
        // The start time is taken when the call is made, before the level has loaded, so load time
        // counts toward the level's time.
        levelStartTimeMs = System.currentTimeMillis()
        // Cancelling the earlier load keeps a slower, older request from publishing its level over
        // this one.
        loadLevelJob?.cancel()
        loadLevelJob = viewModelScope.launch {
            // Loading is flagged and the old win and game-over state is cleared before the first
            // suspension, so the old result is never shown against the new level.
            _uiState.update {
                it.copy(
                    isLoading = true,
                    isGameOver = false,
                    isWon = false,
                    wrongTapIndex = null,
                    keyHits = 0,
                    collidingKey = false,
                    showWinModal = false,
                    sessionMode = sessionMode,
                    replayingLevelId = if (sessionMode == SessionMode.REPLAY) levelId else null,
                    isReplayFinished = false,
                )
            }
            // Only campaign play records the current level; replays leave campaign position
            // untouched.
            if (sessionMode == SessionMode.CAMPAIGN) {
                repository.setCurrentLevelId(levelId)
                _uiState.update { it.copy(currentLevelId = levelId) }
            }
            // Load the target level off the main thread.
            val level = withContext(Dispatchers.Default) { LevelRepository.getLevel(levelId) }
            // Background-warm level N+1 if it is a boss.
            if (sessionMode == SessionMode.CAMPAIGN && BossCatalogRepository.isBoss(levelId + 1)) {
                // This warm-up runs directly in viewModelScope, not as a child of loadLevelJob, so
                // cancelling this load doesn't stop it. Its result is discarded.
                viewModelScope.launch(Dispatchers.Default) {
                    LevelRepository.getLevel(levelId + 1)
                }
            }
            // Restore saved campaign progress, but only while it still has lives left.
            val savedProgress = if (sessionMode == SessionMode.CAMPAIGN) {
                repository.loadLevelProgress(levelId, 9, BossCatalogRepository.maskVersionFor(levelId))
            } else {
                null
            }
            val restoredRemoved = HashSet<Int>()
            var restoredLives = 3
            var restoredSequenceIndex = 0
            // Saved progress with zero lives is ignored, so the level starts fresh with 3 lives,
            // nothing removed and sequence index 0.
            if (savedProgress != null && savedProgress.lives > 0) {
                restoredRemoved.addAll(savedProgress.removedArrowIds)
                restoredLives = savedProgress.lives
                restoredSequenceIndex = savedProgress.sequenceIndex
            }
            // Rotators always start from their initial directions, even when removed arrows are
            // restored.
            val initialRotatorDirections = level.specials.values
                .filterIsInstance<RotatorStumpCell>()
                .associate { it.cell to it.initialDirection }
            // Levels with dynamic blockers get counts recomputed from the restored board.
            // Otherwise each restored removal takes one from each dependent's static count,
            // floored at 0. For example, an arrow with 2 blockers, one of them restored as
            // removed, starts at 1.
            val (initialBlockerCounts, initialTailBlockerCounts) = if (hasDynamicBlockers(level)) {
                computeDynamicBlockers(level, restoredRemoved, initialRotatorDirections)
            } else {
                val bc = level.arrows.associate { it.id to it.blockers.size }.toMutableMap()
                val tc = level.arrows.associate { it.id to it.tailBlockers.size }.toMutableMap()
                for (id in restoredRemoved) {
                    val arrow = level.getArrow(id) ?: continue
                    for (dep in arrow.dependents) bc[dep] = maxOf(0, (bc[dep] ?: 0) - 1)
                    for (dep in arrow.tailDependents) tc[dep] = maxOf(0, (tc[dep] ?: 0) - 1)
                }
                bc to tc
            }
            // Frozen arrows that were already removed don't count as iced.
            val initialIced = level.frostArrowIds.filterTo(HashSet()) { it !in restoredRemoved }
            val initialFree = calculateFreeCount(
                level.arrows,
                restoredRemoved,
                initialBlockerCounts,
                initialTailBlockerCounts,
                level.sequenceArrowIds,
                restoredSequenceIndex,
                level.keyArrowId,
                level.lockArrowIds,
                level.scavengerTargetArrowId,
                level.scavengerClueArrowIds,
                level.twinArrowIds,
                initialIced,
            )
            // Fog is cleared by replaying the restored escapes only when progress was restored. A
            // fresh start keeps the level's initial fog.
            val fogInitialised = if (
                level.initialFogCells.isNotEmpty() && restoredRemoved.isNotEmpty()
            ) {
                clearFogAfterEscape(
                    level.initialFogCells,
                    restoredRemoved.mapNotNull { level.getArrow(it) },
                    level,
                    restoredRemoved,
                    initialBlockerCounts,
                    initialTailBlockerCounts,
                    restoredSequenceIndex,
                    initialRotatorDirections,
                    initialIced,
                )
            } else {
                level.initialFogCells
            }
            // Level 43 started fresh with frozen arrows: pre-arm the rammer of the
            // first legal ram move as the guided arrow.
            val dynamicGuidedFlightArrowId = if (
                level.id == 43 &&
                restoredRemoved.isEmpty() &&
                initialIced.isNotEmpty()
            ) {
                // The guided arrow stays null when no legal ram move exists.
                LevelSolver.findLegalRamMoves(
                    level, restoredRemoved, initialIced, restoredSequenceIndex,
                    initialRotatorDirections, fogInitialised,
                ).firstOrNull()?.rammer?.id
            } else null
            // Each tip shows only when the level has that feature and the tip hasn't been seen
            // before.
            val shownDrain = level.specials.values.any { it is DrainCell } && !repository.hasSeenDrainTip()
            val shownTwoWay = level.arrows.any { it.isTwoWay() } && !repository.hasSeenTwoWayTip()
            val shownSequence = level.sequenceArrowIds.isNotEmpty() && !repository.hasSeenSequenceTip()
            val shownKeyLock = level.keyArrowId != null && !repository.hasSeenKeyLockTip()
            val shownScavenger = level.scavengerTargetArrowId != null && !repository.hasSeenScavengerTip()
            val shownTwin = level.twinArrowIds != null && !repository.hasSeenTwinTip()
            val shownMirror = level.specials.values.any { it is MirrorCell } && !repository.hasSeenMirrorTip()
            val shownPortal = level.specials.values.any { it is PortalCell } && !repository.hasSeenPortalTip()
            val shownPrism = level.specials.values.any { it is PrismCell } && !repository.hasSeenPrismTip()
            val shownFrost = level.frostArrowIds.isNotEmpty() && !repository.hasSeenFrostTip()
            // The fog tip uses the fog left after restoring progress, so it stays hidden if
            // restored escapes cleared all of it.
            val shownFogSense = fogInitialised.isNotEmpty() && !repository.hasSeenFogTip()
            val shownRotatorTip = initialRotatorDirections.isNotEmpty() && !repository.hasSeenRotatorTip()
            val shownBossZoomTip = BossCatalogRepository.isBoss(levelId) && !repository.hasSeenBossZoomTip()
            // The mist cue is reset in the next update, so a pending clear from the old level is
            // dropped.
            mistCueClearJob?.cancel()
            mistCueClearJob = null
            // Lives lost is derived from restored lives. Restoring 1 life gives 3 − 1 = 2. The
            // spent-all-lives flag applies only in campaign mode.
            _uiState.update {
                it.copy(
                    isLoading = false,
                    level = level,
                    removedArrowIds = restoredRemoved,
                    blockerCounts = initialBlockerCounts,
                    tailBlockerCounts = initialTailBlockerCounts,
                    freeCount = initialFree,
                    lives = restoredLives,
                    collidingNumber = null,
                    animatingArrow = null,
                    incomingOrderRings = emptyList(),
                    outgoingOrderRings = emptyList(),
                    incomingPreview = emptyList(),
                    outgoingPreview = emptyList(),
                    currentHead = null,
                    currentTail = null,
                    wrongHeadCell = null,
                    sequenceIndex = restoredSequenceIndex,
                    flightStartEpochMs = 0L,
                    sequenceFlashAtMs = 0L,
                    prismSwapFlashAtMs = 0L,
                    portalAnimatingArrow = null,
                    lastTappedArrowId = null,
                    ghostTrails = emptyList(),
                    hitFlashById = emptyMap(),
                    burstById = emptyMap(),
                    journey = emptyList(),
                    portalJourney = emptyList(),
                    dynamicGuidedFlightArrowId = dynamicGuidedFlightArrowId,
                    comboCount = 0,
                    fogCells = fogInitialised,
                    mistCueCell = null,
                    rotatorDirections = initialRotatorDirections,
                    keyHits = 0,
                    collidingKey = false,
                    showDrainTip = shownDrain,
                    showSequenceTip = shownSequence,
                    showKeyLockTip = shownKeyLock,
                    showScavengerTip = shownScavenger,
                    showMirrorTip = shownMirror,
                    showPortalTip = shownPortal,
                    showTwoWayTip = shownTwoWay,
                    showTwinTip = shownTwin,
                    showPrismTip = shownPrism,
                    showFrostTip = shownFrost,
                    showFogTip = shownFogSense,
                    showRotatorTip = shownRotatorTip,
                    showBossZoomTip = shownBossZoomTip,
                    showGameOverModal = false,
                    showWinModal = false,
                    hasSpentAllLives = sessionMode == SessionMode.CAMPAIGN && spentAllLivesLevels.contains(levelId),
                    livesLost = maxOf(0, 3 - restoredLives),
                    cameraTransform = CameraTransform(),
                )
            }
        }
    }

}
