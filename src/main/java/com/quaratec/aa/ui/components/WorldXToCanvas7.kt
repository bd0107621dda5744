/*
 * Holds the visible width fraction and canvas width, forwarding each x value to worldXToCanvas.
 */
package com.quaratec.aa.ui.components

internal class WorldXToCanvas7(private val visibleWorldWidthFrac: Float, private val widthF: Float) :
    (Float) -> Float {
    override fun invoke(worldX: Float): Float = worldXToCanvas(visibleWorldWidthFrac, widthF, worldX)
}
