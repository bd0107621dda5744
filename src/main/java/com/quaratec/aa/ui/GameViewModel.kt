package com.quaratec.aa.ui

import android.app.Application
import androidx.compose.ui.geometry.Offset
import androidx.lifecycle.AndroidViewModel
import com.quaratec.aa.audio.SoundSynthesizer
import com.quaratec.aa.data.BossCatalogRepository
import com.quaratec.aa.data.GamePreferencesRepository
import com.quaratec.aa.model.Arrow
import com.quaratec.aa.model.MilestoneProp
import com.quaratec.aa.model.SessionMode
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

class GameViewModel(application: Application) : AndroidViewModel(application) {

    companion object {
        const val COMBO_WINDOW_MS = 1500L
        const val MAX_QUEUED_TAPS = 6
    }

    private val repository = GamePreferencesRepository(application)
    private val sound = SoundSynthesizer(application)

    private val _uiState = MutableStateFlow(GameUiState())
    val uiState: StateFlow<GameUiState> = _uiState.asStateFlow()

    private var touchDownPoint: Offset? = null

    private var levelStartTimeMs = 0L
    private var lastClearTimeMs = 0L

    private var lastBlockedArrowId: Int? = null
    private var lastBlockedTimeMs = 0L

    private var hintsUsedThisLevel = 0
    private var lifeLostEventCounter = 0L

    private var gameOverFallbackJob: Job? = null

    private var autoCascadeJob: Job? = null

    private var autoZoomJob: Job? = null

    private var winModalJob: Job? = null
    private var mistCueClearJob: Job? = null

    private var loadLevelJob: Job? = null

    private val tapQueue = ArrayDeque<QueuedTap>()
    private var isDrainingTapQueue = false
    private var pendingTapArrowId: Int? = null

    private val spentAllLivesLevels = mutableSetOf<Int>()

    init {
        loadSettingsAndProgress()
    }

    private fun loadSettingsAndProgress() {
        // The backfill runs before the reads below, so they see its result.
        repository.backfillCollectionIfNeeded()
        val settings = repository.loadSettings()
        val unlocked = repository.unlockedLevelId
        val current = repository.currentLevelId
        val allLives = repository.getAllLevelLives()
        val showWelcome = !repository.hasSeenWelcomeIntro()
        val welcomeStoredTimeOfDay = repository.welcomeTimeOfDayMode
        // The stored choice and the effective one are both kept, and may differ.
        val welcomeTimeOfDay = repository.getEffectiveWelcomeTimeOfDay()
        val fullUnlocked = repository.isFullGameUnlocked()
        val discoveredBosses = repository.discoveredBosses
        val goldStamps = repository.goldStamps
        val spottedUnviewed = repository.hasUnviewedSpottedBosses()
        val spottedLevel = repository.latestSpottedBossLevel
        val pendingArrivals = repository.pendingArrivals
        val revealedProps = repository.revealedProps
        val season = repository.getSeason()
        _uiState.update {
            it.copy(
                settings = settings,
                unlockedLevelId = unlocked,
                showWelcomeIntro = showWelcome,
                isWelcomeReplay = false,
                welcomeTimeOfDay = welcomeTimeOfDay,
                welcomeTimeOfDayStored = welcomeStoredTimeOfDay,
                isFullGameUnlocked = fullUnlocked,
                allLevelLives = allLives,
                levelId = current,
                discoveredBosses = discoveredBosses,
                goldStamps = goldStamps,
                hasUnviewedSpottedBosses = spottedUnviewed,
                latestSpottedBossLevel = spottedLevel,
                pendingArrivals = pendingArrivals,
                revealedProps = revealedProps,
                season = season
            )
        }
        // Runs after the state update, so the level loads with the stored settings and progress
        // already in place.
        loadLevel(current, sessionMode = SessionMode.CAMPAIGN)
    }

    fun startCampaign() {
        val targetId = repository.currentLevelId
        val state = _uiState.value
        // A campaign level already in play is left alone so its progress isn't reset. A finished,
        // failed or loading session, another level, or another mode reloads.
        if (state.sessionMode == SessionMode.CAMPAIGN &&
            state.level?.id == targetId &&
            !state.isWin &&
            !state.isGameOver &&
            !state.isLoading
        ) {
            return
        }
        loadLevel(levelId = targetId, sessionMode = SessionMode.CAMPAIGN)
    }

    fun startReplayBoss(bossLevel: Int) {
        // Non-boss levels are ignored, so replay can only open bosses.
        if (!BossCatalogRepository.isBoss(bossLevel)) return
        loadLevel(levelId = bossLevel, forceBoss = true, showBossIntro = false, sessionMode = SessionMode.REPLAY)
    }

    fun abandonReplayToFieldGuide() {
        // Pending delayed work is cancelled first so it can't reapply win, game-over or zoom state
        // after the session is cleared.
        gameOverFallbackJob?.cancel(); gameOverFallbackJob = null
        autoCascadeJob?.cancel(); autoCascadeJob = null
        winModalJob?.cancel(); winModalJob = null
        autoZoomJob?.cancel(); autoZoomJob = null
        // Queued taps are dropped so none apply once the session ends.
        tapQueue.clear()
        _uiState.update {
            it.copy(
                isWin = false,
                isGameOver = false,
                sessionMode = null,
                showPauseOverlay = false,
                showReplayComplete = false
            )
        }
    }

