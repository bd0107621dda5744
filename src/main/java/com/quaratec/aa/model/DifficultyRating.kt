/*
 * Labels the four difficulty levels for display, giving each a strong text colour and a pale badge
 * tint of the same hue.
 */
package com.quaratec.aa.model

import androidx.compose.ui.graphics.Color

/**
 * Visual guide enum for user-facing difficulty description labels
 */
enum class DifficultyRating(val label: String, val color: Color, val badgeBgColor: Color) {
    EASY("Easy", Color(0xFF2E7D32), Color(0xFFE8F5E9)),
    MEDIUM("Medium", Color(0xFFE65100), Color(0xFFFFF3E0)),
    HARD("Hard", Color(0xFFC62828), Color(0xFFFFEBEE)),
    EXTREME("Extreme", Color(0xFF6A1B9A), Color(0xFFF3E5F5));
}
