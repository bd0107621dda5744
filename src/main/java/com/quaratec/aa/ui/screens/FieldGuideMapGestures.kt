/*
 * Turns pinch, drag and double-tap input on the field guide map into writes to shared zoom and pan
 * state. Both handlers rescale the pan around a focal point so the content under the finger or tap
 * stays put, store the new zoom, then pass the proposed pan through clampPan with the same world
 * and view sizes before writing it back.
 */
package com.quaratec.aa.ui.screens

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.runtime.MutableFloatState
import androidx.compose.ui.input.pointer.PointerInputScope

internal suspend fun PointerInputScope.detectFieldGuideTransformGestures(
    zoom: MutableFloatState,
    panOffsetX: MutableFloatState,
    panOffsetY: MutableFloatState,
    baseWorldWidth: Float,
    baseWorldHeight: Float,
    viewHeightPx: Float,
    polarMarginPx: Float,
) {
    detectTransformGestures { centroid, pan, gestureZoom, _ ->
        val oldZoom = zoom.floatValue
        // Zoom stays within 1.2 to 7.5, so a pinch of 1.2 at zoom 7.0 gives 8.4, which is cut to
        // 7.5.
        val newZoom = (oldZoom * gestureZoom).coerceIn(1.2f, 7.5f)

        // The applied ratio after clamping, not the raw gesture factor; in the example above it is
        // about 1.07 rather than 1.2.
        val zoomChange = newZoom / oldZoom

        // Anchor zoom exactly where the user is pinching!
        val anchoredPanX = (panOffsetX.floatValue - centroid.x) * zoomChange + centroid.x
        // Screen position equals pan plus world position times zoom, so pan' = (pan - c) * k + c
        // keeps point c fixed: pan 0, centroid 100, k 2 gives -100, and the content that sat at
        // 100 lands at -100 + 200 = 100.
        val anchoredPanY = (panOffsetY.floatValue - centroid.y) * zoomChange + centroid.y

        // The finger drag is added after anchoring, so pinch and pan in one event combine.
        val newPanX = anchoredPanX + pan.x
        val newPanY = anchoredPanY + pan.y

        zoom.floatValue = newZoom

        val clampedPan =
            clampPan(
                baseWorldWidth,
                baseWorldHeight,
                viewHeightPx,
                polarMarginPx,
                newPanX,
                newPanY,
                newZoom,
            )
        panOffsetX.floatValue = clampedPan.first
        panOffsetY.floatValue = clampedPan.second
    }
}

internal suspend fun PointerInputScope.detectFieldGuideTapGestures(
    zoom: MutableFloatState,
    panOffsetX: MutableFloatState,
    panOffsetY: MutableFloatState,
    baseWorldWidth: Float,
    baseWorldHeight: Float,
    viewHeightPx: Float,
    polarMarginPx: Float,
) {
    // A double tap toggles between close and wide: below 3.5 it jumps to 4.8 (from 2.0 that is a
    // change of 2.4), otherwise it jumps to 2.5, anchored at the tap point like a pinch.
    detectTapGestures(
        onDoubleTap = { tapOffset ->
            val targetZoom = if (zoom.floatValue < 3.5f) 4.8f else 2.5f

            val zoomChange = targetZoom / zoom.floatValue
            val newPanX = (panOffsetX.floatValue - tapOffset.x) * zoomChange + tapOffset.x
            val newPanY = (panOffsetY.floatValue - tapOffset.y) * zoomChange + tapOffset.y

            zoom.floatValue = targetZoom
            val clampedPan =
                clampPan(
                    baseWorldWidth,
                    baseWorldHeight,
                    viewHeightPx,
                    polarMarginPx,
                    newPanX,
                    newPanY,
                    targetZoom,
                )
            panOffsetX.floatValue = clampedPan.first
            panOffsetY.floatValue = clampedPan.second
        },
    )
}
