/*
 * Binds a config and a canvas height so that worldYToCanvas can be passed as a single-argument
 * Float function.
 */
package com.quaratec.aa.ui.components

import com.quaratec.aa.ui.screens.AsiaHimalayanSceneConfig

private class WorldYToCanvasRef2(
    private val config: AsiaHimalayanSceneConfig,
    private val heightF: Float,
) : (Float) -> Float {
    override fun invoke(value: Float): Float =
        worldYToCanvas(
            config = config,
            heightF = heightF,
            worldYFrac = value,
        )
}
