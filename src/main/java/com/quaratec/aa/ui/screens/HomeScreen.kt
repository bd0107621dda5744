/*
 * Lays out the home screen from top to bottom: the season switch, a scene area taking 0.4 of the
 * remaining height, the campfire hub taking 0.6, and a row with the trails and field guide
 * buttons. The screen keeps one piece of its own state, the scene's reveal stage. That stage is
 * seeded from the campaign level and moved by a launched effect whenever currentWorld changes, and
 * revealArrivingAnimals receives the pending arrivals in level order. Everything else passes
 * straight through to the scene, the hub and the callbacks.
 */
package com.quaratec.aa.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.quaratec.aa.model.GameSeason
import com.quaratec.aa.model.MilestoneProp
import com.quaratec.aa.ui.components.AfricaSavannaLayeredScene
import com.quaratec.aa.ui.components.AsiaHimalayanLayeredScene
import com.quaratec.aa.ui.components.EuropeLakeLayeredScene
import com.quaratec.aa.ui.components.OceaniaLagoonLayeredScene
import com.quaratec.aa.ui.components.SeasonSelectorSwitch
import com.quaratec.aa.ui.components.SouthAmericaLayeredScene
import com.quaratec.aa.ui.components.WelcomeLayeredScene
import com.quaratec.aa.ui.theme.BirchCard
import com.quaratec.aa.ui.theme.CampfireAmber
import com.quaratec.aa.ui.theme.ForestMoss
import com.quaratec.aa.ui.theme.SunriseBirch
import java.util.Locale

/**
 * The home screen: the season picker, the campsite scene of the selected season (revealed by
 * campaign progress, with pending arrivals stepping it forward), the campfire hub with its
 * animals and Play button, and the trails and field guide buttons.
 */
