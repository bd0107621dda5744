/*
 * Binds the visible world width fraction and the canvas width, exposing worldXToCanvas as a Float
 * function.
 */
package com.quaratec.aa.ui.components

private class WorldXToCanvasRef1(
    private val visibleWorldWidthFrac: Float,
    private val widthF: Float,
) : (Float) -> Float {
    override fun invoke(value: Float): Float =
        worldXToCanvas(
            visibleWorldWidthFrac = visibleWorldWidthFrac,
            widthF = widthF,
            worldXFrac = value,
        )
}
