package com.quaratec.aa.ui.screens

import androidx.activity.compose.BackHandler
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import com.quaratec.aa.BuildConfig
import com.quaratec.aa.audio.ArrowAmazeSoundtracks
import com.quaratec.aa.data.BossCatalogRepository
import com.quaratec.aa.data.TrailCatalogRepository
import com.quaratec.aa.model.ArrowVariation
import com.quaratec.aa.model.CellVariation
import com.quaratec.aa.model.DifficultyRating
import com.quaratec.aa.model.SessionMode
import com.quaratec.aa.model.isBossLevel
import com.quaratec.aa.ui.GameViewModel
import com.quaratec.aa.ui.components.BossClearedModal
import com.quaratec.aa.ui.components.BossVictoryOverlay
import com.quaratec.aa.ui.components.FreeUnlockModal
import com.quaratec.aa.ui.components.GameBottomBar
import com.quaratec.aa.ui.components.GameOverDialog
import com.quaratec.aa.ui.components.GameStatusRow
import com.quaratec.aa.ui.components.GameTopBar
import com.quaratec.aa.ui.components.LifeLostOverlay
import com.quaratec.aa.ui.components.VariationInfoDialog
import com.quaratec.aa.ui.components.WinDialog
import com.quaratec.aa.ui.soundtrack.SoundtrackModal
import com.quaratec.aa.ui.soundtrack.SoundtrackPalette
import com.quaratec.aa.ui.soundtrack.SoundtrackTrack
import com.quaratec.aa.ui.theme.BirchCard
import com.quaratec.aa.ui.theme.CreamBackground
import com.quaratec.aa.ui.theme.EspressoInk
import com.quaratec.aa.ui.theme.EspressoInkLight
import com.quaratec.aa.ui.theme.EspressoInkMuted
import com.quaratec.aa.ui.theme.ForestGreen
import com.quaratec.aa.ui.theme.ForestMoss
import com.quaratec.aa.ui.theme.PineBoardWood
import com.quaratec.aa.ui.theme.SunriseBirch

