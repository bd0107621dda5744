/*
 * Runs an endless pointer loop that sorts each touch into a tap, a one-finger pan or a two-finger
 * pinch and pan, and reports it through the callback states. Local variables carry the gesture
 * across events: where it started, whether it became a pan or pinch, whether a second finger ever
 * touched, and the last pinch distance and centroid. The first press calls touch-down. When every
 * finger lifts, touch-release fires only for a plain tap, drag-cancel runs otherwise, and the
 * state resets. Transforms pass a zoom factor and a pan offset.
 */
package com.quaratec.aa.ui.components

import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.AwaitPointerEventScope

/**
 * Each callback is read through .value at the moment it is called, so this long-running loop
 * always uses the newest lambda.
 */
internal suspend fun AwaitPointerEventScope.handleArrowBoardPointer(
    density: Float,
    currentOnTouchRelease: State<(Offset) -> Unit>,
    currentOnDragCancel: State<() -> Unit>,
    currentOnTouchDown: State<(Offset) -> Unit>,
    currentOnTransform: State<(Float, Offset) -> Unit>,
) {
    var downPos: Offset? = null
    var isPanOrPinch = false
    var isMultiTouch = false
    var lastMultiTouchTime: Long = 0L
    // Zero means no baseline yet, so the first two-finger event only records distance and centroid
    // and emits no transform.
    var previousPinchDist = 0f
    var previousCentroid = Offset.Zero

    while (true) {
        val event = awaitPointerEvent()
        val activePointers = event.changes.filter { it.pressed }

        if (activePointers.isEmpty()) {
            val startPos = downPos
            val now = System.currentTimeMillis()
            // Suppress single-tap release if this interaction involved multi-touch,
            // OR if it comes within 150ms of a multi touch event (e.g. multi-touch lift-off lag).
            val wasTransform = isMultiTouch || (now - lastMultiTouchTime < 150L)
            if (startPos != null && !isPanOrPinch && !wasTransform) {
                currentOnTouchRelease.value(startPos)
            } else {
                currentOnDragCancel.value() // Clear any ghosted dragging state
            }
            downPos = null
            isPanOrPinch = false
            isMultiTouch = false
            previousPinchDist = 0f
        } else {
            if (downPos == null) {
                val first = activePointers.first()
                downPos = first.position
                isPanOrPinch = false
                isMultiTouch = false
                previousPinchDist = 0f
                currentOnTouchDown.value(first.position)
            }

            // Only the first two pressed pointers are measured; any further fingers are ignored.
            if (activePointers.size >= 2) {
                isMultiTouch = true
                lastMultiTouchTime = System.currentTimeMillis()
                // Turn off single-touch drag cues immediately on pinch/pan start
                if (!isPanOrPinch) {
                    currentOnDragCancel.value()
                    isPanOrPinch = true
                }

                val p0 = activePointers[0]
                val p1 = activePointers[1]
                val dx = p1.position.x - p0.position.x
                val dy = p1.position.y - p0.position.y
                val currentDist = kotlin.math.hypot(dx.toDouble(), dy.toDouble()).toFloat()
                val currentCentroid = (p0.position + p1.position) / 2f

                if (previousPinchDist > 0f) {
                    // Example: fingers 100 px apart and then 120 px apart give a zoom change of
                    // 1.2.
                    val zoomChange = if (previousPinchDist > 0f) currentDist / previousPinchDist else 1f
                    val panChange = currentCentroid - previousCentroid
                    currentOnTransform.value(zoomChange, panChange)
                }

                previousPinchDist = currentDist
                previousCentroid = currentCentroid

                // Consume multi-touch events so they do not bubble or cause side effects
                event.changes.forEach { it.consume() }
            } else if (activePointers.size == 1) {
                // Clearing this forces a fresh baseline if a second finger lands again, so zoom
                // does not jump.
                previousPinchDist = 0f // Reset pinch distance tracking when back to 1 finger
                val curr = activePointers.first()
                // Not null here, because the branch above sets downPos whenever any pointer is
                // pressed.
                val startPos = downPos!!
                val dist = kotlin.math.hypot(
                    (curr.position.x - startPos.x).toDouble(),
                    (curr.position.y - startPos.y).toDouble()
                ).toFloat()

                // Movement threshold of 8 dp: at density 2.0, moving more than 16 px from the
                // start turns the touch into a pan.
                if (!isPanOrPinch && dist > 8f * density) {
                    currentOnDragCancel.value()
                    isPanOrPinch = true
                }

                // isMultiTouch stays true until all fingers lift, so the finger left after a pinch
                // does not pan.
                if (isPanOrPinch && !isMultiTouch) {
                    val panChange = curr.position - curr.previousPosition
                    currentOnTransform.value(1f, panChange)
                    curr.consume()
                }
            }
        }
    }
}
