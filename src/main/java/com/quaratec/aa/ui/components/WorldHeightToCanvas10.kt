/*
 * Turns worldHeightToCanvas into a one-argument function, with the scene config and canvas height
 * fixed when constructed.
 */
package com.quaratec.aa.ui.components

import com.quaratec.aa.ui.screens.AfricaSavannaSceneConfig

internal class WorldHeightToCanvas10(private val config: AfricaSavannaSceneConfig, private val heightF: Float) :
    (Float) -> Float {
    override fun invoke(worldHeight: Float): Float = worldHeightToCanvas(config, heightF, worldHeight)
}
