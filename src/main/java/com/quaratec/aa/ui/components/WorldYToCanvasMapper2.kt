/*
 * Holds a scene config and a canvas height, and converts each world Y into canvas Y through
 * worldYToCanvas.
 */
package com.quaratec.aa.ui.components

import com.quaratec.aa.ui.screens.EuropeLakeSceneConfig

private class WorldYToCanvasMapper2(
    private val config: EuropeLakeSceneConfig,
    private val heightF: Float
) : (Float) -> Float {
    override fun invoke(worldY: Float): Float = worldYToCanvas(config, heightF, worldY)
}
