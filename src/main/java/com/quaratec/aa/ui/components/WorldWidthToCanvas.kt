/*
 * Function object passing each value to worldWidthToCanvas with the stored visibleWorldWidthFrac
 * and widthF.
 */
package com.quaratec.aa.ui.components

internal class WorldWidthToCanvas(
    private val visibleWorldWidthFrac: Float,
    private val widthF: Float,
) : (Float) -> Float {
    override fun invoke(value: Float) = worldWidthToCanvas(visibleWorldWidthFrac, widthF, value)
}
