/*
 * Binds the visible world width fraction and the canvas width, exposing worldWidthToCanvas as a
 * Float function.
 */
package com.quaratec.aa.ui.components

private class WorldWidthToCanvasRef(
    private val visibleWorldWidthFrac: Float,
    private val widthF: Float,
) : (Float) -> Float {
    override fun invoke(value: Float): Float =
        worldWidthToCanvas(
            visibleWorldWidthFrac = visibleWorldWidthFrac,
            widthF = widthF,
            worldWidthFrac = value,
        )
}
