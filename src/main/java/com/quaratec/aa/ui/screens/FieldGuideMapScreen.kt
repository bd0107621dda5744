/*
 * Draws one season's field guide as a map that can be panned and zoomed. Region polygons and
 * animal positions go through latLonToNorm into a unit square. The shared zoom and pan states then
 * turn them into view pixels, and clampPan gives the bounds a pan may take. FieldGuideMapScreen
 * owns the zoom, pan, season and selected-entry states and hands them to the centering effect and
 * both gesture handlers, so the map is always drawn from the values toView reads. Tapping a
 * spotted MapNode stores its entry, which shows FieldGuideAnimalModal above the map until it is
 * dismissed.
 */
package com.quaratec.aa.ui.screens

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.GridView
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.PI
import kotlin.math.ln
import kotlin.math.roundToInt
import kotlin.math.tan

import com.quaratec.aa.data.FieldGuideEntry
import com.quaratec.aa.data.FieldGuideRepository
import com.quaratec.aa.data.MapRegionRepository
import com.quaratec.aa.model.GameSeason
import com.quaratec.aa.ui.components.ModalCardBorder
import com.quaratec.aa.ui.components.ModalCardElevation
import com.quaratec.aa.ui.components.ModalCardShape
import com.quaratec.aa.ui.components.ModalMaxWidth
import com.quaratec.aa.ui.components.SeasonSelectorSwitch
import com.quaratec.aa.ui.components.TopAnchoredModalDialog
import com.quaratec.aa.ui.theme.BirchCard
import com.quaratec.aa.ui.theme.CampfireAmber
import com.quaratec.aa.ui.theme.CardBorderGreen
import com.quaratec.aa.ui.theme.EspressoInk
import com.quaratec.aa.ui.theme.EspressoInkMuted
import com.quaratec.aa.ui.theme.ForestGreen
import com.quaratec.aa.ui.theme.ForestMoss
import com.quaratec.aa.ui.theme.MeadowClearingGreen
import com.quaratec.aa.ui.theme.PineBoardWood
import com.quaratec.aa.ui.theme.SageSuccess
import com.quaratec.aa.ui.theme.SunriseBirch

/** Latitudes beyond ±80° are kept out of view: that band is the polar margin. */
private const val POLAR_LIMIT_LATITUDE = 80.0

/** Web Mercator's square world ends here. */
private const val MAX_MERCATOR_LATITUDE = 85.05112878

/** Fills for the map regions, picked by each region's colorIndex. */
private val RegionFills = listOf(MeadowClearingGreen, PineBoardWood, SageSuccess, ForestMoss)

/**
 * Web Mercator projection of a point onto the unit square world: (0, 0) is 180°W at about 85°N
 * and (1, 1) is 180°E at about 85°S.
 */
internal fun latLonToNorm(latitude: Double, longitude: Double): Pair<Float, Float> {
    // Latitude is clamped to ±85.05112878° first, because tan(π/4 + φ/2) grows without bound
    // toward the poles; at that limit y lands on 0 or 1, the top and bottom of the square world.
    val phi = Math.toRadians(latitude.coerceIn(-MAX_MERCATOR_LATITUDE, MAX_MERCATOR_LATITUDE))
    // Worked example: latitude 0 gives tan(π/4) = 1, ln 1 = 0 and y = 0.5. Latitude 80 gives
    // ln(tan 85°) ≈ 2.436, divided by 2π ≈ 0.388, so y ≈ 0.112. North has the smaller y, matching
    // screen coordinates, and −80 gives 1 − 0.112 by symmetry.
    val y = 0.5 - ln(tan(PI / 4 + phi / 2)) / (2 * PI)
    // Longitude maps linearly, with −180 → 0, 0 → 0.5 and 180 → 1; it is neither clamped nor
    // wrapped, so values outside ±180 fall outside the unit square.
    return ((longitude + 180.0) / 360.0).toFloat() to y.toFloat()
}

/**
 * Keeps the zoomed world over the view. The view is as wide as the world at zoom 1, so
 * horizontally the world's edges never come inside the view; vertically the polar margins may
 * not come into view, and a world shorter than the view is centred.
 */
