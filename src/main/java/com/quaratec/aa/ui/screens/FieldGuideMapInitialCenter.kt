/*
 * Sets the map's starting zoom and pan once, after the viewport has a nonzero size, with
 * hasCenteredInitial as a one-shot guard. If a boss level is given and an entry has that level, it
 * switches to that entry's season, zooms to 4.2, centers on its coordinates and selects it.
 * Otherwise it uses the selected season's default zoom and center. Both paths compute the pan that
 * puts a point at the view center, then clampPan bounds it.
 */
package com.quaratec.aa.ui.screens

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState

import com.quaratec.aa.data.FieldGuideEntry
import com.quaratec.aa.model.GameSeason

/**
 * One-time initial centering when the season map first has valid viewport dimensions.
 */
internal fun centerFieldGuideMapInitially(
    viewWidthPx: Float,
    viewHeightPx: Float,
    initialTargetBossLevel: Int?,
    entries: List<FieldGuideEntry>,
    baseWorldWidth: Float,
    baseWorldHeight: Float,
    hasCenteredInitial: MutableState<Boolean>,
    selectedSeasonState: MutableState<GameSeason>,
    zoom: MutableFloatState,
    polarMarginPx: Float,
    panOffsetX: MutableFloatState,
    panOffsetY: MutableFloatState,
    selectedEntry: MutableState<FieldGuideEntry?>,
) {
    // Zero sizes mean layout has not been measured yet, so the call does nothing and can run again
    // later. The flag is set before any work, so a boss level with no matching entry still counts
    // as done.
    if (!hasCenteredInitial.value && viewWidthPx > 0 && viewHeightPx > 0) {
        hasCenteredInitial.value = true
        if (initialTargetBossLevel != null) {
            // find returns the first entry with that level, so duplicates resolve to the earliest
            // one in the list.
            val target = entries.find { it.level == initialTargetBossLevel }
            if (target != null) {
                selectedSeasonState.value = target.season
                zoom.floatValue = 4.2f // heavily zoomed into specific boss
                val (tnx0, tny0) = latLonToNorm(target.latitude, target.longitude)
                // The pan that centers the target is the view center minus its scaled world
                // position. For example, a view 1000 wide, world 2000 wide, normalized x 0.25 and
                // zoom 4.2 give 500 - 2100 = -1600.
                val initPan =
                    clampPan(
                        baseWorldWidth,
                        baseWorldHeight,
                        viewHeightPx,
                        polarMarginPx,
                        viewWidthPx / 2f - baseWorldWidth * tnx0 * zoom.floatValue,
                        viewHeightPx / 2f - baseWorldHeight * tny0 * zoom.floatValue,
                        zoom.floatValue,
                    )
                panOffsetX.floatValue = initPan.first
                panOffsetY.floatValue = initPan.second
                selectedEntry.value = target
                // Returning here keeps the season defaults below from overwriting the zoom and pan
                // set for the boss.
                return
            }
        }
        // This fallback leaves selectedEntry unchanged.
        zoom.floatValue = selectedSeasonState.value.defaultZoom
        val (snx0, sny0) =
            latLonToNorm(selectedSeasonState.value.defaultCenterLat, selectedSeasonState.value.defaultCenterLon)
        val initPan2 =
            clampPan(
                baseWorldWidth,
                baseWorldHeight,
                viewHeightPx,
                polarMarginPx,
                viewWidthPx / 2f - baseWorldWidth * snx0 * zoom.floatValue,
                viewHeightPx / 2f - baseWorldHeight * sny0 * zoom.floatValue,
                zoom.floatValue,
            )
        panOffsetX.floatValue = initPan2.first
        panOffsetY.floatValue = initPan2.second
    }
}
