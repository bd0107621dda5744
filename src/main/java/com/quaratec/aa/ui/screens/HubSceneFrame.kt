/*
 * Holds a scene's pixel rectangle: left, top, width and height.
 */
package com.quaratec.aa.ui.screens

data class HubSceneFrame(
    val sceneLeftPx: Float,
    val sceneTopPx: Float,
    val sceneWidthPx: Float,
    val sceneHeightPx: Float,
)