@Composable
fun HomeScreen(
    currentWorld: Int,
    highestUnlockedLevel: Int,
    discoveredBossCount: Int,
    hasNewSpottedBoss: Boolean,
    latestSpottedBossLevel: Int?,
    discoveredBossLevels: Set<Int>,
    pendingArrivals: List<Int>,
    welcomeTimeOfDay: WelcomeTimeOfDay,
    currentSeason: GameSeason,
    onSelectSeason: (GameSeason) -> Unit,
    onMarkMapArrivalSeen: (Int) -> Unit,
    onMapPrimaryAction: () -> Unit,
    onOpenLevelSelect: () -> Unit,
    onOpenFieldGuide: () -> Unit,
    onOpenDiscoveredBoss: (Int) -> Unit,
    onOpenSettings: () -> Unit,
    revealedProps: Set<MilestoneProp> = emptySet(),
    onMarkPropRevealed: (MilestoneProp) -> Unit = {},
    onPlayArrivalSound: () -> Unit = {},
    onAnimalTappedSound: (Int) -> Unit = {},
    modifier: Modifier = Modifier,
) {
    // The stage the scene shows. It starts at the current level's stage, so a first composition
    // shows the settled scene; in this file only revealArrivingAnimals is handed the state to
    // change it.
    val displayRevealStage = remember { mutableIntStateOf(WelcomeSceneConfig.stageForCampaignLevel(currentWorld)) }
    // Per-level flags handed to revealArrivingAnimals, kept across recompositions by remember.
    val revealedArrivingAnimals = remember { mutableStateMapOf<Int, Boolean>() }
    // rememberUpdatedState lets the effect read the newest pending list and callback without being
    // keyed on them, so a changed list or lambda does not restart the reveal.
    val currentPendingArrivals by rememberUpdatedState(pendingArrivals)
    val currentOnMarkMapArrivalSeen by rememberUpdatedState(onMarkMapArrivalSeen)

    // Each time the campaign moves on, the scene settles at the stage of the current level; animals
    // that arrived meanwhile step it there one by one.
    LaunchedEffect(currentWorld) {
        // Sorted, so arrivals are handled in ascending level order.
        val pendingQueue = currentPendingArrivals.sorted()
        // The walk starts from the highest stage already earned by bosses that are not pending, or
        // 0 if there are none. Example: discovered {10, 20} with 20 pending starts from
        // stageForBossLevel(10).
        val baseStartStage = discoveredBossLevels
            .filter { it !in pendingQueue }
            .maxOfOrNull { WelcomeSceneConfig.stageForBossLevel(it) } ?: 0
        // Each consumed arrival is reported through the latest onMarkMapArrivalSeen.
        revealArrivingAnimals(
            pendingQueue = pendingQueue,
            settledTargetStage = WelcomeSceneConfig.stageForCampaignLevel(currentWorld),
            baseStartStage = baseStartStage,
            revealedArrivingAnimals = revealedArrivingAnimals,
            onConsumePendingArrival = { currentOnMarkMapArrivalSeen(it) },
            displayRevealStage = displayRevealStage,
        )
    }

    Column(
        modifier = modifier
            .fillMaxSize()
            .background(SunriseBirch)
            .systemBarsPadding()
            .testTag("home_screen"),
    ) {
        SeasonSelectorSwitch(
            selectedSeason = currentSeason,
            onSelectSeason = onSelectSeason,
            containerTag = "home_season_switch",
            optionTagPrefix = "home_season",
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
            showCaption = true,
        )

        Box(
            modifier = Modifier
                .fillMaxWidth()
                .weight(0.4f),
        ) {
            // The scene and the badge column share one Box, and the column comes after the scene,
            // so it is drawn on top. The scene's test tag lowercases the season id with
            // Locale.ROOT, so the tag does not vary with the device language.
            ContinentScene(
                season = currentSeason,
                revealStage = displayRevealStage.intValue,
                timeOfDay = welcomeTimeOfDay,
                modifier = Modifier
                    .fillMaxSize()
                    .testTag("home_scene_${currentSeason.id.lowercase(Locale.ROOT)}"),
            )
            Column(
                modifier = Modifier
                    .align(Alignment.TopCenter)
                    .padding(top = 8.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // Past the last season's final level the campaign goes on with random mazes.
                if (currentWorld > GameSeason.OCEANIA.endLevel) {
                    // Shown once currentWorld is past Oceania's last level.
                    Surface(shape = RoundedCornerShape(12.dp), color = BirchCard) {
                        ComposableSingletonsHomeScreen.journeyCompleteBadge()
                    }
                }
                // The campfire hub holds the first season's animals; the other seasons' are to come.
                if (currentSeason != GameSeason.NORTH_AMERICA) {
                    // Shown for every season except North America.
                    Surface(shape = RoundedCornerShape(10.dp), color = CampfireAmber.copy(alpha = 0.85f)) {
                        ComposableSingletonsHomeScreen.comingSoonBadge()
                    }
                }
            }
        }

        Box(
            modifier = Modifier
                .fillMaxWidth()
                .weight(0.6f),
        ) {
            // The hub gets the raw pendingArrivals and both consume callbacks. Its batch callback
            // marks each listed level in turn through onMarkMapArrivalSeen.
            CampfireHubScreen(
                campaignCurrentLevelId = currentWorld,
                discoveredBosses = discoveredBossLevels,
                pendingArrivals = pendingArrivals,
                revealedProps = revealedProps,
                onPlay = onMapPrimaryAction,
                onOpenFieldGuide = onOpenFieldGuide,
                onOpenSettings = onOpenSettings,
                onOpenAnimalDetail = onOpenDiscoveredBoss,
                onConsumePendingArrival = onMarkMapArrivalSeen,
                onConsumePendingArrivals = { levels -> levels.forEach(onMarkMapArrivalSeen) },
                onMarkPropRevealed = onMarkPropRevealed,
                onPlayArrivalSound = onPlayArrivalSound,
                onAnimalTappedSound = onAnimalTappedSound,
            )
        }

        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 10.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // The two buttons share the row equally by weight and keep a height of at least 48 dp.
            Button(
                onClick = onOpenLevelSelect,
                modifier = Modifier
                    .weight(1f)
                    .heightIn(min = 48.dp)
                    .testTag("home_trails_button"),
                shape = RoundedCornerShape(14.dp),
                colors = ButtonDefaults.buttonColors(containerColor = ForestMoss),
                content = ComposableSingletonsHomeScreen.trailsButtonContent,
            )
            Button(
                onClick = onOpenFieldGuide,
                modifier = Modifier
                    .weight(1f)
                    .heightIn(min = 48.dp)
                    .testTag("home_field_guide_button"),
                shape = RoundedCornerShape(14.dp),
                colors = ButtonDefaults.buttonColors(containerColor = ForestMoss),
                content = ComposableSingletonsHomeScreen.fieldGuideButtonContent,
            )
        }
    }
}

/** The campsite scene of a season: the welcome scene for North America, a layered scene for the rest. */
@Composable
private fun ContinentScene(
    season: GameSeason,
    revealStage: Int,
    timeOfDay: WelcomeTimeOfDay,
    modifier: Modifier = Modifier,
) {
    // Each of the six seasons has its own branch; North America uses the welcome scene and the
    // rest use their layered scenes.
    when (season) {
        GameSeason.NORTH_AMERICA -> WelcomeLayeredScene(modifier, revealStage, timeOfDay)
        GameSeason.EUROPE -> EuropeLakeLayeredScene(modifier, revealStage, timeOfDay)
        GameSeason.SOUTH_AMERICA -> SouthAmericaLayeredScene(modifier, revealStage, timeOfDay)
        GameSeason.AFRICA -> AfricaSavannaLayeredScene(modifier, revealStage, timeOfDay)
        GameSeason.ASIA -> AsiaHimalayanLayeredScene(modifier, revealStage, timeOfDay)
        GameSeason.OCEANIA -> OceaniaLagoonLayeredScene(modifier, revealStage, timeOfDay)
    }
}
