/*
 * Shows every campaign level as a tile in a five-column grid, grouped under one full-width header
 * per season, then an endless-mazes button once level 1501 is open. Two predicates decide each
 * tile: isOpen says whether it takes taps at all, and isGated says whether a tap asks for the free
 * unlock. onTapLevel then sends a tap to the unlock request, the boss card or straight into the
 * level. bossModalLevel drives the boss card, and gridIndexOf picks the first visible item so the
 * grid opens at the current level.
 */
package com.quaratec.aa.ui.screens

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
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

import com.quaratec.aa.model.GameSeason
import com.quaratec.aa.model.getBossForLevel
import com.quaratec.aa.model.isBossLevel
import com.quaratec.aa.ui.components.BossModalDialog
import com.quaratec.aa.ui.theme.BirchCard
import com.quaratec.aa.ui.theme.CampfireAmber
import com.quaratec.aa.ui.theme.CardBorderGreen
import com.quaratec.aa.ui.theme.CrimsonAlert
import com.quaratec.aa.ui.theme.EspressoInkMuted
import com.quaratec.aa.ui.theme.ForestGreen
import com.quaratec.aa.ui.theme.ForestMoss
import com.quaratec.aa.ui.theme.PineBoardWood
import com.quaratec.aa.ui.theme.SunriseBirch

/** The campaign's last level; levels above it are the endless mazes. */
private const val LAST_CAMPAIGN_LEVEL = 1500

/**
 * Level select ("TRAILS"): the campaign's levels in one grid per season, with the endless mazes
 * after level 1500. A level is open up to the highest unlocked one (all of them with the debug
 * unlock); above 40 without the full game a tap asks for the free unlock instead. A boss level
 * opens its boss card first.
 */
