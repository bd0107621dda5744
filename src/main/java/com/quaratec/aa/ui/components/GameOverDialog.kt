/*
 * A game-over modal built from a card holding a title, a drained heart, a fixed message and up to
 * three full-width buttons. It keeps no state: the title depends on isBossLevel, the skip button
 * depends on whether onSkip is null, and each button only calls its callback. The buttons run from
 * primary to secondary: a filled moss retry, an optional filled green skip, then an outlined leave
 * button whose label comes from the caller.
 */
package com.quaratec.aa.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.quaratec.aa.ui.theme.EspressoInk
import com.quaratec.aa.ui.theme.ForestGreen
import com.quaratec.aa.ui.theme.ForestMoss
import com.quaratec.aa.ui.theme.SunriseBirch

/**
 * Shown when every life is spent: try the level again, leave (the label names where to), and
 * skip when the caller passes [onSkip] (null in replay). Only the buttons close it.
 */
@Composable
fun GameOverDialog(
    onRestart: () -> Unit,
    onLeave: () -> Unit,
    onSkip: (() -> Unit)?,
    isBossLevel: Boolean,
    leaveLabel: String,
) {
    // The empty lambda and the two false flags are passed by position, so reordering the
    // parameters of TopAnchoredModalDialog would quietly change their meaning here.
    TopAnchoredModalDialog({}, false, false) {
        // The shared modal shape, elevation and border give this card the same frame as the other
        // modal cards. The test tag sits on the card, not on the dialog window.
        Card(
            modifier = Modifier
                .fillMaxWidth()
                .testTag("game_over_dialog"),
            shape = ModalCardShape,
            colors = CardDefaults.cardColors(containerColor = SunriseBirch),
            elevation = CardDefaults.cardElevation(defaultElevation = ModalCardElevation),
            border = ModalCardBorder
        ) {
            // spacedBy puts 12 dp between each pair of children, in addition to the 24 dp padding
            // around the whole column.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(24.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                // The title changes with isBossLevel, but its test tag stays the same, so tests
                // find it the same way and can check either text.
                Text(
                    text = if (isBossLevel) "The boss got away!" else "Out of hearts!",
                    modifier = Modifier.testTag("game_over_title"),
                    color = ForestGreen,
                    fontSize = 22.sp,
                    fontWeight = FontWeight.ExtraBold,
                    textAlign = TextAlign.Center
                )
                // A drainProgress of 1f draws the heart fully drained, the same value the status
                // row uses for a lost life.
                SolidHeartIcon(drainProgress = 1f, modifier = Modifier.size(36.dp))
                // The message does not change between boss and regular levels.
                Text(
                    text = "Every arrow needs a clear path out of the woods. Try the trail again!",
                    color = EspressoInk,
                    fontSize = 14.sp,
                    textAlign = TextAlign.Center
                )
                // The 48 dp minimum height keeps each button a comfortable touch target, and all
                // three buttons share the same shape and padding.
                Button(
                    onClick = onRestart,
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = 48.dp)
                        .testTag("game_over_retry_button"),
                    shape = RoundedCornerShape(14.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = ForestMoss, contentColor = SunriseBirch),
                    contentPadding = PaddingValues(horizontal = 16.dp, vertical = 12.dp)
                ) {
                    Text("TRY AGAIN", fontSize = 16.sp, fontWeight = FontWeight.Bold)
                }
                // When onSkip is null the button is not composed at all. Inside this branch the
                // smart cast lets onSkip be passed as a non-null onClick.
                if (onSkip != null) {
                    // The skip button uses ForestGreen so that it stands apart from the moss retry
                    // button above it.
                    Button(
                        onClick = onSkip,
                        modifier = Modifier
                            .fillMaxWidth()
                            .heightIn(min = 48.dp)
                            .testTag("game_over_skip_button"),
                        shape = RoundedCornerShape(14.dp),
                        colors = ButtonDefaults.buttonColors(containerColor = ForestGreen, contentColor = SunriseBirch),
                        contentPadding = PaddingValues(horizontal = 16.dp, vertical = 12.dp)
                    ) {
                        Text("SKIP LEVEL", fontSize = 15.sp, fontWeight = FontWeight.Bold)
                    }
                }
                // The outlined style with a 1.5 dp green border marks leaving as the least
                // prominent choice.
                OutlinedButton(
                    onClick = onLeave,
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = 48.dp)
                        .testTag("game_over_leave_button"),
                    shape = RoundedCornerShape(14.dp),
                    colors = ButtonDefaults.outlinedButtonColors(contentColor = ForestGreen),
                    border = BorderStroke(1.5.dp, ForestGreen),
                    contentPadding = PaddingValues(horizontal = 16.dp, vertical = 12.dp)
                ) {
                    // The caller's label is shown as given, at 14 sp, smaller than the 16 sp retry
                    // and 15 sp skip labels.
                    Text(leaveLabel, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                }
            }
        }
    }
}
