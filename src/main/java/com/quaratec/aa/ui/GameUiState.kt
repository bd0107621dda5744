package com.quaratec.aa.ui

import com.quaratec.aa.data.GameSettings
import com.quaratec.aa.model.Cell
import com.quaratec.aa.model.Direction
import com.quaratec.aa.model.FeatureFlags
import com.quaratec.aa.model.GameSeason
import com.quaratec.aa.model.Level
import com.quaratec.aa.model.MilestoneProp
import com.quaratec.aa.model.SessionMode
import com.quaratec.aa.ui.components.ActiveBlockerPulse
import com.quaratec.aa.ui.components.ActiveHintPulse
import com.quaratec.aa.ui.components.ActiveIceShardBurst
import com.quaratec.aa.ui.components.ActiveIceShiver
import com.quaratec.aa.ui.components.ActiveNudgeAnimation
import com.quaratec.aa.ui.components.ActiveRayTraceAnimation
import com.quaratec.aa.ui.components.ActiveSequencePulse
import com.quaratec.aa.ui.components.ActiveSlideAnimation
import com.quaratec.aa.ui.components.LifeLostEvent
import com.quaratec.aa.ui.screens.WelcomeTimeOfDay

/**
 * Every field has a default, so GameUiState() is the loading state with no level, three lives and
 * nothing removed.
 */
