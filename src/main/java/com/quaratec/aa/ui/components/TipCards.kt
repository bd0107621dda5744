/*
 * Turns each mechanic into a dismissible card along one fixed path: the public wrapper finds the
 * intro for its variation with introFor, MechanicTipCard copies the intro's fields into TipCard,
 * and TipCard lays them out. BossZoomTipCard skips the intro lookup and fills TipCard with its own
 * text. The tag string each wrapper passes only feeds TipCard's test tags. onDismiss is called as
 * given, so hiding the card is up to the caller.
 */
package com.quaratec.aa.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.quaratec.aa.model.ArrowVariation
import com.quaratec.aa.model.CellVariation
import com.quaratec.aa.model.MECHANIC_INTROS
import com.quaratec.aa.model.MechanicIntro
import com.quaratec.aa.ui.theme.BirchCard
import com.quaratec.aa.ui.theme.EspressoInk
import com.quaratec.aa.ui.theme.ForestGreen

// The first-time tips shown over the board. Each mechanic's card shows that mechanic's intro
// (title, icon, summary and rules) from MECHANIC_INTROS; its button dismisses the tip for good.

@Composable
fun DrainTipCard(onDismiss: () -> Unit) = MechanicTipCard(introFor(cell = CellVariation.DRAIN), "drain", onDismiss)

/**
 * Arrow-variation wrappers name only arrow and leave cell at NONE, so they match the intro whose
 * cell variation is NONE. Cell wrappers do the opposite.
 */
@Composable
fun SequenceTipCard(onDismiss: () -> Unit) = MechanicTipCard(introFor(arrow = ArrowVariation.SEQUENCE), "sequence", onDismiss)

@Composable
fun KeyLockTipCard(onDismiss: () -> Unit) = MechanicTipCard(introFor(arrow = ArrowVariation.KEY_AND_LOCK), "key_lock", onDismiss)

@Composable
fun ScavengerTipCard(onDismiss: () -> Unit) = MechanicTipCard(introFor(arrow = ArrowVariation.SCAVENGER_HUNT), "scavenger", onDismiss)

@Composable
fun TwinTipCard(onDismiss: () -> Unit) = MechanicTipCard(introFor(arrow = ArrowVariation.TWIN), "twin", onDismiss)

@Composable
fun MirrorTipCard(onDismiss: () -> Unit) = MechanicTipCard(introFor(cell = CellVariation.MIRROR), "mirror", onDismiss)

@Composable
fun PortalTipCard(onDismiss: () -> Unit) = MechanicTipCard(introFor(cell = CellVariation.PORTAL), "portal", onDismiss)

@Composable
fun PrismTipCard(onDismiss: () -> Unit) = MechanicTipCard(introFor(cell = CellVariation.PRISM), "prism", onDismiss)

@Composable
fun FrostTipCard(onDismiss: () -> Unit) = MechanicTipCard(introFor(arrow = ArrowVariation.FROST), "frost", onDismiss)

@Composable
fun FogTipCard(onDismiss: () -> Unit) = MechanicTipCard(introFor(cell = CellVariation.FOG), "fog", onDismiss)

@Composable
fun TwoWayTipCard(onDismiss: () -> Unit) = MechanicTipCard(introFor(arrow = ArrowVariation.TWO_HEADED), "two_way", onDismiss)

@Composable
fun RotatorTipCard(onDismiss: () -> Unit) = MechanicTipCard(introFor(cell = CellVariation.ROTATOR_STUMP), "rotator", onDismiss)

/**
 * This card is not tied to any variation, so it has no intro to look up and uses ForestGreen as
 * its accent.
 */
@Composable
fun BossZoomTipCard(onDismiss: () -> Unit) = TipCard(
    icon = "🔍",
    title = "Boss boards are big",
    summary = "Pinch to zoom and drag to pan",
    description = "Zoom in to tap single arrows, and use Fit in the bottom bar to see the whole board again.",
    accentColor = ForestGreen,
    tag = "boss_zoom",
    onDismiss = onDismiss,
)

/**
 * Matches both variations exactly, with the one not named left at NONE: introFor(cell =
 * CellVariation.PRISM) needs an intro with arrowVariation NONE and cellVariation PRISM. first
 * takes the earliest match in list order and throws NoSuchElementException when nothing matches,
 * so a wrapper whose pair is absent from MECHANIC_INTROS fails as soon as it is composed. The list
 * is scanned again on every composition of a wrapper.
 */
private fun introFor(
    arrow: ArrowVariation = ArrowVariation.NONE,
    cell: CellVariation = CellVariation.NONE,
): MechanicIntro = MECHANIC_INTROS.first { it.arrowVariation == arrow && it.cellVariation == cell }

@Composable
private fun MechanicTipCard(intro: MechanicIntro, tag: String, onDismiss: () -> Unit) = TipCard(
    icon = intro.icon,
    title = intro.title,
    summary = intro.summary,
    description = intro.description,
    accentColor = intro.accentColor,
    tag = tag,
    onDismiss = onDismiss,
)

/**
 * tag is spliced into both test tags, so the tag key_lock yields tip_card_key_lock and
 * tip_card_dismiss_key_lock. Every wrapper in this file passes a different tag.
 */
@Composable
private fun TipCard(
    icon: String,
    title: String,
    summary: String,
    description: String,
    accentColor: Color,
    tag: String,
    onDismiss: () -> Unit,
) {
    // Padding comes before fillMaxWidth, so it acts as a margin outside the card. The border takes
    // the same accent colour as the title.
    Card(
        modifier = Modifier
            .padding(horizontal = 16.dp, vertical = 8.dp)
            .fillMaxWidth()
            .testTag("tip_card_$tag"),
        shape = RoundedCornerShape(18.dp),
        colors = CardDefaults.cardColors(containerColor = BirchCard),
        elevation = CardDefaults.cardElevation(defaultElevation = 6.dp),
        border = BorderStroke(1.5.dp, accentColor),
    ) {
        // The scroll sits inside the card, so when the parent limits the card's height a long
        // description scrolls within it. The padding is applied after the scroll, so it scrolls
        // along with the text.
        Column(
            modifier = Modifier
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(icon, fontSize = 20.sp)
                Column {
                    Text(title, color = accentColor, fontSize = 17.sp, fontWeight = FontWeight.ExtraBold)
                    Text(summary, color = EspressoInk, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                }
            }
            Text(description, color = EspressoInk, fontSize = 13.sp)
            // align(Alignment.End) pushes the button to the right of the column. The click does
            // nothing but call onDismiss.
            TextButton(
                onClick = onDismiss,
                modifier = Modifier
                    .align(Alignment.End)
                    .testTag("tip_card_dismiss_$tag"),
            ) {
                Text("GOT IT", color = ForestGreen, fontWeight = FontWeight.Bold)
            }
        }
    }
}
