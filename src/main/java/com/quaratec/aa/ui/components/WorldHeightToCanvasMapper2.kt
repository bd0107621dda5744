/*
 * Holds a scene config and a canvas height, and turns each world height into a canvas height
 * through worldHeightToCanvas.
 */
package com.quaratec.aa.ui.components

import com.quaratec.aa.ui.screens.EuropeLakeSceneConfig

private class WorldHeightToCanvasMapper2(
    private val config: EuropeLakeSceneConfig,
    private val heightF: Float
) : (Float) -> Float {
    override fun invoke(worldHeight: Float): Float = worldHeightToCanvas(config, heightF, worldHeight)
}
