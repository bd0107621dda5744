package com.quaratec.aa.model

import androidx.compose.ui.graphics.Color

/**
 * Only funFact and fieldNotes default to empty; every other field must be given.
 */
data class WoodlandBoss(
    val rank: Int,
    val name: String,
    val arrowColor: Color,
    val tileColor: Color,
    val highResId: Int,
    val medResId: Int,
    val lowResId: Int,
    val funFact: String = "",
    val fieldNotes: String = ""
)
