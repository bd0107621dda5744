package com.quaratec.aa.ui.screens

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.scaleOut
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.quaratec.aa.model.BossDefinition
import com.quaratec.aa.model.HubZone
import com.quaratec.aa.model.MilestoneProp
import com.quaratec.aa.ui.components.AnimalAnimator
import com.quaratec.aa.ui.theme.birchCard
import com.quaratec.aa.ui.theme.cardBorderGreen
import com.quaratec.aa.ui.theme.forestGreen
import com.quaratec.aa.ui.theme.forestMoss
import com.quaratec.aa.ui.theme.sunriseBirch
import kotlin.math.max

@Composable
private fun BoxWithConstraintsScope.CampfireHubContent(
    visibleBossesByZone: Map<HubZone, List<BossDefinition>>,
    density: Float,
    onAnimalTappedSound: (String) -> Unit,
    reduceMotion: Boolean,
    isVisible: Boolean,
    animator: AnimalAnimator,
    arrivalProgressMap: SnapshotStateMap<Int, Float>,
    batchFadingLevels: SnapshotStateMap<Int, Float>,
    activeTapTimesMs: SnapshotStateMap<Int, Long>,
    unlockedProps: Set<MilestoneProp>,
    revealedProps: Set<MilestoneProp>,
    activePropReveal: MutableState<MilestoneProp?>,
    activePropRevealProgress: MutableState<Float>,
    selectedBossLevel: MutableState<Int?>,
    lastTapBossLevel: MutableState<Int?>,
    lastTapMs: MutableLongState,
    sceneClockMs: MutableLongState,
    onOpenAnimalDetail: (Int) -> Unit,
    discoveredCount: Int,
    onOpenFieldGuide: () -> Unit,
    onPlay: () -> Unit,
    onOpenSettings: () -> Unit,
    campaignCurrentLevelId: Int
) {
    val containerWidthPx = constraints.maxWidth.toFloat()
    val containerHeightPx = constraints.maxHeight.toFloat()
    // The frame is recomputed only when the container size changes.
    val frame = remember(containerWidthPx, containerHeightPx) {
        computeHubSceneFrame(containerWidthPx, containerHeightPx)
    }

    val placements = remember(
        visibleBossesByZone,
        frame,
        density
    ) {
        buildList {
            var renderOrder = 0
            // This zone order sets renderOrder, so it must match the order the zones are drawn
            // below. Otherwise tap priority would disagree with what is visibly on top.
            listOf(HubZone.CANOPY, HubZone.CLEARING, HubZone.FIRESIDE).forEach { zone ->
                visibleBossesByZone[zone].orEmpty().forEach { boss ->
                    val spriteHeight = max(frame.sceneHeightPx * zone.maxSpriteHeight, 42f * density)
                    // Width is 0.72 of the height with a floor of 32 dp. For example, 84 px height
                    // gives 60.48 px; at density 2.0 the floor is 64 px, so 64 px is used.
                    val spriteWidth = max(spriteHeight * 0.72f, 32f * density)
                    // Slot coordinates are fractions of the scene rect. The anchor is the sprite's
                    // bottom-center, so bounds grow upward and sideways from it.
                    val anchorX = frame.sceneLeftPx + (boss.slot.x * frame.sceneWidthPx)
                    val anchorY = frame.sceneTopPx + (boss.slot.y * frame.sceneHeightPx)
                    val bounds = Rect(
                        left = anchorX - spriteWidth / 2f,
                        top = anchorY - spriteHeight,
                        right = anchorX + spriteWidth / 2f,
                        bottom = anchorY
                    )
                    // Tap targets are at least 48dp in each direction
                    val hitWidth = max(48f * density, bounds.width)
                    // The tap rect shares the sprite's center and only grows, never shrinks. For
                    // example, a 64×84 px sprite at density 2.0 gets a 96×96 px tap rect.
                    val hitHeight = max(48f * density, bounds.height)
                    val centerX = bounds.center.x
                    val centerY = bounds.center.y
                    val tapBounds = Rect(
                        left = centerX - hitWidth / 2f,
                        top = centerY - hitHeight / 2f,
                        right = centerX + hitWidth / 2f,
                        bottom = centerY + hitHeight / 2f
                    )
                    // The stored anchor is the bounds center, not the slot point used to place the
                    // sprite.
                    add(
                        SpritePlacement(
                            boss = boss,
                            bounds = bounds,
                            tapBounds = tapBounds,
                            anchor = Offset(centerX, centerY),
                            renderOrder = renderOrder
                        )
                    )
                    // The counter runs across all zones, so renderOrder is unique for the whole
                    // scene, not just within a zone.
                    renderOrder++
                }
            }
        }
    }

    val auroraAlpha = propAlpha(MilestoneProp.AURORA, unlockedProps, revealedProps, activePropReveal, activePropRevealProgress)
    val lanternAlpha = propAlpha(MilestoneProp.LANTERNS, unlockedProps, revealedProps, activePropReveal, activePropRevealProgress)
    val signpostAlpha = propAlpha(MilestoneProp.SIGNPOST, unlockedProps, revealedProps, activePropReveal, activePropRevealProgress)
    val kettleAlpha = propAlpha(MilestoneProp.KETTLE, unlockedProps, revealedProps, activePropReveal, activePropRevealProgress)
    val fireflyAlpha = propAlpha(MilestoneProp.FIREFLIES, unlockedProps, revealedProps, activePropReveal, activePropRevealProgress)

    // Keyed on placements so the gesture detector restarts with the current list. Otherwise it
    // would keep hit-testing a list from an earlier layout.
    val sceneTapModifier = Modifier.pointerInput(placements) {
        detectTapGestures { sceneTap ->
            val now = sceneClockMs.longValue
            // Sort by draw order, highest first, so that when tap areas overlap, the sprite drawn
            // on top wins. Fireside animals, added last, beat clearing and canopy ones.
            val hit = placements
                .sortedByDescending { it.renderOrder }
                .firstOrNull { it.tapBounds.contains(sceneTap) }

            if (hit != null) {
                val animalLevel = hit.boss.level
                val lastTapLevel = lastTapBossLevel.value
                val lastTapTime = lastTapMs.longValue
                lastTapBossLevel.value = animalLevel
                lastTapMs.longValue = now
                // A second tap on the same animal within 300 ms of the first selects it, stamps
                // its tap time and plays its sound. Any other tap (a first tap, a different
                // animal, or too slow) clears the selection. Previous level and time are read
                // before being overwritten, so the check always compares against the earlier tap.
                if (lastTapLevel == animalLevel && now - lastTapTime <= 300L) {
                    selectedBossLevel.value = animalLevel
                    activeTapTimesMs[animalLevel] = now
                    onAnimalTappedSound(hit.boss.name)
                } else {
                    selectedBossLevel.value = null
                }
            } else {
                // A tap on empty ground dismisses any open pill.
                selectedBossLevel.value = null
            }
        }
    }

    // Canvas 1 — aurora and lanterns
    Canvas(modifier = Modifier.fillMaxSize().then(sceneTapModifier)) {
        drawAuroraLayer(frame, auroraAlpha, reduceMotion, isVisible, density, lanternAlpha, sceneClockMs, this)
    }

    placements.filter { it.boss.zone == HubZone.CANOPY }.forEach { placement ->
        HubAnimalNode(
            placement = placement,
            animator = animator,
            nowMs = sceneClockMs.longValue,
            appearedAtMs = arrivalProgressMap[placement.boss.level] ?: batchFadingLevels[placement.boss.level],
            lastTappedAtMs = activeTapTimesMs[placement.boss.level],
            reduceMotion = reduceMotion,
            paused = !isVisible,
            onClick = {
                val level = placement.boss.level
                val now = sceneClockMs.longValue
                val lastLevel = lastTapBossLevel.value
                val lastMs = lastTapMs.longValue
                lastTapBossLevel.value = level
                lastTapMs.longValue = now
                if (lastLevel == level && now - lastMs <= 300L) {
                    // This duplicates the scene-wide double-tap rule; keep the two in step.
                    selectedBossLevel.value = level
                    activeTapTimesMs[level] = now
                    onAnimalTappedSound(placement.boss.name)
                } else {
                    selectedBossLevel.value = null
                }
            }
        )
    }

    // Canvas 2 — signpost
    Canvas(modifier = Modifier.fillMaxSize()) {
        drawSignpostLayer(signpostAlpha, frame, density, this)
    }

    placements.filter { it.boss.zone == HubZone.CLEARING }.forEach { placement ->
        HubAnimalNode(
            placement = placement,
            animator = animator,
            nowMs = sceneClockMs.longValue,
            appearedAtMs = arrivalProgressMap[placement.boss.level] ?: batchFadingLevels[placement.boss.level],
            lastTappedAtMs = activeTapTimesMs[placement.boss.level],
            reduceMotion = reduceMotion,
            paused = !isVisible,
            onClick = {
                val level = placement.boss.level
                val now = sceneClockMs.longValue
                val lastLevel = lastTapBossLevel.value
                val lastMs = lastTapMs.longValue
                lastTapBossLevel.value = level
                lastTapMs.longValue = now
                if (lastLevel == level && now - lastMs <= 300L) {
                    // This duplicates the scene-wide double-tap rule; keep the two in step.
                    selectedBossLevel.value = level
                    activeTapTimesMs[level] = now
                    onAnimalTappedSound(placement.boss.name)
                } else {
                    selectedBossLevel.value = null
                }
            }
        )
    }

    // Canvas 3 — kettle
    Canvas(modifier = Modifier.fillMaxSize()) {
        drawKettleLayer(frame, density, reduceMotion, isVisible, kettleAlpha, sceneClockMs, this)
    }

    placements.filter { it.boss.zone == HubZone.FIRESIDE }.forEach { placement ->
        HubAnimalNode(
            placement = placement,
            animator = animator,
            nowMs = sceneClockMs.longValue,
            appearedAtMs = arrivalProgressMap[placement.boss.level] ?: batchFadingLevels[placement.boss.level],
            lastTappedAtMs = activeTapTimesMs[placement.boss.level],
            reduceMotion = reduceMotion,
            paused = !isVisible,
            onClick = {
                val level = placement.boss.level
                val now = sceneClockMs.longValue
                val lastLevel = lastTapBossLevel.value
                val lastMs = lastTapMs.longValue
                lastTapBossLevel.value = level
                lastTapMs.longValue = now
                if (lastLevel == level && now - lastMs <= 300L) {
                    // This duplicates the scene-wide double-tap rule; keep the two in step.
                    selectedBossLevel.value = level
                    activeTapTimesMs[level] = now
                    onAnimalTappedSound(placement.boss.name)
                } else {
                    selectedBossLevel.value = null
                }
            }
        )
    }

    // Near-invisible markers that expose each visible prop to semantics and tests
    MilestoneProp.values().forEach { prop ->
        val alpha = propAlpha(prop, unlockedProps, revealedProps, activePropReveal, activePropRevealProgress)
        // Markers exist only once a prop is past 5% opacity, so tests and semantics see a prop
        // only after it is meaningfully on screen.
        if (alpha > 0.05f) {
            Box(
                modifier = Modifier
                    .size(4.dp)
                    .alpha(0.01f)
                    .semantics {
                        propSemantics(prop, this)
                    }
                    .testTag("hub_prop_${prop.name.lowercase()}")
            )
        }
    }

    // Canvas 4 — fireflies
    Canvas(modifier = Modifier.fillMaxSize()) {
        drawFirefliesLayer(fireflyAlpha, reduceMotion, isVisible, density, frame, sceneClockMs, this)
    }

    val selected = selectedBossLevel.value
    // This is null when nothing is selected or the selected level is no longer placed, and either
    // case hides the pill.
    val activePlacement = placements.firstOrNull { it.boss.level == selected }

    AnimatedVisibility(
        visible = activePlacement != null,
        enter = fadeIn() + scaleIn(initialScale = 0.92f),
        exit = fadeOut() + scaleOut(targetScale = 0.92f)
    ) {
        // The pill is positioned from the placement and container size, and receives
        // selectedBossLevel so it can change the selection itself.
        pillContent(activePlacement, containerWidthPx, density, containerHeightPx, frame, onOpenAnimalDetail, selectedBossLevel)
    }

    // ── Header ────────────────────────────────────────────────────────────────
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .statusBarsPadding()
            .padding(horizontal = 16.dp, vertical = 10.dp)
            .align(Alignment.TopCenter)
    ) {
        Column(
            modifier = Modifier.align(Alignment.Center),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text(
                "Arrow Amaze",
                modifier = Modifier.testTag("hub_title"),
                color = forestGreen,
                fontSize = 26.sp,
                fontWeight = FontWeight.ExtraBold,
                textAlign = TextAlign.Center
            )
            // The count is left out until at least one animal is discovered.
            Text(
                if (discoveredCount == 0) {
                    "Trailhead Campfire"
                } else {
                    "Trailhead Campfire • $discoveredCount / 26"
                },
                color = forestMoss,
                fontSize = 12.sp,
                fontWeight = FontWeight.SemiBold,
                textAlign = TextAlign.Center
            )
        }
    }

    // ── Bottom bar: field guide, play, settings ──────────────────────────────
    Row(
        modifier = Modifier
            .align(Alignment.BottomCenter)
            .navigationBarsPadding()
            .padding(horizontal = 20.dp, vertical = 16.dp)
            .widthIn(max = 460.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp, Alignment.CenterHorizontally)
    ) {
        // Field Guide icon button (left)
        Surface(
            onClick = onOpenFieldGuide,
            modifier = Modifier
                .size(52.dp)
                .semantics(mergeDescendants = false) { fieldGuideSemantics(discoveredCount, this) }
                .testTag("hub_field_guide_button"),
            shape = CircleShape,
            color = birchCard,
            border = BorderStroke(1.5.dp, cardBorderGreen),
            shadowElevation = 4.dp
        ) {
        }

        // Play (center, wide)
        Button(
            onClick = onPlay,
            modifier = Modifier
                .weight(1f)
                .heightIn(min = 52.dp)
                .testTag("hub_play_button"),
            shape = RoundedCornerShape(26.dp),
            colors = ButtonDefaults.buttonColors(
                containerColor = forestMoss,
                contentColor = sunriseBirch
            ),
            elevation = ButtonDefaults.buttonElevation(defaultElevation = 4.dp),
            contentPadding = PaddingValues(horizontal = 22.dp, vertical = 10.dp)
        ) {
            // The label depends on the campaign level the game is currently on.
            playButtonLabel(campaignCurrentLevelId)
        }

        // Settings icon button (right)
        Surface(
            onClick = onOpenSettings,
            modifier = Modifier
                .size(52.dp)
                .semantics(mergeDescendants = false) { settingsSemantics(this) }
                .testTag("hub_settings_button"),
            shape = CircleShape,
            color = birchCard,
            border = BorderStroke(1.5.dp, cardBorderGreen),
            shadowElevation = 4.dp
        ) {
        }
    }

}
