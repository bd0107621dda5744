/*
 * Binds the visible width fraction and canvas width so worldXToCanvas works as a (Float) -> Float.
 */
package com.quaratec.aa.ui.components

internal class WorldXToCanvas4(private val visibleWorldWidthFrac: Float, private val widthF: Float) :
    (Float) -> Float {
    override fun invoke(worldX: Float): Float = worldXToCanvas(visibleWorldWidthFrac, widthF, worldX)
}
