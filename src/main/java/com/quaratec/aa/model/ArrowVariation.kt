/*
 * Enumerates the arrow rule modes a level can use, pairing each with the strings shown to the
 * player and the two colours of its marker badge. Each constant is a fixed bundle of display data:
 * a title, an icon glyph string, a one-line summary and a longer description, plus a background
 * and a text Color built from 32-bit ARGB literals whose top byte makes them fully opaque. When a
 * constant leaves out the colours, the constructor falls back to a blue-grey background with white
 * text.
 */
package com.quaratec.aa.model

import androidx.compose.ui.graphics.Color

/**
 * Arrow variation modes.
 * Each has a display title, icon, one-line summary, full [description] and marker colours.
 */
enum class ArrowVariation(
    val title: String,
    val icon: String,
    val summary: String,
    val description: String,
    val markerBgColor: Color = Color(0xFF78909C),
    val markerTextColor: Color = Color.White
) {
    /**
     * This is the baseline mode. Its colours are written out but match the constructor defaults,
     * so removing them would not change its marker.
     */
    NONE(
        title = "Standard Arrows",
        icon = "🏹",
        summary = "Standard ray escape rules",
        description = "All arrows follow regular escape rules. An arrow is free when its straight ray toward the board edge has no other arrows blocking its path.",
        markerBgColor = Color(0xFF78909C),
        markerTextColor = Color.White
    ),
    /**
     * The icon is written as two Unicode escapes rather than a literal glyph. This is the only
     * constant whose marker text colour is not white.
     */
    TWO_HEADED(
        title = "Two Headed",
        icon = "\u2b82\u2b84",
        summary = "Both ends must be clear to escape",
        description = "Golden-yellow arrows with two heads require BOTH ends to be completely clear before they can escape!",
        markerBgColor = Color(0xFFD4A000),
        markerTextColor = Color(0xFF212121)
    ),
    SEQUENCE(
        title = "Sequence Arrows",
        icon = "1→2",
        summary = "Green arrow must escape first",
        description = "Sequence arrows must be solved in order. The active arrow glows green while waiting arrows remain grey until the green one escapes.",
        markerBgColor = Color(0xFF2E7D32),
        markerTextColor = Color.White
    ),
    KEY_AND_LOCK(
        title = "Key & Lock",
        icon = "🔑",
        summary = "Key arrow unlocks locked arrows",
        description = "Locked grey arrows cannot move until the orange Key arrow escapes. Once the Key escapes, locked arrows unlock and turn dark.",
        markerBgColor = Color(0xFFE65100),
        markerTextColor = Color.White
    ),
    SCAVENGER_HUNT(
        title = "Scavenger Hunt",
        icon = "🧭",
        summary = "Clear all teal clues to unlock target",
        description = "Locate and remove all teal clue arrows to unlock the single grey target arrow. Once all clues are cleared, the target unlocks.",
        markerBgColor = Color(0xFF00897B),
        markerTextColor = Color.White
    ),
    TWIN(
        title = "Twin Arrows",
        icon = "∞",
        summary = "Linked twin arrows escape together",
        description = "Two linked purple arrows escape together. Tapping either removes both, but only if both arrows have completely clear escape paths.",
        markerBgColor = Color(0xFF8E24AA),
        markerTextColor = Color.White
    ),
    LIFE_ARROW(
        title = "Life Arrow",
        icon = "♥",
        summary = "Heart arrow restores +1 life",
        description = "Clearing this pink heart arrow restores 1 life. Appears in Boss levels!",
        markerBgColor = Color(0xFFE91E63),
        markerTextColor = Color.White
    ),
    /**
     * Like every constant, it sets both marker colours explicitly, so changing the constructor
     * defaults would not alter its badge.
     */
    FROST(
        title = "Frost Arrows",
        icon = "❄",
        summary = "Ram frozen arrows twice to shatter ice",
        description = "Frozen arrows can't be freed by tapping them (tapping iced arrows directly costs a heart) — ram them with another arrow instead! Bumping ice with another arrow is free. First ram cracks the ice; a second ram shatters it into a plain arrow.",
        markerBgColor = Color(0xFF0288D1),
        markerTextColor = Color.White
    )
}
