/*
 * Captures the visible world width fraction and canvas width, then delegates each width to
 * worldWidthToCanvas.
 */
package com.quaratec.aa.ui.components

internal class WorldWidthToCanvas9(private val visibleWorldWidthFrac: Float, private val widthF: Float) :
    (Float) -> Float {
    override fun invoke(worldWidth: Float): Float =
        worldWidthToCanvas(visibleWorldWidthFrac, widthF, worldWidth)
}
