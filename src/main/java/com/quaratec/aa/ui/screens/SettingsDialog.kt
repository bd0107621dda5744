/*
 * Shows the settings dialog as one scrolling card, with two overlays composed beside it: a
 * confirmation alert for resets and the soundtrack modal. The dialog owns no GameSettings state.
 * Each switch or chip builds a copy of the settings it was given with one field changed and passes
 * that copy to onUpdateSettings, so the display changes only when the caller passes new settings
 * back. Local remembered state covers only what is still undecided: whether the soundtrack modal
 * is open, which reset is waiting, and the two reset checkboxes. Every reset runs through the
 * confirmation alert, which then closes the whole dialog.
 */
package com.quaratec.aa.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.quaratec.aa.audio.ArrowAmazeSoundtracks
import com.quaratec.aa.data.CosmeticPalette
import com.quaratec.aa.data.GameSettings
import com.quaratec.aa.model.GameSeason
import com.quaratec.aa.ui.components.ModalCardBorder
import com.quaratec.aa.ui.components.ModalCardElevation
import com.quaratec.aa.ui.components.ModalCardShape
import com.quaratec.aa.ui.components.ModalMaxWidth
import com.quaratec.aa.ui.components.SeasonSelectorSwitch
import com.quaratec.aa.ui.components.TopAnchoredModalDialog
import com.quaratec.aa.ui.soundtrack.SoundtrackModal
import com.quaratec.aa.ui.soundtrack.SoundtrackTrack
import com.quaratec.aa.ui.theme.CrimsonAlert
import com.quaratec.aa.ui.theme.EspressoInk
import com.quaratec.aa.ui.theme.EspressoInkMuted
import com.quaratec.aa.ui.theme.ForestGreen
import com.quaratec.aa.ui.theme.ForestMoss
import com.quaratec.aa.ui.theme.SunriseBirch

/** The time-of-day mode that follows the device clock. */
private const val TIME_OF_DAY_AUTO = "TIME"

/** Source page of the soundscapes, as the game's soundtrack modal links it. */
private const val SOUNDTRACK_SOURCE_URL =
    "https://www.nps.gov/romo/learn/photosmultimedia/sounds-ambient-soundscapes.htm#temporal"