@Composable
fun LevelSelectScreen(
    highestUnlockedLevel: Int,
    currentCampaignLevelId: Int,
    levelLives: Map<Int, Int>,
    discoveredBossLevels: Set<Int>,
    hasNewSpottedBoss: Boolean,
    debugUnlockAllLevels: Boolean,
    fullGameUnlocked: Boolean,
    onSelectLevel: (Int) -> Unit,
    onRequestLockedLevel: (Int) -> Unit,
    onOpenFieldGuide: () -> Unit,
    onOpenEuropeOverview: () -> Unit,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The level whose boss card is open, or null; onTapLevel sets it and every card action clears
    // it. The grid state below is created once, so a later change of current level does not scroll
    // the grid.
    var bossModalLevel by remember { mutableStateOf<Int?>(null) }
    // Opens on the row of the current campaign level.
    val gridState = rememberLazyGridState(initialFirstVisibleItemIndex = gridIndexOf(currentCampaignLevelId))

    BackHandler { onBack() }

    // With the debug unlock every level is open; otherwise levels up to highestUnlockedLevel are.
    // Example: a highest level of 37 opens 37 and keeps 38 closed.
    val isOpen: (Int) -> Boolean = { level -> debugUnlockAllLevels || level <= highestUnlockedLevel }
    // Same gate as the view model's isLevelGatedByFreeUnlock.
    val isGated: (Int) -> Boolean = { level -> level > 40 && !fullGameUnlocked && !debugUnlockAllLevels }
    // Gating is checked first, so a gated boss level asks for the unlock instead of opening its
    // card. Example: without the full game, tapping 41 calls onRequestLockedLevel(41), while a tap
    // on 40 goes on to the boss check.
    val onTapLevel: (Int) -> Unit = { level ->
        when {
            isGated(level) -> onRequestLockedLevel(level)
            isBossLevel(level) -> bossModalLevel = level
            else -> onSelectLevel(level)
        }
    }

    Box(
        modifier = modifier
            .fillMaxSize()
            .background(SunriseBirch)
            .statusBarsPadding()
            .navigationBarsPadding()
            .testTag("level_select_screen"),
    ) {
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
                    modifier = Modifier.testTag("level_select_back_button"),
                    content = ComposableSingletonsLevelSelectScreenParts.backToMenuIcon,
                )
                Text(
                    text = "TRAILS",
                    color = ForestGreen,
                    fontSize = 22.sp,
                    fontWeight = FontWeight.ExtraBold,
                    modifier = Modifier.weight(1f),
                )
                Box {
                    OutlinedButton(
                        onClick = onOpenFieldGuide,
                        border = BorderStroke(1.dp, ForestMoss),
                        modifier = Modifier.testTag("level_select_field_guide_button"),
                    ) {
                        Text("FIELD GUIDE", color = ForestGreen, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                    }
                    if (hasNewSpottedBoss) {
                        Box(
                            modifier = Modifier
                                .align(Alignment.TopEnd)
                                .size(10.dp)
                                .background(CrimsonAlert, CircleShape)
                                .testTag("level_select_new_boss_dot"),
                        )
                    }
                }
            }

            // Each season adds one header spanning all five columns, then one tile per level.
            // Items are keyed by the level number and by header_ plus the season id, and keys in a
            // lazy grid must be unique, so two seasons may not share a level.
            LazyVerticalGrid(
                columns = GridCells.Fixed(5),
                state = gridState,
                modifier = Modifier
                    .fillMaxSize()
                    .testTag("level_select_grid"),
                contentPadding = PaddingValues(start = 16.dp, end = 16.dp, top = 4.dp, bottom = 24.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                GameSeason.entries.forEach { season ->
                    item(key = "header_${season.id}", span = { GridItemSpan(maxLineSpan) }) {
                        SeasonHeader(
                            season = season,
                            onOpenEuropeOverview = if (season == GameSeason.EUROPE) onOpenEuropeOverview else null,
                        )
                    }
                    items((season.startLevel..season.endLevel).toList(), key = { it }) { level ->
                        LevelTile(
                            level = level,
                            isOpen = isOpen(level),
                            isGated = isGated(level),
                            isCurrent = level == currentCampaignLevelId,
                            lives = levelLives[level],
                            isBoss = isBossLevel(level),
                            isSpotted = level in discoveredBossLevels,
                            onClick = { onTapLevel(level) },
                        )
                    }
                }
                // The endless mazes start after the last campaign level.
                if (isOpen(LAST_CAMPAIGN_LEVEL + 1)) {
                    // Appears only when level 1501 is open. The tap resumes at the current level
                    // when that is already past 1500, or else starts at 1501. It still goes
                    // through the gate, so without the full game it asks for the unlock.
                    item(key = "endless", span = { GridItemSpan(maxLineSpan) }) {
                        Button(
                            onClick = {
                                onTapLevel(maxOf(LAST_CAMPAIGN_LEVEL + 1, currentCampaignLevelId))
                            },
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(top = 12.dp)
                                .testTag("level_select_endless_button"),
                            colors = ButtonDefaults.buttonColors(containerColor = ForestMoss, contentColor = SunriseBirch),
                            shape = RoundedCornerShape(14.dp),
                            content = ComposableSingletonsLevelSelectScreenParts.playEndlessMazesLabel,
                        )
                    }
                }
            }
        }
    }

    // getBossForLevel is looked up once per level; when a level has no boss, nothing is drawn.
    bossModalLevel?.let { level ->
        val boss = remember(level) { getBossForLevel(level) } ?: return@let
        // Challenging the boss and opening the field guide both clear bossModalLevel before
        // calling on.
        BossModalDialog(
            boss = boss,
            levelId = level,
            isSpotted = level in discoveredBossLevels,
            onChallengeBoss = {
                bossModalLevel = null
                onSelectLevel(level)
            },
            onDismiss = { bossModalLevel = null },
            onOpenFieldGuide = {
                bossModalLevel = null
                onOpenFieldGuide()
            },
        )
    }
}

/**
 * Grid index of a campaign level's tile: each season before it takes one header and 250 tiles, and
 * its own header comes first. Levels past the campaign point at the endless button.
 */
