/*
 * Forwards each value to worldYToCanvas with the same stored arguments as WorldYToCanvas, so both
 * map identically.
 */
package com.quaratec.aa.ui.components

import com.quaratec.aa.ui.screens.SouthAmericaSceneConfig

internal class WorldYToCanvas2(
    private val config: SouthAmericaSceneConfig,
    private val heightF: Float,
) : (Float) -> Float {
    override fun invoke(value: Float) = worldYToCanvas(config, heightF, value)
}