/**
 * Settings: every [GameSettings] switch, the palette, the soundtrack, the welcome art's time of
 * day, the season (only when the caller gives [currentSeason]), the resets and the debug tools.
 * Each change goes straight to [onUpdateSettings]; the resets ask first and close the dialog.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun SettingsDialog(
    settings: GameSettings,
    onUpdateSettings: (GameSettings) -> Unit,
    onResetProgress: () -> Unit,
    onDismiss: () -> Unit,
    onResetCampaignProgress: (Boolean, Boolean) -> Unit,
    onOpenSoundtrackModal: () -> Unit,
    onCloseSoundtrackModal: () -> Unit,
    onSoundtrackSelected: (SoundtrackTrack) -> Unit,
    onSoundtrackModalOpenChanged: (Boolean) -> Unit,
    bossCount: Int,
    onResetCollection: () -> Unit,
    debugSolveLevel: () -> Unit,
    debugUnlockAll: () -> Unit,
    welcomeTimeOfDay: WelcomeTimeOfDay,
    welcomeTimeOfDayMode: String,
    onWelcomeTimeOfDayChange: (WelcomeTimeOfDay) -> Unit,
    onWelcomeTimeOfDayModeChange: (String) -> Unit,
    currentSeason: GameSeason? = null,
    onSelectSeason: (GameSeason) -> Unit = {},
) {
    // Whether the soundtrack modal is open. The modal is composed after the card, and every change
    // to this flag is reported outward by the effect below.
    var showSoundtrackModal by remember { mutableStateOf(false) }
    // The reset waiting for confirmation, if any.
    var pendingReset by remember { mutableStateOf<(() -> Unit)?>(null) }
    // The reset checkbox choices start with campaign ticked and journal unticked. remember keeps
    // them across recompositions, but they start over each time the dialog enters composition.
    var resetCampaign by remember { mutableStateOf(true) }
    var resetJournal by remember { mutableStateOf(false) }

    // Keyed on the flag, so it runs on first composition with false and again after each change,
    // telling the caller whether the modal is open.
    LaunchedEffect(showSoundtrackModal) { onSoundtrackModalOpenChanged(showSoundtrackModal) }

    TopAnchoredModalDialog(onDismissRequest = onDismiss) {
        // widthIn comes before fillMaxWidth, so the card fills the available width but never grows
        // past ModalMaxWidth.
        Card(
            modifier = Modifier
                .widthIn(max = ModalMaxWidth)
                .fillMaxWidth()
                .testTag("settings_dialog"),
            colors = CardDefaults.cardColors(containerColor = SunriseBirch),
            shape = ModalCardShape,
            elevation = CardDefaults.cardElevation(defaultElevation = ModalCardElevation),
            border = ModalCardBorder,
        ) {
            // The column scrolls so every section stays reachable when the content is taller than
            // the space the dialog gets.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = 20.dp, vertical = 12.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        "Settings",
                        color = ForestGreen,
                        fontSize = 22.sp,
                        fontWeight = FontWeight.ExtraBold,
                        modifier = Modifier.weight(1f),
                    )
                    IconButton(
                        onClick = onDismiss,
                        modifier = Modifier.testTag("settings_close_button"),
                        content = ComposableSingletonsSettingsSheet.closeSettingsIcon,
                    )
                }

                // Each switch hands onUpdateSettings a copy of the given settings with one field
                // set to the new value. The switch shows that value only after the caller
                // recomposes this dialog with the updated settings.
                SettingSwitch("Sound effects", "sound", settings.soundEnabled) {
                    onUpdateSettings(settings.copy(soundEnabled = it))
                }
                SettingSwitch("Haptics", "haptics", settings.hapticsEnabled) {
                    onUpdateSettings(settings.copy(hapticsEnabled = it))
                }
                SettingSwitch("Confirm taps", "confirm_tap", settings.confirmTapEnabled) {
                    onUpdateSettings(settings.copy(confirmTapEnabled = it))
                }
                SettingSwitch("Grid dots", "grid_dots", settings.gridDotsEnabled) {
                    onUpdateSettings(settings.copy(gridDotsEnabled = it))
                }
                SettingSwitch("Zen mode", "zen_mode", settings.zenModeEnabled) {
                    onUpdateSettings(settings.copy(zenModeEnabled = it))
                }

                // Soundtrack: the switch and the player both live in the soundtrack modal.
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Column(modifier = Modifier.weight(1f)) {
                        Text("Soundtrack", color = EspressoInk, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                        // When the soundtrack is on, the subtitle shows the selected track's
                        // title, looked up by its id in ArrowAmazeSoundtracks. When it is off, the
                        // subtitle shows a fixed text instead of any title.
                        Text(
                            if (settings.soundtrackEnabled) {
                                ArrowAmazeSoundtracks.findById(settings.selectedSoundtrackId).title
                            } else {
                                "Soundtrack is off"
                            },
                            color = EspressoInkMuted,
                            fontSize = 12.sp,
                        )
                    }
                    // This button only sets the flag. The soundtrack switch and the track choice
                    // are handled inside the modal composed at the end of this function.
                    OutlinedButton(
                        onClick = { showSoundtrackModal = true },
                        border = BorderStroke(1.dp, ForestMoss),
                        modifier = Modifier.testTag("settings_soundtrack_button"),
                    ) {
                        Text("Soundscape", color = ForestGreen, fontWeight = FontWeight.Bold)
                    }
                }

                SectionTitle("Palette")
                FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    // One chip per CosmeticPalette entry, in declaration order. A locked chip is
                    // disabled and shows its requirement in its label. For example, with bossCount
                    // 3 and a palette needing 5, the chip reads "displayName (5)" and cannot be
                    // tapped.
                    CosmeticPalette.entries.forEach { palette ->
                        // A palette unlocks once enough animals are spotted.
                        val unlocked = bossCount >= palette.requiredSpottedCount
                        FilterChip(
                            selected = settings.selectedPalette == palette.id,
                            onClick = { onUpdateSettings(settings.copy(selectedPalette = palette.id)) },
                            enabled = unlocked,
                            label = {
                                Text(
                                    if (unlocked) palette.displayName else "${palette.displayName} (${palette.requiredSpottedCount})",
                                    fontSize = 11.sp,
                                )
                            },
                            modifier = Modifier.testTag("settings_palette_${palette.id.lowercase()}"),
                        )
                    }
                }
                // Describes the palette currently selected in the settings, looked up by its id.
                Text(
                    CosmeticPalette.findById(settings.selectedPalette).description,
                    color = EspressoInkMuted,
                    fontSize = 12.sp,
                )

                SectionTitle("Time of day")
                // Shows the time of day in effect separately from the chips, because in the auto
                // mode no fixed time chip is selected.
                Text(
                    "Now: ${welcomeTimeOfDay.label}",
                    color = EspressoInkMuted,
                    fontSize = 12.sp,
                    modifier = Modifier.testTag("settings_time_of_day_current"),
                )
                FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    // The same constant serves as the chip's label, as the mode value it sends and
                    // as the value it is compared against.
                    FilterChip(
                        selected = welcomeTimeOfDayMode == TIME_OF_DAY_AUTO,
                        onClick = { onWelcomeTimeOfDayModeChange(TIME_OF_DAY_AUTO) },
                        label = { Text(TIME_OF_DAY_AUTO, fontSize = 11.sp) },
                        modifier = Modifier.testTag("settings_time_of_day_auto"),
                    )
                    // A fixed time chip sends the chosen entry through onWelcomeTimeOfDayChange,
                    // not the mode callback. It counts as selected only when the mode string
                    // equals the entry's id, so its highlight follows the mode the caller passes
                    // back.
                    WelcomeTimeOfDay.entries.forEach { timeOfDay ->
                        FilterChip(
                            selected = welcomeTimeOfDayMode == timeOfDay.id,
                            onClick = { onWelcomeTimeOfDayChange(timeOfDay) },
                            label = { Text(timeOfDay.label, fontSize = 11.sp) },
                            modifier = Modifier.testTag("settings_time_of_day_${timeOfDay.id.lowercase()}"),
                        )
                    }
                }

                // The section is left out when no season is given, and onSelectSeason then
                // defaults to doing nothing.
                if (currentSeason != null) {
                    SectionTitle("Season")
                    SeasonSelectorSwitch(
                        selectedSeason = currentSeason,
                        onSelectSeason = onSelectSeason,
                        containerTag = "settings_season_switch",
                        optionTagPrefix = "settings_season",
                    )
                }

                HorizontalDivider(modifier = Modifier.padding(vertical = 6.dp), color = ForestMoss.copy(alpha = 0.4f))
                SectionTitle("Progress")
                // This is the same bossCount that gates the palette chips above.
                Text("$bossCount animals spotted", color = EspressoInkMuted, fontSize = 12.sp)
                SettingCheck("Campaign progress", "reset_campaign", resetCampaign) { resetCampaign = it }
                SettingCheck("Field guide journal", "reset_journal", resetJournal) { resetJournal = it }
                // The checkbox values are copied into locals before the lambda is stored, so the
                // pending reset keeps the choice made at the moment of the tap even if a box is
                // toggled while the confirmation is open. The button is disabled when both boxes
                // are clear.
                OutlinedButton(
                    onClick = {
                        val campaign = resetCampaign
                        val journal = resetJournal
                        pendingReset = { onResetCampaignProgress(campaign, journal) }
                    },
                    enabled = resetCampaign || resetJournal,
                    border = BorderStroke(1.dp, CrimsonAlert),
                    modifier = Modifier
                        .fillMaxWidth()
                        .testTag("settings_reset_selected_button"),
                    content = ComposableSingletonsSettingsSheet.resetButtonLabel,
                )
                // Stores the callback itself as the pending reset, so nothing is cleared until the
                // confirmation is accepted.
                OutlinedButton(
                    onClick = { pendingReset = onResetCollection },
                    border = BorderStroke(1.dp, CrimsonAlert),
                    modifier = Modifier
                        .fillMaxWidth()
                        .testTag("settings_reset_field_guide_button"),
                ) {
                    Text("Field Guide", color = CrimsonAlert, fontWeight = FontWeight.Bold)
                }
                // Follows the same confirmation path as the other two resets, with onResetProgress
                // as the pending action.
                Button(
                    onClick = { pendingReset = onResetProgress },
                    colors = ButtonDefaults.buttonColors(containerColor = CrimsonAlert, contentColor = SunriseBirch),
                    shape = RoundedCornerShape(14.dp),
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = 48.dp)
                        .testTag("settings_reset_all_button"),
                    content = ComposableSingletonsSettingsSheet.resetAllProgressButtonContent,
                )

                HorizontalDivider(modifier = Modifier.padding(vertical = 6.dp), color = ForestMoss.copy(alpha = 0.4f))
                SectionTitle("Debug")
                SettingSwitch("Debug tab", "debug_tab", settings.debugTabEnabled) {
                    onUpdateSettings(settings.copy(debugTabEnabled = it))
                }
                SettingSwitch("Solve button on board", "solve_button", settings.showSolveButtonOnBoard) {
                    onUpdateSettings(settings.copy(showSolveButtonOnBoard = it))
                }
                SettingSwitch("Unlock all levels", "debug_unlock_all", settings.debugUnlockAllLevels) {
                    onUpdateSettings(settings.copy(debugUnlockAllLevels = it))
                }
                SettingSwitch("Show all field guide animals", "debug_show_all_field_guide", settings.debugShowAllFieldGuide) {
                    onUpdateSettings(settings.copy(debugShowAllFieldGuide = it))
                }
                SettingSwitch("Full game unlocked", "full_game_unlocked", settings.fullGameUnlocked) {
                    onUpdateSettings(settings.copy(fullGameUnlocked = it))
                }
                SettingSwitch("God mode", "god_mode", settings.godModeEnabled) {
                    onUpdateSettings(settings.copy(godModeEnabled = it))
                }
                // Solve level closes the settings after it runs, while Unlock all leaves the
                // dialog open.
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), modifier = Modifier.fillMaxWidth()) {
                    OutlinedButton(
                        onClick = {
                            debugSolveLevel()
                            onDismiss()
                        },
                        border = BorderStroke(1.dp, ForestMoss),
                        modifier = Modifier
                            .weight(1f)
                            .testTag("settings_debug_solve_button"),
                    ) {
                        Text("Solve level", color = ForestGreen, fontWeight = FontWeight.Bold)
                    }
                    OutlinedButton(
                        onClick = debugUnlockAll,
                        border = BorderStroke(1.dp, ForestMoss),
                        modifier = Modifier
                            .weight(1f)
                            .testTag("settings_debug_unlock_all_button"),
                    ) {
                        Text("Unlock all", color = ForestGreen, fontWeight = FontWeight.Bold)
                    }
                }
            }
        }
    }

    // Composed outside TopAnchoredModalDialog, so it shows over the settings card while a reset is
    // waiting. Confirming clears the pending value first, then runs the reset, then closes the
    // settings. Dismissing or cancelling only clears the value, so nothing is reset.
    pendingReset?.let { reset ->
        AlertDialog(
            onDismissRequest = { pendingReset = null },
            title = { Text("RESET", color = ForestGreen, fontWeight = FontWeight.Bold) },
            confirmButton = {
                Button(
                    onClick = {
                        pendingReset = null
                        reset()
                        onDismiss()
                    },
                    colors = ButtonDefaults.buttonColors(containerColor = CrimsonAlert, contentColor = SunriseBirch),
                    modifier = Modifier.testTag("settings_reset_confirm_button"),
                    content = ComposableSingletonsSettingsSheet.resetButtonLabel,
                )
            },
            dismissButton = {
                TextButton(
                    onClick = { pendingReset = null },
                    modifier = Modifier.testTag("settings_reset_cancel_button"),
                    content = ComposableSingletonsSettingsSheet.cancelButtonLabel,
                )
            },
        )
    }

    // The modal's lambdas work as follows. The soundtrack switch writes soundtrackEnabled into a
    // settings copy. The close lambda clears the flag, which the effect above then reports as
    // false. Choosing a track stores its id in the settings and also notifies
    // onSoundtrackSelected.
    if (showSoundtrackModal) {
        SoundtrackModal(
            settings.soundtrackEnabled,
            { enabled -> onUpdateSettings(settings.copy(soundtrackEnabled = enabled)) },
            { showSoundtrackModal = false },
            onOpenSoundtrackModal,
            onCloseSoundtrackModal,
            ArrowAmazeSoundtracks.tracks,
            settings.selectedSoundtrackId,
            { track ->
                onUpdateSettings(settings.copy(selectedSoundtrackId = track.id))
                // Runs after the settings update and receives the whole track, not just its id.
                onSoundtrackSelected(track)
            },
            SOUNDTRACK_SOURCE_URL,
        )
    }
}

/**
 * A section heading, always shown in upper case whatever case the caller passes.
 */
