/*
 * Builds one combined Path from the Favorite icon's vector tree on the first read of unitPath. It
 * also exposes the icon's viewport size, so callers can scale that path onto their own canvas.
 */
package com.quaratec.aa.ui.components

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.vector.VectorGroup
import androidx.compose.ui.graphics.vector.VectorPath
import androidx.compose.ui.graphics.vector.toPath

/**
 * Flattens the stock [Icons.Default.Favorite] mark into a [Path] in the vector's own
 * viewport coordinate space (`[0, viewportWidth] x [0, viewportHeight]`).
 */
internal object FavoriteHeartPathCache {
    val viewportWidth = Icons.Default.Favorite.viewportWidth
    val viewportHeight = Icons.Default.Favorite.viewportHeight

    /**
     * Built on first access and reused after that; Kotlin's lazy initializes in a synchronized way
     * by default.
     */
    val unitPath: Path by lazy {
        Path().also { appendGroup(it, Icons.Default.Favorite.root) }
    }

    /**
     * Walks the children depth-first in their stored order and recurses into nested groups. Group
     * transforms are not read, so each path keeps its raw pathData coordinates.
     */
    private fun appendGroup(into: Path, group: VectorGroup) {
        for (index in 0 until group.size) {
            val node = group[index]
            when (node) {
                is VectorPath -> into.addPath(node.pathData.toPath())
                is VectorGroup -> appendGroup(into, node)
            }
        }
    }
}
