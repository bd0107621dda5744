/*
 * Describes one onboarding level marker by title, color and arrow flag; both variations default to
 * NONE when omitted.
 */
package com.quaratec.aa.ui.screens

import androidx.compose.ui.graphics.Color
import com.quaratec.aa.model.ArrowVariation
import com.quaratec.aa.model.CellVariation

data class OnboardingLevelIndicator(
    val title: String,
    val color: Color,
    val isArrow: Boolean,
    val arrowVariation: ArrowVariation = ArrowVariation.NONE,
    val cellVariation: CellVariation = CellVariation.NONE,
)
