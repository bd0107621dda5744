package com.quaratec.aa.ui.soundtrack

import androidx.compose.ui.graphics.Color

/**
 * Every default is fully opaque (alpha 0xFF); copy() can override single colors. Public, because
 * the public RecordPlayerArtboard and MiniTurntableIcon take it.
 */
data class SoundtrackPalette(
    val espressoInk: Color = Color(0xFF3D2619),
    val espressoInkMuted: Color = Color(0xFF8D7B68),
    val espressoInkLight: Color = Color(0xFFC7B7A3),
    val pineBoardWood: Color = Color(0xFFD7BF99),
    val birchCard: Color = Color(0xFFF7F0E0),
    val sunriseBirch: Color = Color(0xFFE9DCC2),
    val forestGreen: Color = Color(0xFF25473A),
    val forestMoss: Color = Color(0xFF52775A),
    val cardBorderGreen: Color = Color(0xFF2E7D32),
)