@Composable
private fun SectionTitle(text: String) {
    Text(
        text.uppercase(),
        color = ForestMoss,
        fontSize = 12.sp,
        fontWeight = FontWeight.ExtraBold,
        letterSpacing = 0.8.sp,
        modifier = Modifier.padding(top = 6.dp),
    )
}

/**
 * The whole row is clickable and sends the opposite of checked, while a tap on the switch itself
 * sends the switch's new value. Either way, the row shows the change only when the caller passes
 * back a new checked value. key becomes part of the test tag.
 */
@Composable
private fun SettingSwitch(label: String, key: String, checked: Boolean, onCheckedChange: (Boolean) -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable { onCheckedChange(!checked) },
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(label, color = EspressoInk, fontSize = 15.sp, modifier = Modifier.weight(1f))
        Switch(
            checked = checked,
            onCheckedChange = onCheckedChange,
            colors = SwitchDefaults.colors(checkedTrackColor = ForestMoss),
            modifier = Modifier.testTag("settings_switch_$key"),
        )
    }
}

/**
 * Unlike SettingSwitch, only the checkbox reacts to taps here; the label is plain text.
 */
@Composable
private fun SettingCheck(label: String, key: String, checked: Boolean, onCheckedChange: (Boolean) -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Checkbox(
            checked = checked,
            onCheckedChange = onCheckedChange,
            modifier = Modifier.testTag("settings_check_$key"),
        )
        Text(label, color = EspressoInk, fontSize = 14.sp)
    }
}