private fun gridIndexOf(level: Int): Int {
    val season = GameSeason.forLevel(level)
    val seasonSize = season.endLevel - season.startLevel + 1
    // The clamp keeps a level past its season's end on the slot just after the last tile; for the
    // last season, that is where the endless button sits. The formula takes every earlier season
    // to hold as many levels as the level's own season.
    val inSeason = (level - season.startLevel).coerceIn(0, seasonSize)
    // Example, assuming seasons of 250 levels with the second starting at 251: level 260 gives
    // ordinal 1 and inSeason 9, so the index is 1 × 251 + 1 + 9 = 261. Season 0 fills indexes 0 to
    // 250, and season 1's header sits at 251.
    return season.ordinal * (seasonSize + 1) + 1 + inSeason
}

@Composable
private fun SeasonHeader(season: GameSeason, onOpenEuropeOverview: (() -> Unit)?) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 12.dp, bottom = 2.dp)
            .testTag("level_select_season_${season.id.lowercase()}"),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Column(modifier = Modifier.weight(1f)) {
            Text(season.title, color = ForestGreen, fontSize = 17.sp, fontWeight = FontWeight.Bold)
            Text(
                "${season.subtitle} • Levels ${season.startLevel}–${season.endLevel}",
                color = EspressoInkMuted,
                fontSize = 12.sp,
            )
        }
        // Only the Europe header gets the overview button, labelled with the season's short title.
        if (onOpenEuropeOverview != null) {
            OutlinedButton(
                onClick = onOpenEuropeOverview,
                border = BorderStroke(1.dp, ForestMoss),
                modifier = Modifier.testTag("level_select_europe_overview_button"),
            ) {
                Text(season.shortTitle, color = ForestGreen, fontSize = 12.sp, fontWeight = FontWeight.Bold)
            }
        }
    }
}

@Composable
private fun LevelTile(
    level: Int,
    isOpen: Boolean,
    isGated: Boolean,
    isCurrent: Boolean,
    lives: Int?,
    isBoss: Boolean,
    isSpotted: Boolean,
    onClick: () -> Unit,
) {
    // The current level's colours take precedence over the open and closed ones.
    val container = when {
        isCurrent -> ForestMoss
        isOpen -> BirchCard
        else -> PineBoardWood.copy(alpha = 0.52f)
    }
    val content = when {
        isCurrent -> SunriseBirch
        isOpen -> ForestGreen
        else -> EspressoInkMuted
    }
    // Closed tiles ignore taps. A gated tile that is open still takes taps and shows the lock, and
    // onTapLevel then asks for the unlock.
    Surface(
        modifier = Modifier
            .aspectRatio(1f)
            .clickable(enabled = isOpen, onClick = onClick)
            .testTag("level_tile_$level"),
        shape = RoundedCornerShape(10.dp),
        color = container,
        border = BorderStroke(1.dp, if (isBoss) CampfireAmber else CardBorderGreen),
    ) {
        Column(
            modifier = Modifier.fillMaxSize().padding(2.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Center,
        ) {
            if (isBoss) {
                // Boss tiles carry a tag, green once spotted and amber before that, and their
                // border is amber too.
                Surface(
                    shape = RoundedCornerShape(6.dp),
                    color = if (isSpotted) ForestGreen else CampfireAmber,
                    content = ComposableSingletonsLevelSelectScreenParts.bossTag,
                )
            }
            Text("$level", color = content, fontSize = 15.sp, fontWeight = FontWeight.Bold)
            when {
                // The lock takes precedence over the lives row, so a closed or gated level never
                // shows hearts.
                !isOpen || isGated -> Icon(
                    imageVector = Icons.Default.Lock,
                    contentDescription = null,
                    tint = content,
                    modifier = Modifier.size(12.dp),
                )
                // Lives kept on a cleared level; 0 means all lives were spent and it was skipped.
                lives != null -> Text(
                    if (lives > 0) "♥".repeat(lives) else "—",
                    color = if (isCurrent) SunriseBirch else CrimsonAlert,
                    fontSize = 9.sp,
                )
            }
        }
    }
}
