/*
 * Fixes the visible width fraction and the canvas width, then maps world widths through
 * worldWidthToCanvas.
 */
package com.quaratec.aa.ui.components

private class WorldWidthToCanvasMapper1(
    private val visibleWorldWidthFrac: Float,
    private val widthF: Float
) : (Float) -> Float {
    override fun invoke(worldWidth: Float): Float = worldWidthToCanvas(visibleWorldWidthFrac, widthF, worldWidth)
}