    fun consumePendingArrival(bossLevel: Int) {
        repository.consumePendingArrival(bossLevel)
        // The set is re-read after writing, so the UI mirrors what was stored.
        _uiState.update { it.copy(pendingArrivals = repository.pendingArrivals) }
    }

    fun consumePendingArrivals(bossLevels: Collection<Int>) {
        repository.consumePendingArrivals(bossLevels)
        _uiState.update { it.copy(pendingArrivals = repository.pendingArrivals) }
    }

    fun markPropRevealed(prop: MilestoneProp) {
        repository.markPropRevealed(prop)
        _uiState.update { it.copy(revealedProps = repository.revealedProps) }
    }

    // Toggles follow the current settings.
    fun playDiscoveryStampEffects() {
        val settings = _uiState.value.settings
        if (settings.soundEnabled) sound.playWoodblockChime()
        if (settings.hapticsEnabled) sound.playBossDiscoveryHaptic()
    }

    // Gated by the sound toggle.
    fun playHubArrivalSound() {
        if (_uiState.value.settings.soundEnabled) sound.playArrivalChime()
    }

    fun playAnimalTapCue(bossLevel: Int) {
        if (_uiState.value.settings.soundEnabled) sound.playAnimalTapCue(bossLevel)
    }


    // The count of arrows the player may tap right now.
    private fun calculateFreeCount(
        arrows: List<Arrow>,
        removedIds: Set<Int>,
        blockers: Map<Int, Int>,
        tailBlockers: Map<Int, Int> = emptyMap(),
        sequenceArrowIds: List<Int>,
        sequenceIndex: Int,
        keyArrowId: Int?,
        lockArrowIds: List<Int>,
        scavengerTargetArrowId: Int? = null,
        scavengerClueArrowIds: List<Int> = emptyList(),
        twinArrowIds: Pair<Int, Int>? = null,
        icedArrowIds: Set<Int> = emptySet()
    ): Int {
        // Arrows after the current sequence position are held back. The one at the position stays
        // tappable. With sequence [4, 7, 9] and index 1, only 9 is inactive. An index at or past
        // the end, or an empty sequence, restricts nothing.
        val inactiveSeqIds = if (sequenceIndex < sequenceArrowIds.size) {
            sequenceArrowIds.drop(sequenceIndex + 1).toSet()
        } else emptySet()
        // With no key arrow set, locks never hold an arrow back.
        val keyRemoved = keyArrowId == null || keyArrowId in removedIds
        val lockIds = lockArrowIds.toSet()
        // An empty clue list leaves the scavenger target free.
        val cluesRemaining = scavengerClueArrowIds.any { it !in removedIds }
        return arrows.count { arrow ->
            when {
                arrow.id in removedIds -> false
                // Iced arrows are never free.
                arrow.id in icedArrowIds -> false
                // A two-way arrow needs zero blockers at both head and tail. One-way arrows check
                // only the head map. An id missing from a map counts as zero blockers.
                !(if (arrow.isTwoWay) {
                    (blockers[arrow.id] ?: 0) == 0 && (tailBlockers[arrow.id] ?: 0) == 0
                } else {
                    (blockers[arrow.id] ?: 0) == 0
                }) -> false
                arrow.id in inactiveSeqIds -> false
                arrow.id in lockIds && !keyRemoved -> false
                arrow.id == scavengerTargetArrowId && cluesRemaining -> false
                // A twin counts as free only when its partner is free too.
                twinArrowIds != null && (arrow.id == twinArrowIds.first || arrow.id == twinArrowIds.second) -> {
                    val partnerId = if (arrow.id == twinArrowIds.first) twinArrowIds.second else twinArrowIds.first
                    // A partner id not present in arrows is treated like a removed partner.
                    val partner = arrows.find { it.id == partnerId }
                    // A missing or removed partner doesn't hold the twin back.
                    if (partner == null || partnerId in removedIds) true else {
                        // An iced partner keeps the twin from counting.
                        partnerId !in icedArrowIds && (if (partner.isTwoWay) {
                            (blockers[partner.id] ?: 0) == 0 && (tailBlockers[partner.id] ?: 0) == 0
                        } else {
                            (blockers[partner.id] ?: 0) == 0
                        })
                    }
                }
                else -> true
            }
        }
    }

    // ─── Tips ───

    fun dismissDrainTip() {
        // The flag is persisted before hiding, so the tip stays hidden on later launches.
        repository.drainTipSeen = true
        _uiState.update { it.copy(showDrainTip = false) }
    }

    fun dismissSequenceTip() {
        repository.sequenceTipSeen = true
        _uiState.update { it.copy(showSequenceTip = false) }
    }

    fun dismissKeyLockTip() {
        repository.keyLockTipSeen = true
        _uiState.update { it.copy(showKeyLockTip = false) }
    }

    fun dismissScavengerTip() {
        repository.scavengerTipSeen = true
        _uiState.update { it.copy(showScavengerTip = false) }
    }

    fun dismissMirrorTip() {
        repository.mirrorTipSeen = true
        _uiState.update { it.copy(showMirrorTip = false) }
    }

}
