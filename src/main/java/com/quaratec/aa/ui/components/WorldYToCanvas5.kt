/*
 * Binds the scene config and canvas height so worldYToCanvas can be passed as a (Float) -> Float.
 */
package com.quaratec.aa.ui.components

import com.quaratec.aa.ui.screens.AfricaSavannaSceneConfig

internal class WorldYToCanvas5(private val config: AfricaSavannaSceneConfig, private val heightF: Float) :
    (Float) -> Float {
    override fun invoke(y: Float): Float = worldYToCanvas(config, heightF, y)
}
