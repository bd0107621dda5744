/*
 * A stateless footer: it reads the flags passed in on each recomposition, picks which buttons
 * appear and how they are coloured, and hands every tap straight to the matching callback without
 * changing anything itself. Left to right the buttons are restart, skip, fit, dots and the
 * turntable, each with its own test tag for UI tests.
 */
package com.quaratec.aa.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Landscape
import androidx.compose.material.icons.filled.Replay
import androidx.compose.material.icons.automirrored.filled.ArrowForward
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.quaratec.aa.ui.soundtrack.MiniTurntableIcon
import com.quaratec.aa.ui.theme.CreamBackground
import com.quaratec.aa.ui.theme.EspressoInkLight
import com.quaratec.aa.ui.theme.ForestGreen

/**
 * Game screen footer: restart, skip (only when the level may be skipped), the view reset (enabled
 * once the board is zoomed or panned; boss boards always show it), the grid dots switch and the
 * soundtrack turntable, which opens the soundtrack modal.
 */
@Composable
fun GameBottomBar(
    isZoomedOrPanned: Boolean,
    onResetCamera: () -> Unit,
    onRestart: () -> Unit,
    onSkip: () -> Unit,
    canSkip: Boolean,
    gridDotsEnabled: Boolean,
    onToggleGridDots: () -> Unit,
    soundtrackEnabled: Boolean,
    onOpenSoundtrack: () -> Unit,
    isBossLevel: Boolean,
    modifier: Modifier = Modifier,
) {
    // SpaceEvenly spreads whichever buttons are present across the width, so when skip or fit is
    // absent the rest move apart instead of leaving a gap. The background comes before the
    // padding, so the cream colour also fills the padded margin.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .background(CreamBackground)
            .padding(horizontal = 8.dp, vertical = 4.dp)
            .testTag("game_bottom_bar"),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.SpaceEvenly,
    ) {
        // Restart is always shown. The icon has no content description because the text beside it
        // already names the button, and the leading space in the label is the only gap between
        // icon and text.
        TextButton(onClick = onRestart, modifier = Modifier.testTag("game_restart_button")) {
            Icon(Icons.Default.Replay, contentDescription = null, tint = ForestGreen, modifier = Modifier.size(18.dp))
            Text(" Restart", color = ForestGreen, fontSize = 13.sp, fontWeight = FontWeight.Bold)
        }
        // When skipping is not allowed the button is left out entirely rather than shown disabled.
        // The trailing space in "Skip " separates the text from the arrow after it, and the
        // auto-mirrored arrow flips in right-to-left layouts.
        if (canSkip) {
            TextButton(onClick = onSkip, modifier = Modifier.testTag("game_skip_button")) {
                Text("Skip ", color = ForestGreen, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                Icon(Icons.AutoMirrored.Filled.ArrowForward, contentDescription = null, tint = ForestGreen, modifier = Modifier.size(18.dp))
            }
        }
        // There are three cases. Zoomed or panned: shown, enabled and green. Boss level at the
        // fitted view: shown but disabled and grey. Otherwise: absent.
        if (isZoomedOrPanned || isBossLevel) {
            TextButton(
                onClick = onResetCamera,
                enabled = isZoomedOrPanned,
                modifier = Modifier.testTag("game_reset_view_button"),
            ) {
                // The tint is chosen by hand because an explicit tint takes the place of the
                // button's own disabled content colour, so the icon would not grey out by itself.
                Icon(
                    Icons.Default.Landscape,
                    contentDescription = null,
                    tint = if (isZoomedOrPanned) ForestGreen else EspressoInkLight,
                    modifier = Modifier.size(18.dp),
                )
                // The text colour follows the same rule as the icon tint, so the icon and label
                // grey out together.
                Text(" Fit", color = if (isZoomedOrPanned) ForestGreen else EspressoInkLight, fontSize = 13.sp, fontWeight = FontWeight.Bold)
            }
        }
        // The label and colour only reflect gridDotsEnabled. Flipping that value is up to the
        // caller through onToggleGridDots.
        TextButton(onClick = onToggleGridDots, modifier = Modifier.testTag("game_grid_dots_button")) {
            Text(
                if (gridDotsEnabled) "Dots on" else "Dots off",
                color = if (gridDotsEnabled) ForestGreen else EspressoInkLight,
                fontSize = 13.sp,
                fontWeight = FontWeight.Bold,
            )
        }
        // The turntable shows as playing whenever the soundtrack setting is on, and a tap on it
        // only reports to onOpenSoundtrack.
        TextButton(onClick = onOpenSoundtrack, modifier = Modifier.testTag("game_soundtrack_button")) {
            MiniTurntableIcon(isPlaying = soundtrackEnabled, modifier = Modifier.size(width = 40.dp, height = 26.dp))
        }
    }
}
