/*
 * Renders the game screen from one `GameViewModel` state stream. It collects `uiState` once and
 * passes it to the top bar, status row, board area and bottom bar, then lays overlays and dialogs
 * on top, each chosen by flags in that state. Board gestures and button presses go through small
 * top-level forwarding functions into the view model; its new state recomposes the screen. The
 * screen keeps a little state of its own: the settings and soundtrack flags, plus heart-slot and
 * board bounds in root coordinates that the life-lost overlay animates between. The board's pixel
 * size must reach the view model once it is measured and a level is loaded.
 */
package com.quaratec.aa.ui.screens

import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.quaratec.aa.BuildConfig
import com.quaratec.aa.audio.ArrowAmazeSoundtracks
import com.quaratec.aa.data.BossCatalogRepository
import com.quaratec.aa.data.GameSettings
import com.quaratec.aa.data.TrailCatalogRepository
import com.quaratec.aa.model.ArrowVariation
import com.quaratec.aa.model.BossDefinition
import com.quaratec.aa.model.CellVariation
import com.quaratec.aa.model.DifficultyRating
import com.quaratec.aa.model.Level
import com.quaratec.aa.model.SessionMode
import com.quaratec.aa.model.isBossLevel
import com.quaratec.aa.ui.GameUiState
import com.quaratec.aa.ui.GameViewModel
import com.quaratec.aa.ui.components.ArrowBoardCanvas
import com.quaratec.aa.ui.components.BossClearedModal
import com.quaratec.aa.ui.components.BossVictoryOverlay
import com.quaratec.aa.ui.components.BossZoomTipCard
import com.quaratec.aa.ui.components.DrainTipCard
import com.quaratec.aa.ui.components.FogTipCard
import com.quaratec.aa.ui.components.FreeUnlockModal
import com.quaratec.aa.ui.components.FrostTipCard
import com.quaratec.aa.ui.components.GameBottomBar
import com.quaratec.aa.ui.components.GameOverDialog
import com.quaratec.aa.ui.components.GameStatusRow
import com.quaratec.aa.ui.components.GameTopBar
import com.quaratec.aa.ui.components.KeyLockTipCard
import com.quaratec.aa.ui.components.LifeLostOverlay
import com.quaratec.aa.ui.components.MirrorTipCard
import com.quaratec.aa.ui.components.PortalTipCard
import com.quaratec.aa.ui.components.PrismTipCard
import com.quaratec.aa.ui.components.RotatorTipCard
import com.quaratec.aa.ui.components.ScavengerTipCard
import com.quaratec.aa.ui.components.SequenceTipCard
import com.quaratec.aa.ui.components.TwinTipCard
import com.quaratec.aa.ui.components.TwoWayTipCard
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
import com.quaratec.aa.ui.theme.MorningFogSwirl
import com.quaratec.aa.ui.theme.PineBoardWood
import com.quaratec.aa.ui.theme.SunriseBirch

