/*
 * Forwards each value to worldHeightToCanvas with the same stored arguments as
 * WorldHeightToCanvas, so both give identical results.
 */
package com.quaratec.aa.ui.components

import com.quaratec.aa.ui.screens.SouthAmericaSceneConfig

internal class WorldHeightToCanvas2(
    private val config: SouthAmericaSceneConfig,
    private val heightF: Float,
) : (Float) -> Float {
    override fun invoke(value: Float) = worldHeightToCanvas(config, heightF, value)
}
