package com.quaratec.aa.ui.screens

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.quaratec.aa.data.GameSettings
import com.quaratec.aa.model.BossDefinition
import com.quaratec.aa.model.Level
import com.quaratec.aa.ui.GameViewModel
import com.quaratec.aa.ui.components.BossZoomTipCard
import com.quaratec.aa.ui.components.RotatorTipCard
import com.quaratec.aa.ui.soundtrack.SoundtrackTrack
import com.quaratec.aa.ui.theme.BirchCard
import com.quaratec.aa.ui.theme.EspressoInk
import com.quaratec.aa.ui.theme.MorningFogSwirl

@Composable
private fun AnimatedVisibilityScope.RotatorTipContent(viewModel: GameViewModel) {
    RotatorTipCard(onDismiss = { viewModel.dismissRotatorTip() })
}

@Composable
private fun AnimatedVisibilityScope.BossZoomTipContent(viewModel: GameViewModel) {
    BossZoomTipCard(onDismiss = { viewModel.dismissBossZoomTip() })
}

@Composable
private fun AnimatedVisibilityScope.MistBlockedCueCard(state: State<GameUiState>) {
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

private fun openSoundtrackModal(showSoundtrackModal: MutableState<Boolean>) {
    showSoundtrackModal.value = true
}

private fun completeLifeLostEvent(viewModel: GameViewModel, finishingEventId: Long) {
    viewModel.completeLifeLostEvent(finishingEventId)
}

private fun dismissVariationInfo(viewModel: GameViewModel) {
    viewModel.dismissVariationInfo()
}

private fun abandonReplay(viewModel: GameViewModel, onBackFromReplay: () -> Unit) {
    // The view model abandons the replay first, then the caller's back callback runs.
    viewModel.abandonReplayToFieldGuide()
    onBackFromReplay()
}

private fun playDiscoveryStampEffects(viewModel: GameViewModel) {
    viewModel.playDiscoveryStampEffects()
}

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

private fun handleBackAction(
    isReplayMode: Boolean,
    viewModel: GameViewModel,
    onBackFromReplay: () -> Unit,
    onBackToHome: () -> Unit,
) {
    // In replay mode the replay is abandoned in the view model before the screen navigates back,
    // so it is cleared before the replay callback runs. Outside replay mode nothing in the view
    // model changes.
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
    viewModel.resetAllProgress()
}

private fun resetSelectedProgress(viewModel: GameViewModel, resetCampaign: Boolean, resetCollection: Boolean) {
    // Unlike the no-argument resetAllProgress, the caller chooses whether campaign progress,
    // collection progress or both are reset.
    viewModel.resetAllProgress(resetCampaign = resetCampaign, resetCollection = resetCollection)
}

private fun closeSettingsAndNotify(
    onSoundtrackModalVisibilityChanged: (Boolean) -> Unit,
    showSettingsDialog: MutableState<Boolean>,
) {
    // The soundtrack visibility listener is told false before the settings dialog hides, so it is
    // not left thinking the modal is open.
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

/**
 * This reads the settings current at call time and copies them, so only the soundtrack flag
 * changes and every other field keeps its value.
 */
private fun setSoundEnabled(viewModel: GameViewModel, state: State<GameUiState>, enabled: Boolean) {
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
    // The new track id is written into a copy of the current settings before the callback runs.
    // The listener therefore sees the selection after it has been handed to the view model.
    val settings = state.value.settings
    viewModel.updateSettings(settings.copy(selectedSoundtrackId = track.id))
    onSoundtrackTrackSelected(track)
}
