/*
 * Adapts worldHeightToCanvas to a (Float) -> Float by capturing the scene config and canvas height
 * up front.
 */
package com.quaratec.aa.ui.components

import com.quaratec.aa.ui.screens.AfricaSavannaSceneConfig

internal class WorldHeightToCanvas6(private val config: AfricaSavannaSceneConfig, private val heightF: Float) : (Float) -> Float {
    override fun invoke(worldHeight: Float): Float = worldHeightToCanvas(config, heightF, worldHeight)
}
