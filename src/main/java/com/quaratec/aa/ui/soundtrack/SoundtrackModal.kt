/*
 * Connects a RecordPlayerEngine to Compose. The engine is created once, set straight to the saved
 * on/off state, and its state is copied into an observable snapshot that the artboard draws from.
 * A frame loop steps the engine only while it is animating or the record spins. The player
 * artboard and the switch both go through one toggle, which updates the engine, refreshes the
 * snapshot and then reports the new value to the host. The rest of the dialog lists the
 * soundscapes, marks the selected one by id, and offers a link to the recordings' source.
 */
package com.quaratec.aa.ui.soundtrack

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

/**
 * The soundtrack modal: a record player that turns the soundtrack on and off, the soundscape
 * selector and the recordings' source. Switching on swings the tonearm onto the record, and
 * [onNeedleDown] fires when it lands (that is when playback starts); switching off fires
 * [onNeedleUp] as the arm lifts. A tap outside the card or the close button dismisses it.
 */
@Composable
fun SoundtrackModal(
    soundtrackEnabled: Boolean,
    onSoundtrackEnabledChange: (Boolean) -> Unit,
    onDismiss: () -> Unit,
    onNeedleDown: () -> Unit,
    onNeedleUp: () -> Unit,
    tracks: List<SoundtrackTrack>,
    selectedTrackId: String,
    onTrackSelected: (SoundtrackTrack) -> Unit,
    sourceUrl: String,
    strings: SoundtrackStrings = SoundtrackStrings(),
    palette: SoundtrackPalette = SoundtrackPalette(),
) {
    val context = LocalContext.current
    // This is read once for each context, so a change to the system setting while the modal is
    // open takes effect only after it is composed again.
    val reducedMotion = remember(context) { isSystemReduceMotionEnabled(context) }
    // The engine's hooks call these holders. A recomposition with new needle callbacks therefore
    // reaches the existing engine without rebuilding it.
    val latestNeedleDown by rememberUpdatedState(onNeedleDown)
    val latestNeedleUp by rememberUpdatedState(onNeedleUp)
    // The engine starts in the saved state, so opening the modal fires no needle events.
    val engine = remember {
        // The engine is remembered without keys, so soundtrackEnabled is read only here. After
        // this, the engine's on/off state changes only through toggle.
        RecordPlayerEngine(
            RecordPlayerEngine.Hooks(
                onNeedleDown = { latestNeedleDown() },
                onNeedleUp = { latestNeedleUp() },
            )
        ).also { it.snap(soundtrackEnabled, reducedMotion) }
    }
    // The engine itself is not observed by Compose. Every engine change must be followed by
    // assigning state() here, or the artboard and the loop keys below go stale.
    var snapshot by remember { mutableStateOf(engine.state()) }
    // Steps the engine once per frame while a tween runs or the record spins. With reduced motion
    // the engine snaps and the record rests, so no frame loop runs.
    LaunchedEffect(engine, snapshot.enabled, snapshot.isBusy, reducedMotion) {
        // The effect restarts whenever enabled, isBusy or reducedMotion changes. For example,
        // switching off with motion sets busy, so the loop runs until the arm is up. Then enabled
        // and busy are both false, the effect relaunches and exits here at once.
        if (!snapshot.isBusy && !(snapshot.enabled && !reducedMotion)) return@LaunchedEffect
        // The first frame only sets the baseline, so the first step gets the real time between two
        // frames rather than the absolute frame time.
        var lastNanos = withFrameNanos { it }
        while (true) {
            val now = withFrameNanos { it }
            // Frame times are in nanoseconds; dividing by one million hands the engine
            // milliseconds as a fraction-preserving Double.
            engine.step((now - lastNanos) / 1_000_000.0)
            lastNanos = now
            // Changing the snapshot can change the effect's keys, which cancels this loop while
            // withFrameNanos is suspended. That cancellation is the only way the loop stops, apart
            // from leaving composition.
            snapshot = engine.state()
        }
    }
    // Engine first, then the snapshot, so the new busy state relaunches the frame loop in the same
    // recomposition. The host's callback comes last and persists the choice.
    val toggle: (Boolean) -> Unit = { on ->
        engine.setEnabled(on, reducedMotion)
        snapshot = engine.state()
        onSoundtrackEnabledChange(on)
    }

    // Turning off the platform width and system-window fitting lets the scrim Box cover the whole
    // window, edges included.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false, decorFitsSystemWindows = false),
    ) {
        // The scrim's tap detector is keyed on onDismiss, so it restarts with the new callback if
        // the host passes a different lambda.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .pointerInput(onDismiss) { detectDismissTaps(onDismiss) }
                .testTag("soundtrack_modal_scrim"),
            contentAlignment = Alignment.TopCenter,
        ) {
            // Modifier order matters here. The status bar inset and the outer padding come first,
            // then the card is capped at 420 dp and fills the width up to that cap, centred at the
            // top by the scrim's alignment.
            Surface(
                modifier = Modifier
                    .statusBarsPadding()
                    .padding(horizontal = 20.dp, vertical = 32.dp)
                    .widthIn(max = 420.dp)
                    .fillMaxWidth()
                    .pointerInput(Unit) { detectNoOpTaps() }
                    .testTag("soundtrack_modal"),
                shape = RoundedCornerShape(24.dp),
                color = palette.birchCard,
                border = BorderStroke(1.5.dp, palette.cardBorderGreen),
                shadowElevation = 10.dp,
            ) {
                Column(
                    modifier = Modifier.padding(20.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(
                            strings.title,
                            modifier = Modifier.weight(1f),
                            color = palette.forestGreen,
                            fontSize = 21.sp,
                            fontWeight = FontWeight.ExtraBold,
                        )
                        IconButton(onClick = onDismiss, modifier = Modifier.testTag("soundtrack_modal_close")) {
                            Icon(Icons.Default.Close, contentDescription = strings.closeContentDescription, tint = palette.espressoInk)
                        }
                    }
                    // The fixed 360:220 ratio keeps the artboard's proportions at any card width.
                    // A tap flips the host's soundtrackEnabled value, not the engine snapshot, so
                    // the host must pass the new value back for the next tap to flip again.
                    RecordPlayerArtboard(
                        snapshot = snapshot,
                        modifier = Modifier
                            .fillMaxWidth()
                            .aspectRatio(360f / 220f)
                            .clickable { toggle(!soundtrackEnabled) }
                            .testTag("soundtrack_record_player"),
                        palette = palette,
                    )
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Column(modifier = Modifier.weight(1f)) {
                            Text(strings.switchLabel, color = palette.espressoInk, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                            Text(
                                if (soundtrackEnabled) strings.statusOn else strings.statusOff,
                                color = palette.espressoInkMuted,
                                fontSize = 12.sp,
                            )
                        }
                        // The switch shares toggle with the artboard, so either control drives the
                        // same engine animation and the same host callback.
                        Switch(
                            checked = soundtrackEnabled,
                            onCheckedChange = toggle,
                            modifier = Modifier
                                .semantics {
                                    // These replace the switch's default description and state
                                    // wording with the supplied strings for both the on and the
                                    // off state.
                                    contentDescription = strings.switchContentDescription
                                    stateDescription = if (soundtrackEnabled) strings.switchOnAnnouncement else strings.switchOffAnnouncement
                                }
                                .testTag("soundtrack_switch"),
                            colors = SwitchDefaults.colors(
                                checkedTrackColor = palette.forestMoss,
                                checkedThumbColor = palette.birchCard,
                                uncheckedTrackColor = palette.sunriseBirch,
                                uncheckedThumbColor = palette.espressoInkLight,
                            ),
                        )
                    }
                    Text(strings.selectorLabel, color = palette.espressoInk, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                    // A track counts as selected when its id equals selectedTrackId. If no id
                    // matches, no row is highlighted; if several tracks share that id, all of them
                    // are.
                    tracks.forEach { track ->
                        val selected = track.id == selectedTrackId
                        // The background and clickable come before the padding, so both the
                        // highlight and the tap area cover the padded row, not just its text.
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .background(
                                    if (selected) palette.forestMoss.copy(alpha = 0.18f) else Color.Transparent,
                                    RoundedCornerShape(12.dp),
                                )
                                .clickable { onTrackSelected(track) }
                                .semantics { contentDescription = "${strings.selectorContentDescriptionPrefix}: ${track.title}" }
                                .padding(horizontal = 12.dp, vertical = 8.dp)
                                .testTag("soundtrack_track_${track.id}"),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Column(modifier = Modifier.weight(1f)) {
                                Text(
                                    track.title,
                                    color = if (selected) palette.forestGreen else palette.espressoInk,
                                    fontSize = 14.sp,
                                    fontWeight = if (selected) FontWeight.ExtraBold else FontWeight.SemiBold,
                                )
                                // A blank subtitle leaves out the second line entirely rather than
                                // drawing an empty text.
                                if (track.subtitle.isNotBlank()) {
                                    Text(track.subtitle, color = palette.espressoInkMuted, fontSize = 12.sp)
                                }
                            }
                            // The dot marks the selected row alongside the colour and weight
                            // change.
                            if (selected) {
                                Text("●", color = palette.forestMoss, fontSize = 12.sp)
                            }
                        }
                    }
                    val uriHandler = LocalUriHandler.current
                    // Any exception from opening the link is swallowed, so a link that no app can
                    // open leaves the modal unchanged.
                    TextButton(
                        onClick = { runCatching { uriHandler.openUri(sourceUrl) } },
                        modifier = Modifier
                            .semantics { contentDescription = strings.sourceLinkContentDescription }
                            .testTag("soundtrack_source_link"),
                    ) {
                        Text(
                            strings.sourceLinkLabel,
                            color = palette.forestMoss,
                            fontSize = 12.sp,
                            textDecoration = TextDecoration.Underline,
                        )
                    }
                }
            }
        }
    }
}
