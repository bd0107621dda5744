/*
 * Shows one creature's details as a scrollable card inside a top-anchored modal dialog.
 * AnimalDetailScreen forwards to AnimalInfoModal, which places AnimalInfoModalCard inside
 * TopAnchoredModalDialog and hands the same dismiss callback to both. The card reads display data
 * from the boss and from boss.woodlandBoss(), and merges two sources into one gold flag. It then
 * draws, top to bottom, a header with a close button, a portrait over a faded silhouette, the
 * title, an optional gold stamp, an optional fun fact and a replay button. It keeps no state of
 * its own beyond the scroll position; every action leaves through the onReplayBoss and onDismiss
 * callbacks.
 */
package com.quaratec.aa.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.scale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.quaratec.aa.data.BossJournalStats
import com.quaratec.aa.model.BossDefinition
import com.quaratec.aa.model.WoodlandBoss
import com.quaratec.aa.ui.components.BossPortraitVisual
import com.quaratec.aa.ui.components.BossSilhouetteVisual
import com.quaratec.aa.ui.components.ModalCardBorder
import com.quaratec.aa.ui.components.ModalCardElevation
import com.quaratec.aa.ui.components.ModalCardShape
import com.quaratec.aa.ui.components.ModalMaxWidth
import com.quaratec.aa.ui.components.TopAnchoredModalDialog
import com.quaratec.aa.ui.theme.BirchCard
import com.quaratec.aa.ui.theme.CampfireAmber
import com.quaratec.aa.ui.theme.CardBorderGreen
import com.quaratec.aa.ui.theme.EspressoInk
import com.quaratec.aa.ui.theme.ForestGreen
import com.quaratec.aa.ui.theme.ForestMoss
import com.quaratec.aa.ui.theme.SunriseBirch

/**
 * Creature info modal, shown in a top-anchored dialog using the shared
 * modal card shape, border and elevation.
 */
@Composable
fun AnimalInfoModal(
    boss: BossDefinition,
    stats: BossJournalStats? = null,
    hasGoldStamp: Boolean = false,
    onReplayBoss: () -> Unit,
    onDismiss: () -> Unit
) {
    // onDismiss goes both to the dialog's dismiss request and into the card, so a dismiss request
    // from the dialog and a tap on the close button reach the caller through the same callback.
    TopAnchoredModalDialog(
        onDismissRequest = onDismiss
    ) {
        // No modifier is passed here, so the card uses its default Modifier and sizes itself only
        // by the width limits applied inside it.
        AnimalInfoModalCard(
            boss = boss,
            stats = stats,
            hasGoldStamp = hasGoldStamp,
            onReplayBoss = onReplayBoss,
            onDismiss = onDismiss
        )
    }
}

