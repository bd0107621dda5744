/*
 * Renders a field guide screen with a header and discovered counter, a milestone progress line, a
 * ribbon once 26 are spotted, and a three-column grid of boss cards grouped by chapter. The screen
 * owns the transient tooltip and shake state. Card callbacks write to that state, and each
 * FieldGuideSlotCard replays its own shake animation whenever the counter it receives changes.
 * Each card's state is derived from the discovered set, the highest unlocked level and the
 * full-game flag. Navigation and unlock prompts leave only through the callback parameters, so
 * nothing here persists.
 */
package com.quaratec.aa.ui.screens

import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.quaratec.aa.data.BossCatalogRepository
import com.quaratec.aa.data.CosmeticPalette
import com.quaratec.aa.model.BossDefinition
import com.quaratec.aa.ui.soundtrack.isSystemReduceMotionEnabled
import com.quaratec.aa.ui.theme.BirchCard
import com.quaratec.aa.ui.theme.CampfireAmber
import com.quaratec.aa.ui.theme.CardBorderGreen
import com.quaratec.aa.ui.theme.EspressoInk
import com.quaratec.aa.ui.theme.EspressoInkMuted
import com.quaratec.aa.ui.theme.ForestGreen
import com.quaratec.aa.ui.theme.ForestMoss
import com.quaratec.aa.ui.theme.PineBoardWood
import com.quaratec.aa.ui.theme.SunriseBirch
import kotlinx.coroutines.delay
import kotlin.math.roundToInt

/**
 * Shows the stateless field guide screen, which takes its progress data as plain sets and maps.
 * Levels present in discoveredBosses (or the debug set) count as spotted. goldStamps only adds a
 * badge to cards that are already discovered. levelLives is accepted but not read in this body.
 * gridState is hoisted so a caller can keep the scroll position across navigation.
 */