internal fun clampPan(
    baseWorldWidth: Float,
    baseWorldHeight: Float,
    viewHeightPx: Float,
    polarMarginPx: Float,
    panX: Float,
    panY: Float,
    zoom: Float,
): Pair<Float, Float> {
    // minX is how far left the world may shift before its right edge meets the view's right edge.
    // With baseWorldWidth 1000 and zoom 2, minX = −1000, so panX stays in [−1000, 0].
    val minX = baseWorldWidth - baseWorldWidth * zoom
    // Below zoom 1 minX is positive, and minOf turns the range into [0, 0], which pins the smaller
    // world to the left edge; at zoom 1 the range is [0, 0] as well.
    val x = panX.coerceIn(minOf(minX, 0f), 0f)
    // top and bottom are the zoomed distances of the 80°N and 80°S lines from the world's top
    // edge; the view may only show the band between them.
    val top = polarMarginPx * zoom
    val bottom = (baseWorldHeight - polarMarginPx) * zoom
    // When that band fits in the view it is centred. Example: world 1000, margin 112, view 1500,
    // zoom 1. The band 112..888 spans 776 ≤ 1500, so y = (1500 − 1000) / 2 = 250 and the band sits
    // at 362..1138, centred on 750.
    val y = if (bottom - top <= viewHeightPx) {
        (viewHeightPx - (top + bottom)) / 2f
    } else {
        // Otherwise panY keeps the 80°N line at or above the view top and 80°S at or below its
        // bottom. With the numbers above at zoom 3, top = 336 and bottom = 2664, so panY stays in
        // [−1164, −336]. This branch only runs when the band is taller than the view, which keeps
        // the lower bound under the upper one, as coerceIn requires.
        panY.coerceIn(viewHeightPx - bottom, -top)
    }
    return x to y
}

/**
 * Field guide map of one season: the season's regions, one node per animal (spotted ones show
 * their portrait), pinch and double-tap zoom, and a season switch. A spotted node opens its
 * [FieldGuideAnimalModal]. Opened from a game level, the map zooms onto that level's animal.
 * With [onOpenGrid] the header offers the grid of the 26 woodland friends.
 */
