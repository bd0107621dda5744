/*
 * Function object that fixes config and heightF, sending each value through worldYToCanvas for a
 * (Float) -> Float parameter.
 */
package com.quaratec.aa.ui.components

import com.quaratec.aa.ui.screens.SouthAmericaSceneConfig

internal class WorldYToCanvas(
    private val config: SouthAmericaSceneConfig,
    private val heightF: Float,
) : (Float) -> Float {
    override fun invoke(value: Float) = worldYToCanvas(config, heightF, value)
}
