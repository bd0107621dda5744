/*
 * Renders a dialog card announcing the Europe season, with a header badge and close button, a
 * title and intro text, three feature cards and two full-width action buttons. The composable
 * keeps no state of its own. Every user choice goes out through the three callbacks, and the
 * caller decides whether the modal stays on screen. The close button and the dialog's dismiss
 * request both go to onDismiss. The two action buttons call only onExploreEurope or
 * onViewFieldGuide, so they do not close the modal by themselves. Test tags on the card, title and
 * buttons give UI tests stable handles.
 */
package com.quaratec.aa.ui.components

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.quaratec.aa.ui.theme.BirchCard
import com.quaratec.aa.ui.theme.CardBorderGreen
import com.quaratec.aa.ui.theme.CardNumberBgGreen
import com.quaratec.aa.ui.theme.CardNumberBorderGreen
import com.quaratec.aa.ui.theme.EspressoInk
import com.quaratec.aa.ui.theme.EspressoInkMuted
import com.quaratec.aa.ui.theme.ForestGreen
import com.quaratec.aa.ui.theme.ForestMoss
import com.quaratec.aa.ui.theme.PineBoardWood
import com.quaratec.aa.ui.theme.SunriseBirch

/**
 * Season 2 intro modal introducing Europe.
 *
 * - displays the feature handoff from North America to Europe
 *   (250 European mazes, 25 European Boss Guardians, Alpine Lake Base
 *   Camp, Field Guide vector cartography).
 * - provides a close action, a primary "explore Europe" action and a
 *   non-primary "view Field Guide" action.
 * - does not compute progression; the caller decides when the modal is shown.
 */
@Composable
fun Season2EuropeIntroModal(
    onExploreEurope: () -> Unit,
    onViewFieldGuide: () -> Unit,
    onDismiss: () -> Unit,
    modifier: Modifier = Modifier,
) {
    BackHandler(enabled = false) { onDismiss() }
    // The dialog gets the same onDismiss as the close button, with back press and outside taps
    // enabled. The caller therefore sees every way of leaving the modal as one event. It must hide
    // the modal in response, because nothing here removes it.
    TopAnchoredModalDialog(
        onDismissRequest = onDismiss,
        dismissOnBackPress = true,
        dismissOnClickOutside = true,
    ) {
        // The caller's modifier is applied to the card, not to the dialog. widthIn runs before
        // fillMaxWidth, so the card fills the available width only up to 480dp. On a 600dp-wide
        // window it stays 480dp wide, and on a 360dp window it spans the full 360dp.
        Card(
            modifier = modifier
                .widthIn(max = 480.dp)
                .fillMaxWidth()
                .testTag("season_2_europe_modal"),
            shape = RoundedCornerShape(24.dp),
            colors = CardDefaults.cardColors(containerColor = SunriseBirch),
            elevation = CardDefaults.cardElevation(defaultElevation = 8.dp),
            border = BorderStroke(2.dp, PineBoardWood),
        ) {
            // verticalScroll keeps the buttons reachable on short screens. padding comes after it
            // in the chain, so the 20dp inset scrolls with the content instead of clipping it.
            // spacedBy adds 14dp between every direct child, including the Spacer further down.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .verticalScroll(rememberScrollState())
                    .padding(20.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(14.dp),
            ) {
                // The badge and the close button share one Box. The badge is aligned to the centre
                // of the full width and the button to the end, so the close button does not push
                // the badge off centre.
                Box(modifier = Modifier.fillMaxWidth()) {
                    Surface(
                        modifier = Modifier.align(Alignment.Center),
                        shape = RoundedCornerShape(16.dp),
                        color = CardNumberBgGreen,
                        border = BorderStroke(1.dp, CardNumberBorderGreen),
                    ) {
                        Box(
                            modifier = Modifier.padding(horizontal = 24.dp, vertical = 12.dp),
                            contentAlignment = Alignment.Center,
                        ) {
                            Text(
                                text = "\uD83C\uDF0D Season 2: Europe",
                                color = ForestGreen,
                                fontSize = 18.sp,
                                fontWeight = FontWeight.ExtraBold,
                            )
                        }
                    }
                    // The 36dp size keeps the button compact in the header row. Its click calls
                    // onDismiss directly, the same path as an outside tap.
                    IconButton(
                        onClick = onDismiss,
                        modifier = Modifier
                            .align(Alignment.CenterEnd)
                            .size(36.dp)
                            .testTag("season_2_modal_close_button"),
                    ) {
                        // A text glyph stands in for an icon, so it takes its colour and size from
                        // these Text parameters rather than from the IconButton content colour.
                        Text(
                            text = "×",
                            color = EspressoInkMuted,
                            fontSize = 20.sp,
                            fontWeight = FontWeight.Bold,
                        )
                    }
                }

                Text(
                    text = "Welcome to Season 2: Europe",
                    modifier = Modifier.testTag("season_2_modal_title"),
                    color = ForestGreen,
                    fontSize = 22.sp,
                    fontWeight = FontWeight.ExtraBold,
                    textAlign = TextAlign.Center,
                    lineHeight = 28.sp,
                )
                Text(
                    text = "You've conquered the North American tour! Your journey now " +
                        "continues across the breathtaking peaks, ancient forests, and " +
                        "alpine lakes of Europe.",
                    color = EspressoInk,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Medium,
                    textAlign = TextAlign.Center,
                    lineHeight = 20.sp,
                )

                // Alignment.Start overrides the parent column's centring, so the feature cards
                // line up at the left edge. The cards have their own 10dp spacing, tighter than
                // the outer 14dp.
                Column(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalAlignment = Alignment.Start,
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    // The badge text "250" is three characters long, so Season2FeatureCard draws
                    // it at 11sp rather than 13sp.
                    Season2FeatureCard(
                        number = "250",
                        title = "250 European Mazes",
                        description = "Continue the journey on Levels 251–500 across " +
                            "authentic trails from the Scottish Highlands to the Mediterranean.",
                    )
                    // "25" is two characters long, so it gets the larger 13sp badge text.
                    Season2FeatureCard(
                        number = "25",
                        title = "25 European Boss Guardians",
                        description = "Track and capture the Alpine Ibex, Chamois, " +
                            "Carpathian Brown Bear, and Golden Eagle at real mountain summits.",
                    )
                    // "MAP" is not a number but also has three characters, so it renders at 11sp
                    // like "250".
                    Season2FeatureCard(
                        number = "MAP",
                        title = "Alpine Lake Base Camp & Field Guide",
                        description = "Relax beside a Zurich-inspired mountain lake and " +
                            "explore full vector cartography of European countries on the Field Guide map.",
                    )
                }

                // This 4dp is added on top of the outer spacedBy. The gap between the feature
                // cards and the primary button becomes 14 + 4 + 14 = 32dp, instead of the usual
                // 14dp.
                Spacer(modifier = Modifier.height(4.dp))

                // This is the primary action. heightIn(min = 48.dp) lets the button grow if its
                // label wraps, but never below 48dp. The inner Text calls set no colour, so they
                // inherit SunriseBirch from contentColor.
                Button(
                    onClick = onExploreEurope,
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = 48.dp)
                        .testTag("season_2_explore_button"),
                    shape = RoundedCornerShape(14.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = ForestMoss,
                        contentColor = SunriseBirch,
                    ),
                    contentPadding = PaddingValues(horizontal = 16.dp, vertical = 12.dp),
                ) {
                    // The label and the arrow sit 6dp apart and are centred vertically, because
                    // the arrow uses a larger font size than the label.
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                    ) {
                        Text(
                            text = "Start Maze 251: Scottish Highlands Trail",
                            fontSize = 14.sp,
                            fontWeight = FontWeight.Bold,
                        )
                        Text(
                            text = "→",
                            fontSize = 16.sp,
                            fontWeight = FontWeight.Bold,
                        )
                    }
                }

                // This is the secondary action, styled as an outline so it reads as less prominent
                // than the button above. Its label and arrow set no colour, so they take
                // ForestGreen from contentColor, matching the 1.5dp border.
                OutlinedButton(
                    onClick = onViewFieldGuide,
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = 48.dp)
                        .testTag("season_2_view_field_guide_button"),
                    shape = RoundedCornerShape(14.dp),
                    colors = ButtonDefaults.outlinedButtonColors(contentColor = ForestGreen),
                    border = BorderStroke(1.5.dp, ForestGreen),
                    contentPadding = PaddingValues(horizontal = 16.dp, vertical = 12.dp),
                ) {
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                    ) {
                        Text(
                            text = "View Field Guide Map",
                            fontSize = 14.sp,
                            fontWeight = FontWeight.Bold,
                        )
                        Text(
                            text = "→",
                            fontSize = 16.sp,
                            fontWeight = FontWeight.Bold,
                        )
                    }
                }
            }
        }
    }
}