@Composable
fun FieldGuideGridScreen(
    discoveredBosses: Set<Int>,
    goldStamps: Set<Int> = emptySet(),
    highestUnlockedLevel: Int = 1,
    levelLives: Map<Int, Int> = emptyMap(),
    fullGameUnlocked: Boolean = false,
    debugShowAll: Boolean = false,
    gridState: LazyGridState = rememberLazyGridState(),
    onOpenDetail: (Int) -> Unit,
    onOpenBossLevel: (Int) -> Unit = {},
    onOpenFreeUnlockModal: () -> Unit = {},
    onBack: () -> Unit,
    modifier: Modifier = Modifier
) {
    val context = LocalContext.current
    // This is remembered per context, so the reduce-motion setting is read once and is not
    // re-checked on each recomposition. A change made while the screen stays composed with the
    // same context is not picked up.
    val reduceMotion = remember(context) { isSystemReduceMotionEnabled(context) }

    // Briefly-shown tooltip when a locked slot is tapped.
    var lockedTooltipLevel by remember { mutableStateOf<Int?>(null) }
    // A counter, not a boolean, keys the dismiss effect. Tapping the same locked card twice still
    // changes the key, which restarts the effect and cancels the earlier delay, so the 1.5 s timer
    // starts over from the latest tap.
    var lockedTooltipTrigger by remember { mutableIntStateOf(0) }
    // Shaking card target
    var shakeTargetLevel by remember { mutableStateOf<Int?>(null) }
        // One counter is shared by the whole grid. Only the card whose level equals
        // shakeTargetLevel receives its value, and every other card receives 0.
        var shakeTrigger by remember { mutableIntStateOf(0) }

    // Auto-dismiss tooltip after 1.5 s
    LaunchedEffect(lockedTooltipTrigger) {
        // On first composition the key is 0 and no level is set, so no timer runs until a locked
        // card is tapped.
        if (lockedTooltipLevel != null) {
            delay(1500)
            lockedTooltipLevel = null
        }
    }

    // Route the system back gesture to onBack.
    BackHandler { onBack() }

    // The debug range yields the 26 levels 10, 20, …, 260 ((260 − 10) / 10 + 1 = 26), which
    // replace the real discovered set everywhere below.
    val effectiveDiscovered = if (debugShowAll) (10..260 step 10).toSet() else discoveredBosses

    // Only levels the catalog accepts as bosses count toward the header and milestone, so stray
    // non-boss levels in the discovered set do not raise the count.
    val baseSpottedCount = effectiveDiscovered.count { BossCatalogRepository.isBoss(it) }
    // The chapter list and the boss-by-chapter map are loaded once per context rather than on
    // every recomposition.
    val chapters = remember(context) { BossCatalogRepository.chapters(context) }
    val bossesByChapter = remember(context) { BossCatalogRepository.bossesByChapter(context) }

    // This is recomputed only when the spotted count changes. A null result selects the "all
    // spotted" text further down.
    val milestone = remember(baseSpottedCount) { CosmeticPalette.nextMilestone(baseSpottedCount) }
    // The total of 26 is fixed in the text and does not come from the catalog size.
    val counterText = "$baseSpottedCount / 26 Discovered"

    Box(
        modifier = modifier
            .fillMaxSize()
            .background(SunriseBirch)
            .statusBarsPadding()
            .navigationBarsPadding()
            .testTag("field_guide_screen"),
        contentAlignment = Alignment.TopStart,
    ) {
        // The content is capped at 680 dp and centered, so on wide screens the grid keeps three
        // columns of bounded width instead of stretching.
        Column(
            modifier = Modifier
                .widthIn(max = 680.dp)
                .fillMaxSize()
                .align(Alignment.TopCenter),
        ) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 12.dp, vertical = 10.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                IconButton(
                    onClick = onBack,
                    modifier = Modifier.testTag("field_guide_back_button"),
                ) {
                    Icon(
                        imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                        contentDescription = "Back",
                    )
                }
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        text = "Field Guide",
                        color = ForestGreen,
                        fontSize = 22.sp,
                        fontWeight = FontWeight.ExtraBold,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        modifier = Modifier.testTag("field_guide_title"),
                    )
                    Text(
                        text = counterText,
                        color = EspressoInkMuted,
                        fontSize = 13.sp,
                        fontWeight = FontWeight.SemiBold,
                        modifier = Modifier.testTag("field_guide_counter"),
                    )
                }
            } // end back + header row

            // Milestone progress line
            Surface(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp, vertical = 2.dp)
                    .testTag("field_guide_milestone_line"),
                shape = RoundedCornerShape(12.dp),
                color = BirchCard,
                border = BorderStroke(1.dp, CardBorderGreen),
            ) {
                Row(
                    modifier = Modifier.padding(horizontal = 12.dp, vertical = 6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    Icon(
                        imageVector = Icons.Default.AutoAwesome,
                        contentDescription = null,
                        modifier = Modifier.size(16.dp),
                        tint = CampfireAmber,
                    )
                    val milestoneText = if (milestone != null) {
                        // For example, a milestone that requires 10 with 7 spotted shows "3 more
                        // to unlock" followed by its display name.
                        val remaining = milestone.requiredSpottedCount - baseSpottedCount
                        "$remaining more to unlock ${milestone.displayName}"
                    } else {
                        "All 26 spotted — Trail Master unlocked!"
                    }
                    Text(
                        text = milestoneText,
                        color = ForestGreen,
                        fontSize = 12.5.sp,
                        fontWeight = FontWeight.SemiBold,
                    )
                }
            }

            // Trail Master ribbon shown when all 26 are spotted.
            if (baseSpottedCount >= 26) {
                // The ribbon depends only on the count reaching 26, not on whether nextMilestone
                // returned null, so the two can disagree only if the palette's thresholds differ
                // from 26.
                Surface(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 16.dp, vertical = 4.dp)
                        .testTag("field_guide_master_ribbon"),
                    shape = RoundedCornerShape(14.dp),
                    color = CampfireAmber.copy(alpha = 0.16f),
                    border = BorderStroke(
                        width = 1.25.dp,
                        color = CampfireAmber.copy(alpha = 0.70f),
                    ),
                ) {
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 12.dp, vertical = 7.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        Icon(
                            imageVector = Icons.Default.AutoAwesome,
                            contentDescription = null,
                            tint = CampfireAmber,
                            modifier = Modifier.size(17.dp),
                        )
                        Column(verticalArrangement = Arrangement.spacedBy(1.dp)) {
                            Text(
                                text = "Trail Master",
                                color = EspressoInk,
                                fontSize = 13.sp,
                                fontWeight = FontWeight.ExtraBold,
                            )
                            Text(
                                text = "You've spotted every backpack on the trail.",
                                color = EspressoInkMuted,
                                fontSize = 11.sp,
                                lineHeight = 14.sp,
                            )
                        }
                    }
                }
            }

            // 3-column grid grouped by chapter
            LazyVerticalGrid(
                columns = GridCells.Fixed(3),
                state = gridState,
                modifier = Modifier
                    .fillMaxSize()
                    .testTag("field_guide_grid"),
                contentPadding = PaddingValues(start = 16.dp, end = 16.dp, top = 8.dp, bottom = 76.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // Each chapter emits one full-width header item followed by its boss cards. Header
                // keys are strings and card keys are level integers, so the two never collide.
                // Lazy grid keys must be unique across the whole grid, which means a level listed
                // in two chapters would break the grid.
                chapters.forEach { chapterInfo ->
                    val chapterLevels = bossesByChapter[chapterInfo.chapter].orEmpty()
                    // The per-chapter count checks membership only, without the isBoss filter used
                    // for the header total.
                    val chapterDiscovered = chapterLevels.count { it.level in effectiveDiscovered }

                    item(
                        key = "header_${chapterInfo.chapter.name}",
                        span = { GridItemSpan(3) },
                    ) {
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(top = 8.dp, bottom = 2.dp),
                            horizontalArrangement = Arrangement.SpaceBetween,
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Text(
                                text = chapterInfo.name,
                                color = ForestGreen,
                                fontSize = 16.sp,
                                fontWeight = FontWeight.Bold,
                                modifier = Modifier.testTag("field_guide_chapter_${chapterInfo.chapter.name.lowercase()}"),
                            )
                            Text(
                                text = "$chapterDiscovered / ${chapterLevels.size}",
                                color = ForestMoss,
                                fontSize = 12.sp,
                                fontWeight = FontWeight.SemiBold,
                            )
                        }
                    }
                    // Card flags are checked in this order: discovered, skipped, gated, locked.
                    // Both skipped and gated require the level to be undiscovered, so a discovered
                    // card is never either one.
                    items(chapterLevels, key = { it.level }) { boss ->
                        val isDiscovered = boss.level in effectiveDiscovered
                        // A card counts as skipped only when it is undiscovered and below the
                        // highest unlocked level.
                        val isSkipped = !isDiscovered && boss.level < highestUnlockedLevel
                        // Gating starts above level 40, so level 40 is never gated. A card can be
                        // both skipped and gated, for example level 50 with the highest unlocked
                        // at 60 and no full game. In that case the skipped branch wins inside the
                        // card.
                        val isPast40Gated = !isDiscovered && boss.level > 40 && !fullGameUnlocked
                        // Non-target cards receive 0. When the target moves to another card, the
                        // previous card's key drops to 0 and its effect snaps it back to centre.
                        val isShakingThis = shakeTargetLevel == boss.level
                        FieldGuideSlotCard(
                            boss = boss,
                            isDiscovered = isDiscovered,
                            hasGoldStamp = boss.level in goldStamps,
                            isSkipped = isSkipped,
                            isPast40Gated = isPast40Gated,
                            shakeTrigger = if (isShakingThis) shakeTrigger else 0,
                            reduceMotion = reduceMotion,
                            onOpenBoss = { onOpenBossLevel(boss.level) },
                            onUnlockPrompt = {
                                if (!reduceMotion) {
                                    // The target is set before the counter is bumped, so the card
                                    // that receives the new value is the one that was tapped.
                                    shakeTargetLevel = boss.level
                                    // The prompt shakes the card only when motion is allowed, but
                                    // the modal opens either way.
                                    shakeTrigger++
                                }
                                onOpenFreeUnlockModal()
                            },
                            onClick = {
                                if (isDiscovered) {
                                    // Only discovered cards reach the detail screen. Skipped and
                                    // gated cards never call this lambda because the card routes
                                    // their taps to onOpenBoss or onUnlockPrompt instead.
                                    onOpenDetail(boss.level)
                                } else {
                                    // Not yet spotted: shake the card and show the tooltip.
                                    lockedTooltipLevel = boss.level
                                    // Bumping the trigger restarts the dismiss timer. The shake
                                    // lines that follow do not check reduceMotion here because the
                                    // card itself skips the animation when motion is reduced.
                                    lockedTooltipTrigger++
                                    shakeTargetLevel = boss.level
                                    shakeTrigger++
                                }
                            },
                        )
                    }
                }
            }
        } // end Column

        // Briefly-shown locked-slot tooltip, floating above the bottom edge.
        AnimatedVisibility(
            visible = lockedTooltipLevel != null,
            enter = fadeIn(tween(150)),
            exit = fadeOut(tween(180)),
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .padding(horizontal = 20.dp, vertical = 18.dp),
        ) {
            // When the level is cleared, AnimatedVisibility keeps this content composed for the
            // 180 ms fade-out with a null level, so the fallback supplies a number during that
            // time.
            val tipLevel = lockedTooltipLevel ?: 10
            Surface(
                shape = RoundedCornerShape(20.dp),
                color = ForestGreen,
                tonalElevation = 0.dp,
                shadowElevation = 6.dp,
                modifier = Modifier
                    .semantics(mergeDescendants = true) {}
                    .testTag("field_guide_locked_tooltip"),
            ) {
                Row(
                    modifier = Modifier
                        .padding(horizontal = 16.dp, vertical = 10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    Icon(
                        imageVector = Icons.Default.Lock,
                        contentDescription = null,
                        tint = SunriseBirch,
                        modifier = Modifier.size(16.dp),
                    )
                    Text(
                        text = "Reach Level $tipLevel to discover",
                        color = SunriseBirch,
                        fontSize = 13.sp,
                        fontWeight = FontWeight.SemiBold,
                    )
                }
            }
        }
    }
}

