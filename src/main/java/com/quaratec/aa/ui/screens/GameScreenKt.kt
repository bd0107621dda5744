package com.quaratec.aa.ui.screens

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.quaratec.aa.ui.GameUiState
import com.quaratec.aa.ui.GameViewModel
import com.quaratec.aa.ui.components.ArrowBoardCanvas
import com.quaratec.aa.ui.theme.forestMoss

// Board area of the game screen: the arrow board with its tip overlays, or a loading
// indicator while no level is available.
@Composable
internal fun BoxWithConstraintsScope.GameScreenBoxContent(
    uiState: State<GameUiState>,
    viewModel: GameViewModel,
    density: Float,
) {
    val state by uiState
    val widthPx = constraints.maxWidth.toFloat()
    val heightPx = constraints.maxHeight.toFloat()
    // Tips may take 72% of the board height but never less than 150dp. For example, 600dp gives
    // 432dp, while 180dp would give 129.6dp and is raised to 150dp.
    val tipMaxHeight = (maxHeight * 0.72f).coerceAtLeast(150.dp)
    // Re-run only when the viewport size or the level changes.
    LaunchedEffect(widthPx, heightPx, state.level) {
        // Constraints can be zero before the first real measure. Only a positive size is reported
        // to the view model, so it never lays the board out into an empty area.
        if (widthPx > 0f && heightPx > 0f) {
            // Density goes along with the pixel size so the view model can work in the same units
            // as the drag and tap handlers below.
            viewModel.onBoardSizeChanged(widthPx, heightPx, density)
        }
    }

    // While loading or without a level, only the spinner is drawn. The board, the tips and the
    // mist cue are all skipped until a level exists.
    if (state.isLoading || state.level == null) {
        Box(
            modifier = Modifier.fillMaxSize(),
            contentAlignment = Alignment.Center,
        ) {
            CircularProgressIndicator(
                modifier = Modifier.testTag("game_loading_indicator"),
                color = forestMoss,
            )
        }
        // Returning here keeps everything below from running with a null level.
        return
    }

    // The return above leaves only a non-null level here. The `!!` is still written because
    // `state` is a delegated local and gets no smart cast. The handlers are remembered on the view
    // model and density, so the canvas receives the same lambda instances across recompositions.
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
        greenArrowTurnTimeMs = state.greenArrowTurnTimeMs,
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
        cameraScale = state.camera.scale,
        cameraOffset = state.camera.offset,
        onDrag = remember(viewModel, density) { { arrowId, delta -> viewModel.onArrowDrag(arrowId, delta, density) } },
        onTap = remember(viewModel, density) { { tapped: Offset -> viewModel.onArrowTap(tapped, density) } },
        onPress = remember(viewModel, density) { { pressed: Offset -> viewModel.onArrowPress(pressed, density) } },
        onCancel = remember(viewModel) { { viewModel.onArrowDragCancel() } },
        modifier = Modifier.fillMaxSize(),
    )

    // This modifier is shared by every tip so they all sit top-centre under the same height cap.
    val tipModifier = Modifier
        .align(Alignment.TopCenter)
        .heightIn(max = tipMaxHeight)

    // Only the first pending tip is shown.
    when {
        // The order of these branches sets the priority. A pending drain tip hides every tip
        // listed after it until its flag clears. `visible` is always true, so a tip goes away by
        // leaving its branch rather than by toggling visibility.
        state.showDrainTip -> {
            AnimatedVisibility(
                visible = true,
                modifier = tipModifier,
                enter = fadeIn() + slideInVertically(),
                exit = fadeOut() + slideOutVertically(),
            ) { drainTipContent(viewModel = viewModel, scope = this) }
        }

        // This branch is reached only when no drain tip is pending.
        state.showTwoWayTip -> {
            AnimatedVisibility(
                visible = true,
                modifier = tipModifier,
                enter = fadeIn() + slideInVertically(),
                exit = fadeOut() + slideOutVertically(),
            ) { twoWayTipContent(viewModel = viewModel, scope = this) }
        }

        state.showSequenceTip -> {
            AnimatedVisibility(
                visible = true,
                modifier = tipModifier,
                enter = fadeIn() + slideInVertically(),
                exit = fadeOut() + slideOutVertically(),
            ) { sequenceTipContent(viewModel = viewModel, scope = this) }
        }

        state.showKeyLockTip -> {
            AnimatedVisibility(
                visible = true,
                modifier = tipModifier,
                enter = fadeIn() + slideInVertically(),
                exit = fadeOut() + slideOutVertically(),
            ) { keyLockTipContent(viewModel = viewModel, scope = this) }
        }

        state.showScavengerTip -> {
            AnimatedVisibility(
                visible = true,
                modifier = tipModifier,
                enter = fadeIn() + slideInVertically(),
                exit = fadeOut() + slideOutVertically(),
            ) { scavengerTipContent(viewModel = viewModel, scope = this) }
        }

        state.showTwinTip -> {
            AnimatedVisibility(
                visible = true,
                modifier = tipModifier,
                enter = fadeIn() + slideInVertically(),
                exit = fadeOut() + slideOutVertically(),
            ) { twinTipContent(viewModel = viewModel, scope = this) }
        }

        state.showMirrorTip -> {
            AnimatedVisibility(
                visible = true,
                modifier = tipModifier,
                enter = fadeIn() + slideInVertically(),
                exit = fadeOut() + slideOutVertically(),
            ) { mirrorTipContent(viewModel = viewModel, scope = this) }
        }

        state.showPortalTip -> {
            AnimatedVisibility(
                visible = true,
                modifier = tipModifier,
                enter = fadeIn() + slideInVertically(),
                exit = fadeOut() + slideOutVertically(),
            ) { portalTipContent(viewModel = viewModel, scope = this) }
        }

        state.showPrismTip -> {
            AnimatedVisibility(
                visible = true,
                modifier = tipModifier,
                enter = fadeIn() + slideInVertically(),
                exit = fadeOut() + slideOutVertically(),
            ) { prismTipContent(viewModel = viewModel, scope = this) }
        }

        state.showFrostTip -> {
            AnimatedVisibility(
                visible = true,
                modifier = tipModifier,
                enter = fadeIn() + slideInVertically(),
                exit = fadeOut() + slideOutVertically(),
            ) { frostTipContent(viewModel = viewModel, scope = this) }
        }

        state.showFogTip -> {
            AnimatedVisibility(
                visible = true,
                modifier = tipModifier,
                enter = fadeIn() + slideInVertically(),
                exit = fadeOut() + slideOutVertically(),
            ) { fogTipContent(viewModel = viewModel, scope = this) }
        }

        state.showRotatorTip -> {
            AnimatedVisibility(
                visible = true,
                modifier = tipModifier,
                enter = fadeIn() + slideInVertically(),
                exit = fadeOut() + slideOutVertically(),
            ) { rotatorTipContent(viewModel = viewModel, scope = this) }
        }

        // The boss zoom tip comes last, so it shows only when no other tip flag is set.
        state.showBossZoomTip -> {
            AnimatedVisibility(
                visible = true,
                modifier = tipModifier,
                enter = fadeIn() + slideInVertically(),
                exit = fadeOut() + slideOutVertically(),
            ) { bossZoomTipContent(viewModel = viewModel, scope = this) }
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
    ) { mistBlockedCueContent(state = uiState, scope = this) }
}