/**
 * Draws one feature row: a 36dp circular badge holding a short label, then a bold title above a
 * muted description. The badge font shrinks from 13sp to 11sp once the label is longer than two
 * characters. This keeps three-character labels such as "250" or "MAP" inside the circle. The text
 * column takes all remaining width, so long descriptions wrap beside the badge.
 */
@Composable
private fun Season2FeatureCard(
    number: String,
    title: String,
    description: String,
) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(14.dp),
        colors = CardDefaults.cardColors(containerColor = BirchCard),
        border = BorderStroke(1.dp, CardBorderGreen),
    ) {
        // Alignment.Top keeps the badge level with the title when the description wraps to several
        // lines, rather than centring it against the whole block.
        Row(
            modifier = Modifier.padding(12.dp),
            verticalAlignment = Alignment.Top,
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // The fixed 36dp size does not grow with the text. Only the font-size rule below keeps
            // longer labels from overflowing the circle.
            Surface(
                modifier = Modifier.size(36.dp),
                shape = CircleShape,
                color = CardNumberBgGreen,
                border = BorderStroke(1.dp, CardNumberBorderGreen),
            ) {
                Box(contentAlignment = Alignment.Center) {
                    // Only the length of the label decides the size. A one-character label gets
                    // 13sp, and any label longer than three characters still gets 11sp with no
                    // further shrinking.
                    Text(
                        text = number,
                        color = ForestGreen,
                        fontSize = if (number.length > 2) 11.sp else 13.sp,
                        fontWeight = FontWeight.ExtraBold,
                    )
                }
            }
            // weight(1f) gives this column whatever width is left after the 36dp badge and the
            // 12dp gap. The title and description wrap inside that space instead of pushing the
            // row wider than the card.
            Column(
                modifier = Modifier.weight(1f),
                horizontalAlignment = Alignment.Start,
            ) {
                Text(
                    text = title,
                    color = ForestGreen,
                    fontSize = 14.5.sp,
                    fontWeight = FontWeight.Bold,
                )
                // Inside this column there is no spacedBy, so this 2dp Spacer alone sets the gap
                // between title and description.
                Spacer(modifier = Modifier.height(2.dp))
                // The 17sp lineHeight against a 12.5sp font keeps the wrapped lines of the
                // description readable.
                Text(
                    text = description,
                    color = EspressoInkMuted,
                    fontSize = 12.5.sp,
                    lineHeight = 17.sp,
                )
            }
        }
    }
}
