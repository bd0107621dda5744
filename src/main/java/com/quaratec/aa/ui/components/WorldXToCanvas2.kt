/*
 * Forwards to worldXToCanvas with the same stored arguments as WorldXToCanvas, giving identical
 * output.
 */
package com.quaratec.aa.ui.components

internal class WorldXToCanvas2(
    private val visibleWorldWidthFrac: Float,
    private val widthF: Float,
) : (Float) -> Float {
    override fun invoke(value: Float) = worldXToCanvas(visibleWorldWidthFrac, widthF, value)
}