@Composable
fun GameScreen(
    viewModel: GameViewModel,
    onBackToHome: () -> Unit,
    onBackFromReplay: () -> Unit = onBackToHome,
    onOpenLevelSelect: () -> Unit = onBackToHome,
    onOpenFieldGuide: (Int) -> Unit = {},
    onSoundtrackNeedleDown: () -> Unit = {},
    onSoundtrackNeedleUp: () -> Unit = {},
    onSoundtrackTrackSelected: (SoundtrackTrack) -> Unit = {},
    onSoundtrackModalVisibilityChanged: (Boolean) -> Unit = {},
    modifier: Modifier = Modifier
) {
    val state by viewModel.uiState.collectAsState()
    val density = LocalDensity.current.density
    var showSettingsDialog by remember { mutableStateOf(false) }
    var showSoundtrackModal by remember { mutableStateOf(false) }
    // Heart rectangles keyed by HUD slot. The status row fills them as it lays out, and
    // LifeLostOverlay reads them to aim its animation.
    val hudHeartBounds = remember { mutableStateMapOf<Int, Rect>() }
    var boardBoundsInRoot by remember { mutableStateOf<Rect?>(null) }
    val activeLifeLost = state.activeLifeLostEvent
    val isReplayMode = state.sessionMode == SessionMode.REPLAY
    val stateLevel = state.level
    // This catalog check drives the fade and win flow. The bottom bar and game-over dialog use the
    // model's isBossLevel instead.
    val isBossLevel = stateLevel != null && BossCatalogRepository.isBoss(stateLevel.id)
    // The discovery overlay is only for a first win on a catalog boss outside replay. The status
    // row fades during it.
    val showBossDiscovery = state.isWin && isBossLevel && !isReplayMode && state.isFirstDiscoveryWin
    // The status row fades out while the boss discovery overlay is shown
    val statusRowAlpha by animateFloatAsState(
        targetValue = if (showBossDiscovery) 0.0f else 1.0f,
        animationSpec = tween(200),
        label = "status_row_victory_fade"
    )
    // Call leaveGame before navigating. A replay session returns through onBackFromReplay, any
    // other session goes home.
    val handleBackNavigation: () -> Unit = {
        viewModel.leaveGame()
        if (isReplayMode) onBackFromReplay() else onBackToHome()
    }
    // Report the soundtrack modal's visibility unless the settings dialog is open
    LaunchedEffect(showSoundtrackModal) {
        // The effect reruns only when showSoundtrackModal changes, and reports nothing while the
        // settings dialog is open, so opening or closing the soundtrack modal under settings goes
        // unreported.
        if (!showSettingsDialog) {
            onSoundtrackModalVisibilityChanged(showSoundtrackModal)
        }
    }
    // System back takes the same path as the top bar's back button, so leaveGame always runs
    // first.
    BackHandler { handleBackNavigation() }
    Box(
        modifier = modifier
            .fillMaxSize()
            .background(CreamBackground)
            .statusBarsPadding()
            .navigationBarsPadding()
            .testTag("game_screen")
    ) {
        Column(modifier = Modifier.fillMaxSize()) {
            GameTopBar(
                state.level?.id ?: 1,
                state.level?.cols ?: 6,
                state.level?.rows ?: 6,
                handleBackNavigation,
                { showSettingsDialog = true },
                state.discoveredBosses.contains(state.level?.id ?: 1)
            )
            // Arrows still on the board. For example, 12 arrows with 5 removed gives 7.
            val remaining = (state.level?.arrows?.size ?: 0) - state.removedArrowIds.size
            // Slot values of zero or below become null, so the status row gets no target heart.
            val targetHudSlot = activeLifeLost?.targetHudSlot?.takeIf { it > 0 }
            // The solve button needs the board setting on and either a debug build or the debug
            // tab enabled.
            val showSolveButton = state.settings.showSolveButtonOnBoard &&
                (BuildConfig.DEBUG || state.settings.debugTabEnabled)
            GameStatusRow(
                state.lives,
                state.freeCount,
                remaining,
                state.level?.arrowVariation ?: ArrowVariation.NONE,
                state.level?.cellVariation ?: CellVariation.NONE,
                state.level?.activeArrowVariations ?: emptyList(),
                state.level?.activeCellVariations ?: emptyList(),
                state.level?.difficulty ?: DifficultyRating.EASY,
                state.isZenModeActive,
                { viewModel.useFree() },
                { viewModel.openVariationInfo() },
                { viewModel.solveBoard() },
                showSolveButton,
                targetHudSlot,
                { slot, rect -> hudHeartBounds[slot] = rect },
                Modifier.alpha(statusRowAlpha)
            )
            // Board bounds in root coordinates stay null until the first layout pass, and the
            // overlay receives that null until then.
            BoxWithConstraints(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1.0f)
                    .background(SunriseBirch)
                    .onGloballyPositioned { coordinates ->
                        boardBoundsInRoot = coordinates.boundsInRoot()
                    }
            ) {
                GameBoard(state, viewModel, density)
            }
            GameBottomBar(
                state.camera.isZoomedOrPanned,
                { viewModel.resetCamera() },
                { viewModel.restartLevel() },
                { viewModel.skipLevel() },
                state.canSkipCurrentLevel,
                state.settings.gridDotsEnabled,
                { viewModel.toggleGridDots() },
                state.settings.soundtrackEnabled,
                { showSoundtrackModal = true },
                state.level?.let { isBossLevel(it.id) } == true
            )
        }
        // Declared after the Column inside the same Box, so the overlay draws over the HUD and
        // board.
        if (activeLifeLost != null) {
            LifeLostOverlay(
                activeLifeLost,
                hudHeartBounds,
                boardBoundsInRoot,
                { eventId -> viewModel.onLifeLostAnimationFinished(eventId) }
            )
        }
    }
    if (state.showVariationInfoDialog) {
        val levelId = state.level?.id ?: 0
        val localContext = LocalContext.current
        // Cached per level id. With no level the id is 0, and no trail is looked up.
        val trailInfo = remember(levelId) {
            if (levelId > 0) TrailCatalogRepository.trailFor(levelId, localContext) else null
        }
        VariationInfoDialog(
            state.level?.arrowVariation ?: ArrowVariation.NONE,
            state.level?.cellVariation ?: CellVariation.NONE,
            state.level?.difficulty ?: DifficultyRating.EASY,
            levelId,
            state.level?.cols ?: 0,
            state.level?.rows ?: 0,
            trailInfo,
            state.level?.activeArrowVariations ?: emptyList(),
            state.level?.activeCellVariations ?: emptyList(),
            { viewModel.dismissVariationInfo() }
        )
    }
    if (state.isWin && state.level != null) {
        val lvl = state.level!!
        // A boss id with no catalog definition gets no boss UI and falls through to the plain
        // WinDialog.
        val bossDef = if (BossCatalogRepository.isBoss(lvl.id)) BossCatalogRepository.bossFor(lvl.id) else null
        if (bossDef != null) {
            // In replay the only exit is back to the field guide. dismissWin runs before that
            // navigation.
            if (isReplayMode) {
                BossClearedModal(
                    bossDef,
                    true,
                    onBackToFieldGuide = {
                        viewModel.dismissWin()
                        onBackFromReplay()
                    }
                )
            } else if (state.isFirstDiscoveryWin) {
                BossVictoryOverlay(
                    bossDef,
                    viewModel.hasGoldStamp(bossDef.level),
                    { viewModel.nextLevel() },
                    onBackToHome,
                    { onOpenFieldGuide(bossDef.level) },
                    onOpenLevelSelect
                )
            } else {
                // A boss already discovered gets the cleared modal rather than the victory
                // overlay.
                BossClearedModal(
                    bossDef,
                    false,
                    onBackToHome,
                    { onOpenFieldGuide(bossDef.level) },
                    onOpenLevelSelect
                )
            }
        } else {
            // Only boss levels up to 1250 link to the field guide
            val onOpenGuide: (() -> Unit)? = if (isBossLevel(lvl.id) && lvl.id <= 1250) {
                { onOpenFieldGuide(lvl.id) }
            } else {
                // Without a guide action, WinDialog gets null.
                null
            }
            WinDialog(
                lvl.id,
                { viewModel.nextLevel() },
                onOpenLevelSelect,
                onOpenLevelSelect,
                state.fullGameUnlocked,
                { viewModel.replayLevel() },
                onOpenGuide
            )
        }
    }
    if (state.showFreeUnlockModal) {
        FreeUnlockModal(
            { viewModel.claimFreeUnlock() },
            { viewModel.dismissFreeUnlockModal() }
        )
    }
    if (state.isGameOver) {
        GameOverDialog(
            { viewModel.restartLevel() },
            {
                viewModel.leaveGame()
                // Same leave-then-navigate order as handleBackNavigation.
                if (isReplayMode) onBackFromReplay() else onBackToHome()
            },
            if (isReplayMode) null else {
                { viewModel.skipLevel() }
            },
            state.level?.let { isBossLevel(it.id) } == true,
            if (isReplayMode) "BACK TO FIELD GUIDE" else "CAMPFIRE"
        )
    }
    if (showSettingsDialog) {
        SettingsDialog(
            state.settings,
            { settings -> viewModel.updateSettings(settings) },
            { viewModel.resetProgress() },
            {
                // Report the modal as hidden before closing settings, since the effect above was
                // suppressed while settings was open.
                onSoundtrackModalVisibilityChanged(false)
                showSettingsDialog = false
            },
            { enabled, fromUser -> viewModel.setSoundtrackEnabled(enabled, fromUser) },
            onSoundtrackNeedleDown,
            onSoundtrackNeedleUp,
            onSoundtrackTrackSelected,
            onSoundtrackModalVisibilityChanged,
            state.discoveredBosses.size,
            { viewModel.exportProgress() },
            { viewModel.importProgress() },
            { viewModel.openDebugTools() },
            state.welcomeTimeOfDay,
            state.welcomeTimeOfDayMode,
            { timeOfDay -> viewModel.setWelcomeTimeOfDay(timeOfDay) },
            { mode -> viewModel.setWelcomeTimeOfDayMode(mode) }
        )
    }
    if (showSoundtrackModal) {
        SoundtrackModal(
            state.settings.soundtrackEnabled,
            { enabled -> viewModel.updateSettings(state.settings.copy(soundtrackEnabled = enabled)) },
            { showSoundtrackModal = false },
            onSoundtrackNeedleDown,
            onSoundtrackNeedleUp,
            ArrowAmazeSoundtracks.tracks,
            state.settings.selectedSoundtrackId,
            { track ->
                viewModel.updateSettings(state.settings.copy(selectedSoundtrackId = track.id))
                // Persist the selected id first, then notify the caller of the track itself.
                onSoundtrackTrackSelected(track)
            },
            "https://www.nps.gov/romo/learn/photosmultimedia/sounds-ambient-soundscapes.htm#temporal",
            palette = SoundtrackPalette(
                EspressoInk,
                EspressoInkMuted,
                EspressoInkLight,
                PineBoardWood,
                BirchCard,
                SunriseBirch,
                ForestGreen,
                ForestMoss
            )
        )
    }
}
