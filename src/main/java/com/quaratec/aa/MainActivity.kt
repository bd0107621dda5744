/*
 * Hosts the whole app UI in one composable: the activity turns on edge-to-edge drawing and the
 * theme, then ArrowAmazeApp reads GameViewModel's uiState and switches among four screens using a
 * locally remembered Screen value. Navigation state lives here in remember blocks, including which
 * boss detail, settings dialog or field guide grid is open, while game progress lives in the view
 * model. Many callbacks call a view model method and then set the screen. A flagged welcome intro
 * replaces everything, and overlays composed after the screen switch sit on top of it. One effect
 * keeps soundtrack playback in step with loading, settings, the chosen track and whether a picker
 * is open.
 */
package com.quaratec.aa

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.viewmodel.compose.viewModel

import com.quaratec.aa.audio.ArrowAmazeSoundtracks
import com.quaratec.aa.data.BossCatalogRepository
import com.quaratec.aa.data.FieldGuideRepository
import com.quaratec.aa.model.GameSeason
import com.quaratec.aa.ui.GameViewModel
import com.quaratec.aa.ui.components.FreeUnlockModal
import com.quaratec.aa.ui.components.Season2EuropeIntroModal
import com.quaratec.aa.ui.screens.AnimalDetailScreen
import com.quaratec.aa.ui.screens.AnimalInfoModal
import com.quaratec.aa.ui.screens.FieldGuideAnimalModal
import com.quaratec.aa.ui.screens.FieldGuideGridScreen
import com.quaratec.aa.ui.screens.FieldGuideMapScreen
import com.quaratec.aa.ui.screens.GameScreen
import com.quaratec.aa.ui.screens.HomeScreen
import com.quaratec.aa.ui.screens.LevelSelectScreen
import com.quaratec.aa.ui.screens.SettingsDialog
import com.quaratec.aa.ui.screens.WelcomeIntroScreen
import com.quaratec.aa.ui.soundtrack.rememberSoundtrackAudioController
import com.quaratec.aa.ui.theme.ArrowAmazeTheme

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Called before setContent so the first frame already draws behind the status and
        // navigation bars.
        enableEdgeToEdge()
        setContent {
            ArrowAmazeTheme {
                Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
                    ArrowAmazeApp()
                }
            }
        }
    }
}

