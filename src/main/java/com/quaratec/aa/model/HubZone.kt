/*
 * Three stacked vertical bands with non-overlapping anchor ranges, each capping sprite height.
 */
package com.quaratec.aa.model

enum class HubZone(val minAnchorY: Float, val maxAnchorY: Float, val maxSpriteHeight: Float) {
    CANOPY(0.24f, 0.40f, 0.100f),
    CLEARING(0.44f, 0.62f, 0.160f),
    FIRESIDE(0.64f, 0.80f, 0.120f)
}
