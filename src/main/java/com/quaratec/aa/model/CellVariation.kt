/*
 * Catalogues the kinds of board cell, pairing each with a player-facing title, emoji icon,
 * one-line summary, longer description and the colours for its marker badge. The enum carries
 * display data only: how each kind steers a ray is not decided here, so editing a description does
 * not change play. The entry order also fixes each ordinal, so inserting a kind shifts every later
 * one.
 */
package com.quaratec.aa.model

import androidx.compose.ui.graphics.Color

/**
 * Every board cell is one of these kinds.
 */
enum class CellVariation(
    val title: String,
    val icon: String,
    val summary: String,
    val description: String,
    val markerBgColor: Color = Color(0xFF9C5A25),
    val markerTextColor: Color = Color.White,
) {
    /**
     * NONE is the only entry whose marker background differs from the constructor default. Every
     * other entry passes the default colour explicitly, so changing the default alone would not
     * recolour them.
     */
    NONE(
        title = "Classic Grid",
        icon = "⬜",
        summary = "Direct straight rays",
        description = "Standard grid cells where rays travel in straight paths directly toward the board edge without bending or teleporting.",
        markerBgColor = Color(0xFF8B674B),
        markerTextColor = Color.White
    ),
    /**
     * The escaped backslash in the description shows as a single \ character beside the / mirror.
     */
    MIRROR(
        title = "Deflector Mirror",
        icon = "🪞",
        summary = "Diagonal mirrors bend rays 90°",
        description = "Diagonal mirrors (/) and (\\) bend an arrow's escape ray by 90 degrees. An arrow is free only if its reflected path past all mirrors is completely clear.",
        markerBgColor = Color(0xFF9C5A25),
        markerTextColor = Color.White
    ),
    DRAIN(
        title = "Drain",
        icon = "🕳",
        summary = "Grated drains let rays exit mid-board",
        description = "Grated drains act like mid-board exits! Any arrow whose ray reaches a drain escapes cleanly right into the grate.",
        markerBgColor = Color(0xFF9C5A25),
        markerTextColor = Color.White
    ),
    PORTAL(
        title = "Teleporting Portal",
        icon = "🌀",
        summary = "Paired portals teleport rays",
        description = "Linked portal pairs share a matching center shape and teleport rays across the board in the same direction.",
        markerBgColor = Color(0xFF9C5A25),
        markerTextColor = Color.White
    ),
    PRISM(
        title = "Prism Cells",
        icon = "💎",
        summary = "Splits rays 90° left and right",
        description = "A ray hitting a prism splits into two perpendicular rays turning 90° left and right. The arrow is free only if both exit paths are completely clear.",
        markerBgColor = Color(0xFF9C5A25),
        markerTextColor = Color.White
    ),
    FOG(
        title = "Morning Fog",
        icon = "🌫",
        summary = "Mist clears as nearby arrows fly",
        description = "Swirling mist hides what lies beneath. Fog clears when a neighbouring arrow escapes or flies through it. Bumping something hidden in the mist never costs a heart!",
        markerBgColor = Color(0xFF9C5A25),
        markerTextColor = Color.White
    ),
    /**
     * Each tap is described as a clockwise quarter turn, the same step Direction.turnRight takes,
     * so UP goes to RIGHT.
     */
    ROTATOR_STUMP(
        title = "Rotator Stump",
        icon = "🪵",
        summary = "Tap stump to turn its carved arrow 90°",
        description = "Tap any carved tree stump to turn it 90° clockwise (never costs a heart). Rays reaching the stump leave in the direction it points—or stop if it points straight back.",
        markerBgColor = Color(0xFF9C5A25),
        markerTextColor = Color.White
    );
}