// ---------------------------------------------------------------------------
// Grid card
// ---------------------------------------------------------------------------

@Composable
private fun FieldGuideSlotCard(
    boss: BossDefinition,
    isDiscovered: Boolean,
    hasGoldStamp: Boolean = false,
    isSkipped: Boolean = false,
    isPast40Gated: Boolean = false,
    shakeTrigger: Int,
    reduceMotion: Boolean,
    onOpenBoss: () -> Unit = {},
    onUnlockPrompt: () -> Unit = {},
    onClick: () -> Unit,
) {
    // Each card keeps its own horizontal offset in dp, remembered per grid item, and it starts at
    // rest at 0.
    val shakeOffsetX = remember { Animatable(0f) }

    // The effect is keyed on the trigger, so a new value cancels any shake still running and
    // starts a fresh one.
    LaunchedEffect(shakeTrigger) {
        if (shakeTrigger > 0 && !reduceMotion) {
            // Snapping to 0 first makes a repeated tap start from centre rather than from wherever
            // the cancelled shake stopped.
            shakeOffsetX.snapTo(0f)
            // The shake has five 50 ms steps, about 250 ms in total. It swings left and right with
            // a smaller last swing and then settles at 0.
            listOf(-4f, 4f, -4f, 3f, 0f).forEach { target ->
                shakeOffsetX.animateTo(target, tween(50))
            }
        } else {
            // A trigger of 0, which covers every non-target card, or a reduce-motion setting holds
            // the card at rest.
            shakeOffsetX.snapTo(0f)
        }
    }

    val woodland = boss.woodlandBoss()

    // This follows the same precedence as the click routing and the labels below, so a card that
    // is both skipped and gated is announced as skipped.
    val accessibilityLabel = when {
        isDiscovered -> "${woodland.name}, spotted"
        isSkipped -> "Level ${boss.level} skipped, return to spot"
        isPast40Gated -> "Level ${boss.level}, unlock the full game"
        else -> "Locked, reach level ${boss.level}"
    }

    Card(
        modifier = Modifier
            .fillMaxWidth()
            .offset { IntOffset((shakeOffsetX.value * density).roundToInt(), 0) }
            .heightIn(min = 48.dp)
            .semantics { contentDescription = accessibilityLabel }
            .clickable(
                role = Role.Button,
                onClick = when {
                    isSkipped -> onOpenBoss
                    isPast40Gated -> onUnlockPrompt
                    else -> onClick
                },
            )
            .testTag("field_guide_card_${boss.level}"),
        shape = RoundedCornerShape(14.dp),
        colors = if (isDiscovered) {
            CardDefaults.cardColors(containerColor = BirchCard)
        } else {
            // Undiscovered cards use a half-transparent wood fill with no elevation, which
            // visually sets them apart from the raised birch cards of spotted bosses.
            CardDefaults.cardColors(containerColor = PineBoardWood.copy(alpha = 0.52f))
        },
        elevation = if (isDiscovered) CardDefaults.cardElevation(defaultElevation = 3.dp)
        else CardDefaults.cardElevation(defaultElevation = 0.dp),
        border = BorderStroke(
            width = 1.25.dp,
            color = if (isDiscovered) {
                CardBorderGreen
            } else {
                EspressoInkMuted.copy(alpha = 0.30f)
            },
        ),
    ) {
        Column(
            modifier = Modifier.fillMaxWidth().padding(8.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            // The fixed 0.85 aspect ratio gives every tile the same image area, so the grid rows
            // line up whatever the drawable's own size.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .aspectRatio(0.85f),
                contentAlignment = Alignment.Center,
            ) {
                if (isDiscovered) {
                    Image(
                        painter = painterResource(woodland.midDrawable),
                        contentDescription = woodland.name,
                        contentScale = ContentScale.Fit,
                        modifier = Modifier.fillMaxSize(),
                    )
                    // The stamp is drawn only on discovered cards, so a gold-stamp level that is
                    // not in the discovered set shows no badge.
                    if (hasGoldStamp) {
                        // Gold stamp badge in the top-end corner
                        Surface(
                            modifier = Modifier
                                .align(Alignment.TopEnd)
                                .padding(2.dp)
                                .testTag("field_guide_tile_gold_stamp_${boss.level}"),
                            shape = RoundedCornerShape(6.dp),
                            color = SunriseBirch,
                            border = BorderStroke(1.dp, CampfireAmber),
                            shadowElevation = 2.dp,
                        ) {
                            Text(
                                text = "✦",
                                color = CampfireAmber,
                                fontSize = 9.sp,
                                fontWeight = FontWeight.Black,
                                modifier = Modifier.padding(horizontal = 3.dp, vertical = 1.dp),
                            )
                        }
                    }
                } else {
                    // Silhouette — tinted dark espresso at ~35% opacity
                    Image(
                        painter = painterResource(woodland.midDrawable),
                        contentDescription = "Not yet spotted",
                        contentScale = ContentScale.Fit,
                        colorFilter = ColorFilter.tint(EspressoInk.copy(alpha = 0.35f)),
                        modifier = Modifier.fillMaxSize(),
                    )
                }
            }

            // The precedence matches the accessibility label. For example, an undiscovered,
            // unskipped, ungated level 30 reads "Lv. 30".
            val nameText: String = when {
                isDiscovered -> woodland.name
                isSkipped   -> "Skipped"
                isPast40Gated -> "Unlock Full"
                else        -> "Lv. ${boss.level}"
            }

            Text(
                text = nameText,
                color = if (isDiscovered) ForestGreen else EspressoInkMuted,
                fontSize = 12.sp,
                fontWeight = if (isDiscovered) FontWeight.Bold else FontWeight.SemiBold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                textAlign = TextAlign.Center,
                lineHeight = 14.sp,
                modifier = Modifier.fillMaxWidth().testTag("field_guide_card_label_${boss.level}"),
            )

            // Discovered and gated cards show a single line. Only skipped cards get the moss
            // colour, which sets them apart from plain locked ones.
            val secondLine = when {
                isDiscovered -> null
                isSkipped -> "Return to spot"
                isPast40Gated -> null
                else -> "Not yet spotted"
            }
            if (secondLine != null) {
                Text(
                    text = secondLine,
                    color = if (isSkipped) ForestMoss else EspressoInkMuted,
                    fontSize = 9.sp,
                    maxLines = 1,
                    textAlign = TextAlign.Center,
                )
            }

            // A 1 dp spacer adds one more 4 dp gap from the column's spacing below the last text
            // line.
            Spacer(Modifier.height(1.dp))
        }
    }
}
