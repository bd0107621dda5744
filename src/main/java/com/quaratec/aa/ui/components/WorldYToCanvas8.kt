/*
 * Captures the scene config and canvas height, then forwards each world y value to worldYToCanvas.
 */
package com.quaratec.aa.ui.components

import com.quaratec.aa.ui.screens.AfricaSavannaSceneConfig

internal class WorldYToCanvas8(private val config: AfricaSavannaSceneConfig, private val heightF: Float) :
    (Float) -> Float {
    override fun invoke(y: Float): Float = worldYToCanvas(config, heightF, y)
}
