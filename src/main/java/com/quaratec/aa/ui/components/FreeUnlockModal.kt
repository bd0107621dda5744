/*
 * Shows a modal that offers every level past 40 at no cost, as a card inside
 * TopAnchoredModalDialog. The composable keeps no state of its own and only forwards two
 * callbacks, so the caller decides what unlocking and closing do and must stop showing the modal
 * itself. onDismiss is wired to both the dialog's dismiss request and the close icon, while
 * onUnlockFree is wired only to the confirm button and never calls onDismiss. Test tags on the
 * card, title, body, close button and confirm button let UI tests find each part.
 */
package com.quaratec.aa.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.quaratec.aa.ui.theme.BirchCard
import com.quaratec.aa.ui.theme.CampfireAmber
import com.quaratec.aa.ui.theme.CardBorderGreen
import com.quaratec.aa.ui.theme.EspressoInk
import com.quaratec.aa.ui.theme.ForestGreen
import com.quaratec.aa.ui.theme.ForestMoss
import com.quaratec.aa.ui.theme.SunriseBirch

@Composable
fun FreeUnlockModal(
    onUnlockFree: () -> Unit,
    onDismiss: () -> Unit,
) {
    // Passing onDismiss as the dismiss request means any dismissal the dialog reports runs the
    // same callback as the close icon, so the caller handles a single close path.
    TopAnchoredModalDialog(onDismissRequest = onDismiss) {
        // widthIn comes before fillMaxWidth, so the card fills the dialog only up to ModalMaxWidth
        // and stays that wide on larger screens.
        Card(
            modifier = Modifier
                .widthIn(max = ModalMaxWidth)
                .fillMaxWidth()
                .testTag("free_unlock_modal"),
            shape = ModalCardShape,
            colors = CardDefaults.cardColors(containerColor = SunriseBirch),
            elevation = CardDefaults.cardElevation(defaultElevation = ModalCardElevation),
            border = ModalCardBorder
        ) {
            // verticalScroll comes before padding, so the 20 dp inset scrolls with the content and
            // on a short screen the confirm button stays reachable by scrolling. spacedBy(12.dp)
            // puts 12 dp between each pair of direct children: header row, title, body, panel and
            // button give four gaps, 48 dp in total.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .verticalScroll(rememberScrollState())
                    .padding(20.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // SpaceBetween with fillMaxWidth pushes the FREE badge to the left edge and the
                // close button to the right edge, and CenterVertically lines up their centers.
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The badge is a Surface, so its rounded amber background is drawn only behind
                    // the padded text and does not stretch across the row.
                    Surface(
                        shape = RoundedCornerShape(10.dp),
                        color = CampfireAmber
                    ) {
                        Text(
                            text = "FREE",
                            modifier = Modifier.padding(horizontal = 10.dp, vertical = 4.dp),
                            style = MaterialTheme.typography.labelMedium,
                            fontWeight = FontWeight.ExtraBold,
                            color = Color.White
                        )
                    }

                    IconButton(
                        onClick = onDismiss,
                        modifier = Modifier.testTag("free_unlock_close_button")
                    ) {
                        // The button holds only an icon, so contentDescription is what screen
                        // readers announce for it.
                        Icon(imageVector = Icons.Default.Close, contentDescription = "Close")
                    }
                }

                Text(
                    text = "Unlock the Full Game — FREE!",
                    modifier = Modifier.testTag("free_unlock_title"),
                    color = ForestGreen,
                    fontWeight = FontWeight.ExtraBold,
                    fontSize = 23.sp,
                    textAlign = TextAlign.Center,
                    lineHeight = 28.sp
                )

                // The fractional 14.5 sp size keeps a 20 sp line height, and TextAlign.Center
                // centers each wrapped line of this long sentence, not just the block.
                Text(
                    text = "No payment, no catch, no subscription! Every trail past Level 40 is completely FREE to play.",
                    modifier = Modifier.testTag("free_unlock_body"),
                    color = EspressoInk,
                    fontWeight = FontWeight.Medium,
                    fontSize = 14.5.sp,
                    textAlign = TextAlign.Center,
                    lineHeight = 20.sp
                )

                // The 1.25 dp border separates this BirchCard panel from the SunriseBirch card
                // behind it.
                Surface(
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(16.dp),
                    color = BirchCard,
                    border = BorderStroke(1.25.dp, CardBorderGreen)
                ) {
                    // The 4 dp Spacer is the only gap in this inner Column, so the two bullet
                    // lines sit directly under each other with no extra spacing.
                    Column(modifier = Modifier.padding(12.dp)) {
                        Text(
                            text = "What's included",
                            color = ForestMoss,
                            fontWeight = FontWeight.Bold,
                            style = MaterialTheme.typography.titleSmall
                        )
                        Spacer(modifier = Modifier.height(4.dp))
                        Text("• All game modes")
                        Text("• No subscription required")
                    }
                }

                // heightIn(min = 50.dp) sets only a floor, so the button can grow taller if the
                // label wraps or the font is scaled up. The container and content colors reuse the
                // card's palette in reverse: ForestMoss fills the button and SunriseBirch, the
                // card's background, colors the label.
                Button(
                    onClick = onUnlockFree,
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = 50.dp)
                        .testTag("free_unlock_confirm_button"),
                    shape = RoundedCornerShape(14.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = ForestMoss,
                        contentColor = SunriseBirch
                    ),
                    contentPadding = PaddingValues(horizontal = 16.dp, vertical = 12.dp)
                ) {
                    Text(
                        text = "Unlock All Levels FREE",
                        fontWeight = FontWeight.Bold
                    )
                }
            }
        }
    }
}
