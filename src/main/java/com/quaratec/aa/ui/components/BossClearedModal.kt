/*
 * Shows a card inside TopAnchoredModalDialog announcing a cleared boss level: a portrait, a title
 * built from the boss name and level, the chapter name, then action buttons. The isReplay flag
 * chooses the button set. In replay mode there is one button, which calls onBackToFieldGuide.
 * Otherwise there are three, calling onContinue, onViewFieldGuide and onVisitCampfire. The
 * composable keeps no state of its own and hands every action back to the caller. Each button
 * carries a test tag so UI tests can find it.
 */
package com.quaratec.aa.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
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
import com.quaratec.aa.model.BossDefinition
import com.quaratec.aa.ui.theme.EspressoInkMuted
import com.quaratec.aa.ui.theme.ForestGreen
import com.quaratec.aa.ui.theme.ForestMoss
import com.quaratec.aa.ui.theme.SunriseBirch

/**
 * Every callback defaults to an empty lambda, so a caller that omits one gets a button that does
 * nothing when tapped. Only the callbacks in the branch picked by isReplay are wired to buttons;
 * the rest are ignored for that call.
 */
@Composable
fun BossClearedModal(
    boss: BossDefinition,
    isReplay: Boolean,
    onContinue: () -> Unit = {},
    onViewFieldGuide: () -> Unit = {},
    onVisitCampfire: () -> Unit = {},
    onBackToFieldGuide: () -> Unit = {}
) {
    // The dialog receives an empty lambda and two false flags, passed by position, with the card
    // as its content.
    TopAnchoredModalDialog({}, false, false) {
        Card(
            modifier = Modifier
                .fillMaxWidth()
                .testTag("boss_cleared_modal"),
            shape = ModalCardShape,
            colors = CardDefaults.cardColors(containerColor = SunriseBirch),
            elevation = CardDefaults.cardElevation(defaultElevation = ModalCardElevation),
            border = ModalCardBorder
        ) {
            // The column scrolls so the lower buttons stay reachable when the card is taller than
            // the space it gets. Because padding follows verticalScroll in the chain, the 24dp
            // inset sits inside the scrolling content and moves with it.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .verticalScroll(rememberScrollState())
                    .padding(24.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(14.dp)
            ) {
                // An aspect ratio is width over height, so the 108dp width gives a 144dp tall box,
                // which the portrait fills.
                Box(
                    modifier = Modifier
                        .width(108.dp)
                        .aspectRatio(0.75f),
                    contentAlignment = Alignment.Center
                ) {
                    BossPortraitVisual(
                        boss = boss,
                        modifier = Modifier.fillMaxSize()
                    )
                }
                // For a boss at level 3 the title is the boss name followed by " — Level 3
                // Cleared".
                Text(
                    text = "${boss.name} — Level ${boss.level} Cleared",
                    modifier = Modifier.testTag("boss_cleared_title"),
                    color = ForestGreen,
                    fontSize = 21.sp,
                    fontWeight = FontWeight.ExtraBold,
                    textAlign = TextAlign.Center
                )
                Text(
                    text = boss.chapter.displayName,
                    color = EspressoInkMuted,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Medium,
                    textAlign = TextAlign.Center
                )
                // With 14dp spacing on both sides of this 2dp spacer, the gap between the chapter
                // name and the first button is 14 + 2 + 14 = 30dp, against 14dp between the other
                // items.
                Spacer(modifier = Modifier.height(2.dp))
                // Replay offers only a way back to the field guide. A first clear offers continue,
                // field guide and campfire, in that order.
                if (isReplay) {
                    Button(
                        onClick = onBackToFieldGuide,
                        modifier = Modifier
                            .fillMaxWidth()
                            .heightIn(min = 48.dp)
                            .testTag("boss_cleared_back_to_guide_button"),
                        shape = RoundedCornerShape(14.dp),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = ForestMoss,
                            contentColor = SunriseBirch
                        ),
                        contentPadding = PaddingValues(horizontal = 16.dp, vertical = 12.dp)
                    ) {
                        // Unlike the labels in the other branch, this one has no maxLines limit,
                        // so on a narrow card it can wrap onto more lines, centred.
                        Text(
                            text = "Back to Field Guide",
                            fontSize = 14.sp,
                            fontWeight = FontWeight.Bold,
                            textAlign = TextAlign.Center
                        )
                    }
                } else {
                    // The continue and field guide buttons share shape, minimum height and
                    // padding. They differ only in container colour: ForestMoss here, ForestGreen
                    // below.
                    Button(
                        onClick = onContinue,
                        modifier = Modifier
                            .fillMaxWidth()
                            .heightIn(min = 48.dp)
                            .testTag("boss_cleared_continue_button"),
                        shape = RoundedCornerShape(14.dp),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = ForestMoss,
                            contentColor = SunriseBirch
                        ),
                        contentPadding = PaddingValues(horizontal = 16.dp, vertical = 12.dp)
                    ) {
                        // The label stays on a single line, so text too long for the button is cut
                        // off rather than wrapped.
                        Text(
                            text = "Continue",
                            maxLines = 1,
                            fontSize = 14.sp,
                            fontWeight = FontWeight.Bold
                        )
                    }
                    Button(
                        onClick = onViewFieldGuide,
                        modifier = Modifier
                            .fillMaxWidth()
                            .heightIn(min = 48.dp)
                            .testTag("boss_cleared_field_guide_button"),
                        shape = RoundedCornerShape(14.dp),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = ForestGreen,
                            contentColor = SunriseBirch
                        ),
                        contentPadding = PaddingValues(horizontal = 16.dp, vertical = 12.dp)
                    ) {
                        Text(
                            text = "View Field Guide",
                            maxLines = 1,
                            fontSize = 14.sp,
                            fontWeight = FontWeight.Bold
                        )
                    }
                    // The campfire action is outlined, with a 1.5dp ForestGreen border and
                    // ForestGreen text and no filled container, which sets it apart from the two
                    // filled buttons above.
                    OutlinedButton(
                        onClick = onVisitCampfire,
                        modifier = Modifier
                            .fillMaxWidth()
                            .heightIn(min = 48.dp)
                            .testTag("boss_cleared_visit_campfire_button"),
                        shape = RoundedCornerShape(14.dp),
                        colors = ButtonDefaults.outlinedButtonColors(contentColor = ForestGreen),
                        border = BorderStroke(1.5.dp, ForestGreen),
                        contentPadding = PaddingValues(horizontal = 16.dp, vertical = 12.dp)
                    ) {
                        Text(
                            text = "Visit Campfire",
                            maxLines = 1,
                            fontSize = 14.sp,
                            fontWeight = FontWeight.Bold
                        )
                    }
                }
            }
        }
    }
}
