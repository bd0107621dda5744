/*
 * Binds a config and a canvas height so that worldHeightToCanvas can be passed as a
 * single-argument Float function.
 */
package com.quaratec.aa.ui.components

import com.quaratec.aa.ui.screens.AsiaHimalayanSceneConfig

private class WorldHeightToCanvasRef1(
    private val config: AsiaHimalayanSceneConfig,
    private val heightF: Float,
) : (Float) -> Float {
    override fun invoke(value: Float): Float =
        worldHeightToCanvas(
            config = config,
            heightF = heightF,
            worldHeightFrac = value,
        )
}
