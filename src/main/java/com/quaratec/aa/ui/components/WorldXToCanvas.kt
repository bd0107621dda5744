/*
 * Binds visibleWorldWidthFrac and widthF once, so callers map any x through worldXToCanvas.
 */
package com.quaratec.aa.ui.components

internal class WorldXToCanvas(
    private val visibleWorldWidthFrac: Float,
    private val widthF: Float,
) : (Float) -> Float {
    override fun invoke(value: Float) = worldXToCanvas(visibleWorldWidthFrac, widthF, value)
}
