/*
 * Drives one game session. A single MutableStateFlow of GameUiState holds the board, lives,
 * camera, tips and every running animation, and each call reads its value, works out a new
 * snapshot and publishes it with update. Touches pass from onTouchDown and onTouchRelease (or from
 * tapArrow, rotateStump and queueArrowTaps) into a bounded tap queue. drainTapQueue hands each tap
 * to handleArrowTap or performStumpRotation, which choose a removal, a twin removal, an ice ram or
 * one of the penalty handlers. Removals go through advanceAfterEscape to refresh blocker counts,
 * free count and fog, then either commit a win and schedule the win modal, or save progress and
 * try an automatic cascade. Stored data lives in GamePreferencesRepository, sounds and haptics
 * play only when the matching setting is on, and the tracked jobs are cancelled whenever loadLevel
 * runs, which must publish a board before the tap handlers do anything.
 */
package com.quaratec.aa.ui

import android.app.Application
import androidx.compose.ui.geometry.Offset
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.quaratec.aa.audio.SoundSynthesizer
import com.quaratec.aa.data.BossCatalogRepository
import com.quaratec.aa.data.BossJournalStats
import com.quaratec.aa.data.GamePreferencesRepository
import com.quaratec.aa.data.GameSettings
import com.quaratec.aa.engine.HitTester
import com.quaratec.aa.engine.LevelSolver
import com.quaratec.aa.engine.TapResult
import com.quaratec.aa.model.Arrow
import com.quaratec.aa.model.BranchBlockHit
import com.quaratec.aa.model.Cell
import com.quaratec.aa.model.Direction
import com.quaratec.aa.model.DrainCell
import com.quaratec.aa.model.FeatureFlags
import com.quaratec.aa.model.GameSeason
import com.quaratec.aa.model.Level
import com.quaratec.aa.model.MilestoneProp
import com.quaratec.aa.model.MirrorCell
import com.quaratec.aa.model.PortalCell
import com.quaratec.aa.model.PrismCell
import com.quaratec.aa.model.RayStatus
import com.quaratec.aa.model.RayStepKind
import com.quaratec.aa.model.RotatorStumpCell
import com.quaratec.aa.model.SessionMode
import com.quaratec.aa.model.computeBlockedRayTraceTracks
import com.quaratec.aa.model.computeSlideTrajectory
import com.quaratec.aa.model.isBossLevel
import com.quaratec.aa.ui.components.ActiveBlockerPulse
import com.quaratec.aa.ui.components.ActiveIceShardBurst
import com.quaratec.aa.ui.components.ActiveIceShiver
import com.quaratec.aa.ui.components.ActiveNudgeAnimation
import com.quaratec.aa.ui.components.ActiveRayTraceAnimation
import com.quaratec.aa.ui.components.ActiveSequencePulse
import com.quaratec.aa.ui.components.ActiveSlideAnimation
import com.quaratec.aa.ui.components.LifeLostEvent
import com.quaratec.aa.ui.screens.WelcomeTimeOfDay
import com.quaratec.aa.ui.soundtrack.isSystemReduceMotionEnabled
import com.quaratec.aa.ui.theme.FrostIceBlue
import com.quaratec.aa.ui.theme.KeyOrange
import com.quaratec.aa.ui.theme.LifeArrowPink
import com.quaratec.aa.ui.theme.ScavengerTeal
import com.quaratec.aa.ui.theme.SequenceGreen
import com.quaratec.aa.ui.theme.TerracottaSelection
import com.quaratec.aa.ui.theme.TwinPurple
import com.quaratec.aa.ui.theme.TwoHeadedYellow
import kotlin.collections.ArrayDeque
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Extends AndroidViewModel so the Application is at hand for the repository, the sound player and
 * the system reduce-motion check. Coroutines started here in viewModelScope without a dispatcher
 * run on the main dispatcher; only level generation and boss pre-generation are sent to
 * Dispatchers.Default.
 */
class GameViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * Timing constants for combos, exit slides and the win modal, plus the cascade-order rule;
     * being in the companion, that rule reads only its two arguments and no ViewModel fields.
     */
    companion object {
        /**
         * Window used by advanceCombo: a manual clear no more than 1500 ms after the previous
         * clear raises the combo by one, and a later clear starts over at 1.
         */
        private const val COMBO_WINDOW_MS = 1500L
        /**
         * Cap on pending taps; enqueueTap and queueArrowTaps both drop the oldest tap to make
         * room, so at most six wait at any moment.
         */
        const val MAX_QUEUED_TAPS = 6
        /**
         * Milliseconds added per cell of slide distance on top of the base below, before the
         * clamp; see computeWhipDurationMs.
         */
        private const val MOVE_TO_EXIT_DIST_MULT = 7.5f
        private const val MOVE_TO_EXIT_BASE_MULT = 210f
        /**
         * Lower and upper clamp for the exit slide time.
         */
        private const val MOVE_TO_EXIT_MIN_MS = 230L
        private const val MOVE_TO_EXIT_MAX_MS = 780L
        /**
         * Fixed slide time used whenever the system reduce-motion setting is on, whatever the
         * distance.
         */
        private const val REDUCED_MOTION_MOVE_EXIT_MS = 170L
        /**
         * Pause after the last slide ends before the win modal on ordinary levels.
         */
        private const val WIN_CELEBRATION_DELAY_MS = 100L
        /**
         * Pause before the win modal on boss levels; skipBossCelebrationWait can cut it short.
         */
        private const val BOSS_CELEBRATION_DELAY_MS = 5000L

        /**
         * Order for an automatic cascade: key arrow, scavenger clue arrows, the sequence arrows
         * from the current index on, then the rest.
         *
         * Returns null unless at least one move was made, no cascade is running, the level is
         * still in play, at least two arrows remain and every remaining arrow is already free to
         * go (head and tail unblocked, no fog on its path, frost arrows hit at least twice).
         */
        fun computeAutoClearCascadeOrder(state: GameUiState, level: Level): List<Int>? {
            // loadLevel resets escapeMoveCount to 0 and each removal raises it by one, so no
            // cascade can start before the player has cleared something on this load, even if
            // restored progress left every arrow free.
            if (state.escapeMoveCount < 1) return null
            // A running cascade, a win or a game over skip the block and end in the null at the
            // final return.
            if (!state.isAutoCascading && !state.isWin && !state.isGameOver) {
                val remaining = level.arrows.filter { !state.removedArrowIds.contains(it.id) }
                // With one arrow left the player clears it by hand; with none there is nothing to
                // cascade.
                if (remaining.size < 2) return null
                for (arrow in remaining) {
                    // An arrow with no entry in the blocker map counts as having no blockers.
                    val headClear = (state.blockerCounts[arrow.id] ?: 0) == 0
                    // Only two-way arrows must also have a clear tail; for one-way arrows the tail
                    // map is ignored.
                    val tailClear = if (arrow.isTwoWay) (state.tailBlockerCounts[arrow.id] ?: 0) == 0 else true
                    if (!(headClear && tailClear)) return null
                    // Any fogged cell on an arrow's own path stops the cascade, even if the arrow
                    // is otherwise free.
                    if (state.remainingFogCells.isNotEmpty() && arrow.path.any { it in state.remainingFogCells }) {
                        return null
                    }
                    // Removed frost arrows were filtered out above, so this only holds back frost
                    // arrows still on the board that have taken fewer than two ram hits.
                    if (level.frostArrowIds.contains(arrow.id) && (state.frostHits[arrow.id] ?: 0) < 2) {
                        return null
                    }
                }
                // Set of remaining ids for the membership test in addIfPresent.
                val remainingIds = remaining.map { it.id }.toSet()
                val ordered = ArrayList<Int>(remaining.size)
                val added = HashSet<Int>(remaining.size)
                // Adds an id at most once: null ids, ids not among the remaining arrows and ids
                // already added are skipped, because HashSet.add returns false for a repeat.
                fun addIfPresent(id: Int?) {
                    if (id != null && remainingIds.contains(id) && added.add(id)) ordered.add(id)
                }
                // Priority order is the key first, then the clues in their listed order, then the
                // sequence arrows.
                addIfPresent(level.keyArrowId)
                level.scavengerClueArrowIds.forEach { addIfPresent(it) }
                // Starts at the current sequence index and keeps sequence order, so each sequence
                // arrow is queued when it is the green one; for example with sequence [4, 9, 2] at
                // index 1 this adds 9 then 2.
                for (i in state.currentSequenceIndex until level.sequenceArrowIds.size) {
                    addIfPresent(level.sequenceArrowIds[i])
                }
                // Every remaining arrow not yet added follows in its position in level.arrows;
                // indexOf makes each sort key a linear search.
                remaining.filter { it.id !in added }.sortedBy { level.arrows.indexOf(it) }.forEach { addIfPresent(it.id) }
                // There are at least two remaining arrows and the pass above added every one of
                // them, so the list returned holds the whole remaining board.
                return ordered.takeIf { it.size >= 2 }
            }
            return null
        }
    }

    /**
     * Both are built with the Application context and live as long as the ViewModel; onCleared
     * releases the sound player.
     */
    private val repository = GamePreferencesRepository(application)
    private val sound = SoundSynthesizer(application)

    /**
     * Internal, like handleLevelCleared and executeRemoval, so module code that is handed this
     * ViewModel, as the win-modal and cascade helpers are, can read and write the state; uiState
     * exposes the same flow read-only.
     */
    internal val _uiState = MutableStateFlow(GameUiState())
    val uiState: StateFlow<GameUiState> = _uiState.asStateFlow()

    /**
     * Screen point where the current touch began; onTouchRelease treats null as no touch in
     * progress and returns after clearing any preview.
     */
    private var touchDownPoint: Offset? = null

    /**
     * Wall-clock start of the current level, set by loadLevel; commitWinProgressBeforeVictory
     * turns it into the clear time sent with boss records.
     */
    private var levelStartTimeMs = 0L
    /**
     * Time of the last removal for combo timing; 0 means no combo is running, so advanceCombo
     * restarts at 1 unless the removal comes from a cascade.
     */
    private var lastClearTimeMs = 0L

    /**
     * Last arrow that drew a penalty and when. Every penalty handler shares these two fields, so a
     * second tap on the same arrow within 400 ms costs no life and raises no life-lost event.
     */
    private var lastBlockedArrowId: Int? = null
    private var lastBlockedTimeMs = 0L

    /**
     * Counts triggerHint calls since the last loadLevel; the count is sent with boss records.
     */
    private var hintsUsedThisLevel = 0
    /**
     * Source of ids for LifeLostEvent; it only grows, so completeLifeLostEvent can tell the
     * current event from an older one.
     */
    private var lifeLostEventCounter = 0L

    /**
     * Ends the life-lost event and sets game over if the screen never calls completeLifeLostEvent;
     * there is at most one, since each new event cancels the previous job.
     */
    private var gameOverFallbackJob: Job? = null

    /**
     * Runs either the automatic cascade or debugSolveLevel; starting one cancels the other, and
     * loadLevel and handleLevelCleared cancel it too.
     */
    private var autoCascadeJob: Job? = null

    /**
     * Camera animation started by autoZoomTowards; onTransform and resetZoom cancel it, so a user
     * gesture always takes over the camera.
     */
    private var autoZoomJob: Job? = null

    /**
     * Delayed job that ends in the win modal; skipBossCelebrationWait checks whether it is still
     * active.
     */
    private var winModalJob: Job? = null
    /**
     * Clears the mist cue 1.8 s after showMistBlockedCue; replaced on each new cue and cancelled
     * by loadLevel.
     */
    private var mistCueClearJob: Job? = null

    /**
     * The coroutine that builds and publishes a level; a new loadLevel cancels it, so a slower,
     * older load can't publish its board after a newer one.
     */
    private var loadLevelJob: Job? = null

    /**
     * Taps waiting to be handled, oldest first.
     */
    private val tapQueue = ArrayDeque<QueuedTap>()
    /**
     * Re-entry guard for drainTapQueue: a tap enqueued while a drain is already running is only
     * appended, and the running loop picks it up.
     */
    private var isDrainingTapQueue = false
    /**
     * Arrow found under the finger on touch down; onTouchRelease uses it in place of a fresh hit
     * test at the release point.
     */
    private var pendingTapArrowId: Int? = null

    /**
     * Levels where the player has spent all lives. Level ids stay in this set for the life of the
     * ViewModel, so any later life loss on a listed level reports all lives spent, even if lives
     * remain.
     */
    private val spentAllLivesLevels = mutableSetOf<Int>()

    /**
     * Reads settings and progress and starts loading the saved campaign level; the board arrives
     * later, when the loadLevel coroutine publishes it.
     */
    init {
        loadSettingsAndProgress()
    }

    private fun loadSettingsAndProgress() {
        // Runs before any read, so the collection values read below already include the backfill.
        repository.backfillCollectionIfNeeded()
        val settings = repository.loadSettings()
        val unlocked = repository.getUnlockedLevelId()
        val current = repository.getCurrentLevelId()
        val allLives = repository.getAllLevelLives()
        val showWelcome = !repository.hasSeenWelcomeIntro()
        val welcomeStoredTimeOfDay = repository.getWelcomeTimeOfDayMode()
        val welcomeTimeOfDay = repository.getEffectiveWelcomeTimeOfDay()
        val fullUnlocked = repository.isFullGameUnlocked()
        val discoveredBosses = repository.getDiscoveredBosses()
        val goldStamps = repository.getGoldStamps()
        val spottedUnviewed = repository.hasUnviewedSpottedBosses()
        val spottedLevel = repository.getLatestSpottedBossLevel()
        val pendingArrivals = repository.getPendingArrivals()
        val revealedProps = repository.getRevealedProps()
        val season = repository.getSeason()
        // Every value is read first and applied in one update, so collectors never see a mix of
        // old and new settings and progress. A null stored season keeps the season the state
        // already has.
        _uiState.update {
            it.copy(
                settings = settings,
                highestUnlockedLevel = unlocked,
                showWelcomeIntro = showWelcome,
                isWelcomeIntroRevisit = false,
                welcomeTimeOfDay = welcomeTimeOfDay,
                welcomeTimeOfDayMode = welcomeStoredTimeOfDay,
                fullGameUnlocked = fullUnlocked,
                levelLives = allLives,
                campaignCurrentLevelId = current,
                discoveredBosses = discoveredBosses,
                goldStamps = goldStamps,
                hasNewSpottedBoss = spottedUnviewed,
                latestSpottedBossLevel = spottedLevel,
                pendingArrivals = pendingArrivals,
                revealedProps = revealedProps,
                currentSeason = season ?: it.currentSeason
            )
        }
        // Always loads in campaign mode, so calling this from resetAllProgress also ends a replay
        // session.
        loadLevel(current, sessionMode = SessionMode.CAMPAIGN)
    }

    /**
     * Loads the stored campaign level unless that same level is already in play in campaign mode,
     * in which case the live board, lives and animations are left alone. A won, lost or
     * still-loading board is reloaded.
     */
    fun startCampaign() {
        val targetId = repository.getCurrentLevelId()
        val state = _uiState.value
        if (state.sessionMode == SessionMode.CAMPAIGN &&
            state.level?.id == targetId &&
            !state.isWin &&
            !state.isGameOver &&
            !state.isLoading
        ) {
            return
        }
        // loadLevel restores the saved removals and lives for this level when lives remain in
        // them.
        loadLevel(levelId = targetId, sessionMode = SessionMode.CAMPAIGN)
    }

    fun startReplayBoss(bossLevel: Int) {
        // Ids that aren't bosses are ignored.
        if (!BossCatalogRepository.isBoss(bossLevel)) return
        // Replay mode never reads or writes saved level progress, and loadLevel records the boss
        // as replayBossLevel.
        loadLevel(levelId = bossLevel, forceBoss = true, showBossIntro = false, sessionMode = SessionMode.REPLAY)
    }

    /**
     * Stops the jobs that could still change the board after leaving a replay (game-over fallback,
     * cascade, win modal, zoom), drops queued taps and clears the win and game-over flags; the
     * level itself stays loaded.
     */
    fun abandonReplayToFieldGuide() {
        gameOverFallbackJob?.cancel(); gameOverFallbackJob = null
        autoCascadeJob?.cancel(); autoCascadeJob = null
        winModalJob?.cancel(); winModalJob = null
        autoZoomJob?.cancel(); autoZoomJob = null
        tapQueue.clear()
        _uiState.update {
            it.copy(
                isWin = false,
                isGameOver = false
            )
        }
    }

    fun consumePendingArrival(bossLevel: Int) {
        // Each of these writes to the repository first and then reloads the whole collection from
        // it, so the state mirrors what is stored rather than an edit made in memory.
        repository.consumePendingArrival(bossLevel)
        _uiState.update { it.copy(pendingArrivals = repository.getPendingArrivals()) }
    }

    fun consumePendingArrivals(bossLevels: Collection<Int>) {
        repository.consumePendingArrivals(bossLevels)
        _uiState.update { it.copy(pendingArrivals = repository.getPendingArrivals()) }
    }

    fun markPropRevealed(prop: MilestoneProp) {
        repository.markPropRevealed(prop)
        _uiState.update { it.copy(revealedProps = repository.getRevealedProps()) }
    }

    // Toggles follow the current settings.
    fun playDiscoveryStampEffects() {
        // Settings are read at call time, so a toggle changed a moment ago applies at once.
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
        // Only sequence arrows after the current index are held back; the arrow at the index (the
        // green one) stays eligible, and once the index passes the end none is held. Example:
        // sequence [5, 7, 9] at index 1 excludes only 9.
        val inactiveSeqIds = if (sequenceIndex < sequenceArrowIds.size) {
            sequenceArrowIds.drop(sequenceIndex + 1).toSet()
        } else emptySet()
        // A level without a key never holds its lock arrows.
        val keyRemoved = keyArrowId == null || keyArrowId in removedIds
        val lockIds = lockArrowIds.toSet()
        // While any clue is still on the board the scavenger target can't count as free.
        val cluesRemaining = scavengerClueArrowIds.any { it !in removedIds }
        // Conditions run in order and the first match decides, so a removed or iced arrow is
        // rejected before its blocker counts are looked at.
        return arrows.count { arrow ->
            when {
                arrow.id in removedIds -> false
                // Iced arrows are never free.
                arrow.id in icedArrowIds -> false
                // Blocked means a non-zero head count, or for a two-way arrow a non-zero head or
                // tail count; missing entries count as zero.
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
                    // Only the partner's ice and blocker counts are checked here.
                    val partnerId = if (arrow.id == twinArrowIds.first) twinArrowIds.second else twinArrowIds.first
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
        // The seen flag is stored before the tip is hidden; loadLevel shows each tip only while
        // its flag is unset, so a dismissed tip does not come back on later levels. The other
        // dismiss methods below follow the same pattern.
        repository.setDrainTipSeen(true)
        _uiState.update { it.copy(showDrainTip = false) }
    }

    fun dismissSequenceTip() {
        repository.setSequenceTipSeen(true)
        _uiState.update { it.copy(showSequenceTip = false) }
    }

    fun dismissKeyLockTip() {
        repository.setKeyLockTipSeen(true)
        _uiState.update { it.copy(showKeyLockTip = false) }
    }

    fun dismissScavengerTip() {
        repository.setScavengerTipSeen(true)
        _uiState.update { it.copy(showScavengerTip = false) }
    }

    fun dismissMirrorTip() {
        repository.setMirrorTipSeen(true)
        _uiState.update { it.copy(showMirrorTip = false) }
    }

    /** Dismiss the portal tutorial dialog, marking it seen. */
    fun dismissPortalTip() {
        repository.setPortalTipSeen(true)
        _uiState.update { it.copy(showPortalTip = false) }
    }

    /** Dismiss the two-way-arrow tutorial dialog, marking it seen. */
    fun dismissTwoWayTip() {
        repository.setTwoWayTipSeen(true)
        _uiState.update { it.copy(showTwoWayTip = false) }
    }

    /** Dismiss the twin-arrows tutorial dialog, marking it seen. */
    fun dismissTwinTip() {
        repository.setTwinTipSeen(true)
        _uiState.update { it.copy(showTwinTip = false) }
    }

    /** Dismiss the prism tutorial dialog, marking it seen. */
    fun dismissPrismTip() {
        repository.setPrismTipSeen(true)
        _uiState.update { it.copy(showPrismTip = false) }
    }

    /** Dismiss the frost tutorial dialog, marking it seen. */
    fun dismissFrostTip() {
        repository.setFrostTipSeen(true)
        _uiState.update { it.copy(showFrostTip = false) }
    }

    /** Dismiss the fog-of-war tutorial dialog, marking it seen. */
    fun dismissFogTip() {
        repository.setFogTipSeen(true)
        _uiState.update { it.copy(showFogTip = false) }
    }

    /** Dismiss the rotator tutorial dialog, marking it seen. */
    fun dismissRotatorTip() {
        repository.setRotatorTipSeen(true)
        _uiState.update { it.copy(showRotatorTip = false) }
    }

    /** Dismiss the boss zoom tutorial dialog, marking it seen. */
    fun dismissBossZoomTip() {
        // The boss zoom tip is also stored as seen without this call, when onTransform reaches
        // scale 22 or autoZoomTowards starts.
        repository.setBossZoomTipSeen(true)
        _uiState.update { it.copy(showBossZoomTip = false) }
    }

    /**
     * Levels with at least one rotator stump take the ray-based path in loadLevel and
     * advanceAfterEscape instead of the arrows' stored blocker lists.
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
        // Counts are rebuilt for every arrow on each call, so the cost grows with the number of
        // arrows times their ray lengths; it runs on each rotation, on each removal in levels with
        // rotators, and up to three times per stump in triggerHint.
        val blockersByArrow = HashMap<Int, Int>(level.arrows.size)
        val tailBlockersByArrow = HashMap<Int, Int>(level.arrows.size)
        for (a in level.arrows) {
            // Removed arrows get zero in both maps, so lookups on them never report a blocker.
            if (a.id in removedIds) { blockersByArrow[a.id] = 0; tailBlockersByArrow[a.id] = 0; continue }
            // The head ray follows the current rotator directions, so turning a stump can change
            // both which cells it crosses and whether it exits.
            val ray = a.computeRay(level.mask, level.specials, fromTail = false, rotatorDirections = rotatorDirections)
            val hits = HashSet<Int>()
            for (c in ray.normalCells) {
                // Cells with no arrow are skipped.
                val o = level.occupancy[c] ?: continue
                // An arrow's own cells and cells of removed arrows don't block; the set counts
                // each blocking arrow once, however many of its cells the ray crosses.
                if (o != a.id && o !in removedIds) hits.add(o)
            }
            // A ray that does not end in EXIT adds one more, so such an arrow is never free.
            // Example: a head ray crossing two cells of arrow 4 and one of arrow 6 and then
            // stopping gives 2 + 1 = 3.
            blockersByArrow[a.id] = hits.size + if (ray.status != RayStatus.EXIT) 1 else 0
            if (a.isTwoWay) {
                // Two-way arrows get the same count for the ray that leaves from the tail.
                val tailRay = a.computeRay(level.mask, level.specials, fromTail = true, rotatorDirections = rotatorDirections)
                val tailHits = HashSet<Int>()
                for (c in tailRay.normalCells) {
                    val o = level.occupancy[c] ?: continue
                    if (o != a.id && o !in removedIds) tailHits.add(o)
                }
                tailBlockersByArrow[a.id] = tailHits.size + if (tailRay.status != RayStatus.EXIT) 1 else 0
            } else {
                // One-way arrows always have a zero tail count.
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
        // With no fog left the result is empty and no rays are traced.
        if (currentFog.isEmpty()) return emptySet()
        val cleared = HashSet<Cell>()
        for (arrow in escapedArrows) {
            for (passage in arrow.path) {
                // Clears the 3×3 block around every path cell; cells off the board are added too,
                // but the subtraction below only affects cells that are fogged.
                for (dc in -1..1) for (dr in -1..1) {
                    cleared.add(Cell(passage.col + dc, passage.row + dr))
                }
            }
            // The whole ray (allCells) is cleared, not only the cells used for blocking
            // (normalCells).
            val ray = arrow.computeRay(level.mask, level.specials, fromTail = false, rotatorDirections = rotatorDirections)
            cleared.addAll(ray.allCells)
            if (arrow.isTwoWay) {
                val tailRay = arrow.computeRay(level.mask, level.specials, fromTail = true, rotatorDirections = rotatorDirections)
                cleared.addAll(tailRay.allCells)
            }
        }
        // Mutable copy so the fallback below can reveal one more path.
        val newFog = (currentFog - cleared).toMutableSet()
        // The fallback runs only while fog remains and arrows are still on the board.
        if (newFog.isNotEmpty() && removedIds.size < level.arrows.size) {
            val stillPlayable = findPlayableArrowsNow(
                level, removedIds, blockers, tailBlockers, sequenceIndex,
                icedArrowIds = icedArrowIds
            )
            // A move counts as visible when a playable arrow's own path has no fogged cell; fog on
            // its ray does not matter here.
            val hasVisibleMove = stillPlayable.any { arrow -> arrow.path.none { it in newFog } }
            if (!hasVisibleMove) {
                // Fallback order: the first playable arrow, else the rammer of the first legal
                // ram, else the first arrow still on the board. The ram search only runs when no
                // arrow is playable.
                val target = stillPlayable.firstOrNull()
                    ?: LevelSolver.findLegalRamMoves(
                        level, removedIds, icedArrowIds, sequenceIndex, rotatorDirections
                    ).firstOrNull()?.rammer
                    ?: level.arrows.firstOrNull { it.id !in removedIds }
                if (target != null) {
                    // Only the chosen arrow's own path is revealed, not its ray.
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
        // Unlike calculateFreeCount this returns the arrows and applies a strict sequence rule:
        // among sequence arrows only the one at the current index may be played.
        val keyId = level.keyArrowId
        val keyRemoved = keyId == null || keyId in removedIds
        val scavengerCluesRemain = level.scavengerClueArrowIds.any { it !in removedIds }
        // Conditions are checked in order and the first failing one rejects the arrow.
        return level.arrows.filter { a ->
            when {
                a.id in removedIds -> false
                a.id in icedArrowIds -> false
                !isArrowUnblocked(a, blockers, tailBlockers) -> false
                // Example: with sequence [3, 8] at index 1 only 8 passes; at index 2 neither
                // passes.
                a.id in level.sequenceArrowIds &&
                    (sequenceIndex >= level.sequenceArrowIds.size || a.id != level.sequenceArrowIds[sequenceIndex]) -> false
                a.id in level.lockArrowIds && !keyRemoved -> false
                level.scavengerTargetArrowId == a.id && scavengerCluesRemain -> false
                // Half of a twin pair isn't playable while its partner is still
                // on the board but iced or blocked.
                else -> {
                    // The partner is looked up with getArrow; a missing or already removed partner
                    // never holds the twin back.
                    val twins = level.twinArrowIds
                    if (twins != null && (a.id == twins.first || a.id == twins.second)) {
                        val otherId = if (a.id == twins.first) twins.second else twins.first
                        val other = level.getArrow(otherId)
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
        _uiState.update { it.copy(showVariationInfoDialog = true) }
    }

    fun dismissVariationInfo() {
        _uiState.update { it.copy(showVariationInfoDialog = false) }
    }

    fun dismissBossIntroDialog() {
        _uiState.update { it.copy(showBossIntroDialog = false) }
    }

    /** Mark the welcome onboarding as seen and close the overlay. */
    fun completeWelcomeIntro() {
        // Stored as seen, so loadSettingsAndProgress doesn't show the intro on the next start.
        repository.setWelcomeIntroSeen(true)
        _uiState.update {
            it.copy(showWelcomeIntro = false, isWelcomeIntroRevisit = false)
        }
    }

    /** Reopen the welcome intro as a replay. */
    fun openWelcomeIntro() {
        // Shown again without touching the stored flag; dismissWelcomeIntroRevisit closes it again
        // without writing anything.
        _uiState.update { it.copy(showWelcomeIntro = true, isWelcomeIntroRevisit = true) }
    }

    fun dismissWelcomeIntroRevisit() {
        _uiState.update {
            it.copy(
                showWelcomeIntro = false,
                isWelcomeIntroRevisit = false,
            )
        }
    }

    // --- Free unlock (level 41+) -----------------------------------------------------------

    fun isLevelGatedByFreeUnlock(levelId: Int): Boolean {
        // The level is gated only when the feature flag is on, the id is above 40, the game is
        // still locked and the debug unlock-all setting is off. Example: 40 is never gated; 41 is
        // gated under those conditions.
        if (!FeatureFlags.freeUnlockAtLevel40Enabled) return false
        if (levelId <= 40) return false
        val state = _uiState.value
        if (state.fullGameUnlocked) return false
        if (state.settings.debugUnlockAllLevels) return false
        return true
    }

    fun openFreeUnlockModal(pendingLevelId: Int? = null) {
        // The level id, if given, is kept so unlockFullGameFree can load it once the unlock is
        // made.
        _uiState.update {
            it.copy(
                showFreeUnlockModal = true,
                pendingPostUnlockLevelId = pendingLevelId,
            )
        }
    }

    fun dismissFreeUnlockModal() {
        // Closing without unlocking forgets the pending level.
        _uiState.update {
            it.copy(
                showFreeUnlockModal = false,
                pendingPostUnlockLevelId = null,
            )
        }
    }

    fun unlockFullGameFree() {
        // The unlock and the settings that carry it are saved before the UI state changes.
        repository.setFullGameUnlocked(true)
        val updatedSettings = _uiState.value.settings.copy(fullGameUnlocked = true)
        repository.saveSettings(updatedSettings)
        // Read before the update below sets pendingPostUnlockLevelId to null.
        val targetAfterUnlock = _uiState.value.pendingPostUnlockLevelId
        // maxOf keeps the highest unlocked level from going down if the repository reports a lower
        // value.
        _uiState.update {
            it.copy(
                fullGameUnlocked = true,
                showFreeUnlockModal = false,
                pendingPostUnlockLevelId = null,
                settings = updatedSettings,
                highestUnlockedLevel = maxOf(it.highestUnlockedLevel, repository.getUnlockedLevelId()),
            )
        }
        // Saved progress is cleared before loading so the pending level starts fresh; loadLevel
        // defaults to campaign mode.
        if (targetAfterUnlock != null) {
            repository.clearSavedLevelProgress()
            loadLevel(targetAfterUnlock)
        }
    }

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
        // Every job tied to the previous board is cancelled first, so none of them can change the
        // state once the new level is in.
        gameOverFallbackJob?.cancel()
        gameOverFallbackJob = null
        autoCascadeJob?.cancel()
        autoCascadeJob = null
        winModalJob?.cancel()
        winModalJob = null
        autoZoomJob?.cancel()
        autoZoomJob = null
        // Queued taps belong to the old board.
        tapQueue.clear()
        // Combo timing and the hint count start over on each load, including a restart of the same
        // level.
        lastClearTimeMs = 0L
        hintsUsedThisLevel = 0
        // Set when the load is requested, not when the level is ready, so generation time counts
        // towards a boss clear time.
        levelStartTimeMs = System.currentTimeMillis()
        loadLevelJob?.cancel()
        // Runs on the main dispatcher; only the generation step below is moved off it.
        loadLevelJob = viewModelScope.launch {
            // The loading flag and mode go out first, so the screen shows loading and no win or
            // game over while the level is built. replayBossLevel is set only in replay mode.
            _uiState.update {
                it.copy(
                    isLoading = true,
                    isGameOver = false,
                    isWin = false,
                    isFirstDiscoveryWin = false,
                    sessionMode = sessionMode,
                    replayBossLevel = if (sessionMode == SessionMode.REPLAY) levelId else null,
                )
            }
            // Only campaign loads move the stored current level; a replay leaves the campaign
            // position alone.
            if (sessionMode == SessionMode.CAMPAIGN) {
                repository.setCurrentLevelId(levelId)
                _uiState.update { it.copy(campaignCurrentLevelId = levelId) }
            }
            // Load the target level off the main thread.
            val level = withContext(Dispatchers.Default) { generateTargetLevel(levelId) } ?: return@launch
            // Background-warm level N+1 if it is a boss.
            if (sessionMode == SessionMode.CAMPAIGN && BossCatalogRepository.isBoss(levelId + 1)) {
                // Launched as its own child of viewModelScope, not of loadLevelJob, so cancelling
                // or finishing this load does not stop the pre-generation.
                viewModelScope.launch(Dispatchers.Default) {
                    pregenerateNextBoss(levelId)
                }
            }
            // Restore saved campaign progress, but only while it still has lives left.
            val savedProgress = if (sessionMode == SessionMode.CAMPAIGN) {
                // Called with the same level id, count and mask version that saveProgress writes
                // with, so a save is read back with the arguments it was stored under.
                repository.loadLevelProgress(levelId, 9, BossCatalogRepository.maskVersionFor(levelId))
            } else {
                null
            }
            val restoredRemoved = HashSet<Int>()
            var restoredLives = 3
            var restoredSequenceIndex = 0
            // Progress saved with no lives left is ignored, and the level starts over with 3
            // lives, no removals and sequence index 0.
            if (savedProgress != null && savedProgress.lives > 0) {
                restoredRemoved.addAll(savedProgress.removedArrowIds)
                restoredLives = savedProgress.lives
                restoredSequenceIndex = savedProgress.sequenceIndex
            }
            // Rotators always start at their initial direction; saveProgress does not store
            // rotations, so a resumed board is recomputed with the starting directions.
            val initialRotatorDirections = level.specials.values
                .filterIsInstance<RotatorStumpCell>()
                .associate { it.cell to it.initialDirection }
            // Levels with rotators rebuild counts from rays; the others start from each arrow's
            // stored blocker lists.
            val (initialBlockerCounts, initialTailBlockerCounts) = if (hasDynamicBlockers(level)) {
                computeDynamicBlockers(level, restoredRemoved, initialRotatorDirections)
            } else {
                // Each arrow starts at the size of its stored blocker and tail-blocker lists, and
                // every restored removal takes one off each of its dependents, floored at 0.
                // Example: arrow 2 with blockers [5, 7] and saved removals {5}, where 5 lists 2 as
                // a dependent, starts at 1.
                val bc = level.arrows.associate { it.id to it.blockers.size }.toMutableMap()
                val tc = level.arrows.associate { it.id to it.tailBlockers.size }.toMutableMap()
                for (id in restoredRemoved) {
                    val arrow = level.getArrow(id) ?: continue
                    for (dep in arrow.dependents) bc[dep] = maxOf(0, (bc[dep] ?: 0) - 1)
                    for (dep in arrow.tailDependents) tc[dep] = maxOf(0, (tc[dep] ?: 0) - 1)
                }
                bc to tc
            }
            // Frost hits are not saved, so every frost arrow still on the board starts iced again,
            // even on a resumed board.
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
            // Fog is only re-cleared when progress was restored, and all restored removals are
            // applied as one batch through clearFogAfterEscape.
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
                // With this id set, triggerHint points at this rammer while its ram stays legal,
                // and executeRemoval clears it once that arrow leaves.
                LevelSolver.findLegalRamMoves(
                    level, restoredRemoved, initialIced, restoredSequenceIndex,
                    initialRotatorDirections, fogInitialised,
                ).firstOrNull()?.rammer?.id
            } else null
            // Each tip shows when the level has its feature and the stored seen flag is unset;
            // several tips can be set for one level.
            val shownDrain = level.specials.values.any { it is DrainCell } && !repository.hasSeenDrainTip()
            val shownTwoWay = level.arrows.any { it.isTwoWay } && !repository.hasSeenTwoWayTip()
            val shownSequence = level.sequenceArrowIds.isNotEmpty() && !repository.hasSeenSequenceTip()
            val shownKeyLock = level.keyArrowId != null && !repository.hasSeenKeyLockTip()
            val shownScavenger = level.scavengerTargetArrowId != null && !repository.hasSeenScavengerTip()
            val shownTwin = level.twinArrowIds != null && !repository.hasSeenTwinTip()
            val shownMirror = level.specials.values.any { it is MirrorCell } && !repository.hasSeenMirrorTip()
            val shownPortal = level.specials.values.any { it is PortalCell } && !repository.hasSeenPortalTip()
            val shownPrism = level.specials.values.any { it is PrismCell } && !repository.hasSeenPrismTip()
            val shownFrost = level.frostArrowIds.isNotEmpty() && !repository.hasSeenFrostTip()
            // Uses the fog left after restoration, so a resumed board with no fog left shows no
            // fog tip.
            val shownFogSense = fogInitialised.isNotEmpty() && !repository.hasSeenFogTip()
            val shownRotatorTip = initialRotatorDirections.isNotEmpty() && !repository.hasSeenRotatorTip()
            // Based on the requested id, so it applies to boss levels in campaign and replay
            // alike.
            val shownBossZoomTip = BossCatalogRepository.isBoss(levelId) && !repository.hasSeenBossZoomTip()
            // The mist cue is reset in the update below, so its pending clear job is dropped here.
            mistCueClearJob?.cancel()
            mistCueClearJob = null
            // One update replaces the whole per-level part of the state: board and counts, lives,
            // every animation list, hints, sequence and unlock times, frost, fog, rotators, tips,
            // and a fresh CameraTransform for initViewportDimensions to fit.
            // livesLostOnCurrentLevel is 3 minus the restored lives, floored at 0 (1 life left
            // gives 2), and the spent-all-lives flag comes from spentAllLivesLevels in campaign
            // mode only.
            _uiState.update {
                it.copy(
                    isLoading = false,
                    level = level,
                    removedArrowIds = restoredRemoved,
                    blockerCounts = initialBlockerCounts,
                    tailBlockerCounts = initialTailBlockerCounts,
                    freeCount = initialFree,
                    lives = restoredLives,
                    activeLifeLostEvent = null,
                    activeSlides = emptyList(),
                    activeSequencePulse = null,
                    activeKeyPulse = null,
                    activeCluePulses = emptyList(),
                    activeHintPulse = null,
                    hintedArrowId = null,
                    hintedStumpCell = null,
                    previewArrowId = null,
                    currentSequenceIndex = restoredSequenceIndex,
                    greenArrowTurnTimeMs = 0L,
                    keyUnlockTimeMs = 0L,
                    scavengerUnlockTimeMs = 0L,
                    escapeMoveCount = 0,
                    selectedArrowId = null,
                    activeRayTraces = emptyList(),
                    activeBlockerPulses = emptyList(),
                    activeIceShards = emptyList(),
                    activeNudges = emptyList(),
                    activeIceShivers = emptyList(),
                    guidedRamArrowId = dynamicGuidedFlightArrowId,
                    comboCount = 0,
                    remainingFogCells = fogInitialised,
                    mistBlockedCue = null,
                    rotatorDirections = initialRotatorDirections,
                    frostHits = emptyMap(),
                    frostThawTimesMs = emptyMap(),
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
                    isAutoCascading = false,
                    showBossIntroDialog = showBossIntro,
                    hasSpentAllLivesOnCurrentLevel = sessionMode == SessionMode.CAMPAIGN && spentAllLivesLevels.contains(levelId),
                    livesLostOnCurrentLevel = maxOf(0, 3 - restoredLives),
                    camera = CameraTransform(),
                )
            }
        }
    }


    // ─── Viewport & Camera ─────────────────────────────────────────────────────

    fun initViewportDimensions(width: Float, height: Float, density: Float) {
        // Finds the fit scale, in dp per cell, that shows the whole board with a 24 dp margin, and
        // centres the board. Example at density 3 with a 1080×1920 px viewport and a 20×30 board:
        // margin 72 px, room 936×1776, 46.8 or 59.2 px per cell, fit 46.8 px = 15.6 dp, grid
        // 936×1404 px, offset (72, 258).
        val level = _uiState.value.level ?: return
        if (width <= 0f || height <= 0f) return
        
        val paddingPx = 24f * density
        // Never less than 50 px of room, so a tiny viewport still gives a positive scale.
        val availableWidth = max(50f, width - 2 * paddingPx)
        val availableHeight = max(50f, height - 2 * paddingPx)
        
        val scalePxW = availableWidth / level.cols
        val scalePxH = availableHeight / level.rows
        val fitScalePx = min(scalePxW, scalePxH)
        // Clamped to 12–56 dp for boards under 28 columns that aren't bosses and 8–56 dp
        // otherwise; at the lower bound the board can be larger than the viewport and the centring
        // offset goes negative.
        val fitScale = (fitScalePx / density).coerceIn(if (level.cols < 28 && !BossCatalogRepository.isBoss(level.id)) 12f else 8f, 56f)
        
        val gridWidthPx = level.cols * fitScale * density
        val gridHeightPx = level.rows * fitScale * density
        
        val initialOffset = Offset(
            x = (width - gridWidthPx) / 2f,
            y = (height - gridHeightPx) / 2f
        )
        
        _uiState.update { state ->
            // Preserve existing zoom/pan if it has been explicitly altered
            val isDefaultOffset = state.camera.offset == Offset.Zero || !state.camera.isZoomedOrPanned()
            // A zoomed camera keeps its scale, but never below the new fit.
            val scale = if (isDefaultOffset) fitScale else state.camera.scale.coerceIn(fitScale, 56f)
            
            // Re-clamp to keep grid in bounds if screen resized
            val newOffset = if (isDefaultOffset) {
                initialOffset
            } else {
                // A board no wider than the viewport stays fully on screen; a wider board may be
                // dragged until 48 dp of space shows past either edge. Example: a 2000 px board in
                // a 1080 px viewport at density 3 may sit between x = -1064 and x = 144.
                val padding = 48f * density
                val w = level.cols * scale * density
                val h = level.rows * scale * density
                
                val minX = if (w <= width) 0f else width - w - padding
                val maxX = if (w <= width) width - w else padding
                
                val minY = if (h <= height) 0f else height - h - padding
                val maxY = if (h <= height) height - h else padding
                
                // min and max guard against the two bounds crossing.
                Offset(
                    x = state.camera.offset.x.coerceIn(min(minX, maxX), max(minX, maxX)),
                    y = state.camera.offset.y.coerceIn(min(minY, maxY), max(minY, maxY))
                )
            }
            // fitScale and fitOffset are kept for resetZoom and as the lower zoom bound in
            // onTransform; the viewport size is kept for later bounds checks.
            state.copy(
                camera = state.camera.copy(scale = scale, offset = newOffset, fitScale = fitScale, fitOffset = initialOffset, viewportWidth = width, viewportHeight = height)
            )
        }
    }

    /**
     * Applies a pinch and a pan in one step, using the same 48 dp bounds as initViewportDimensions
     * for the new scale.
     */
    fun onTransform(zoomChange: Float, panChange: Offset, density: Float) {
        // A user gesture stops any running auto zoom, so the two don't fight over the camera.
        autoZoomJob?.cancel()
        autoZoomJob = null
        _uiState.update { state ->
            val cam = state.camera
            // Without a level the state is returned unchanged.
            val level = state.level ?: return@update state
            
            // Calculate bounding constraints to prevent scrolling off the canvas
            val newScale = (cam.scale * zoomChange).coerceIn(cam.fitScale, 56f)
            val padding = 48f * density
            
            val w = level.cols * newScale * density
            val h = level.rows * newScale * density
            
            val minX = if (w <= cam.viewportWidth) 0f else cam.viewportWidth - w - padding
            val maxX = if (w <= cam.viewportWidth) cam.viewportWidth - w else padding
            
            val minY = if (h <= cam.viewportHeight) 0f else cam.viewportHeight - h - padding
            val maxY = if (h <= cam.viewportHeight) cam.viewportHeight - h else padding
            
            val nextX = (cam.offset.x + panChange.x).coerceIn(min(minX, maxX), max(minX, maxX))
            val nextY = (cam.offset.y + panChange.y).coerceIn(min(minY, maxY), max(minY, maxY))
            
            // Reaching scale 22, the zoom at which boss boards start taking taps in onTouchDown
            // and onTouchRelease, stores the boss zoom tip as seen. The write sits inside update,
            // which may run its block again on contention; it writes the same value each time.
            val needsTipSeen = state.showBossZoomTip && newScale >= 22f
            if (needsTipSeen) {
                repository.setBossZoomTipSeen(true)
            }
            // Any transform drops the touch preview, so a pan never leaves an arrow highlighted.
            state.copy(
                previewArrowId = null,
                camera = cam.copy(
                    scale = newScale,
                    offset = Offset(nextX, nextY)
                ),
                showBossZoomTip = if (needsTipSeen) false else state.showBossZoomTip
            )
        }
    }

    fun resetZoom() {
        autoZoomJob?.cancel()
        autoZoomJob = null
        _uiState.update { state ->
            val cam = state.camera
            // Returns to the fit values stored by initViewportDimensions.
            state.copy(camera = cam.copy(scale = cam.fitScale, offset = cam.fitOffset))
        }
    }

    fun autoZoomTowards(targetScreenPoint: Offset, density: Float) {
        // Only one auto zoom runs at a time; the new one starts from wherever the camera is now.
        autoZoomJob?.cancel()
        // Auto zooming counts as having learned the boss zoom, so the tip is stored as seen and
        // hidden.
        if (_uiState.value.showBossZoomTip) {
            repository.setBossZoomTipSeen(true)
            _uiState.update { it.copy(showBossZoomTip = false) }
        }
        autoZoomJob = viewModelScope.launch {
            val startCam = _uiState.value.camera
            val level = _uiState.value.level ?: return@launch
            
            // Zooms in 1.8 times, but at least to 36 dp and at most to 56. Example: 15 gives 36,
            // 25 gives 45, 40 gives 56.
            val targetScale = max(startCam.scale * 1.8f, 36f).coerceAtMost(56f)
            
            // Grid position, in cells, under the target point for the starting camera.
            val gridX = (targetScreenPoint.x - startCam.offset.x) / (startCam.scale * density)
            val gridY = (targetScreenPoint.y - startCam.offset.y) / (startCam.scale * density)
            
            val padding = 48f * density
            val w = level.cols * targetScale * density
            val h = level.rows * targetScale * density
            
            val minX = if (w <= startCam.viewportWidth) 0f else startCam.viewportWidth - w - padding
            val maxX = if (w <= startCam.viewportWidth) startCam.viewportWidth - w else padding
            
            val minY = if (h <= startCam.viewportHeight) 0f else startCam.viewportHeight - h - padding
            val maxY = if (h <= startCam.viewportHeight) startCam.viewportHeight - h else padding
            
            // The offset that keeps that grid position under the point at the target scale,
            // clamped to the same bounds as onTransform.
            val targetOffsetX = (targetScreenPoint.x - gridX * (targetScale * density)).coerceIn(min(minX, maxX), max(minX, maxX))
            val targetOffsetY = (targetScreenPoint.y - gridY * (targetScale * density)).coerceIn(min(minY, maxY), max(minY, maxY))
            
            // Animate towards the target in fixed steps over about 250 ms
            val steps = 12
            // 250 / 12 is 20 ms in Long division, so the animation takes about 240 ms plus update
            // time.
            val delayMs = 250L / steps
            for (i in 1..steps) {
                // Straight-line interpolation from the starting camera; the last step lands
                // exactly on the target.
                val fraction = i.toFloat() / steps
                val interpolatedScale = startCam.scale + (targetScale - startCam.scale) * fraction
                val interpolatedX = startCam.offset.x + (targetOffsetX - startCam.offset.x) * fraction
                val interpolatedY = startCam.offset.y + (targetOffsetY - startCam.offset.y) * fraction
                
                // Each step writes the camera; if the job is cancelled the camera stays at the
                // last step written.
                _uiState.update { state ->
                    state.copy(
                        camera = state.camera.copy(
                            scale = interpolatedScale,
                            offset = Offset(interpolatedX, interpolatedY)
                        )
                    )
                }
                delay(delayMs)
            }
        }
    }

    // ─── Touch Preview ─────────────────────────────────────────────────────────

    fun onTouchDown(point: Offset, density: Float) {
        // Remembers where the touch began and, when a tap could land, the arrow that would be hit,
        // for the release to use.
        val state = _uiState.value
        val level = state.level ?: return
        // No touches while the level is won, lost or cascading, while out of lives outside Zen
        // mode, or while a life-lost animation plays.
        if (state.isWin || state.isGameOver || state.isAutoCascading) return
        if (!state.isZenModeActive && state.lives <= 0) return
        if (state.activeLifeLostEvent != null) return
        touchDownPoint = point
        // On a boss board below scale 22 no arrow is picked; the release zooms in instead.
        if (BossCatalogRepository.isBoss(level.id) && state.camera.scale < 22f) {
            pendingTapArrowId = null
            return
        }
        // The hit test sees the same removed arrows, camera and fog as the release-time resolution
        // does.
        pendingTapArrowId = HitTester.findPreviewCandidate(
            point, level, state.removedArrowIds, state.camera.scale, density, state.camera.offset, state.remainingFogCells
        )
    }

    fun cancelPreview() {
        // Drops both the pending candidate and the shown preview; the state is only updated when a
        // preview was shown, so no needless emission happens.
        touchDownPoint = null
        pendingTapArrowId = null
        if (_uiState.value.previewArrowId != null) {
            _uiState.update { it.copy(previewArrowId = null) }
        }
    }

    fun onTouchRelease(releasePoint: Offset, density: Float) {
        val down = touchDownPoint
        // The touch-down candidate wins; the preview shown in the state is the fallback.
        val targetId = pendingTapArrowId ?: _uiState.value.previewArrowId
        // Touch fields are cleared before any early return, so a stale candidate can't carry into
        // the next touch.
        touchDownPoint = null
        pendingTapArrowId = null

        if (_uiState.value.previewArrowId != null) {
            _uiState.update { current ->
                current.copy(
                    previewArrowId = null
                )
            }
        }

        // A release without a recorded touch down is ignored.
        if (down == null) {
            return
        }

        val dx = releasePoint.x - down.x
        val dy = releasePoint.y - down.y
        val distance = hypot(dx.toDouble(), dy.toDouble()).toFloat()
        // More than 8 dp of movement counts as a drag, for example 24 px at density 3.
        if (distance > 8f * density) {
            return // Ignore drag gestures
        }

        val activeState = _uiState.value
        val activeLevel = activeState.level ?: return
        // Checked again with the current state, which may have changed since touch down.
        if (activeState.isWin || activeState.isGameOver || activeState.isAutoCascading || (!activeState.isZenModeActive && activeState.lives <= 0) || activeState.activeLifeLostEvent != null) {
            return
        }

        // On a zoomed-out boss board a tap only zooms in towards the release point, even if an
        // arrow was under the finger.
        if (BossCatalogRepository.isBoss(activeLevel.id) && activeState.camera.scale < 22f) {
            autoZoomTowards(releasePoint, density)
            return
        }

        // A candidate from touch down is queued without hit testing the release point.
        if (targetId != null) {
            enqueueTap(QueuedTap.ArrowTap(targetId))
            return
        }

        // Resolves the release point into an arrow, a special cell (queued as a stump rotation),
        // an ambiguous spot that needs zooming, or nothing.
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
                // A tap on empty board cancels a pending confirm-tap selection.
                if (activeState.settings.confirmTapEnabled) {
                    _uiState.update { current ->
                        current.copy(selectedArrowId = null)
                    }
                }
            }
        }
    }


    /**
     * Adds a tap unless the level is won, lost or cascading, or lives are gone outside Zen mode.
     */
    private fun enqueueTap(tap: QueuedTap) {
        val activeState = _uiState.value
        if (activeState.isWin || activeState.isGameOver || activeState.isAutoCascading || (!activeState.isZenModeActive && activeState.lives <= 0)) {
            return
        }

        // When full the oldest tap is dropped. Example: with six queued, a seventh pushes out the
        // first.
        if (tapQueue.size >= MAX_QUEUED_TAPS) {
            tapQueue.removeFirst()
        }
        tapQueue.addLast(tap)
        // Handled at once on the caller's thread unless a drain is already running further up the
        // stack.
        drainTapQueue()
    }

    private fun drainTapQueue() {
        // A nested call returns at once; the outer loop handles whatever was appended.
        if (isDrainingTapQueue) return
        isDrainingTapQueue = true

        try {
            // Each tap is handled against the state the previous one left, since every handler
            // reads _uiState.value afresh.
            while (tapQueue.isNotEmpty()) {
                val activeState = _uiState.value
                // Once a tap ends the game or starts a cascade, every tap still waiting is
                // discarded.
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
            // Reset in finally, so a handler that throws doesn't leave later drains locked out.
            isDrainingTapQueue = false
        }
    }

    fun rotateStump(cell: Cell) {
        // Goes through the queue, so rotations and arrow taps are handled in the order they
        // arrive.
        enqueueTap(QueuedTap.StumpTap(cell))
    }

    private fun performStumpRotation(cell: Cell) {
        val activeState = _uiState.value
        val activeLevel = activeState.level ?: return
        // Same guards as touch handling, including a running life-lost animation.
        if (activeState.isWin || activeState.isGameOver || activeState.isAutoCascading || (!activeState.isZenModeActive && activeState.lives <= 0) || activeState.activeLifeLostEvent != null) {
            return
        }
        // Cells without a rotator stump are ignored.
        val stump = activeLevel.specials[cell] as? RotatorStumpCell ?: return
        // A stump still under fog can't be turned.
        if (activeState.remainingFogCells.contains(cell)) {
            return
        }
        // Falls back to the stump's starting direction when no turn has been recorded.
        val currentDir = activeState.rotatorDirections[cell] ?: stump.initialDirection
        val newDir = currentDir.turnRight()
        // Map plus builds a new map, so the state's map is untouched until the update.
        val updatedRotators = activeState.rotatorDirections + (cell to newDir)

        if (activeState.settings.hapticsEnabled) {
            sound.playWoodClickHaptic()
        }
        if (activeState.settings.soundEnabled) {
            sound.playWoodTurnSound()
        }

        // Counts are recomputed for the whole board with the new direction, since one turn can
        // redirect the ray of any arrow passing the stump.
        val (updatedBlockers, updatedTailBlockers) = computeDynamicBlockers(activeLevel, activeState.removedArrowIds, updatedRotators)

        val newFreeCount = calculateFreeCount(
            arrows = activeLevel.arrows,
            removedIds = activeState.removedArrowIds,
            blockers = updatedBlockers,
            tailBlockers = updatedTailBlockers,
            sequenceArrowIds = activeLevel.sequenceArrowIds,
            sequenceIndex = activeState.currentSequenceIndex,
            keyArrowId = activeLevel.keyArrowId,
            lockArrowIds = activeLevel.lockArrowIds,
            scavengerTargetArrowId = activeLevel.scavengerTargetArrowId,
            scavengerClueArrowIds = activeLevel.scavengerClueArrowIds,
            twinArrowIds = activeLevel.twinArrowIds,
            icedArrowIds = activeState.icedArrowIds()
        )

        // A hinted stump is cleared only if it is this stump and the turn left at least one free
        // arrow; otherwise the hint stays.
        _uiState.update { current ->
            current.copy(
                rotatorDirections = updatedRotators,
                blockerCounts = updatedBlockers,
                tailBlockerCounts = updatedTailBlockers,
                freeCount = newFreeCount,
                hintedStumpCell = if (current.hintedStumpCell == cell && newFreeCount > 0) null else current.hintedStumpCell
            )
        }

        // A turn can leave every remaining arrow free, so the cascade check runs after each
        // rotation.
        maybeStartAutoClearCascade(activeLevel)
    }

    fun tapArrow(arrowId: Int) {
        enqueueTap(QueuedTap.ArrowTap(arrowId))
    }

    /**
     * Queues several arrow taps without enqueueTap's state checks; drainTapQueue checks the state
     * before each tap. More than six ids keep only the last six, so eight ids drop the first two.
     */
    fun queueArrowTaps(vararg arrowIds: Int) {
        for (id in arrowIds) {
            if (tapQueue.size >= MAX_QUEUED_TAPS) {
                tapQueue.removeFirst()
            }
            tapQueue.addLast(QueuedTap.ArrowTap(id))
        }
        drainTapQueue()
    }






    /**
     * Checks run in a fixed order and the first match wins: removed, confirm-tap selection, ice,
     * inactive sequence arrow, lock, scavenger target, twin, then plain removal. So an iced lock
     * arrow gets the ice shiver, not the lock penalty.
     */
    private fun handleArrowTap(arrowId: Int) {
        val activeState = _uiState.value
        val activeLevel = activeState.level ?: return
        val tappedArrow = activeLevel.getArrow(arrowId) ?: return

        // Taps on arrows already gone, such as a queued repeat, do nothing.
        if (activeState.removedArrowIds.contains(arrowId)) {
            return
        }

        // With confirm-tap on, the first tap only selects; a second tap on the same arrow clears
        // the selection and goes on to act.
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

        // Tapping an iced arrow only shivers and charges a life; the ice is rammed by tapping an
        // arrow it blocks, through tryExecuteIceBreakerRam.
        if (activeState.isArrowIced(arrowId)) {
            executeDirectIcedTapShiver(tappedArrow)
            return
        }

        val isSequenceArrow = activeLevel.sequenceArrowIds.contains(arrowId)
        // The green arrow is the sequence entry at the current index; null once the whole sequence
        // has been cleared.
        val greenArrowId = if (activeState.currentSequenceIndex < activeLevel.sequenceArrowIds.size) activeLevel.sequenceArrowIds[activeState.currentSequenceIndex] else null
        if (isSequenceArrow && arrowId != greenArrowId) {
            executeInactiveSequenceTap(tappedArrow, greenArrowId)
            return
        }

        // A level without a key never locks.
        val isKeyRemoved = activeLevel.keyArrowId == null || activeState.removedArrowIds.contains(activeLevel.keyArrowId)
        val isLockArrow = activeLevel.lockArrowIds.contains(arrowId)
        if (isLockArrow && !isKeyRemoved) {
            executeLockedKeyLockTap(tappedArrow, activeLevel.keyArrowId)
            return
        }

        val isScavengerTarget = arrowId == activeLevel.scavengerTargetArrowId
        // Clue arrows still on the board, passed on so each one can be pulsed.
        val remainingClues = activeLevel.scavengerClueArrowIds.filter { !activeState.removedArrowIds.contains(it) }
        if (isScavengerTarget && remainingClues.isNotEmpty()) {
            executeDisabledScavengerTargetTap(tappedArrow, remainingClues)
            return
        }

        val twinIds = activeLevel.twinArrowIds
        // Twins leave only together: both must be unblocked, otherwise a ram is tried with the
        // blocked ones before any penalty.
        if (twinIds != null && (arrowId == twinIds.first || arrowId == twinIds.second)) {
            val partnerId = if (arrowId == twinIds.first) twinIds.second else twinIds.first
            val partnerArrow = activeLevel.getArrow(partnerId)
            val isPrimaryFree = isArrowUnblocked(tappedArrow, activeState.blockerCounts, activeState.tailBlockerCounts)
            val isPartnerFree = partnerArrow != null && isArrowUnblocked(partnerArrow, activeState.blockerCounts, activeState.tailBlockerCounts)

            if (isPrimaryFree && isPartnerFree) {
                // The non-null assertion holds because isPartnerFree is false whenever
                // partnerArrow is null.
                executeTwinRemoval(tappedArrow, partnerArrow!!)
            } else {
                val blockedTwinArrows = listOfNotNull(
                    if (!isPrimaryFree) tappedArrow else null,
                    if (!isPartnerFree) partnerArrow else null
                )
                // If every first blocker of the blocked twins is an iced arrow, the tap becomes a
                // ram and costs no life.
                val rammed = tryExecuteIceBreakerRam(blockedTwinArrows, activeLevel, activeState)
                if (!rammed) {
                    executeBlockedTwinTap(tappedArrow, partnerArrow, isPrimaryFree, isPartnerFree)
                }
            }
            return
        }

        // A plain arrow leaves when its head, and for a two-way arrow also its tail, has a zero
        // blocker count.
        val arrowClear = isArrowUnblocked(tappedArrow, activeState.blockerCounts, activeState.tailBlockerCounts)
        if (arrowClear) {
            executeRemoval(tappedArrow)
        } else {
            // Blocked only by ice: ram instead of a penalty.
            val rammed = tryExecuteIceBreakerRam(listOf(tappedArrow), activeLevel, activeState)
            if (!rammed) {
                executeBlockedTap(tappedArrow)
            }
        }
    }

    /**
     * Penalty for tapping an iced arrow: one life unless it repeats the last penalised tap within
     * 400 ms or Zen mode is on, a shiver on the arrow, then the usual update, save and fallback
     * steps.
     */
    private fun executeDirectIcedTapShiver(arrow: Arrow) {
        val now = System.currentTimeMillis()
        val isDoubleTap = lastBlockedArrowId == arrow.id && (now - lastBlockedTimeMs) < 400L
        lastBlockedArrowId = arrow.id
        lastBlockedTimeMs = now

        val activeState = _uiState.value
        // Level id 1 is used if no level is loaded.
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

        // The shiver plays for 220 ms and is removed by the coroutine below after 260 ms.
        val activeShiver = ActiveIceShiver(
            arrowId = arrow.id,
            startTimeMs = now,
            durationMs = 220L
        )

        // Clears the combo timer; comboCount is zeroed in the update.
        resetComboState()
        _uiState.update { current ->
            current.copy(
                lives = newLives,
                activeLifeLostEvent = lifeLostEvent ?: current.activeLifeLostEvent,
                activeIceShivers = current.activeIceShivers + activeShiver,
                comboCount = 0,
                hasSpentAllLivesOnCurrentLevel = spentAll,
                livesLostOnCurrentLevel = newLivesLost
            )
        }
        // Saved after the update, so the stored lives match the state.
        saveProgress()
        // Only a real life loss schedules the fallback; a debounced tap passes null.
        scheduleGameOverFallbackIfNeeded(lifeLostEvent)

        viewModelScope.launch {
            delay(260L)
            // Removes only the shiver started here, matched by start time and arrow id, so later
            // shivers stay.
            _uiState.update { current ->
                current.copy(
                    activeIceShivers = current.activeIceShivers.filterNot { it.startTimeMs == now && it.arrowId == arrow.id }
                )
            }
        }
    }


    /**
     * Returns true when the tap becomes an ice ram. That needs frost in the level, at least one
     * arrow still iced, and every first blocker along every head branch of every rammer (and tail
     * branch of two-way rammers) to be an iced arrow outside the fog. Example: a rammer stopped by
     * iced arrow 12 at the head but by a wall at the tail fails, and the caller charges a penalty.
     */
    private fun tryExecuteIceBreakerRam(
        rammers: List<Arrow>,
        level: Level,
        state: GameUiState
    ): Boolean {
        // Levels without frost, or with all ice already gone, never ram.
        if (rammers.isEmpty() || level.frostArrowIds.isEmpty()) return false
        if (state.icedArrowIds().isEmpty()) return false

        val allHits = mutableListOf<BranchBlockHit>()
        val hitsByRammer = HashMap<Int, List<BranchBlockHit>>()
        for (rammer in rammers) {
            val headBranches = rammer.findFirstBlockersPerBranch(
                level.mask, level.specials, level.occupancy, state.removedArrowIds, fromTail = false, rotatorDirections = state.rotatorDirections
            )
            val tailBranches = if (rammer.isTwoWay) {
                rammer.findFirstBlockersPerBranch(
                    level.mask, level.specials, level.occupancy, state.removedArrowIds, fromTail = true, rotatorDirections = state.rotatorDirections
                )
            } else {
                emptyList()
            }
            // Hits are kept per rammer for the ray traces and pooled for the checks below.
            val branches = headBranches + tailBranches
            hitsByRammer[rammer.id] = branches
            allHits.addAll(branches)
        }
        // A rammer with no blockers at all has nothing to ram.
        if (allHits.isEmpty()) return false

        // Check if any of the blocking hits are in fog
        if (state.remainingFogCells.isNotEmpty()) {
            // A blocker hidden in fog stops the ram, and the tap falls back to the blocked-tap
            // handling.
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

        // One hit on anything other than an iced arrow, such as a free arrow or a static obstacle,
        // rules out the ram.
        if (!allHitsAreIce) return false

        // All valid ice blockade obstacles confirmed! Execute the impact mechanics!
        val arrowHits = allHits.filterIsInstance<BranchBlockHit.ArrowHit>()
        // Static-obstacle hits were ruled out above, so only arrow hits are passed on.
        executeIceBreakerRam(rammers, arrowHits, hitsByRammer, level, state)
        return true
    }

    /**
     * Adds one frost hit to each distinct iced arrow struck, capped at 2; the second hit shatters
     * the ice and records the thaw time. Plays feedback, nudges the rammers, adds shivers, shards
     * and ray traces and updates the free count, leaving lives, combo and saved progress alone.
     * Example: arrow 9 with one earlier hit goes to 2, thaws now and plays the shatter sound; a
     * first hit only cracks.
     */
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
        // distinct, so an arrow struck by two branches or two rammers still gains one hit per ram.
        val hitIds = arrowHits.map { it.arrowId }.distinct()

        var shatteredSomething = false
        hitIds.forEach { id ->
            val hits = (updatedFrostHits[id] ?: 0) + 1
            // The stored count is capped at 2, while the test below uses the uncapped sum.
            updatedFrostHits[id] = hits.coerceAtMost(2)
            if (hits >= 2) {
                updatedThawTimes[id] = now
                shatteredSomething = true
            }
        }

        // Trigger unique feedback
        if (state.settings.hapticsEnabled) sound.playIceCrackHaptic()
        // One sound per ram: shatter if any arrow thawed, otherwise crack.
        if (state.settings.soundEnabled) {
            if (shatteredSomething) sound.playIceShatterSound()
            else sound.playIceCrackSound()
        }

        // Execute physical nudges on all rammers pushing the ice
        val newNudges = rammers.map { ram ->
            ActiveNudgeAnimation(
                arrowId = ram.id,
                dir = ram.dir,
                startTimeMs = now,
                durationMs = 200L
            )
        }

        // Scramble shiver and crystal shards shatter burst!
        val newShivers = hitIds.map { id ->
            ActiveIceShiver(id, now, 220L)
        }
        // One shard burst per distinct impact cell, marked as a shatter when the struck arrow now
        // has two hits.
        val newShards = arrowHits
            .distinctBy { it.cell }
            .map { hit ->
                val currentHits = updatedFrostHits[hit.arrowId] ?: 0
                ActiveIceShardBurst(
                    impactCell = hit.cell,
                    startTimeMs = now,
                    isShatter = currentHits >= 2
                )
            }

        // Trace rammer trajectories when the level has specials
        val newRayTraces = mutableListOf<ActiveRayTraceAnimation>()
        // Traces only on levels with specials; each ends at the rammer's first arrow hit.
        if (level.specials.isNotEmpty()) {
            rammers.forEach { rammer ->
                val rammerBranches = hitsByRammer[rammer.id] ?: emptyList()
                val firstHitCell = rammerBranches.filterIsInstance<BranchBlockHit.ArrowHit>()
                    .firstOrNull()?.cell
                val tracks = computeBlockedRayTraceTracks(
                    arrow = rammer,
                    mask = level.mask,
                    specials = level.specials,
                    firstBlockerCell = firstHitCell,
                    rotatorDirections = state.rotatorDirections
                )
                // A rammer with no tracks gets no trace.
                if (tracks.isNotEmpty()) {
                    newRayTraces += ActiveRayTraceAnimation(
                        arrowId = rammer.id,
                        tracks = tracks,
                        startTimeMs = now,
                        durationMs = 650L,
                        color = FrostIceBlue
                    )
                }
            }
        }

        // Update freeCount
        // Arrows whose ice has shattered are no longer iced, which may free up moves
        val newIcedIds = level.frostArrowIds.filter { id ->
            id !in state.removedArrowIds && (updatedFrostHits[id] ?: 0) < 2
        }.toHashSet()

        // Blocker counts are unchanged, since a thawed arrow still blocks until it leaves; only
        // the iced set shrinks, which can let thawed arrows count as free.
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

        // A hint on a rammer is cleared only when its ram shattered something.
        val rammerIds = rammers.map { it.id }.toSet()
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
            // After 520 ms the shards and shivers are removed, matched by start time alone.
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
                // Traces last 650 ms and are removed at 700 ms.
                kotlinx.coroutines.delay(700L)
                _uiState.update { s -> s.copy(activeRayTraces = s.activeRayTraces.filter { it.startTimeMs != now }) }
            }
        }

        // Auto-clear free arrows cascade if free arrows are triggered by the smash
        if (shatteredSomething) {
            // Thawing can leave every remaining arrow free, so the cascade is checked; a crack
            // alone doesn't change anything that check tests.
            maybeStartAutoClearCascade(level)
        }
    }

    private fun isArrowUnblocked(
        arrow: Arrow,
        blockerCounts: Map<Int, Int>,
        tailBlockerCounts: Map<Int, Int>
    ): Boolean {
        // The head must be clear, and for two-way arrows the tail too; missing entries count as
        // zero.
        val headClear = (blockerCounts[arrow.id] ?: 0) == 0
        if (arrow.isTwoWay) return headClear && ((tailBlockerCounts[arrow.id] ?: 0) == 0)
        return headClear
    }


    /**
     * Stores the win before the win modal. At least 3 lives are recorded in Zen mode and at least
     * 1 otherwise, so Zen with 1 life records 3. Boss levels, replays included, go through the
     * boss record; other replays store nothing; other levels record completion and clear resume
     * data.
     */
    private fun commitWinProgressBeforeVictory(level: Level, livesRemaining: Int) {
        val capturedState = _uiState.value
        val humanLivesRemaining = if (capturedState.isZenModeActive) {
            livesRemaining.coerceAtLeast(3)
        } else {
            livesRemaining.coerceAtLeast(1)
        }
        // A win lifts the spent-all-lives mark for this level.
        spentAllLivesLevels.remove(level.id)
        // Woodland boss levels above 1500 record progress like regular levels.
        if (BossCatalogRepository.isBoss(level.id) || (isBossLevel(level.id) && level.id <= 1500)) {
            // Clear time since loadLevel; 0 if no start time was set.
            val timeMs = if (levelStartTimeMs > 0) System.currentTimeMillis() - levelStartTimeMs else 0L
            val isNewDiscovery = repository.recordBossSpottedAtomic(
                bossLevel = level.id,
                livesRemaining = humanLivesRemaining,
                clearTimeMs = timeMs,
                hintsUsed = hintsUsedThisLevel,
                isZenMode = capturedState.isZenModeActive,
                isReplay = capturedState.sessionMode == SessionMode.REPLAY,
            )
            // The boss record can change unlocks, lives, stamps and arrivals, so all of them are
            // read back.
            _uiState.update {
                it.copy(
                    highestUnlockedLevel = repository.getUnlockedLevelId(),
                    levelLives = repository.getAllLevelLives(),
                    isFirstDiscoveryWin = isNewDiscovery,
                    campaignCurrentLevelId = repository.getCurrentLevelId(),
                    discoveredBosses = repository.getDiscoveredBosses(),
                    goldStamps = repository.getGoldStamps(),
                    hasNewSpottedBoss = repository.hasUnviewedSpottedBosses(),
                    latestSpottedBossLevel = repository.getLatestSpottedBossLevel(),
                    pendingArrivals = repository.getPendingArrivals(),
                )
            }
            // A one-time modal for level 250, shown unless it is stored as seen.
            if (level.id == 250 && !repository.hasSeenSeason2EuropeModal()) {
                _uiState.update { it.copy(showSeason2EuropeModal = true) }
            }
        } else if (capturedState.sessionMode == SessionMode.REPLAY) {
            // Replays leave saved progress untouched.
            _uiState.update { it.copy(isFirstDiscoveryWin = false) }
        } else {
            // Lives are recorded with the floor applied above, then resume data is dropped so the
            // level doesn't reopen half-cleared.
            repository.markLevelCompletedWithLives(level.id, humanLivesRemaining)
            repository.clearSavedLevelProgress()
            _uiState.update {
                it.copy(
                    highestUnlockedLevel = repository.getUnlockedLevelId(),
                    levelLives = repository.getAllLevelLives(),
                    isFirstDiscoveryWin = false,
                )
            }
        }
    }

    /**
     * Sets the win flag, which stops further taps and saves; the cascade and queued taps are
     * dropped first. Replays only set flags, while other sessions also re-read unlocks and lives
     * that commitWinProgressBeforeVictory has already written.
     */
    internal fun handleLevelCleared(capturedLevel: Level) {
        autoCascadeJob?.cancel()
        autoCascadeJob = null
        tapQueue.clear()
        val capturedState = _uiState.value
        if (capturedState.sessionMode == SessionMode.REPLAY) {
            _uiState.update {
                it.copy(
                    isWin = true,
                    isAutoCascading = false,
                    isFirstDiscoveryWin = false,
                )
            }
            return
        }
        _uiState.update {
            it.copy(
                isWin = true,
                isAutoCascading = false,
                highestUnlockedLevel = repository.getUnlockedLevelId(),
                levelLives = repository.getAllLevelLives(),
            )
        }
    }

    /**
     * Example: a 10-cell slide gives 210 + 75 = 285 ms; 0 cells give 210, raised to 230; 100 cells
     * give 960, cut to 780. Reduce motion always gives 170 ms.
     */
    private fun computeWhipDurationMs(outbound: Float, useReducedMotion: Boolean): Long {
        if (useReducedMotion) return REDUCED_MOTION_MOVE_EXIT_MS
        return (MOVE_TO_EXIT_BASE_MULT + MOVE_TO_EXIT_DIST_MULT * outbound)
            .toLong()
            .coerceIn(MOVE_TO_EXIT_MIN_MS, MOVE_TO_EXIT_MAX_MS)
    }

    /**
     * Returns the new combo and stamps the clear time. Example: clears at 1000 and 2200 ms are
     * 1200 ms apart, inside 1500, so the combo rises; a clear 2000 ms after that starts again at
     * 1. Cascade removals always add one.
     */
    private fun advanceCombo(now: Long, isMergeRemoval: Boolean): Int {
        // Starts from the combo in the state, which penalty handlers and loadLevel set to 0.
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
        // Only the timer is reset; each caller sets comboCount to 0 in its own update.
        lastClearTimeMs = 0L
    }

    /**
     * Waits for the longest-running slide, measured from the clear time, plus a celebration pause.
     * The active slides are read after the removal's update, so the last slide is among them.
     * Example: slides ending 300 and 500 ms after the clear with a 285 ms slide give 500 ms, then
     * 600 ms on an ordinary level or 5500 ms on a boss.
     */
    private fun scheduleWinModalAfterSlides(level: Level, slideDuration: Long, clearedAt: Long) {
        // null when no slides are active, and then the given slide time is used.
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
        val delayUntilWinModal = maxOf(slideDuration, latestSlideDelay) + celebrationDelay
        // A new schedule replaces any earlier one.
        winModalJob?.cancel()
        winModalJob = viewModelScope.launch {
            // The fully qualified name calls the module-level function of the same name, not this
            // method.
            com.quaratec.aa.ui.scheduleWinModalAfterSlides(this@GameViewModel, delayUntilWinModal, level)
        }
    }

    /**
     * Only for a boss level whose win modal is still pending: the wait is cancelled and the win
     * shows at once.
     */
    fun skipBossCelebrationWait() {
        val level = _uiState.value.level ?: return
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

        // Pending taps are dropped, and isAutoCascading blocks touches and draining until
        // handleLevelCleared or loadLevel sets it back.
        tapQueue.clear()
        _uiState.update { it.copy(hintedArrowId = null, isAutoCascading = true) }
        if (capturedState.settings.soundEnabled) {
            sound.playCascadeChordSound()
        }

        // Sequential whip cascade: each arrow flies off as victory fanfare
        val targetLevelId = capturedLevel.id
        // Replaces any cascade or debug solve already running.
        autoCascadeJob?.cancel()
        autoCascadeJob = viewModelScope.launch {
            // The cascade stops if the level changes mid-run. Arrows that are already gone are
            // skipped, and twins leave together.
            runAutoClearCascade(cascadeOrder, targetLevelId)
        }
    }

    /**
     * Works out blocker counts, free count, fog and move count after arrows leave, without writing
     * the state; the caller folds the result into its single update. One call is one move, so a
     * twin pair counts as a single move.
     */
    private fun advanceAfterEscape(
        state: GameUiState,
        level: Level,
        escapedArrows: List<Arrow>,
        newRemoved: Set<Int>,
        newSeqIdx: Int,
    ): EscapePostState {
        val newMoveCount = state.escapeMoveCount + 1
        // Iced set after the move: frost arrows still on the board with fewer than two hits.
        val newIcedArrowIds = level.frostArrowIds.filterTo(HashSet()) { id ->
            !newRemoved.contains(id) && (state.frostHits[id] ?: 0) < 2
        }
        val useMaps = hasDynamicBlockers(level)
        // Levels with rotators recompute every count from rays; the others adjust the current
        // counts.
        val (newBlockers, newTailBlockers) = if (useMaps) {
            computeDynamicBlockers(level, newRemoved, state.rotatorDirections)
        } else {
            // Without rotators each escaped arrow takes one blocker off each of its head and tail
            // dependents, floored at 0. Example: arrow 8, listed as a dependent of leaving arrow
            // 3, goes from 2 to 1.
            val b = state.blockerCounts.toMutableMap()
            val tb = state.tailBlockerCounts.toMutableMap()
            for (a in escapedArrows) {
                for (dep in a.dependents) {
                    val depInt = dep.toInt()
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
        // Fog clearing gets the new counts and index, so its fallback reveal looks at the board as
        // it is after this move.
        val newFogCells = clearFogAfterEscape(
            state.remainingFogCells, escapedArrows, level, newRemoved,
            newBlockers, newTailBlockers, newSeqIdx, state.rotatorDirections, newIcedArrowIds,
        )
        return EscapePostState(
            escapeMoveCount = newMoveCount,
            blockerCounts = newBlockers,
            tailBlockerCounts = newTailBlockers,
            freeCount = newFreeCount,
            remainingFogCells = newFogCells,
        )
    }

    // ── Arrow removal ─────────────────────────────────────────────────────────

    /**
     * Removes a single escaped arrow: advances the combo and green sequence, plays feedback,
     * starts its slide animation and pulses the next sequence / lock / scavenger target.
     */
    internal fun executeRemoval(arrow: Arrow, fromCascade: Boolean = false) {
        // One snapshot is read here and every value below is computed from it before a single
        // update.
        val state = _uiState.value
        val level = state.level ?: return
        // Green only when the arrow is the sequence entry at the current index, the one case that
        // advances the index.
        val isGreenSequence = level.sequenceArrowIds.isNotEmpty() &&
            state.currentSequenceIndex < level.sequenceArrowIds.size &&
            arrow.id == level.sequenceArrowIds[state.currentSequenceIndex]
        val newSeqIdx = if (isGreenSequence) state.currentSequenceIndex + 1 else state.currentSequenceIndex
        val now = System.currentTimeMillis()
        val newRemoved = state.removedArrowIds + arrow.id
        // Taken before the update, so sounds and haptics use the new combo.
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

        // The slide follows the same rotator directions as the blocker rays, and its distance sets
        // the duration.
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

        // The first matching role picks the colour, so a two-way key arrow slides yellow, not
        // orange.
        val slideColor = when {
            isLifeArrow -> LifeArrowPink
            isTwoHeaded -> TwoHeadedYellow
            isTwin -> TwinPurple
            isGreenSequence -> SequenceGreen
            isKey -> KeyOrange
            isScavengerClue -> ScavengerTeal
            else -> TerracottaSelection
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

        // The next green arrow pulses only while the sequence isn't finished.
        val nextGreenPulse = if (isGreenSequence && newSeqIdx < level.sequenceArrowIds.size) {
            ActiveSequencePulse(level.sequenceArrowIds[newSeqIdx], now, 450L)
        } else {
            null
        }

        // Removing the key pulses the first lock that is still on the board.
        val unlockPulse = if (isKey && level.lockArrowIds.isNotEmpty()) {
            // null when every lock is already gone.
            level.lockArrowIds.firstOrNull { it !in newRemoved }?.let { ActiveSequencePulse(it, now, 600L) }
        } else {
            null
        }

        // True only on the removal of the last clue still on the board.
        val isAllCluesNowRemoved = isScavengerClue &&
            level.scavengerClueArrowIds.all { it == arrow.id || it in newRemoved }

        val targetUnlockPulse = if (isAllCluesNowRemoved) {
            level.scavengerTargetArrowId?.let { ActiveSequencePulse(it, now, 600L) }
        } else {
            null
        }

        // Win once every arrow of the level is in the removed set.
        val isAllRemoved = newRemoved.size == level.arrows.size
        val newHintedArrowId = if (state.hintedArrowId == arrow.id) null else state.hintedArrowId
        // A guided ram pin on this arrow is dropped now that it has left.
        val newGuidedRamId = if (state.guidedRamArrowId == arrow.id) null else state.guidedRamArrowId

        // The shared pulse slot takes the green pulse first, then the lock pulse, then the
        // scavenger target pulse; the hint pulse is always cleared.
        _uiState.update { current ->
            current.copy(
                removedArrowIds = newRemoved,
                blockerCounts = post.blockerCounts,
                tailBlockerCounts = post.tailBlockerCounts,
                freeCount = post.freeCount,
                lives = newLives,
                activeSlides = current.activeSlides + slide,
                hintedArrowId = newHintedArrowId,
                activeHintPulse = null,
                currentSequenceIndex = newSeqIdx,
                greenArrowTurnTimeMs = if (isGreenSequence) now else current.greenArrowTurnTimeMs,
                keyUnlockTimeMs = if (isKey) now else current.keyUnlockTimeMs,
                scavengerUnlockTimeMs = if (isAllCluesNowRemoved) now else current.scavengerUnlockTimeMs,
                activeSequencePulse = nextGreenPulse ?: unlockPulse ?: targetUnlockPulse,
                guidedRamArrowId = newGuidedRamId,
                escapeMoveCount = post.escapeMoveCount,
                remainingFogCells = post.remainingFogCells,
                comboCount = nextCombo,
            )
        }

        // Drop the slide once its animation has run.
        viewModelScope.launch {
            // Launched on its own so the slide's clean-up waits without holding up this method.
            removeArrowAfterDelay(durationMs, arrow)
        }

        // On a win the record is stored first and no resume save is made; otherwise progress is
        // saved, and a manual removal checks for a cascade while a cascade step doesn't start
        // another.
        if (isAllRemoved) {
            commitWinProgressBeforeVictory(level, newLives)
            scheduleWinModalAfterSlides(level, durationMs, now)
        } else {
            saveProgress()
            if (!fromCascade) {
                maybeStartAutoClearCascade(level)
            }
        }
    }

    /** Removes both twins of a pair at once; the sequence index and lives stay as they are. */
    internal fun executeTwinRemoval(arrow1: Arrow, arrow2: Arrow, fromCascade: Boolean = false) {
        // Both ids join the removed set in one update and the move counts once; combo, blockers,
        // fog and free count advance as for a single removal.
        val state = _uiState.value
        val level = state.level ?: return
        val now = System.currentTimeMillis()
        val newRemoved = state.removedArrowIds + arrow1.id + arrow2.id
        val nextCombo = advanceCombo(now, fromCascade)
        // The sequence index is passed unchanged.
        val post = advanceAfterEscape(state, level, listOf(arrow1, arrow2), newRemoved, state.currentSequenceIndex)

        if (state.settings.hapticsEnabled) {
            sound.playComboMicroHaptic(nextCombo)
        }
        if (state.settings.soundEnabled) {
            sound.playComboClearSound(nextCombo)
        }

        // Each twin has its own trajectory and duration.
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
            TwinPurple,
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
            TwinPurple,
            trajectory2.tracks,
            trajectory2.portalEvents,
            trajectory2.mirrorEvents,
            trajectory2.prismEvents,
            trajectory2.prismSplitTracks,
            trajectory2.stumpEvents,
        )
        // Clean-up and the win modal wait for the slower of the two slides.
        val maxDurationMs = maxOf(durationMs1, durationMs2)

        val isAllRemoved = newRemoved.size == level.arrows.size
        // A hint on either twin is cleared.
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
                activeHintPulse = null,
                escapeMoveCount = post.escapeMoveCount,
                remainingFogCells = post.remainingFogCells,
                comboCount = nextCombo,
            )
        }

        // Drop both slides once the longer animation has run.
        viewModelScope.launch {
            removeTwinArrowsAfterDelay(maxDurationMs, arrow1, arrow2)
        }

        if (isAllRemoved) {
            // Lives from the snapshot are passed on; twin removal doesn't change lives.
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
        // Example: 2 lives become 1, and 0 stays 0.
        if (!isDoubleTapDebounce && !_uiState.value.isZenModeActive) {
            return maxOf(0, currentLives - 1)
        }
        return currentLives
    }

    /**
     * Returns the level's running total of lives lost and whether all lives count as spent.
     * Replays and Zen mode never count as spent; otherwise it does when lives reach 0, when three
     * have been lost on this level (counting those lost before a restore), or when the level is
     * already marked. Example: a third loss with lives raised to 2 by a life arrow still counts.
     */
    private fun recordLifeLoss(levelId: Int, previousLives: Int, newLives: Int, currentLivesLost: Int): Pair<Int, Boolean> {
        val state = _uiState.value
        // A call with no drop, as from a debounce or Zen mode, adds nothing.
        val deltaLosses = maxOf(0, previousLives - newLives)
        val updatedLivesLost = currentLivesLost + deltaLosses

        val isReplay = state.sessionMode == SessionMode.REPLAY
        val isZen = state.isZenModeActive
        if (isReplay || isZen) {
            return updatedLivesLost to false
        }

        var spentAll = false

        if (newLives <= 0 || updatedLivesLost >= 3 || spentAllLivesLevels.contains(levelId)) {
            spentAll = true
        }

        if (spentAll) {
            // The mark stays until a win, a skip or resetAllProgress with the campaign cleared.
            spentAllLivesLevels.add(levelId)
        }

        return updatedLivesLost to spentAll
    }

    // Handlers for taps that are blocked, locked, disabled or inactive: they apply the
    // life loss, show the matching cues and nudges, and push the new state to the flow.
    /**
     * Feedback for a tap on a blocked twin arrow: nudges, blocker pulses and ray traces,
     * rejection haptics / error sound and the life penalty.
     * A repeat tap on the same arrow within 400ms is passed on as a double-tap debounce.
     */
    private fun executeBlockedTwinTap(tappedArrow: Arrow, partnerArrow: Arrow?, arrowClear: Boolean, partnerClear: Boolean) {
        // Same double-tap rule as the other handlers, shared through lastBlockedArrowId.
        val now = System.currentTimeMillis()
        val lastId = lastBlockedArrowId
        val isDoubleTapDebounce = lastId == tappedArrow.id && (now - lastBlockedTimeMs) < 400L
        lastBlockedArrowId = tappedArrow.id
        lastBlockedTimeMs = now

        val state = _uiState.value
        val level = state.level ?: return

        // Create nudge animations for both arrows so user sees which one is blocked
        val nudges = mutableListOf<ActiveNudgeAnimation>()
        // Blocker pulses and ray traces collected for both twins and appended in one update.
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
            // The partner is nudged only when it is blocked itself.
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
            // If a blocked twin's first blocker cell is fogged, only the mist cue shows and the
            // method returns before the penalty, so no life is lost and nothing is saved.
            val headBlockerCell = findFirstBlockerCellAlongRay(arrow, level, fromTail = false)
            if (headBlockerCell != null && state.remainingFogCells.contains(headBlockerCell)) {
                showMistBlockedCue(headBlockerCell, now, nudges)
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

        // Each blocked twin pulses its first blocking arrow on the head and, if two-way, on the
        // tail; a ray stopped by a static obstacle yields a cell but no arrow id, so nothing
        // pulses there.
        for (arrow in blockedArrows) {
            // Find which specific arrow is blocking the HEAD ray
            val headBlockerId = findFirstBlockerAlongRay(arrow, level, fromTail = false)
            val headBlockerCell = findFirstBlockerCellAlongRay(arrow, level, fromTail = false)
            if (headBlockerId != null) {
                blockerPulses.add(
                    ActiveBlockerPulse(
                        arrowId = headBlockerId,
                        startTimeMs = now,
                        durationMs = 450L,
                        blockerCell = headBlockerCell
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
                            blockerCell = tailBlockerCell
                        )
                    )
                }
            }

            // Create rejection ray-trace so user sees the actual ray path
            if (level.specials.isNotEmpty()) {
                // Traces cover the head ray only.
                val tracks = computeBlockedRayTraceTracks(
                    arrow = arrow,
                    mask = level.mask,
                    specials = level.specials,
                    firstBlockerCell = headBlockerCell,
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
        // Same life rules as the other penalty handlers.
        val newLives = computePenaltyLives(previousLives, isDoubleTapDebounce)
        val (newLivesLost, spentAll) = recordLifeLoss(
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
            prevLives = previousLives,
            newLives = newLives,
            isDoubleTapDebounce = isDoubleTapDebounce
        )

        resetComboState()

        // Nudges, pulses and traces are appended to the lists already running.
        _uiState.update { current ->
            current.copy(
                lives = newLives,
                activeLifeLostEvent = lifeLostEvent ?: current.activeLifeLostEvent,
                activeNudges = current.activeNudges + nudges,
                activeBlockerPulses = current.activeBlockerPulses + blockerPulses,
                activeRayTraces = current.activeRayTraces + rayTraces,
                comboCount = 0,
                livesLostOnCurrentLevel = newLivesLost,
                hasSpentAllLivesOnCurrentLevel = spentAll
            )
        }
        saveProgress()

        // Runs only if a life was actually lost.
        scheduleGameOverFallbackIfNeeded(lifeLostEvent)
    }

    /**
     * Soft feedback for a blocker hidden in fog: nudges the tapped arrows, sets the cue and resets
     * the combo, with no life lost and no save.
     */
    private fun showMistBlockedCue(hiddenCell: Cell, now: Long, nudges: List<ActiveNudgeAnimation>) {
        val state = _uiState.value
        if (state.settings.hapticsEnabled) {
            sound.playSoftMistHaptic()
        }
        if (state.settings.soundEnabled) {
            sound.playFogMistSound()
        }

        // The message text is fixed here in English.
        val cue = MistBlockedCue(
            cell = hiddenCell,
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

        // Only the newest cue has a clear job.
        mistCueClearJob?.cancel()
        // Clear the cue after a while unless a newer one has replaced it
        mistCueClearJob = viewModelScope.launch {
            kotlinx.coroutines.delay(1_800)
            // Clears only if the cue shown still carries this cue's timestamp.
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
        // Level id 1 is used if no level is loaded.
        val previousLives = state.lives
        val newLives = computePenaltyLives(previousLives, isDoubleTapDebounce)
        val (newLivesLost, spentAll) = recordLifeLoss(
            levelId = levelId,
            previousLives = previousLives,
            newLives = newLives,
            currentLivesLost = state.livesLostOnCurrentLevel
        )

        // The nudge is appended; the key pulse below replaces any earlier key pulse rather than
        // adding to it.
        val newNudge = ActiveNudgeAnimation(
            arrowId = lockArrow.id,
            dir = lockArrow.dir,
            startTimeMs = now
        )

        // No pulse on a level without a key.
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
            prevLives = previousLives,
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
                hasSpentAllLivesOnCurrentLevel = spentAll
            )
        }
        // Saved after the update, so the stored lives match the state.
        saveProgress()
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
        // Level id 1 is used if no level is loaded.
        val previousLives = state.lives
        val newLives = computePenaltyLives(previousLives, isDoubleTapDebounce)
        val (newLivesLost, spentAll) = recordLifeLoss(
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
            prevLives = previousLives,
            newLives = newLives,
            isDoubleTapDebounce = isDoubleTapDebounce
        )

        resetComboState()

        // activeCluePulses is replaced, so only the clues left now pulse.
        _uiState.update { current ->
            current.copy(
                lives = newLives,
                activeLifeLostEvent = lifeLostEvent ?: current.activeLifeLostEvent,
                activeNudges = current.activeNudges + newNudge,
                activeCluePulses = newSequencePulses,
                comboCount = 0,
                livesLostOnCurrentLevel = newLivesLost,
                hasSpentAllLivesOnCurrentLevel = spentAll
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
        // correctArrowId is null once the sequence is done, and then nothing pulses.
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
        val (newLivesLost, spentAll) = recordLifeLoss(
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
            prevLives = previousLives,
            newLives = newLives,
            isDoubleTapDebounce = isDoubleTapDebounce
        )

        resetComboState()

        // The sequence pulse slot is replaced with the pulse on the correct arrow.
        _uiState.update { current ->
            current.copy(
                lives = newLives,
                activeLifeLostEvent = lifeLostEvent ?: current.activeLifeLostEvent,
                activeNudges = current.activeNudges + newNudge,
                activeSequencePulse = newSequencePulse,
                comboCount = 0,
                livesLostOnCurrentLevel = newLivesLost,
                hasSpentAllLivesOnCurrentLevel = spentAll
            )
        }
        saveProgress()
        scheduleGameOverFallbackIfNeeded(lifeLostEvent)
    }


    /**
     * Penalty for a plain blocked arrow: nudge, pulses on the first blocking arrows, a ray trace
     * on levels with specials, and the life rules. A blocker hidden in fog gets the mist cue
     * instead, with no life lost.
     */
    private fun executeBlockedTap(arrow: Arrow) {
        val now = System.currentTimeMillis()

        // Double-tap double-charge guard
        val isDoubleTapDebounce = (lastBlockedArrowId == arrow.id) && (now - lastBlockedTimeMs < 400L)
        lastBlockedArrowId = arrow.id
        lastBlockedTimeMs = now

        val state = _uiState.value
        val level = state.level ?: return

        // 1. Add ActiveNudgeAnimation
        val nudge = ActiveNudgeAnimation(
            arrowId = arrow.id,
            dir = arrow.dir,
            startTimeMs = now
        )

        // 2. Resolve the blocker cell first so we can both nudge it and
        //    check it against the remaining fog cells.
        val headBlockerCell = findFirstBlockerCellAlongRay(arrow, level)
        // The tail cell is only looked up for two-way arrows.
        val tailBlockerCell =
            if (arrow.isTwoWay) findFirstBlockerCellAlongRay(arrow, level, true) else null

        val headBlockerCount = state.blockerCounts[arrow.id] ?: 0
        val tailBlockerCount = state.tailBlockerCounts[arrow.id] ?: 0
        // A side counts as hidden only if it has blockers and its first blocker cell is fogged;
        // the head is preferred when both are.
        val headHidden = headBlockerCount > 0 &&
            headBlockerCell != null && headBlockerCell in state.remainingFogCells
        val tailHidden = tailBlockerCount > 0 &&
            tailBlockerCell != null && tailBlockerCell in state.remainingFogCells

        if (headHidden || tailHidden) {
            val hiddenCell = if (headHidden) headBlockerCell!! else tailBlockerCell!!
            showMistBlockedCue(hiddenCell, now, listOf(nudge))
            return
        }

        val pulses = mutableListOf<ActiveBlockerPulse>()
        val traces = mutableListOf<ActiveRayTraceAnimation>()

        // 3. Find first blocking arrow (head path)
        val firstBlockerId = findFirstBlockerAlongRay(arrow, level)
        if (firstBlockerId != null) {
            // Pulse on the blocking arrow for 450 ms, carrying the cell where the ray met it.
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
            // Trace of the head ray up to the first blocker cell.
            val blockedTracks = computeBlockedRayTraceTracks(
                arrow = arrow,
                mask = level.mask,
                specials = level.specials,
                firstBlockerCell = headBlockerCell,
                rotatorDirections = state.rotatorDirections
            )
            traces.add(ActiveRayTraceAnimation(arrow.id, blockedTracks, now))
        }

        // 6. Deduct up to 1 life (unless double-tap debounced)
        val prevLives = state.lives
        val newLives = computePenaltyLives(prevLives, isDoubleTapDebounce)
        // Named for what recordLifeLoss returns: the level's lives-lost total and whether all
        // lives are spent.
        val (newLossCount, isLevelCountedAsLoss) = recordLifeLoss(level.id, prevLives, newLives, state.livesLostOnCurrentLevel)

        if (state.settings.hapticsEnabled) sound.playRejectionHaptic()
        if (state.settings.soundEnabled) sound.playErrorSound()

        val lifeLostEvent = createLifeLostEventIfPenalty(prevLives, newLives, isDoubleTapDebounce)

        resetComboState()

        _uiState.update {
            it.copy(
                activeLifeLostEvent = lifeLostEvent ?: it.activeLifeLostEvent,
                activeNudges = it.activeNudges + nudge,
                activeBlockerPulses = it.activeBlockerPulses + pulses,
                activeRayTraces = it.activeRayTraces + traces,
                lives = newLives,
                comboCount = 0,
                livesLostOnCurrentLevel = newLossCount,
                hasSpentAllLivesOnCurrentLevel = isLevelCountedAsLoss
            )
        }
        saveProgress()
        scheduleGameOverFallbackIfNeeded(lifeLostEvent)
    }

    /**
     * Returns null for a debounced tap or when lives didn't drop (Zen mode, or already at 0);
     * otherwise a new event with the next id, starting at 1.
     */
    private fun createLifeLostEventIfPenalty(prevLives: Int, newLives: Int, isDoubleTapDebounce: Boolean): LifeLostEvent? {
        if (isDoubleTapDebounce || newLives >= prevLives) return null
        
        lifeLostEventCounter++
        return LifeLostEvent(
            id = lifeLostEventCounter,
            livesBefore = prevLives,
            livesAfter = newLives
        )
    }

    private fun scheduleGameOverFallbackIfNeeded(lifeLostEvent: LifeLostEvent?) {
        if (lifeLostEvent == null) return
        
        // Fallback time is the event's full animation plus 1.5 s.
        val delayMs = lifeLostEvent.totalAnimationDurationMs + 1500L // 1.5s timeout fallback margin
        gameOverFallbackJob?.cancel()
        gameOverFallbackJob = viewModelScope.launch {
            // Only the event this job was started for is ended. If a newer event has replaced
            // it, that one stays.
            completeLifeLostAfterDelay(delayMs, lifeLostEvent)
        }
    }

    /**
     * Called when the life-lost animation ends. Clears the event only if it is the one named, and
     * sets game over when lives are 0 outside Zen mode and the level isn't won; the fallback job
     * is cancelled either way.
     */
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
     * Id of the first other arrow still on the board met by a NORMAL step of the ray; steps of
     * other kinds are skipped, so a ray that only meets a wall gives null.
     */
    private fun findFirstBlockerAlongRay(arrow: Arrow, level: Level, fromTail: Boolean = false): Int? {
        val state = _uiState.value
        val headRay = arrow.computeRay(level.mask, level.specials, fromTail = fromTail, rotatorDirections = state.rotatorDirections)
        return headRay.steps.firstOrNull { step ->
            step.kind == RayStepKind.NORMAL &&
            (level.occupancy[step.cell]?.let { it != arrow.id && it !in state.removedArrowIds } == true)
        }?.let { level.occupancy[it.cell] }
    }

    /**
     * Like findFirstBlockerAlongRay but returns a cell, and a BLOCK step ends the search with that
     * cell, so a wall gives a cell where the id version gives null. Other step kinds are skipped.
     */
    private fun findFirstBlockerCellAlongRay(arrow: Arrow, level: Level, fromTail: Boolean = false): Cell? {
        val state = _uiState.value
        val headRay = arrow.computeRay(level.mask, level.specials, fromTail = fromTail, rotatorDirections = state.rotatorDirections)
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

    /**
     * Picks one hint and stores it as hintedArrowId or hintedStumpCell, clearing any selection.
     * Order: a still-valid guided ram, then a free arrow or ram, then a rotator. The hint counter
     * rises even when nothing is found.
     */
    fun triggerHint() {
        val state = _uiState.value
        val level = state.level ?: return
        if (state.isWin || state.isGameOver) return

        hintsUsedThisLevel++
        val icedIds = state.icedArrowIds()

        // Legal rams are found once and used both to check the pin and to score rams.
        val ramMoves = LevelSolver.findLegalRamMoves(
            level = level,
            removedIds = state.removedArrowIds,
            icedArrowIds = icedIds,
            sequenceIndex = state.currentSequenceIndex,
            rotatorDirections = state.rotatorDirections,
            fogCells = state.remainingFogCells,
        )
        // The pin guides only while its ram is still to be made.
        val pinnedGuidedRamArrowId = state.guidedRamArrowId
            ?.takeIf { arrowId -> arrowId !in state.removedArrowIds && ramMoves.any { it.rammer.id == arrowId } }
        // A pinned rammer is hinted before any other choice.
        if (pinnedGuidedRamArrowId != null) {
            _uiState.update {
                it.copy(
                    selectedArrowId = null,
                    hintedArrowId = pinnedGuidedRamArrowId,
                    hintedStumpCell = null,
                )
            }
            return
        }

        // Find all arrows that can be played right now
        val allPlayableArrows = findPlayableArrowsNow(
            level,
            state.removedArrowIds,
            state.blockerCounts,
            state.tailBlockerCounts,
            state.currentSequenceIndex,
            icedIds,
        )

        // Prefer a playable arrow that does not touch fog.
        val playableArrows = allPlayableArrows.filterNot { arrow ->
            arrow.path.any { it in state.remainingFogCells }
        }.ifEmpty { allPlayableArrows }

        // Step 2: Pick the playable arrow with the highest structural importance
        // by total dependents (head + tail)
        // On a tie, the arrow whose head is nearest a board edge comes first.
        val bestFreeArrow = playableArrows.sortedWith(EdgeDistanceComparator(level)).maxByOrNull { arrow ->
            arrow.dependents.size + arrow.tailDependents.size
        }

        // Step 3: Pick the highest scoring of the RAM moves that are currently legal
        val bestRamMove = ramMoves.maxByOrNull { ram ->
            val crackedBonus = if (ram.targetFrostIds.any { state.isArrowCracked(it) }) 100 else 0
            val dependentSum = ram.targetFrostIds.sumOf { frostId ->
                val target = level.getArrow(frostId)
                (target?.dependents?.size ?: 0) + (target?.tailDependents?.size ?: 0)
            }
            // Example: a ram on two frost arrows with 3 and 1 dependents, one already cracked,
            // scores 2×5 + 4 + 100 = 114.
            ram.targetFrostIds.size * 5 + dependentSum + crackedBonus
        }

        // Step 4: Decision
        val resolvedTargetId: Int? = when {
            // No free arrows but RAM available: point to RAM attacker
            bestFreeArrow == null && bestRamMove != null -> {
                bestRamMove.rammer.id
            }
            // Free arrows exist. If the RAM move hits an already cracked frost arrow,
            // surface the RAM path. Otherwise default to the free arrow.
            bestFreeArrow != null && bestRamMove != null && bestRamMove.targetFrostIds.any(state::isArrowCracked) -> {
                // With a free arrow available, a ram wins only if it strikes ice that is already
                // cracked, so finishing a crack is hinted before a free arrow.
                bestRamMove.rammer.id
            }
            else -> {
                bestFreeArrow?.id
            }
        }

        if (resolvedTargetId != null) {
            _uiState.update {
                it.copy(
                    selectedArrowId = null,
                    hintedArrowId = resolvedTargetId,
                    hintedStumpCell = null,
                )
            }
            return
        }

        // Rotators-based hint: find a rotator that enables progress
        if (state.rotatorDirections.isNotEmpty()) {
            // Tries the other three directions of each stump in map order, one stump at a time,
            // and picks the first stump where some turn gives a playable arrow or a legal ram; if
            // none does, the first stump is hinted anyway. Each try recomputes every blocker
            // count.
            val helpfulRotatorCell = state.rotatorDirections.keys.find { rotatorCell ->
                val currentDir = state.rotatorDirections[rotatorCell] ?: return@find false
                var frontier = currentDir
                repeat(3) { // check 3 other rotations
                    frontier = frontier.turnRight()
                    val testDirs = state.rotatorDirections + (rotatorCell to frontier)
                    val (blockers, tailBlockers) = computeDynamicBlockers(
                            level, state.removedArrowIds, testDirs,
                        )
                    val hasPlayableArrow = findPlayableArrowsNow(
                        level,
                        state.removedArrowIds,
                        blockers,
                        tailBlockers,
                        state.currentSequenceIndex,
                        icedIds,
                    ).isNotEmpty()
                    val hasRamMove = LevelSolver.findLegalRamMoves(
                        level, state.removedArrowIds, icedIds, state.currentSequenceIndex,
                        testDirs, state.remainingFogCells,
                    ).isNotEmpty()
                    if (hasPlayableArrow || hasRamMove) {
                        return@find true
                    }
                }
                false
            } ?: state.rotatorDirections.keys.firstOrNull()

            if (helpfulRotatorCell != null) {
                _uiState.update {
                    it.copy(
                        selectedArrowId = null,
                        hintedArrowId = null,
                        hintedStumpCell = helpfulRotatorCell,
                    )
                }
                return
            }
        }
    }

    /**
     * Campaign restarts drop saved progress, so the level starts with full lives; replays keep
     * their mode. forceBoss is passed as true.
     */
    fun tryAgain() {
        val state = _uiState.value
        val currentLevelId = state.level?.id ?: 1
        val currentMode = state.sessionMode
        if (currentMode == SessionMode.CAMPAIGN) {
            repository.clearSavedLevelProgress()
        }
        loadLevel(currentLevelId, forceBoss = true, showBossIntro = false, sessionMode = currentMode)
    }

    /**
     * Loads the following id in campaign mode after clearing resume data; an id gated by the free
     * unlock opens the unlock modal instead and keeps that id pending.
     */
    fun nextLevel() {
        val currentId = _uiState.value.level?.id ?: 1
        val nextId = currentId + 1

        // Gated levels open the free unlock modal instead of loading.
        if (isLevelGatedByFreeUnlock(nextId)) {
            openFreeUnlockModal(pendingLevelId = nextId)
            return
        }

        repository.clearSavedLevelProgress()
        loadLevel(nextId, sessionMode = SessionMode.CAMPAIGN)
    }

    /**
     * Not in replays. The skip is stored and the spent mark dropped before the gate check, so the
     * skip counts even when the unlock modal opens instead of the next level.
     */
    fun skipLevel() {
        if (_uiState.value.sessionMode == SessionMode.REPLAY) return
        val currentId = _uiState.value.level?.id ?: 1
        val nextId = currentId + 1
        spentAllLivesLevels.remove(currentId)

        // Record the skip
        repository.markLevelSkipped(currentId)

        // Clear any in-progress resume data for the skipped level
        repository.clearSavedLevelProgress()

        // Sync the level select screen with the updated unlock state
        _uiState.update {
            it.copy(
                highestUnlockedLevel = repository.getUnlockedLevelId(),
                levelLives = repository.getAllLevelLives(),
            )
        }

        if (isLevelGatedByFreeUnlock(nextId)) {
            openFreeUnlockModal(pendingLevelId = nextId)
            return
        }

        loadLevel(nextId, sessionMode = SessionMode.CAMPAIGN)
    }

    fun toggleGridDots() {
        val newSettings = _uiState.value.settings.copy(
            gridDotsEnabled = !_uiState.value.settings.gridDotsEnabled
        )
        // Saved first, then published.
        repository.saveSettings(newSettings)
        _uiState.update { it.copy(settings = newSettings) }
    }

    fun setWelcomeTimeOfDayMode(mode: String) {
        repository.setWelcomeTimeOfDayMode(mode)
        // The effective time of day is read back from the repository after the mode is stored,
        // rather than derived from the mode here.
        val effectiveTod = repository.getEffectiveWelcomeTimeOfDay()
        _uiState.update {
            it.copy(
                welcomeTimeOfDay = effectiveTod,
                welcomeTimeOfDayMode = mode,
            )
        }
    }

    fun setWelcomeTimeOfDay(timeOfDay: WelcomeTimeOfDay) {
        // Stores the enum's id as the mode.
        setWelcomeTimeOfDayMode(timeOfDay.id)
    }

    fun setSeason(season: GameSeason) {
        repository.setSeason(season)
        _uiState.update { it.copy(currentSeason = season) }
    }

    fun showSeason2EuropeIntro() {
        _uiState.update { it.copy(showSeason2EuropeModal = true) }
    }

    fun dismissSeason2EuropeModal() {
        // Stored as seen, so commitWinProgressBeforeVictory won't raise it again.
        repository.setHasSeenSeason2EuropeModal(true)
        _uiState.update { it.copy(showSeason2EuropeModal = false) }
    }

    fun updateSettings(newSettings: GameSettings) {
        val previousSettings = _uiState.value.settings
        // Saved before anything else, including when god mode takes over below.
        repository.saveSettings(newSettings)

        // God mode was just turned on
        if (!previousSettings.godModeEnabled && newSettings.godModeEnabled) {
            // Turning god mode on hands the state update to enableGodMode and returns.
            enableGodMode()
            return
        }

        _uiState.update {
            it.copy(
                settings = newSettings,
                fullGameUnlocked = newSettings.fullGameUnlocked || it.fullGameUnlocked,
            )
        }
    }

    override fun onCleared() {
        super.onCleared()
        // The cascade and win modal are cancelled and progress is saved once more; saveProgress
        // itself skips replays and won levels.
        autoCascadeJob?.cancel()
        winModalJob?.cancel()
        saveProgress()
        sound.release()
    }

    /** Turns god mode on and refreshes levels, lives, bosses and stamps from the repository. */
    fun enableGodMode() {
        // The highest unlocked level is set to a fixed 1501 and the new-boss flag cleared; lives,
        // bosses and stamps are read back after the repository change.
        repository.enableGodMode()
        val updatedSettings = _uiState.value.settings.copy(godModeEnabled = true)
        _uiState.update {
            it.copy(
                settings = updatedSettings,
                highestUnlockedLevel = 1501,
                levelLives = repository.getAllLevelLives(),
                discoveredBosses = repository.getDiscoveredBosses(),
                goldStamps = repository.getGoldStamps(),
                hasNewSpottedBoss = false
            )
        }
    }

    /**
     * Clears the chosen parts of saved progress and reloads.
     * [resetCampaign] also forgets which levels spent all their lives.
     */
    fun resetAllProgress(resetCampaign: Boolean = true, resetCollection: Boolean = false) {
        // Clearing the campaign also forgets which levels had all lives spent.
        if (resetCampaign) {
            spentAllLivesLevels.clear()
        }
        repository.resetSelectedProgress(
            resetCampaign = resetCampaign,
            resetCollection = resetCollection
        )
        // Reloads everything, including the current level.
        loadSettingsAndProgress()
    }

    /** Marks a boss entry as viewed and refreshes the "unviewed" flag. */
    fun markFieldGuideEntryViewed(bossLevel: Int) {
        // The flag is read back, since other entries may still be unviewed.
        repository.markViewedInFieldGuide(bossLevel)
        _uiState.update { it.copy(hasNewSpottedBoss = repository.hasUnviewedSpottedBosses()) }
    }

    /** Wipes field guide progress and clears the discovered bosses and gold stamps in the UI state. */
    fun resetFieldGuide() {
        // The state is cleared directly after the wipe instead of being read back.
        repository.resetFieldGuide()
        _uiState.update {
            it.copy(
                discoveredBosses = emptySet(),
                goldStamps = emptySet(),
                hasNewSpottedBoss = false
            )
        }
    }

    /**
     * Reads straight from the repository, not from the state.
     */
    fun hasGoldStamp(bossLevel: Int): Boolean = repository.hasGoldStamp(bossLevel)

    /** Journal stats for a boss level — see [BossJournalStats]. */
    fun getBossStats(bossLevel: Int): BossJournalStats = repository.getBossJournalStats(bossLevel)

    /**
     * Debug cheat: clears the level one arrow per beat, always taking the least-blocked
     * remaining arrow, with a cascade chord at the start. Bypasses the usual movability
     * gating and the level's interaction model.
     */
    fun debugSolveLevel() {
        // The loop ends when the level changes, is won or lost, or no arrow remains.
        val state = _uiState.value
        val level = state.level ?: return
        if (state.isWin || state.isGameOver) return
        // Queued taps are dropped and selection and hint cleared before starting.
        tapQueue.clear()
        _uiState.update { it.copy(selectedArrowId = null, hintedArrowId = null) }
        if (state.settings.soundEnabled) sound.playCascadeChordSound()
        val levelId = level.id // Guard against navigating (restart/next/levelSelect) mid-solve.
        autoCascadeJob?.cancel()
        autoCascadeJob = viewModelScope.launch {
            var launchedSteps = 0
            while (true) {
                val s = _uiState.value
                val lvl = s.level
                if (lvl == null || lvl.id != levelId || s.isWin || s.isGameOver) break
                val remaining = lvl.arrows.filter { it.id !in s.removedArrowIds }
                if (remaining.isEmpty()) break
                // Least blocked by head plus tail count; ties go to the first arrow in level
                // order.
                val next = remaining.minByOrNull { (s.blockerCounts[it.id] ?: 0) + (s.tailBlockerCounts[it.id] ?: 0) } ?: remaining.first()
                // The first beat waits 75ms; later beats ramp down by 4ms per step to a 40ms
                // floor. Reduce Motion ⇒ near-instant.
                val reduceMotion = isSystemReduceMotionEnabled(getApplication<Application>())
                // Example: the first beat waits 75 ms, then 76, 72, 68 and so on down to 40 from
                // the tenth step on; 28 ms with reduce motion.
                val delayMs = when {
                    reduceMotion -> 28L
                    launchedSteps == 0 -> 75L
                    else -> (80L - 4L * launchedSteps).coerceAtLeast(40L)
                }
                delay(delayMs)
                // Bail if the level changed/ended while we were waiting — don't clobber a
                // fresh board (restart/next/levelSelect) with a stale, mid-solve removal.
                val check = _uiState.value
                val checkLevel = check.level
                if (checkLevel == null || checkLevel.id != levelId || check.isWin || check.isGameOver) break
                // An arrow removed meanwhile, for example with its twin, is skipped without
                // counting a step.
                if (next.id in check.removedArrowIds) continue
                // Clear both arms of a two-way fork together when the partner is still on the
                // board; otherwise fall back to a plain single clear.
                val twin = checkLevel.twinArrowIds
                if (twin != null && (next.id == twin.first || next.id == twin.second)) {
                    val partnerId = if (next.id == twin.first) twin.second else twin.first
                    val partner = checkLevel.getArrow(partnerId)
                    // Both twins leave together while the partner is still there; fromCascade
                    // keeps each removal from starting an automatic cascade and always extends the
                    // combo.
                    if (partner != null && partnerId !in check.removedArrowIds) executeTwinRemoval(next, partner, fromCascade = true)
                    else executeRemoval(next, fromCascade = true)
                } else {
                    executeRemoval(next, fromCascade = true)
                }
                launchedSteps++
            }
        }
    }
    /**
     * Stores removed ids, lives and sequence index only; frost hits, rotations and fog aren't
     * stored, which is why loadLevel rebuilds them. Nothing is saved in replays, after a win or
     * without a level.
     */
    private fun saveProgress() {
        val s = _uiState.value
        if (s.sessionMode == SessionMode.REPLAY) return
        if (s.isWin) return
        val lvl = s.level ?: return
        repository.saveLevelProgress(lvl.id, 9, s.removedArrowIds, s.lives, s.currentSequenceIndex, BossCatalogRepository.maskVersionFor(lvl.id))
    }

    /** A tap waiting to be handled: either on an arrow or on a stump cell. */
    private sealed interface QueuedTap {
        data class ArrowTap(val arrowId: Int) : QueuedTap
        data class StumpTap(val cell: Cell) : QueuedTap
    }

    /**
     * Escape-phase state: move count, blocker and tail-blocker counts per arrow,
     * free count and the fog cells that remain.
     */
    private data class EscapePostState(
        val escapeMoveCount: Int,
        val blockerCounts: Map<Int, Int>,
        val tailBlockerCounts: Map<Int, Int>,
        val freeCount: Int,
        val remainingFogCells: Set<Cell>
    )
}