@Composable
fun FieldGuideMapScreen(
    discoveredBossLevels: Set<Int>,
    highlightBossLevel: Int?,
    selectedSeason: GameSeason,
    onSelectSeason: (GameSeason) -> Unit,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
    onOpenGrid: (() -> Unit)? = null,
) {
    val context = LocalContext.current
    val density = LocalDensity.current
    // The shown season is local state seeded from selectedSeason on first composition. The switch
    // below changes it directly and also reports the change through onSelectSeason.
    val selectedSeasonState = remember { mutableStateOf(selectedSeason) }
    // Non-null while an animal card is open; it is cleared on a season change and on dismiss.
    val selectedEntry = remember { mutableStateOf<FieldGuideEntry?>(null) }
    // Setting this back to false asks the centering effect, which is keyed on it, to run again.
    val hasCenteredInitial = remember { mutableStateOf(false) }
    // The game level to focus is used for the first centering only.
    val initialTarget = remember { mutableStateOf(highlightBossLevel) }
    // Zoom and the two pan offsets form the map transform: toView reads them, and the centering
    // effect and both gesture handlers receive the state objects themselves, so they can change
    // them.
    val zoom = remember { mutableFloatStateOf(selectedSeason.defaultZoom) }
    val panOffsetX = remember { mutableFloatStateOf(0f) }
    val panOffsetY = remember { mutableFloatStateOf(0f) }

    val season = selectedSeasonState.value
    // Entries and regions are loaded again only when the shown season changes.
    val entries = remember(season) { FieldGuideRepository.entriesForSeason(season) }
    val regions = remember(season) { MapRegionRepository.getRegionsForSeason(season, context) }
    // Counts only this season's entries, so the header reads as spotted out of entries.size; for
    // example, 3 / 26.
    val spottedCount = entries.count { it.level in discoveredBossLevels }

    // The system back gesture goes through onBack, the same as the header's back button.
    BackHandler { onBack() }

    Box(
        modifier = modifier
            .fillMaxSize()
            .background(SunriseBirch)
            .statusBarsPadding()
            .navigationBarsPadding()
            .testTag("field_guide_map_screen"),
    ) {
        Column(modifier = Modifier.fillMaxSize()) {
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
                    content = ComposableSingletonsFieldGuideMapScreenParts.backToBaseCampIcon,
                )
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        text = "Field Guide",
                        color = ForestGreen,
                        fontSize = 22.sp,
                        fontWeight = FontWeight.ExtraBold,
                        modifier = Modifier.testTag("field_guide_title"),
                    )
                    Text(
                        text = "${season.title} • $spottedCount / ${entries.size} Discovered",
                        color = EspressoInkMuted,
                        fontSize = 13.sp,
                        fontWeight = FontWeight.SemiBold,
                        modifier = Modifier.testTag("field_guide_counter"),
                    )
                }
                // The grid button is drawn only when a handler is passed.
                if (onOpenGrid != null) {
                    IconButton(
                        onClick = onOpenGrid,
                        modifier = Modifier.testTag("field_guide_grid_button"),
                    ) {
                        Icon(
                            imageVector = Icons.Default.GridView,
                            contentDescription = "Woodland Friends",
                            tint = ForestGreen,
                        )
                    }
                }
            }
            SeasonSelectorSwitch(
                selectedSeason = season,
                onSelectSeason = { newSeason ->
                    if (newSeason != selectedSeasonState.value) {
                        // Only a real change resets the view. The old card closes, the focus level
                        // is dropped, and clearing hasCenteredInitial restarts the centering
                        // effect for the new season. Picking the season already shown only
                        // forwards the callback.
                        selectedSeasonState.value = newSeason
                        selectedEntry.value = null
                        // The new season is centred on its default view.
                        initialTarget.value = null
                        hasCenteredInitial.value = false
                    }
                    onSelectSeason(newSeason)
                },
                containerTag = "field_guide_season_switch",
                optionTagPrefix = "field_guide_season",
                modifier = Modifier.padding(horizontal = 12.dp),
            )
            BoxWithConstraints(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f)
                    .padding(top = 8.dp)
                    .clip(RoundedCornerShape(topStart = 16.dp, topEnd = 16.dp))
                    .background(BirchCard)
                    .testTag("field_guide_map"),
            ) {
                // Constraints are in pixels. The map area's size drives every projection below.
                val viewWidthPx = constraints.maxWidth.toFloat()
                val viewHeightPx = constraints.maxHeight.toFloat()
                // At zoom 1 the whole (square) world is as wide as the view.
                val baseWorldWidth = viewWidthPx
                val baseWorldHeight = viewWidthPx
                // Height in pixels of the band above 80°N at zoom 1, about 0.112 of the world side
                // according to latLonToNorm. The same height lies below 80°S by symmetry.
                val polarMarginPx = baseWorldHeight * latLonToNorm(POLAR_LIMIT_LATITUDE, 0.0).second

                // Runs on first layout, whenever the map size changes, and when a season switch
                // sets hasCenteredInitial back to false. It is passed all entries, not only this
                // season's, together with the focus level held in initialTarget.
                LaunchedEffect(viewWidthPx, viewHeightPx, hasCenteredInitial.value) {
                    centerFieldGuideMapInitially(
                        viewWidthPx,
                        viewHeightPx,
                        initialTarget.value,
                        FieldGuideRepository.allEntries(),
                        baseWorldWidth,
                        baseWorldHeight,
                        hasCenteredInitial,
                        selectedSeasonState,
                        zoom,
                        polarMarginPx,
                        panOffsetX,
                        panOffsetY,
                        selectedEntry,
                    )
                    // A focused level opens only if its animal has been spotted.
                    if (selectedEntry.value?.level?.let { it in discoveredBossLevels } == false) {
                        // The check is false only for a selected entry whose level is not spotted.
                        // With nothing selected, the ?. chain yields null and nothing changes.
                        selectedEntry.value = null
                    }
                }

                // Projects (latitude, longitude) to view pixels as the normalised position times
                // the world size times zoom, plus the pan. Example: world 1000, zoom 2 and pan
                // (−500, −300) put (0°, 0°) at (500, 700).
                val toView: (Double, Double) -> Offset = { lat, lon ->
                    val (nx, ny) = latLonToNorm(lat, lon)
                    Offset(
                        panOffsetX.floatValue + baseWorldWidth * nx * zoom.floatValue,
                        panOffsetY.floatValue + baseWorldHeight * ny * zoom.floatValue,
                    )
                }

                // Both gesture handlers get the same transform states and bounds. pointerInput
                // restarts them when the width or the view height changes; polarMarginPx follows
                // from the width, so it is covered too.
                Canvas(
                    modifier = Modifier
                        .fillMaxSize()
                        .pointerInput(baseWorldWidth, viewHeightPx) {
                            detectFieldGuideTransformGestures(
                                zoom, panOffsetX, panOffsetY,
                                baseWorldWidth, baseWorldHeight, viewHeightPx, polarMarginPx,
                            )
                        }
                        .pointerInput(baseWorldWidth, viewHeightPx) {
                            detectFieldGuideTapGestures(
                                zoom, panOffsetX, panOffsetY,
                                baseWorldWidth, baseWorldHeight, viewHeightPx, polarMarginPx,
                            )
                        },
                ) {
                    regions.forEach { region ->
                        val fill = RegionFills[Math.floorMod(region.colorIndex, RegionFills.size)]
                        region.rings.forEach { ring ->
                            // Region rings hold (longitude, latitude) pairs.
                            val path = Path()
                            // Swaps each pair into toView's (latitude, longitude) order. The first
                            // point starts the path and each later one adds a straight edge.
                            ring.forEachIndexed { i, (lon, lat) ->
                                val p = toView(lat.toDouble(), lon.toDouble())
                                if (i == 0) path.moveTo(p.x, p.y) else path.lineTo(p.x, p.y)
                            }
                            // close joins the last point back to the first, so the fill and the
                            // outline form a closed shape.
                            path.close()
                            // The fill is drawn at 55% alpha first, and the 1 px outline is drawn
                            // after it, so the outline lies on top.
                            drawPath(path, fill.copy(alpha = 0.55f))
                            drawPath(path, ForestGreen.copy(alpha = 0.35f), style = Stroke(width = 1f))
                        }
                    }
                }

                val nodeSize = 36.dp
                // Half the node size in pixels, subtracted below so each node is centred on its
                // projected point instead of hanging from its top-left corner.
                val halfNodePx = with(density) { nodeSize.toPx() } / 2f
                entries.forEach { entry ->
                    val isSpotted = entry.level in discoveredBossLevels
                    val p = toView(entry.latitude, entry.longitude)
                    // Nodes are composables laid over the Canvas: they follow the same transform
                    // through toView but take their own clicks. A click on an unspotted node does
                    // nothing.
                    MapNode(
                        entry = entry,
                        isSpotted = isSpotted,
                        isHighlighted = entry.level == highlightBossLevel,
                        modifier = Modifier
                            .offset { IntOffset((p.x - halfNodePx).roundToInt(), (p.y - halfNodePx).roundToInt()) }
                            .size(nodeSize),
                        onClick = { if (isSpotted) selectedEntry.value = entry },
                    )
                }
            }
        }
    }

    // The card is drawn outside the map Box whenever an entry is selected; dismissing it clears
    // the selection.
    selectedEntry.value?.let { entry ->
        FieldGuideAnimalModal(
            entry = entry,
            onDismiss = { selectedEntry.value = null },
        )
    }
}

