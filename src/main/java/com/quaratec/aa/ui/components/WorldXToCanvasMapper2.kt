/*
 * Holds the visible width fraction and the canvas width, and converts each world X through
 * worldXToCanvas.
 */
package com.quaratec.aa.ui.components

private class WorldXToCanvasMapper2(
    private val visibleWorldWidthFrac: Float,
    private val widthF: Float
) : (Float) -> Float {
    override fun invoke(worldX: Float): Float = worldXToCanvas(visibleWorldWidthFrac, widthF, worldX)
}