@Composable
fun ArrowAmazeApp(viewModel: GameViewModel = viewModel()) {
    val uiState by viewModel.uiState.collectAsState()
    // Navigation is this local value, not view model state, and every composition starts on HOME;
    // callbacks below set it after any view model call they make.
    var screen by remember { mutableStateOf(Screen.HOME) }
    // A non-null boss level makes the Home branch draw a detail modal for that level on top of
    // HomeScreen.
    var detailBossLevel by remember { mutableStateOf<Int?>(null) }
    var showSettings by remember { mutableStateOf(false) }
    // True while a soundtrack picker is open, from GameScreen or from settings; it pauses the sync
    // effect so the needle callbacks drive playback alone.
    var soundtrackModalOpen by remember { mutableStateOf(false) }
    /** When opening Field Guide from gameplay, focus this level's map node. */
    var fieldGuideFromGameLevel by remember { mutableStateOf<Int?>(null) }
    // When set, it picks the field guide season directly and bypasses the campaign-level mapping;
    // each way into the field guide sets or clears it.
    var fieldGuideSeasonOverride by remember { mutableStateOf<GameSeason?>(null) }
    /** The woodland friends' grid is drawn over the field guide map. */
    var showFieldGuideGrid by remember { mutableStateOf(false) }
    // Level whose detail screen is drawn over the grid; it is only drawn while showFieldGuideGrid
    // is true.
    var gridDetailBossLevel by remember { mutableStateOf<Int?>(null) }
    val soundtrackController = rememberSoundtrackAudioController()
    // Keyed on the stored id so the lookup reruns only when the selection changes; findById falls
    // back to the first track, so this is never null.
    val soundtrackTrack = remember(uiState.settings.selectedSoundtrackId) {
        ArrowAmazeSoundtracks.findById(uiState.settings.selectedSoundtrackId)
    }

    // Restarts whenever loading ends, the enabled flag or track changes, or a picker opens or
    // closes; each restart cancels the previous run.
    LaunchedEffect(
        uiState.isLoading,
        uiState.settings.soundtrackEnabled,
        soundtrackTrack,
        soundtrackModalOpen,
    ) {
        // Skipped while loading so playback is not started from settings that have not loaded yet,
        // and while a picker is open so its preview is not overridden; closing the picker changes
        // a key and reruns the sync.
        if (uiState.isLoading || soundtrackModalOpen) return@LaunchedEffect
        soundtrackController.syncState(
            enabled = uiState.settings.soundtrackEnabled,
            track = soundtrackTrack,
            startIfNeeded = true,
        )
    }

    // The intro replaces the whole app. While showWelcomeIntro is true, nothing after the return
    // is composed, including settings and every modal.
    if (uiState.showWelcomeIntro) {
        WelcomeIntroScreen(
            campaignCurrentLevelId = uiState.campaignCurrentLevelId,
            isRevisitPrompt = uiState.isWelcomeIntroRevisit,
            welcomeTimeOfDay = uiState.welcomeTimeOfDay,
            onStart = {
                viewModel.completeWelcomeIntro()
                viewModel.startCampaign()
                screen = Screen.GAME
            },
            onSkipCutscene = { viewModel.dismissWelcomeIntroRevisit() },
        )
        return
    }

    // Exactly one branch is drawn per composition; the overlays further down are composed after it
    // and so cover it.
    when (screen) {
        Screen.HOME -> {
            HomeScreen(
                currentWorld = uiState.campaignCurrentLevelId,
                highestUnlockedLevel = uiState.highestUnlockedLevel,
                discoveredBossCount = uiState.discoveredBosses.size,
                hasNewSpottedBoss = uiState.hasNewSpottedBoss,
                latestSpottedBossLevel = uiState.latestSpottedBossLevel,
                discoveredBossLevels = uiState.discoveredBosses,
                pendingArrivals = uiState.pendingArrivals,
                welcomeTimeOfDay = uiState.welcomeTimeOfDay,
                currentSeason = uiState.currentSeason,
                onSelectSeason = { viewModel.setSeason(it) },
                onMarkMapArrivalSeen = { level -> viewModel.consumePendingArrival(level) },
                onMapPrimaryAction = {
                    val current = uiState.campaignCurrentLevelId
                    if (viewModel.isLevelGatedByFreeUnlock(current)) {
                        // A gated level only opens the modal and leaves the screen on HOME; the
                        // unlock callback further down moves to GAME only if a level was pending.
                        viewModel.openFreeUnlockModal(current)
                    } else {
                        viewModel.startCampaign()
                        screen = Screen.GAME
                    }
                },
                onOpenLevelSelect = { screen = Screen.LEVEL_SELECT },
                onOpenFieldGuide = {
                    fieldGuideFromGameLevel = null
                    fieldGuideSeasonOverride = null
                    screen = Screen.FIELD_GUIDE
                },
                onOpenDiscoveredBoss = { level -> detailBossLevel = level },
                onOpenSettings = { showSettings = true },
                revealedProps = uiState.revealedProps,
                onMarkPropRevealed = { prop -> viewModel.markPropRevealed(prop) },
                onPlayArrivalSound = { viewModel.playHubArrivalSound() },
                onAnimalTappedSound = { level -> viewModel.playAnimalTapCue(level) },
            )

            // The modal sits over HomeScreen; dismissing it or replaying clears detailBossLevel,
            // and replaying also switches to GAME.
            detailBossLevel?.let { level ->
                val context = LocalContext.current
                // The Europe season or any level above 250 uses the field guide entry; otherwise
                // the boss catalog is used. So level 260 opens FieldGuideAnimalModal even in the
                // North America season, and level 100 does so in the Europe season.
                if (uiState.currentSeason == GameSeason.EUROPE || level > 250) {
                    // A null entry exits the let and draws no modal for this level.
                    val entry = remember(level) {
                        FieldGuideRepository.entryForLevel(level)
                    } ?: return@let
                    FieldGuideAnimalModal(
                        entry = entry,
                        ctaLabel = "Back to Camp",
                        onReplay = {
                            detailBossLevel = null
                            viewModel.startReplayBoss(level)
                            screen = Screen.GAME
                        },
                        onDismiss = { detailBossLevel = null },
                    )
                } else {
                    // The same null handling applies here: if no boss is found, no modal is drawn.
                    val boss = remember(level) { BossCatalogRepository.bossFor(level, context) } ?: return@let
                    AnimalInfoModal(
                        boss = boss,
                        stats = viewModel.getBossStats(boss.level),
                        hasGoldStamp = viewModel.hasGoldStamp(boss.level),
                        onReplayBoss = {
                            val levelToReplay = boss.level
                            detailBossLevel = null
                            viewModel.startReplayBoss(levelToReplay)
                            screen = Screen.GAME
                        },
                        onDismiss = { detailBossLevel = null },
                    )
                }
            }
        }
        // Locked levels only open the unlock modal, which is drawn further down for this screen;
        // the Europe overview sets a view model flag that shows Season2EuropeIntroModal over it.
        Screen.LEVEL_SELECT -> LevelSelectScreen(
            highestUnlockedLevel = uiState.highestUnlockedLevel,
            currentCampaignLevelId = uiState.campaignCurrentLevelId,
            levelLives = uiState.levelLives,
            discoveredBossLevels = uiState.discoveredBosses,
            hasNewSpottedBoss = uiState.hasNewSpottedBoss,
            debugUnlockAllLevels = uiState.settings.debugUnlockAllLevels,
            fullGameUnlocked = uiState.fullGameUnlocked,
            onSelectLevel = { level ->
                viewModel.loadLevel(level)
                screen = Screen.GAME
            },
            onRequestLockedLevel = { level ->
                viewModel.openFreeUnlockModal(level)
            },
            onOpenFieldGuide = {
                fieldGuideFromGameLevel = null
                fieldGuideSeasonOverride = null
                screen = Screen.FIELD_GUIDE
            },
            onOpenEuropeOverview = { viewModel.showSeason2EuropeIntro() },
            onBack = { screen = Screen.HOME },
        )

        Screen.FIELD_GUIDE -> {
            // Recomputed only when the discovered set, the highest unlocked level or the debug
            // flag changes; the result is the set of levels the map shows as spotted.
            val compiledSpottedLevels = remember(
                uiState.discoveredBosses,
                uiState.highestUnlockedLevel,
                uiState.settings.debugShowAllFieldGuide,
            ) {
                // Keeps discovered levels that are multiples of 10 within 10..1500; level 15 or
                // level 1510 would be dropped.
                val levels = uiState.discoveredBosses
                    .filter { it in 10..1500 && it % 10 == 0 }
                    .toMutableSet()
                // The debug path adds all 150 such levels.
                if (uiState.settings.debugShowAllFieldGuide) {
                    // DEBUG: force all field guide animals spotted.
                    for (lvl in 10..1500 step 10) levels.add(lvl)
                } else {
                    // Progression rule: default unlock only through previous level.
                    // Example: if the highest unlocked level is 110, unlock through 100.
                    for (lvl in 10..1500 step 10) {
                        // The comparison is strictly less-than, so the highest unlocked level
                        // itself appears only if it is already in the discovered set.
                        if (lvl < uiState.highestUnlockedLevel) levels.add(lvl)
                    }
                }
                levels
            }

            // The override wins. Otherwise the campaign level picks one of six 250-level bands:
            // 600 gives SOUTH_AMERICA and 1300 gives OCEANIA. Only a level below 1 reaches the
            // fallback to currentSeason.
            val activeFieldGuideSeason = fieldGuideSeasonOverride
                ?: when (uiState.campaignCurrentLevelId) {
                    in 1..250 -> GameSeason.NORTH_AMERICA
                    in 251..500 -> GameSeason.EUROPE
                    in 501..750 -> GameSeason.SOUTH_AMERICA
                    in 751..1000 -> GameSeason.AFRICA
                    in 1001..1250 -> GameSeason.ASIA
                    else -> if (uiState.campaignCurrentLevelId >= 1251) GameSeason.OCEANIA else uiState.currentSeason
                }
            // highlightBossLevel is non-null only when the guide was opened from gameplay; Back
            // clears the override so the next entry recomputes the season.
            FieldGuideMapScreen(
                discoveredBossLevels = compiledSpottedLevels,
                highlightBossLevel = fieldGuideFromGameLevel,
                selectedSeason = activeFieldGuideSeason,
                onSelectSeason = { viewModel.setSeason(it) },
                onBack = {
                    fieldGuideSeasonOverride = null
                    screen = Screen.HOME
                },
                onOpenGrid = { showFieldGuideGrid = true },
            )
            // The grid is drawn over the map, which stays underneath.
            if (showFieldGuideGrid) {
                // The grid receives the raw discovered set, not compiledSpottedLevels. Opening a
                // detail marks the entry viewed before showing it, and opening a level closes the
                // grid first, so a later return to the guide shows the map.
                FieldGuideGridScreen(
                    discoveredBosses = uiState.discoveredBosses,
                    goldStamps = uiState.goldStamps,
                    highestUnlockedLevel = uiState.highestUnlockedLevel,
                    levelLives = uiState.levelLives,
                    fullGameUnlocked = uiState.fullGameUnlocked,
                    debugShowAll = uiState.settings.debugShowAllFieldGuide,
                    onOpenDetail = { level ->
                        viewModel.markFieldGuideEntryViewed(level)
                        gridDetailBossLevel = level
                    },
                    onOpenBossLevel = { level ->
                        showFieldGuideGrid = false
                        viewModel.loadLevel(level)
                        screen = Screen.GAME
                    },
                    onOpenFreeUnlockModal = { viewModel.openFreeUnlockModal() },
                    onBack = { showFieldGuideGrid = false },
                )
                // The detail screen is drawn over the grid and looks up every level in the boss
                // catalog, unlike the Home modal's Europe branch.
                gridDetailBossLevel?.let { level ->
                    val context = LocalContext.current
                    val boss = remember(level) { BossCatalogRepository.bossFor(level, context) } ?: return@let
                    // Replay clears both the detail and the grid before leaving, so the field
                    // guide reopens on the map.
                    AnimalDetailScreen(
                        boss = boss,
                        stats = viewModel.getBossStats(boss.level),
                        hasGoldStamp = viewModel.hasGoldStamp(boss.level),
                        onReplayBoss = {
                            gridDetailBossLevel = null
                            showFieldGuideGrid = false
                            viewModel.startReplayBoss(boss.level)
                            screen = Screen.GAME
                        },
                        onBack = { gridDetailBossLevel = null },
                    )
                }
            }
        }
        // Opening the guide from a level passes that level for highlighting and clears any
        // override; the soundtrack callbacks go straight to the controller, bypassing the sync
        // effect.
        Screen.GAME -> GameScreen(
            viewModel = viewModel,
            onBackToHome = { screen = Screen.HOME },
            onOpenLevelSelect = { screen = Screen.LEVEL_SELECT },
            onOpenFieldGuide = { levelId ->
                fieldGuideFromGameLevel = levelId
                fieldGuideSeasonOverride = null
                screen = Screen.FIELD_GUIDE
            },
            onSoundtrackNeedleDown = { soundtrackController.onNeedleDown(soundtrackTrack) },
            onSoundtrackNeedleUp = { soundtrackController.onNeedleUp() },
            onSoundtrackTrackSelected = { track ->
                soundtrackController.onTrackSelected(track, uiState.settings.soundtrackEnabled)
            },
            onSoundtrackModalVisibilityChanged = { soundtrackModalOpen = it },
        )
    }

    // The unlock modal is drawn over Home, Level Select and the field guide; GameScreen draws its own.
    if (uiState.showFreeUnlockModal &&
        (screen == Screen.HOME || screen == Screen.LEVEL_SELECT || screen == Screen.FIELD_GUIDE)
    ) {
        // hadPendingPostUnlock is read before unlockFullGameFree because uiState is read live
        // through its delegate, so a read after the call could see the updated state.
        FreeUnlockModal(
            onUnlockFree = {
                val hadPendingPostUnlock = uiState.pendingPostUnlockLevelId != null
                viewModel.unlockFullGameFree()
                if (hadPendingPostUnlock) {
                    // Only jump to gameplay when a level was waiting on this unlock.
                    // Otherwise the user stays on the screen below.
                    screen = Screen.GAME
                }
            },
            onDismiss = { viewModel.dismissFreeUnlockModal() },
        )
    }

    // Settings can open over any screen; closing it also clears soundtrackModalOpen so the sync
    // effect is no longer skipped.
    if (showSettings) {
        SettingsDialog(
            settings = uiState.settings,
            onUpdateSettings = viewModel::updateSettings,
            onResetProgress = { screen = Screen.HOME; viewModel.resetAllProgress() },
            onDismiss = {
                soundtrackModalOpen = false
                showSettings = false
            },
            onResetCampaignProgress = { resetProgress, resetJournal ->
                if (resetJournal) {
                    // When the journal is reset, any open boss detail is cleared so it does not
                    // reappear once the screen returns to HOME.
                    detailBossLevel = null
                }
                screen = Screen.HOME
                viewModel.resetAllProgress(resetCampaign = resetProgress, resetCollection = resetJournal)
            },
            onOpenSoundtrackModal = { soundtrackController.onNeedleDown(soundtrackTrack) },
            onCloseSoundtrackModal = { soundtrackController.onNeedleUp() },
            onSoundtrackSelected = { track ->
                soundtrackController.onTrackSelected(track, uiState.settings.soundtrackEnabled)
            },
            onSoundtrackModalOpenChanged = { soundtrackModalOpen = it },
            bossCount = uiState.discoveredBosses.size,
            onResetCollection = { viewModel.resetFieldGuide() },
            debugSolveLevel = { viewModel.debugSolveLevel() },
            debugUnlockAll = { viewModel.enableGodMode() },
            welcomeTimeOfDay = uiState.welcomeTimeOfDay,
            welcomeTimeOfDayMode = uiState.welcomeTimeOfDayMode,
            onWelcomeTimeOfDayChange = { viewModel.setWelcomeTimeOfDay(it) },
            onWelcomeTimeOfDayModeChange = { viewModel.setWelcomeTimeOfDayMode(it) },
            currentSeason = uiState.currentSeason,
            onSelectSeason = { viewModel.setSeason(it) },
        )
    }

    // Drawn last so it covers every screen and overlay. Both buttons set the Europe season before
    // dismissing, and the field guide path also sets the override so the map shows Europe whatever
    // the campaign level.
    if (uiState.showSeason2EuropeModal) {
        Season2EuropeIntroModal(
            onExploreEurope = {
                viewModel.setSeason(GameSeason.EUROPE)
                viewModel.dismissSeason2EuropeModal()
            },
            onViewFieldGuide = {
                viewModel.setSeason(GameSeason.EUROPE)
                viewModel.dismissSeason2EuropeModal()
                fieldGuideFromGameLevel = null
                fieldGuideSeasonOverride = GameSeason.EUROPE
                screen = Screen.FIELD_GUIDE
            },
            onDismiss = { viewModel.dismissSeason2EuropeModal() },
        )
    }
}