/**
 * One round animal marker. Spotted nodes get a light fill and the 56 px portrait; unspotted ones
 * get a wood fill and a question mark. The highlighted level gets a 3 dp amber border whatever its
 * state.
 */
@Composable
private fun MapNode(
    entry: FieldGuideEntry,
    isSpotted: Boolean,
    isHighlighted: Boolean,
    modifier: Modifier,
    onClick: () -> Unit,
) {
    // clip comes before background and clickable, so both the fill and the touch ripple keep to
    // the circle.
    Box(
        modifier = modifier
            .clip(CircleShape)
            .background(if (isSpotted) SunriseBirch else PineBoardWood)
            .border(
                width = if (isHighlighted) 3.dp else 1.5.dp,
                color = if (isHighlighted) CampfireAmber else if (isSpotted) ForestGreen else EspressoInkMuted,
                shape = CircleShape,
            )
            .clickable(onClick = onClick)
            .testTag("field_guide_map_node_${entry.level}"),
        contentAlignment = Alignment.Center,
    ) {
        if (isSpotted) {
            Image(
                painter = painterResource(entry.emblemRes56Px),
                contentDescription = entry.animalName,
                contentScale = ContentScale.Fit,
                modifier = Modifier.fillMaxSize().padding(3.dp),
            )
        } else {
            Text("?", color = EspressoInkMuted, fontSize = 14.sp, fontWeight = FontWeight.Bold)
        }
    }
}