/**
 * Entry composable for a play session. Every navigation out goes through the callbacks: the
 * replay, level-select and guide callbacks fall back to going home or doing nothing when not
 * given. Back presses, the game-over dialog and the replay boss modal all route through
 * `handleBackAction` or `abandonReplay`, so a replay is abandoned in the view model before
 * navigation.
 */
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
    // Kept as a `State` object, not only as the delegated value, so helpers such as
    // `setSoundEnabled`, `selectSoundtrackTrack` and `GameScreenBoxContent` read `.value` when
    // they run. They then see the latest settings instead of a snapshot captured during an earlier
    // composition.
    val uiState = viewModel.uiState.collectAsState()
    val state by uiState
    // Plain pixels-per-dp factor. It is handed to the view model with every gesture and with the
    // viewport size.
    val density = LocalDensity.current.density
    // Held as a `MutableState` so `closeSettingsAndNotify` can clear it from a plain function. The
    // delegated `var` below is used for reads and for the top bar's open action.
    val showSettingsDialogState = remember { mutableStateOf(false) }
    var showSettingsDialog by showSettingsDialogState
    // Same pattern as the settings flag: `openSoundtrackModal` and `closeSoundtrackModal` write
    // `.value` directly, and the `LaunchedEffect` below reacts to each change.
    val showSoundtrackModalState = remember { mutableStateOf(false) }
    var showSoundtrackModal by showSoundtrackModalState
    // Map from HUD heart slot index to that heart's bounds in root coordinates, filled through
    // `GameStatusRow`'s bounds callback. It is a snapshot map, so `LifeLostOverlay` recomposes
    // when a bound arrives. A slot's entry is overwritten on each report and never removed here.
    val hudHeartBounds = remember { mutableStateMapOf<Int, Rect>() }
    // Board area bounds in root coordinates. They stay null until the first layout pass, and until
    // then `LifeLostOverlay` receives null.
    var boardBoundsInRoot by remember { mutableStateOf<Rect?>(null) }
    val activeLifeLost = state.activeLifeLostEvent
    val isReplayMode = state.sessionMode == SessionMode.REPLAY
    val stateLevel = state.level
    // This boss check asks `BossCatalogRepository`, while the bottom bar, win dialog and game-over
    // dialog ask the model's `isBossLevel(id)`. Keep that in mind when changing which levels count
    // as bosses.
    val isBossLevel = stateLevel != null && BossCatalogRepository.isBoss(stateLevel.id)
    // True only for the first win on a catalog boss outside replay. For example, replaying a boss
    // already found gives false, and the status row stays fully opaque.
    val showBossDiscovery = state.isWin && isBossLevel && !isReplayMode && state.isFirstDiscoveryWin
    // The status row fades out while the boss discovery overlay is shown
    val statusRowAlpha by animateFloatAsState(
        targetValue = if (showBossDiscovery) 0.0f else 1.0f,
        animationSpec = tween(200),
        label = "status_row_victory_fade"
    )
    // A replay session is abandoned in the view model and returns through onBackFromReplay, any
    // other session goes home.
    val handleBackNavigation: () -> Unit = {
        handleBackAction(isReplayMode, viewModel, onBackFromReplay, onBackToHome)
    }
    // Report the soundtrack modal's visibility unless the settings dialog is open
    LaunchedEffect(showSoundtrackModal) {
        // The effect is keyed only on the soundtrack flag, so the settings flag is read only when
        // that flag changes. It also runs once on first composition, which reports false. While
        // settings is open, nothing is reported from here; `SettingsDialog` is given the same
        // callback.
        if (!showSettingsDialog) {
            onSoundtrackModalVisibilityChanged(showSoundtrackModal)
        }
    }
    // System back takes the same path as the top bar's back button, so a replay is always
    // abandoned first.
    BackHandler { handleBackNavigation() }
    // Background is applied before the inset padding, so the cream fill covers the area behind the
    // system bars while the content stays inside them. The life-lost overlay is the Box's last
    // child and so draws above the column.
    Box(
        modifier = modifier
            .fillMaxSize()
            .background(CreamBackground)
            .statusBarsPadding()
            .navigationBarsPadding()
            .testTag("game_screen")
    ) {
        Column(modifier = Modifier.fillMaxSize()) {
            // While no level is loaded, the top bar shows level 1 on a 6 by 6 grid. The last
            // argument says whether that id is in `discoveredBosses`, using the same fallback id.
            GameTopBar(
                state.level?.id ?: 1,
                state.level?.cols ?: 6,
                state.level?.rows ?: 6,
                handleBackNavigation,
                { showSettingsDialog = true },
                state.discoveredBosses.contains(state.level?.id ?: 1)
            )
            // Arrows still on the board, for example 24 arrows with 9 removed ids gives 15. It is
            // 0 while no level is loaded.
            val remaining = (state.level?.arrows?.size ?: 0) - state.removedArrowIds.size
            // Only positive slot numbers are passed on; 0, a negative slot or a missing event all
            // give null.
            val targetHudSlot = activeLifeLost?.targetHudSlot?.takeIf { it > 0 }
            // Both conditions must hold: the board setting must be on, and the app must be a debug
            // build or have the debug tab enabled. In a release build with the debug tab off, the
            // button stays hidden even if the setting is on.
            val showSolveButton = state.settings.showSolveButtonOnBoard &&
                (BuildConfig.DEBUG || state.settings.debugTabEnabled)
            // Takes the status row's fade alpha, and feeds each heart's reported bounds into
            // `hudHeartBounds` for the life-lost animation.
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
                { triggerHint(viewModel) },
                { viewModel.openVariationInfo() },
                { debugSolveLevel(viewModel) },
                showSolveButton,
                targetHudSlot,
                { slot, rect -> hudHeartBounds[slot] = rect },
                Modifier.alpha(statusRowAlpha)
            )
            // The weight gives the board all the height the two bars leave. `onGloballyPositioned`
            // runs after every layout, so `boardBoundsInRoot` follows size changes such as
            // rotation.
            BoxWithConstraints(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1.0f)
                    .background(SunriseBirch)
                    .onGloballyPositioned { coordinates ->
                        boardBoundsInRoot = coordinates.boundsInRoot()
                    }
            ) {
                // Receives the `State` itself, not its value, so reads inside the board scope
                // recompose only that scope.
                GameScreenBoxContent(uiState, viewModel, density)
            }
            // The reset-zoom control is driven by whether the camera is zoomed or panned. The
            // soundtrack button only flips the local flag, and the effect above then reports
            // visibility.
            GameBottomBar(
                state.camera.isZoomedOrPanned(),
                { resetZoom(viewModel) },
                { tryAgain(viewModel) },
                { skipLevel(viewModel) },
                state.canSkipCurrentLevel,
                state.settings.gridDotsEnabled,
                { toggleGridDots(viewModel) },
                state.settings.soundtrackEnabled,
                { openSoundtrackModal(showSoundtrackModalState) },
                state.level?.let { isBossLevel(it.id) } == true
            )
        }
        // Shown while the view model holds an active life-lost event. When its animation finishes,
        // the overlay passes the event id back through `completeLifeLostEvent`.
        if (activeLifeLost != null) {
            LifeLostOverlay(
                activeLifeLost,
                hudHeartBounds,
                boardBoundsInRoot,
                { eventId -> completeLifeLostEvent(viewModel, eventId) }
            )
        }
    }
    // Dialogs are composed after the Box, outside the screen's inset padding.
    if (state.showVariationInfoDialog) {
        // 0 stands for no level. The trail lookup below is skipped for any id of 0 or less, and
        // `trailInfo` is null then.
        val levelId = state.level?.id ?: 0
        val localContext = LocalContext.current
        // Keyed on the level id only, so the catalog is asked again only when the level changes.
        // The context captured at that time is reused.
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
            { dismissVariationInfo(viewModel) }
        )
    }
    // `state.level` is checked non-null in the condition and read again with `!!` into `lvl`.
    if (state.isWin && state.level != null) {
        val lvl = state.level!!
        // A boss definition is looked up only for catalog bosses. If `bossFor` returns null, the
        // plain `WinDialog` branch is taken.
        val bossDef = if (BossCatalogRepository.isBoss(lvl.id)) BossCatalogRepository.bossFor(lvl.id) else null
        if (bossDef != null) {
            // In replay the only exit is back to the field guide. The replay is abandoned before
            // that navigation.
            if (isReplayMode) {
                // Replay win: the modal gets true as its second argument and a single field-guide
                // exit that abandons the replay first.
                BossClearedModal(
                    bossDef,
                    true,
                    onBackToFieldGuide = {
                        abandonReplay(viewModel, onBackFromReplay)
                    }
                )
            } else if (state.isFirstDiscoveryWin) {
                // First discovery of a boss. Gold stamp status is looked up by the boss's level,
                // and the overlay can continue to the next level, open the guide at that level, or
                // go home.
                BossVictoryOverlay(
                    bossDef,
                    viewModel.hasGoldStamp(bossDef.level),
                    onPlayStampEffects = { playDiscoveryStampEffects(viewModel) },
                    onContinue = { nextLevel(viewModel) },
                    onViewFieldGuide = { openFieldGuideForBoss(onOpenFieldGuide, bossDef) },
                    onVisitCampfire = onBackToHome
                )
            } else {
                // Repeat clear of a boss outside replay. It offers home, the field guide at the
                // boss level, and level select.
                BossClearedModal(
                    bossDef,
                    false,
                    onBackToHome,
                    { openFieldGuideForBossAlt(onOpenFieldGuide, bossDef) },
                    onOpenLevelSelect
                )
            }
        } else {
            // Only boss levels up to 1250 link to the field guide
            val onOpenGuide: (() -> Unit)? = if (isBossLevel(lvl.id) && lvl.id <= 1250) {
                { openFieldGuideForLevel(onOpenFieldGuide, lvl) }
            } else {
                // With null, `WinDialog` receives no guide action.
                null
            }
            // `onOpenLevelSelect` fills two of the dialog's callbacks. The unlock action opens the
            // free-unlock modal through the view model.
            WinDialog(
                lvl.id,
                { nextLevel(viewModel) },
                onOpenLevelSelect,
                onOpenLevelSelect,
                state.fullGameUnlocked,
                { openFreeUnlockModal(viewModel) },
                onOpenGuide
            )
        }
    }
    // Driven by view model state. Both actions only forward to the view model, so closing it is
    // left to the state that flag comes from.
    if (state.showFreeUnlockModal) {
        FreeUnlockModal(
            { unlockFullGameFree(viewModel) },
            { dismissFreeUnlockModal(viewModel) }
        )
    }
    // The skip action is dropped in replay. The exit label follows the same split as
    // `handleBackAction`: field guide in replay, campfire otherwise.
    if (state.isGameOver) {
        GameOverDialog(
            { tryAgain(viewModel) },
            {
                // Same path as handleBackNavigation.
                handleBackAction(isReplayMode, viewModel, onBackFromReplay, onBackToHome)
            },
            if (isReplayMode) null else {
                { skipLevelFromOverlay(viewModel) }
            },
            state.level?.let { isBossLevel(it.id) } == true,
            if (isReplayMode) "BACK TO FIELD GUIDE" else "CAMPFIRE"
        )
    }
    // Settings actions all forward to the view model. The soundtrack callbacks from the caller are
    // passed straight through, so the dialog can report modal visibility itself.
    if (showSettingsDialog) {
        SettingsDialog(
            state.settings,
            { settings -> updateSettings(viewModel, settings) },
            { resetAllProgress(viewModel) },
            {
                // Reports the soundtrack modal as hidden before clearing the flag, because the
                // effect above skips reporting only while settings is open.
                closeSettingsAndNotify(onSoundtrackModalVisibilityChanged, showSettingsDialogState)
            },
            { resetCampaign, resetCollection -> resetSelectedProgress(viewModel, resetCampaign, resetCollection) },
            onSoundtrackNeedleDown,
            onSoundtrackNeedleUp,
            onSoundtrackTrackSelected,
            onSoundtrackModalVisibilityChanged,
            state.discoveredBosses.size,
            { resetFieldGuide(viewModel) },
            { debugSolveLevel(viewModel) },
            { enableGodMode(viewModel) },
            state.welcomeTimeOfDay,
            state.welcomeTimeOfDayMode,
            { timeOfDay -> setWelcomeTimeOfDay(viewModel, timeOfDay) },
            { mode -> setWelcomeTimeOfDayMode(viewModel, mode) }
        )
    }
    // Toggling sound and picking a track both read `uiState.value` at click time. Every other
    // settings field then keeps its newest value in the copied settings.
    if (showSoundtrackModal) {
        SoundtrackModal(
            state.settings.soundtrackEnabled,
            { enabled -> setSoundEnabled(viewModel, uiState, enabled) },
            { closeSoundtrackModal(showSoundtrackModalState) },
            onSoundtrackNeedleDown,
            onSoundtrackNeedleUp,
            ArrowAmazeSoundtracks.tracks,
            state.settings.selectedSoundtrackId,
            { track ->
                selectSoundtrackTrack(viewModel, onSoundtrackTrackSelected, uiState, track)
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

// Gesture handlers of the game screen and the tip-card content blocks.

internal fun onGameTransform(viewModel: GameViewModel, density: Float, zoomChange: Float, panChange: Offset) {
    // Forwards the pinch zoom factor and pan delta. The argument order changes from density first
    // to density last.
    viewModel.onTransform(zoomChange, panChange, density)
}

/**
 * Forwards the press position in pixels, with density, when a touch starts.
 */
internal fun onGameTouchDown(viewModel: GameViewModel, density: Float, point: Offset) {
    viewModel.onTouchDown(point, density)
}

/**
 * Forwards the release position. This and `onGameTouchDown` are the two ends of a tap.
 */
internal fun onGameTouchRelease(viewModel: GameViewModel, density: Float, point: Offset) {
    viewModel.onTouchRelease(point, density)
}

/**
 * A cancelled drag maps to `cancelPreview` instead, so that gesture ends without `onTouchRelease`
 * being called.
 */
internal fun onGameGestureCancel(viewModel: GameViewModel) {
    viewModel.cancelPreview()
}

/**
 * Each tip content remembers its dismiss lambda keyed on the view model. The card then gets the
 * same instance across recompositions, and a new one only with a new view model.
 */
@Composable
private fun AnimatedVisibilityScope.DrainTipContent(viewModel: GameViewModel) {
    val onDismiss = remember(viewModel) {
        { viewModel.dismissDrainTip() }
    }
    DrainTipCard(onDismiss)
}

@Composable
private fun AnimatedVisibilityScope.TwoWayTipContent(viewModel: GameViewModel) {
    val onDismiss = remember(viewModel) {
        { viewModel.dismissTwoWayTip() }
    }
    TwoWayTipCard(onDismiss)
}

@Composable
private fun AnimatedVisibilityScope.SequenceTipContent(viewModel: GameViewModel) {
    val onDismiss = remember(viewModel) {
        { viewModel.dismissSequenceTip() }
    }
    SequenceTipCard(onDismiss)
}

@Composable
private fun AnimatedVisibilityScope.KeyLockTipContent(viewModel: GameViewModel) {
    val onDismiss = remember(viewModel) {
        { viewModel.dismissKeyLockTip() }
    }
    KeyLockTipCard(onDismiss)
}

@Composable
private fun AnimatedVisibilityScope.ScavengerTipContent(viewModel: GameViewModel) {
    val onDismiss = remember(viewModel) {
        { viewModel.dismissScavengerTip() }
    }
    ScavengerTipCard(onDismiss)
}

@Composable
private fun AnimatedVisibilityScope.TwinTipContent(viewModel: GameViewModel) {
    val onDismiss = remember(viewModel) {
        { viewModel.dismissTwinTip() }
    }
    TwinTipCard(onDismiss)
}

@Composable
private fun AnimatedVisibilityScope.MirrorTipContent(viewModel: GameViewModel) {
    val onDismiss = remember(viewModel) {
        { viewModel.dismissMirrorTip() }
    }
    MirrorTipCard(onDismiss)
}

@Composable
private fun AnimatedVisibilityScope.PortalTipContent(viewModel: GameViewModel) {
    val onDismiss = remember(viewModel) {
        { viewModel.dismissPortalTip() }
    }
    PortalTipCard(onDismiss)
}

@Composable
private fun AnimatedVisibilityScope.PrismTipContent(viewModel: GameViewModel) {
    val onDismiss = remember(viewModel) {
        { viewModel.dismissPrismTip() }
    }
    PrismTipCard(onDismiss)
}

@Composable
private fun AnimatedVisibilityScope.FrostTipContent(viewModel: GameViewModel) {
    val onDismiss = remember(viewModel) {
        { viewModel.dismissFrostTip() }
    }
    FrostTipCard(onDismiss)
}

@Composable
private fun AnimatedVisibilityScope.FogTipContent(viewModel: GameViewModel) {
    val onDismiss = remember(viewModel) {
        { viewModel.dismissFogTip() }
    }
    FogTipCard(onDismiss)
}

// Board area of the game screen: the arrow board with its tip overlays, or a loading
// indicator while no level is available.
@Composable
internal fun BoxWithConstraintsScope.GameScreenBoxContent(
    uiState: State<GameUiState>,
    viewModel: GameViewModel,
    density: Float,
) {
    // Reads the shared `State` here, so changes to board fields recompose this scope without
    // rebuilding the surrounding column.
    val state by uiState
    // Pixel size of the board area from its incoming constraints; these are the numbers given to
    // `initViewportDimensions`.
    val widthPx = constraints.maxWidth.toFloat()
    val heightPx = constraints.maxHeight.toFloat()
    // Tips may use 72% of the board height but never less than 150 dp. For example, a 600 dp board
    // gives 432 dp, and a 180 dp board gives 129.6 dp, which is raised to 150 dp.
    val tipMaxHeight = (maxHeight * 0.72f).coerceAtLeast(150.dp)
    // Re-run only when the viewport size or the level changes, or when a reload of an equal level
    // put the camera back to its default viewport.
    LaunchedEffect(widthPx, heightPx, state.level, state.camera.viewportWidth, state.camera.viewportHeight) {
        // Skips a zero-sized first measure. `initGameViewport` repeats this check and also needs a
        // loaded level.
        if (widthPx > 0f && heightPx > 0f) {
            initGameViewport(widthPx, heightPx, viewModel, density, uiState)
        }
    }

    // The early return keeps the canvas and tip cards out of composition while loading, so later
    // code can use `state.level!!`.
    if (state.isLoading || state.level == null) {
        Box(
            modifier = Modifier.fillMaxSize(),
            contentAlignment = Alignment.Center,
        ) {
            CircularProgressIndicator(
                modifier = Modifier.testTag("game_loading_indicator"),
                color = ForestMoss,
            )
        }
        return
    }

    // Every animation and puzzle field is read from the same state snapshot. The four gesture
    // lambdas are remembered against the view model and density, so the canvas keeps stable
    // callbacks between frames.
    ArrowBoardCanvas(
        level = state.level!!,
        removedArrowIds = state.removedArrowIds,
        previewArrowId = state.previewArrowId,
        selectedArrowId = state.selectedArrowId,
        activeSlides = state.activeSlides,
        activeNudges = state.activeNudges,
        activeBlockerPulses = state.activeBlockerPulses,
        activeHintPulse = state.activeHintPulse,
        hintedArrowId = state.hintedArrowId,
        hintedStumpCell = state.hintedStumpCell,
        currentSequenceIndex = state.currentSequenceIndex,
        greenTurnTimeMs = state.greenArrowTurnTimeMs,
        keyUnlockTimeMs = state.keyUnlockTimeMs,
        scavengerUnlockTimeMs = state.scavengerUnlockTimeMs,
        activeSequencePulse = state.activeSequencePulse,
        activeKeyPulse = state.activeKeyPulse,
        activeCluePulses = state.activeCluePulses,
        activeRayTraces = state.activeRayTraces,
        frostHits = state.frostHits,
        frostThawTimesMs = state.frostThawTimesMs,
        activeIceShards = state.activeIceShards,
        activeIceShivers = state.activeIceShivers,
        guidedRamArrowId = state.guidedRamArrowId,
        remainingFogCells = state.remainingFogCells,
        mistBlockedCue = state.mistBlockedCue,
        rotatorDirections = state.rotatorDirections,
        gridDotsEnabled = state.settings.gridDotsEnabled,
        scale = state.camera.scale,
        offset = state.camera.offset,
        onTransform = remember(viewModel, density) { { zoomDelta: Float, panDelta: Offset -> onGameTransform(viewModel, density, zoomDelta, panDelta) } },
        onTouchDown = remember(viewModel, density) { { pressed: Offset -> onGameTouchDown(viewModel, density, pressed) } },
        onTouchRelease = remember(viewModel, density) { { tapped: Offset -> onGameTouchRelease(viewModel, density, tapped) } },
        onDragCancelPreview = remember(viewModel) { { onGameGestureCancel(viewModel) } },
        modifier = Modifier.fillMaxSize(),
    )

    // Tips sit at the top of the board, overlapping the canvas, with their height capped at
    // `tipMaxHeight`.
    val tipModifier = Modifier
        .align(Alignment.TopCenter)
        .heightIn(max = tipMaxHeight)

    // Only the first pending tip is shown.
    when {
        // `when` stops at the first true flag in this order, so at most one tip shows. For
        // example, with both frost and fog pending, only frost shows; fog appears once the frost
        // flag goes false.
        state.showDrainTip -> {
            AnimatedVisibility(
                visible = true,
                modifier = tipModifier,
                enter = fadeIn() + slideInVertically(),
                exit = fadeOut() + slideOutVertically(),
            ) { DrainTipContent(viewModel) }
        }

        state.showTwoWayTip -> {
            AnimatedVisibility(
                visible = true,
                modifier = tipModifier,
                enter = fadeIn() + slideInVertically(),
                exit = fadeOut() + slideOutVertically(),
            ) { TwoWayTipContent(viewModel) }
        }

        state.showSequenceTip -> {
            AnimatedVisibility(
                visible = true,
                modifier = tipModifier,
                enter = fadeIn() + slideInVertically(),
                exit = fadeOut() + slideOutVertically(),
            ) { SequenceTipContent(viewModel) }
        }

        state.showKeyLockTip -> {
            AnimatedVisibility(
                visible = true,
                modifier = tipModifier,
                enter = fadeIn() + slideInVertically(),
                exit = fadeOut() + slideOutVertically(),
            ) { KeyLockTipContent(viewModel) }
        }

        state.showScavengerTip -> {
            AnimatedVisibility(
                visible = true,
                modifier = tipModifier,
                enter = fadeIn() + slideInVertically(),
                exit = fadeOut() + slideOutVertically(),
            ) { ScavengerTipContent(viewModel) }
        }

        state.showTwinTip -> {
            AnimatedVisibility(
                visible = true,
                modifier = tipModifier,
                enter = fadeIn() + slideInVertically(),
                exit = fadeOut() + slideOutVertically(),
            ) { TwinTipContent(viewModel) }
        }

        state.showMirrorTip -> {
            AnimatedVisibility(
                visible = true,
                modifier = tipModifier,
                enter = fadeIn() + slideInVertically(),
                exit = fadeOut() + slideOutVertically(),
            ) { MirrorTipContent(viewModel) }
        }

        state.showPortalTip -> {
            AnimatedVisibility(
                visible = true,
                modifier = tipModifier,
                enter = fadeIn() + slideInVertically(),
                exit = fadeOut() + slideOutVertically(),
            ) { PortalTipContent(viewModel) }
        }

        state.showPrismTip -> {
            AnimatedVisibility(
                visible = true,
                modifier = tipModifier,
                enter = fadeIn() + slideInVertically(),
                exit = fadeOut() + slideOutVertically(),
            ) { PrismTipContent(viewModel) }
        }

        state.showFrostTip -> {
            AnimatedVisibility(
                visible = true,
                modifier = tipModifier,
                enter = fadeIn() + slideInVertically(),
                exit = fadeOut() + slideOutVertically(),
            ) { FrostTipContent(viewModel) }
        }

        state.showFogTip -> {
            AnimatedVisibility(
                visible = true,
                modifier = tipModifier,
                enter = fadeIn() + slideInVertically(),
                exit = fadeOut() + slideOutVertically(),
            ) { FogTipContent(viewModel) }
        }

        state.showRotatorTip -> {
            AnimatedVisibility(
                visible = true,
                modifier = tipModifier,
                enter = fadeIn() + slideInVertically(),
                exit = fadeOut() + slideOutVertically(),
            ) { RotatorTipContent(viewModel) }
        }

        state.showBossZoomTip -> {
            AnimatedVisibility(
                visible = true,
                modifier = tipModifier,
                enter = fadeIn() + slideInVertically(),
                exit = fadeOut() + slideOutVertically(),
            ) { BossZoomTipContent(viewModel) }
        }
    }

    // ── Mist-blocked cue (bottom) ───────────────
    AnimatedVisibility(
        visible = state.mistBlockedCue != null,
        modifier = Modifier
            .align(Alignment.BottomCenter)
            .padding(start = 16.dp, end = 16.dp, bottom = 14.dp),
        enter = fadeIn(),
        exit = fadeOut(),
    ) { MistBlockedCueCard(uiState) }
}

@Composable
private fun AnimatedVisibilityScope.RotatorTipContent(viewModel: GameViewModel) {
    // Unlike the tip contents above, these two build their dismiss lambda inline on every
    // composition.
    RotatorTipCard(onDismiss = { viewModel.dismissRotatorTip() })
}

@Composable
private fun AnimatedVisibilityScope.BossZoomTipContent(viewModel: GameViewModel) {
    BossZoomTipCard(onDismiss = { viewModel.dismissBossZoomTip() })
}

@Composable
private fun AnimatedVisibilityScope.MistBlockedCueCard(state: State<GameUiState>) {
    // Reads `state.value` inside the card, so the message updates without the caller passing it
    // in.
    Surface(
        modifier = Modifier.testTag("mist_blocked_cue"),
        shape = RoundedCornerShape(20.dp),
        color = BirchCard.copy(alpha = 0.96f),
        shadowElevation = 4.dp,
        border = BorderStroke(1.25.dp, MorningFogSwirl),
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 14.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text("🌫️", fontSize = 15.sp)
            // The fallback text matters during the fade-out. `AnimatedVisibility` keeps this
            // content composed after `mistBlockedCue` turns null, and without the fallback the
            // card would render empty text while it fades.
            Text(
                text = state.value.mistBlockedCue?.message ?: "Something's in the mist",
                color = EspressoInk,
                fontSize = 13.sp,
                fontWeight = FontWeight.SemiBold,
            )
        }
    }
}

private fun dismissFogTip(viewModel: GameViewModel) {
    viewModel.dismissFogTip()
}

private fun resetZoom(viewModel: GameViewModel) {
    viewModel.resetZoom()
}

private fun triggerHint(viewModel: GameViewModel) {
    viewModel.triggerHint()
}

private fun skipLevel(viewModel: GameViewModel) {
    viewModel.skipLevel()
}

private fun toggleGridDots(viewModel: GameViewModel) {
    viewModel.toggleGridDots()
}

/**
 * Writes the flag outside composition. The keyed `LaunchedEffect` in `GameScreen` then reports the
 * new visibility.
 */
private fun openSoundtrackModal(showSoundtrackModal: MutableState<Boolean>) {
    showSoundtrackModal.value = true
}

/**
 * The id lets the view model match the finishing overlay to the event it belongs to.
 */
private fun completeLifeLostEvent(viewModel: GameViewModel, finishingEventId: Long) {
    viewModel.completeLifeLostEvent(finishingEventId)
}

private fun dismissVariationInfo(viewModel: GameViewModel) {
    viewModel.dismissVariationInfo()
}

/**
 * Abandons the replay in the view model before navigating, the same order `handleBackAction` uses
 * for replay.
 */
private fun abandonReplay(viewModel: GameViewModel, onBackFromReplay: () -> Unit) {
    viewModel.abandonReplayToFieldGuide()
    onBackFromReplay()
}

private fun playDiscoveryStampEffects(viewModel: GameViewModel) {
    viewModel.playDiscoveryStampEffects()
}

/**
 * Opens the guide at the boss definition's level, which is not necessarily the current level id.
 */
private fun openFieldGuideForBoss(onOpenFieldGuide: (Int) -> Unit, boss: BossDefinition) {
    onOpenFieldGuide(boss.level)
}

private fun openFieldGuideForBossAlt(onOpenFieldGuide: (Int) -> Unit, boss: BossDefinition) {
    onOpenFieldGuide(boss.level)
}

private fun nextLevel(viewModel: GameViewModel) {
    viewModel.nextLevel()
}

private fun openFreeUnlockModal(viewModel: GameViewModel) {
    viewModel.openFreeUnlockModal(41)
}

/**
 * Opens the guide at the played level's own id, for levels without a boss definition.
 */
private fun openFieldGuideForLevel(onOpenFieldGuide: (Int) -> Unit, level: Level) {
    onOpenFieldGuide(level.id)
}

private fun unlockFullGameFree(viewModel: GameViewModel) {
    viewModel.unlockFullGameFree()
}

private fun dismissFreeUnlockModal(viewModel: GameViewModel) {
    viewModel.dismissFreeUnlockModal()
}

private fun tryAgain(viewModel: GameViewModel) {
    viewModel.tryAgain()
}

/**
 * Shared by the system back handler, the top bar and the game-over dialog, so all three leave a
 * session the same way.
 */
private fun handleBackAction(
    isReplayMode: Boolean,
    viewModel: GameViewModel,
    onBackFromReplay: () -> Unit,
    onBackToHome: () -> Unit,
) {
    // Replay always ends with `onBackFromReplay`, and any other session with `onBackToHome`.
    // `onBackFromReplay` defaults to `onBackToHome` when the caller gives none.
    if (isReplayMode) {
        viewModel.abandonReplayToFieldGuide()
        onBackFromReplay()
    } else {
        onBackToHome()
    }
}

private fun skipLevelFromOverlay(viewModel: GameViewModel) {
    viewModel.skipLevel()
}

private fun updateSettings(viewModel: GameViewModel, settings: GameSettings) {
    viewModel.updateSettings(settings)
}

private fun resetAllProgress(viewModel: GameViewModel) {
    // Calls the view model without arguments, so the view model's own defaults decide what is
    // reset.
    viewModel.resetAllProgress()
}

private fun resetSelectedProgress(viewModel: GameViewModel, resetCampaign: Boolean, resetCollection: Boolean) {
    // The settings dialog picks the parts to reset. Both flags are passed by name to the same view
    // model method used above.
    viewModel.resetAllProgress(resetCampaign = resetCampaign, resetCollection = resetCollection)
}

private fun closeSettingsAndNotify(
    onSoundtrackModalVisibilityChanged: (Boolean) -> Unit,
    showSettingsDialog: MutableState<Boolean>,
) {
    // The same order as the close callback in `GameScreen`: report first, then clear the dialog
    // flag.
    onSoundtrackModalVisibilityChanged(false)
    showSettingsDialog.value = false
}

private fun resetFieldGuide(viewModel: GameViewModel) {
    viewModel.resetFieldGuide()
}

private fun debugSolveLevel(viewModel: GameViewModel) {
    viewModel.debugSolveLevel()
}

private fun enableGodMode(viewModel: GameViewModel) {
    viewModel.enableGodMode()
}

private fun setWelcomeTimeOfDay(viewModel: GameViewModel, timeOfDay: WelcomeTimeOfDay) {
    viewModel.setWelcomeTimeOfDay(timeOfDay)
}

private fun setWelcomeTimeOfDayMode(viewModel: GameViewModel, mode: String) {
    viewModel.setWelcomeTimeOfDayMode(mode)
}

private fun setSoundEnabled(viewModel: GameViewModel, state: State<GameUiState>, enabled: Boolean) {
    // Copies the settings current at click time with only `soundtrackEnabled` changed; every other
    // field is kept as it was read.
    val settings = state.value.settings
    viewModel.updateSettings(
        settings.copy(
            soundtrackEnabled = enabled,
        )
    )
}

private fun closeSoundtrackModal(showSoundtrackModal: MutableState<Boolean>) {
    showSoundtrackModal.value = false
}

private fun selectSoundtrackTrack(
    viewModel: GameViewModel,
    onSoundtrackTrackSelected: (SoundtrackTrack) -> Unit,
    state: State<GameUiState>,
    track: SoundtrackTrack,
) {
    val settings = state.value.settings
    // Saves the chosen track id into settings first, then hands the track to the caller's
    // callback.
    viewModel.updateSettings(settings.copy(selectedSoundtrackId = track.id))
    onSoundtrackTrackSelected(track)
}

internal fun initGameViewport(
    widthPx: Float,
    heightPx: Float,
    viewModel: GameViewModel,
    density: Float,
    state: State<GameUiState>,
) {
    // The effect that calls this is keyed on `state.level`. When the first measure happens while
    // the level is still null, nothing is sent; once the level loads, the key changes, the effect
    // runs again, and the dimensions are sent then.
    if (state.value.level != null && widthPx > 0 && heightPx > 0) {
        viewModel.initViewportDimensions(widthPx, heightPx, density)
    }
}