data class GameUiState(
    val isLoading: Boolean = true,
    val level: Level? = null,
    val removedArrowIds: Set<Int> = emptySet(),
    val blockerCounts: Map<Int, Int> = emptyMap(), // Tip-exit arrowId -> shieldCount
    val tailBlockerCounts: Map<Int, Int> = emptyMap(), // Tail-exit arrowId -> shieldCount (reverse trace)
    val freeCount: Int = 0,
    val lives: Int = 3,
    val isWin: Boolean = false,
    val isGameOver: Boolean = false,
    val activeLifeLostEvent: LifeLostEvent? = null,
    val previewArrowId: Int? = null,
    val selectedArrowId: Int? = null,
    val activeSlides: List<ActiveSlideAnimation> = emptyList(),
    val activeRayTraces: List<ActiveRayTraceAnimation> = emptyList(),
    val activeNudges: List<ActiveNudgeAnimation> = emptyList(),
    val activeBlockerPulses: List<ActiveBlockerPulse> = emptyList(),
    val activeHintPulse: ActiveHintPulse? = null,
    val hintedArrowId: Int? = null,              // Highlights the journey of the hinted arrow
    val hintedStumpCell: Cell? = null,           // Highlights the stump if a phantom arrow was hinted
    val currentSequenceIndex: Int = 0,
    val greenArrowTurnTimeMs: Long = 0L,
    val keyUnlockTimeMs: Long = 0L,
    val scavengerUnlockTimeMs: Long = 0L,
    val activeSequencePulse: ActiveSequencePulse? = null,
    val activeKeyPulse: ActiveSequencePulse? = null,
    val activeCluePulses: List<ActiveSequencePulse> = emptyList(),
    // arrowId -> hits taken. 0 = frozen, 1 = cracked; the arrow renders as iced while below 2.
    val frostHits: Map<Int, Int> = emptyMap(),
    // arrowId -> time in milliseconds at which the frost arrow thaws.
    val frostThawTimesMs: Map<Int, Long> = emptyMap(),
    val activeIceShards: List<ActiveIceShardBurst> = emptyList(),
    val activeIceShivers: List<ActiveIceShiver> = emptyList(),
    val guidedRamArrowId: Int? = null,
    // Count of player-initiated arrow removals (escapes).
    val escapeMoveCount: Int = 0,
    // Cells currently obscured by fog.
    val remainingFogCells: Set<Cell> = emptySet(),
    val mistBlockedCue: MistBlockedCue? = null,
    // Current direction of each rotator cell.
    val rotatorDirections: Map<Cell, Direction> = emptyMap(),
    val comboCount: Int = 0,
    val isAutoCascading: Boolean = false,
    val showDrainTip: Boolean = false,
    val showSequenceTip: Boolean = false,
    val showKeyLockTip: Boolean = false,
    val showScavengerTip: Boolean = false,
    val showMirrorTip: Boolean = false,
    val showPortalTip: Boolean = false,
    val showTwoWayTip: Boolean = false,
    val showTwinTip: Boolean = false,
    val showPrismTip: Boolean = false,
    val showFrostTip: Boolean = false,
    val showFogTip: Boolean = false,
    val showRotatorTip: Boolean = false,
    val showBossZoomTip: Boolean = false,
    val showVariationInfoDialog: Boolean = false,
    val showBossIntroDialog: Boolean = false,
    val showWelcomeIntro: Boolean = false,
    val isWelcomeIntroRevisit: Boolean = false,
    val welcomeTimeOfDay: WelcomeTimeOfDay = WelcomeTimeOfDay.DUSK,
    val welcomeTimeOfDayMode: String = "TIME",
    val fullGameUnlocked: Boolean = false,
    val showFreeUnlockModal: Boolean = false,
    // Level id to resume after the unlock flow completes.
    val pendingPostUnlockLevelId: Int? = null,
    // True once the player has spent all lives on the current level.
    val hasSpentAllLivesOnCurrentLevel: Boolean = false,
    // Tracks life losses on the current level.
    val livesLostOnCurrentLevel: Int = 0,
    val camera: CameraTransform = CameraTransform(),
    val settings: GameSettings = GameSettings(),
    val highestUnlockedLevel: Int = 1,
    val levelLives: Map<Int, Int> = emptyMap(),
    val sessionMode: SessionMode = SessionMode.CAMPAIGN,
    val replayBossLevel: Int? = null,
    val isFirstDiscoveryWin: Boolean = false,
    val campaignCurrentLevelId: Int = 1,
    val discoveredBosses: Set<Int> = emptySet(),
    val goldStamps: Set<Int> = emptySet(),
    val hasNewSpottedBoss: Boolean = false,
    val latestSpottedBossLevel: Int? = null,
    val pendingArrivals: List<Int> = emptyList(),
    val revealedProps: Set<MilestoneProp> = emptySet(),
    val currentSeason: GameSeason = GameSeason.NORTH_AMERICA,
    val showSeason2EuropeModal: Boolean = false
) {
    // Zen mode is active only when both the feature flag and the player's setting are on; either
    // one off disables it.
    val isZenModeActive: Boolean
        get() = FeatureFlags.zenModeEnabled && settings.zenModeEnabled

    // Skip is only offered in campaign mode outside Zen mode, once the player has no lives left
    // or has spent all lives on this level.
    val canSkipCurrentLevel: Boolean
        get() = sessionMode == SessionMode.CAMPAIGN && !isZenModeActive &&
                (lives <= 0 || hasSpentAllLivesOnCurrentLevel)

    // --- Frost helpers ---

    /**
     * True if this frost arrow is still on the board and has taken no hits.
     */
    fun isArrowFrozen(arrowId: Int): Boolean {
        // Without a level no arrow counts as frost, so every frost query is false.
        val lvl = level ?: return false
        // An arrow with no frostHits entry has taken zero hits and counts as frozen; removed
        // arrows never do.
        return arrowId in lvl.frostArrowIds &&
            arrowId !in removedArrowIds &&
            (frostHits[arrowId] ?: 0) == 0
    }

    /**
     * True if this frost arrow is still on the board and has taken exactly one hit.
     */
    fun isArrowCracked(arrowId: Int): Boolean {
        val lvl = level ?: return false
        // Cracked requires exactly one hit; at two or more hits the arrow is no longer iced, and
        // at zero it is frozen.
        return arrowId in lvl.frostArrowIds &&
            arrowId !in removedArrowIds &&
            (frostHits[arrowId] ?: 0) == 1
    }

    /**
     * True if this arrow should render as icy.
     */
    fun isArrowIced(arrowId: Int): Boolean {
        val lvl = level ?: return false
        // A missing frostHits entry counts as zero hits, so a frost arrow with no recorded hits is
        // iced. Example: frostHits[7] = 1 makes arrow 7 cracked and iced; 2 or more makes it
        // neither.
        return arrowId in lvl.frostArrowIds &&
            arrowId !in removedArrowIds &&
            (frostHits[arrowId] ?: 0) < 2
    }

    /** Ids of frost arrows still on the board that render as iced. */
    fun icedArrowIds(): Set<Int> {
        // Without a level there are no frost arrows, so the result is empty.
        val lvl = level ?: return emptySet()
        // Levels without frost arrows skip the filter and return an empty set.
        if (lvl.frostArrowIds.isEmpty()) return emptySet()
        // This filter repeats the isArrowIced test and must stay in step with it, or the set and
        // the per-arrow check will disagree about which arrows render as icy.
        return lvl.frostArrowIds.filter { it !in removedArrowIds && (frostHits[it] ?: 0) < 2 }.toHashSet()
    }
}