/**
 * Field guide card of one animal: portrait, names, field notes and where it lives. With
 * [onReplay] it offers to replay the animal's boss level; the [ctaLabel] button closes it.
 */
@Composable
fun FieldGuideAnimalModal(
    entry: FieldGuideEntry,
    ctaLabel: String = "Close",
    onReplay: (() -> Unit)? = null,
    onDismiss: () -> Unit,
) {
    // The card is capped at ModalMaxWidth and fills narrower screens.
    TopAnchoredModalDialog(onDismissRequest = onDismiss) {
        Card(
            modifier = Modifier
                .widthIn(max = ModalMaxWidth)
                .fillMaxWidth()
                .testTag("field_guide_animal_modal"),
            colors = CardDefaults.cardColors(containerColor = SunriseBirch),
            shape = ModalCardShape,
            elevation = CardDefaults.cardElevation(defaultElevation = ModalCardElevation),
            border = ModalCardBorder,
        ) {
            // The column scrolls, so long field notes stay reachable on short screens.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .verticalScroll(rememberScrollState())
                    .padding(20.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        "${entry.season.title} • Level ${entry.level}",
                        color = ForestMoss,
                        fontSize = 12.5.sp,
                        fontWeight = FontWeight.SemiBold,
                    )
                    // This close icon and the bottom button both call onDismiss.
                    IconButton(
                        onClick = onDismiss,
                        modifier = Modifier
                            .size(48.dp)
                            .testTag("field_guide_animal_close_button"),
                        content = ComposableSingletonsFieldGuideMapScreenParts.closeIcon,
                    )
                }
                // The portrait is square, takes 70% of the card's width and is capped at 210 dp
                // tall.
                Image(
                    painter = painterResource(entry.emblemRes1024Px),
                    contentDescription = entry.animalName,
                    contentScale = ContentScale.Fit,
                    modifier = Modifier
                        .heightIn(max = 210.dp)
                        .fillMaxWidth(0.7f)
                        .aspectRatio(1f),
                )
                Text(
                    entry.animalName,
                    color = ForestGreen,
                    fontSize = 22.sp,
                    fontWeight = FontWeight.ExtraBold,
                    textAlign = TextAlign.Center,
                    modifier = Modifier.testTag("field_guide_animal_name"),
                )
                Text(entry.subspecies, color = EspressoInkMuted, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(14.dp))
                        .background(BirchCard)
                        .border(1.dp, CardBorderGreen, RoundedCornerShape(14.dp))
                        .padding(14.dp),
                ) {
                    Text(entry.fieldNotes, color = EspressoInk, fontSize = 13.sp, lineHeight = 17.sp)
                }
                // Where the animal lives: trail, then park, state or province and country code.
                Text(
                    "${entry.trailName} • ${entry.parkName}, ${entry.stateOrProvince}, ${entry.countryCode}",
                    color = ForestMoss,
                    fontSize = 12.sp,
                    textAlign = TextAlign.Center,
                )
                // The replay button appears only when onReplay is given. Tapping it calls onReplay
                // and nothing else, so closing the card is left to the caller.
                if (onReplay != null) {
                    Button(
                        onClick = onReplay,
                        modifier = Modifier
                            .fillMaxWidth()
                            .heightIn(min = 48.dp)
                            .testTag("field_guide_animal_replay_button"),
                        colors = ButtonDefaults.buttonColors(containerColor = ForestMoss, contentColor = SunriseBirch),
                        shape = RoundedCornerShape(14.dp),
                        contentPadding = PaddingValues(horizontal = 20.dp, vertical = 12.dp),
                        content = ComposableSingletonsFieldGuideMapScreenParts.replayBossButtonContent,
                    )
                }
                // Its label comes from ctaLabel, "Close" by default, but whatever the label the
                // button always dismisses.
                OutlinedButton(
                    onClick = onDismiss,
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = 48.dp)
                        .testTag("field_guide_animal_cta_button"),
                    border = BorderStroke(1.dp, ForestMoss),
                    shape = RoundedCornerShape(14.dp),
                ) {
                    Text(ctaLabel, color = ForestGreen, fontWeight = FontWeight.Bold)
                }
            }
        }
    }
}