/** Bare modal card shown inside AnimalInfoModal. */
@Composable
fun AnimalInfoModalCard(
    boss: BossDefinition,
    stats: BossJournalStats? = null,
    hasGoldStamp: Boolean = false,
    onReplayBoss: () -> Unit,
    onDismiss: () -> Unit,
    modifier: Modifier = Modifier
) {
    // woodland supplies the number shown in the header and the fun-fact text; it is looked up
    // again on each recomposition, since nothing caches it.
    val woodland = boss.woodlandBoss()
    // Either source can turn the stamp on. When stats is null, the safe call yields null, which is
    // not equal to true, so only the parameter counts. For example, hasGoldStamp = false with
    // stats.hasGoldStamp = true still gives isGold = true.
    val isGold = hasGoldStamp || stats?.hasGoldStamp == true

    // The caller's modifier comes first, then widthIn caps the width before fillMaxWidth applies.
    // The card therefore fills the available width up to ModalMaxWidth and no further.
    Card(
        modifier = modifier
            .widthIn(max = ModalMaxWidth)
            .fillMaxWidth()
            .testTag("animal_info_modal"),
        colors = CardDefaults.cardColors(
            containerColor = SunriseBirch
        ),
        shape = ModalCardShape,
        elevation = CardDefaults.cardElevation(
            defaultElevation = ModalCardElevation
        ),
        border = ModalCardBorder
    ) {
        // verticalScroll is applied before padding, so the 20dp inset sits inside the scrolling
        // content and scrolls with it. Content taller than the dialog scrolls instead of being
        // clipped.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(20.dp)
                .testTag("animal_detail_screen"),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // Tiny header: chapter + rank, with small close button
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The total "26" is a fixed literal; only the chapter name and woodland.id vary.
                // For example, a boss with id 3 shows "#3 of 26" after its chapter name.
                Text(
                    "${boss.chapter.displayName} • #${woodland.id} of 26",
                    color = ForestMoss,
                    fontSize = 12.5.sp,
                    fontWeight = FontWeight.SemiBold
                )
                // The explicit 48dp size keeps the touch target at 48dp. The icon content comes
                // from ComposableSingletonsFieldGuideMapScreenParts.closeIcon rather than being
                // built here.
                IconButton(
                    onClick = onDismiss,
                    modifier = Modifier
                        .size(48.dp)
                        .testTag("animal_detail_close_button"),
                    content = ComposableSingletonsFieldGuideMapScreenParts.closeIcon
                )
            }

            // Large portrait hero with giant portrait/watermark
            Box(
                modifier = Modifier
                    .heightIn(max = 210.dp)
                    .fillMaxWidth(0.7f)
                    .aspectRatio(0.75f),
                contentAlignment = Alignment.Center
            ) {
                // Faded watermark silhouette behind portrait
                BossSilhouetteVisual(
                    boss = boss,
                    fillColor = ForestGreen.copy(alpha = 0.08f),
                    strokeColor = ForestGreen.copy(alpha = 0.14f),
                    strokeWidthDp = 1.5f,
                    modifier = Modifier
                        .fillMaxSize()
                        .scale(1.12f)
                        .testTag("animal_detail_watermark")
                )
                // The portrait is drawn after the silhouette, so it sits on top, and the
                // silhouette's 1.12 scale lets it show around the portrait's edges. The
                // surrounding box aims for 70% of the width at a 0.75 width-to-height ratio,
                // capped at 210dp tall. For a 300dp content width the box would be 210 wide and
                // 280 tall, which exceeds the cap, so the ratio settles at 210 tall and 157.5
                // wide.
                BossPortraitVisual(
                    boss = boss,
                    modifier = Modifier
                        .fillMaxSize()
                        .testTag("animal_detail_portrait")
                )
            }

            // Single-line compact bold name · Lv row
            Text(
                "${boss.name} — Level ${boss.level}",
                color = ForestGreen,
                fontSize = 20.sp,
                fontWeight = FontWeight.ExtraBold,
                textAlign = TextAlign.Center,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
                modifier = Modifier
                    .fillMaxWidth()
                    .testTag("animal_detail_title")
            )

            // Gold stamp below the title when earned
            if (isGold) {
                // The stamp is only composed when isGold is true, so no space is reserved for it
                // otherwise. It spans 88% of the column width.
                Surface(
                    modifier = Modifier
                        .fillMaxWidth(0.88f)
                        .testTag("animal_detail_gold_stamp"),
                    color = SunriseBirch,
                    shape = RoundedCornerShape(12.dp),
                    border = BorderStroke(1.5.dp, CampfireAmber),
                    shadowElevation = 2.dp
                ) {
                    Row(
                        modifier = Modifier.padding(horizontal = 12.dp, vertical = 6.dp),
                        horizontalArrangement = Arrangement.spacedBy(6.dp, Alignment.CenterHorizontally),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // The stamp icon comes from ComposableSingletonsFieldGuideGridScreenParts
                        // and sits beside the label, with the pair centred in the row.
                        ComposableSingletonsFieldGuideGridScreenParts.goldStampIcon()
                        Text("Gold Stamp", color = CampfireAmber, fontSize = 13.sp, fontWeight = FontWeight.ExtraBold)
                    }
                }
            }

            // "DID YOU KNOW?" fun fact card
            if (woodland.didYouKnow.isNotBlank()) {
                // Because the check uses isNotBlank, text made only of whitespace skips the whole
                // card rather than showing an empty box.
                Surface(
                    modifier = Modifier
                        .fillMaxWidth()
                        .testTag("animal_detail_fun_fact_card"),
                    color = BirchCard,
                    shape = RoundedCornerShape(14.dp),
                    border = BorderStroke(1.dp, CardBorderGreen)
                ) {
                    Row(
                        modifier = Modifier.padding(14.dp),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.Top
                    ) {
                        // The icon has a null contentDescription, so accessibility services treat
                        // it as decoration. The top padding inside its 16dp box moves the glyph
                        // down to line up with the first line of text.
                        Icon(
                            Icons.Default.AutoAwesome,
                            contentDescription = null,
                            tint = CampfireAmber,
                            modifier = Modifier
                                .size(16.dp)
                                .padding(top = 2.dp)
                        )
                        // Start alignment keeps the label and the fact left-aligned, even though
                        // the outer column centres its children.
                        Column(
                            verticalArrangement = Arrangement.Top,
                            horizontalAlignment = Alignment.Start
                        ) {
                            Text(
                                "DID YOU KNOW?",
                                color = CampfireAmber,
                                fontSize = 11.sp,
                                fontWeight = FontWeight.ExtraBold,
                                letterSpacing = 1.sp
                            )
                            // The fixed 16sp line height keeps multi-line facts evenly spaced at
                            // the 12.5sp font size.
                            Text(
                                woodland.didYouKnow,
                                color = EspressoInk,
                                fontSize = 12.5.sp,
                                lineHeight = 16.sp
                            )
                        }
                    }
                }
            }

            // Replay button at the bottom
            Button(
                onClick = onReplayBoss,
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 48.dp)
                    .testTag("animal_detail_replay_button"),
                colors = ButtonDefaults.buttonColors(
                    containerColor = ForestMoss,
                    contentColor = SunriseBirch
                ),
                shape = RoundedCornerShape(14.dp),
                contentPadding = PaddingValues(horizontal = 20.dp, vertical = 12.dp),
                content = ComposableSingletonsFieldGuideMapScreenParts.replayBossButtonContent
            )
        }
    }
}

// Compatibility wrapper that shows the info modal; navigation parameters are unused
@Composable
fun AnimalDetailScreen(
    boss: BossDefinition,
    stats: BossJournalStats? = null,
    hasGoldStamp: Boolean = false,
    hasPrev: Boolean = false,
    hasNext: Boolean = false,
    onPrev: () -> Unit = {},
    onNext: () -> Unit = {},
    onReplayBoss: () -> Unit,
    onBack: () -> Unit,
    modifier: Modifier = Modifier
) {
    // onBack becomes onDismiss, so dismissing the dialog and tapping close both call onBack. Only
    // boss, stats, hasGoldStamp and the two callbacks are passed on; modifier is not forwarded
    // either.
    AnimalInfoModal(
        boss = boss,
        stats = stats,
        hasGoldStamp = hasGoldStamp,
        onReplayBoss = onReplayBoss,
        onDismiss = onBack
    )
}
