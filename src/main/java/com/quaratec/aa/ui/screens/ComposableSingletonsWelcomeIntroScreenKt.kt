/*
 * Defines reusable composable blocks for the welcome intro screen: back icon, escape-path
 * diagrams, lives indicator, relaxing badges and the hint and skip badge pair. Each val holds a
 * lambda created once when the object initializes, so every caller gets the same instance. The
 * wide and narrow vals come in pairs with matching content and test tags. The opt-in is needed
 * because hintAndSkipBadges is an extension on FlowRowScope, which is experimental layout API.
 * hintAndSkipBadges wraps the two later badge lambdas in Surfaces that supply each badge's shape,
 * background and border.
 */
@file:OptIn(ExperimentalLayoutApi::class)

package com.quaratec.aa.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.ArrowForward
import androidx.compose.material.icons.filled.Lightbulb
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.quaratec.aa.ui.theme.EspressoInk
import com.quaratec.aa.ui.theme.ForestMoss
import com.quaratec.aa.ui.theme.PineBoardWood
import com.quaratec.aa.ui.theme.SunriseBirch

// Shared composable content blocks of the welcome intro screen.
internal object ComposableSingletonsWelcomeIntroScreenKt {

    /**
     * The "Back" content description gives screen readers a label, since the icon has no visible
     * text next to it here.
     */
    val backIcon: @Composable () -> Unit = {
        Icon(imageVector = Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back", tint = SunriseBirch)
    }

    /**
     * Same content and test tag as narrowClearEscapeDiagram, so a test matching
     * "intro_diagram_clear_escape" finds one node for each copy that is composed.
     */
    val wideClearEscapeDiagram: @Composable () -> Unit = {
        ClearPathEscapeDiagram(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .height(68.dp)
                    .testTag("intro_diagram_clear_escape"),
        )
    }

    /**
     * Same content and test tag as narrowBlockedEscapeDiagram. A change to one is not carried over to the
     * other.
     */
    val wideBlockedEscapeDiagram: @Composable () -> Unit = {
        BlockedPathDiagram(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .height(68.dp)
                    .testTag("intro_diagram_blocked_escape"),
        )
    }

    /**
     * Shares its test tag with narrowLivesIndicator.
     */
    val wideLivesIndicator: @Composable () -> Unit = {
        IntroLivesIndicator(
            modifier = Modifier.testTag("intro_lives_indicator"),
        )
    }

    /**
     * Shares the "intro_relaxing_badges" tag with narrowRelaxingBadges, so the same test lookup
     * works whichever copy is composed.
     */
    val wideRelaxingBadges: @Composable () -> Unit = {
        IntroRelaxingBadges(
            modifier = Modifier.testTag("intro_relaxing_badges"),
        )
    }

    /**
     * Fills the parent's width at a fixed 68.dp height, the same size as the wide copy, so
     * swapping between them does not change the diagram's size.
     */
    val narrowClearEscapeDiagram: @Composable () -> Unit = {
        ClearPathEscapeDiagram(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .height(68.dp)
                    .testTag("intro_diagram_clear_escape"),
        )
    }

    /**
     * Kept identical to wideBlockedEscapeDiagram, with the same 68.dp height and tag, so any edit
     * must be made in both places.
     */
    val narrowBlockedEscapeDiagram: @Composable () -> Unit = {
        BlockedPathDiagram(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .height(68.dp)
                    .testTag("intro_diagram_blocked_escape"),
        )
    }

    /**
     * Passes only a test tag, so the indicator's size and layout come from IntroLivesIndicator
     * itself.
     */
    val narrowLivesIndicator: @Composable () -> Unit = {
        IntroLivesIndicator(
            modifier = Modifier.testTag("intro_lives_indicator"),
        )
    }

    /**
     * Same call and tag as wideRelaxingBadges.
     */
    val narrowRelaxingBadges: @Composable () -> Unit = {
        IntroRelaxingBadges(
            modifier = Modifier.testTag("intro_relaxing_badges"),
        )
    }

    /**
     * The two content lambdas are read only when this block composes, so it can use them even
     * though they are declared later in the object. Only the second badge has a border, drawn in
     * EspressoInk at 25% alpha.
     */
    val hintAndSkipBadges: @Composable FlowRowScope.() -> Unit = {
        Surface(
            shape = RoundedCornerShape(16.dp),
            color = ForestMoss,
            content = unlimitedHintsBadgeContent,
        )
        Surface(
            shape = RoundedCornerShape(16.dp),
            color = PineBoardWood,
            border = BorderStroke(1.dp, EspressoInk.copy(alpha = 0.25f)),
            content = skipAnytimeBadgeContent,
        )
    }

    /**
     * Padding, spacing and sizes match skipAnytimeBadgeContent, so both badges line up in the flow row.
     */
    val unlimitedHintsBadgeContent: @Composable () -> Unit = {
        Row(
            modifier =
                Modifier.padding(horizontal = 12.dp, vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(5.dp),
        ) {
            // The null content description marks the lightbulb as decorative, so screen readers
            // read only the "Unlimited Hints" text beside it.
            Icon(imageVector = Icons.Default.Lightbulb, contentDescription = null, modifier = Modifier.size(16.dp), tint = SunriseBirch)
            // Text colour matches the icon tint, so the whole badge shows in SunriseBirch on the
            // ForestMoss surface set in hintAndSkipBadges.
            Text(text = "Unlimited Hints", color = SunriseBirch, fontSize = 12.sp, fontWeight = FontWeight.Bold)
        }
    }

    /**
     * Uses EspressoInk for its contents, the same colour as the border hintAndSkipBadges draws
     * around this badge, but there at 25% alpha.
     */
    val skipAnytimeBadgeContent: @Composable () -> Unit = {
        Row(
            modifier =
                Modifier.padding(horizontal = 12.dp, vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(5.dp),
        ) {
            // The auto-mirrored arrow flips in right-to-left layouts, so it keeps pointing in the
            // reading direction.
            Icon(imageVector = Icons.AutoMirrored.Filled.ArrowForward, contentDescription = null, modifier = Modifier.size(16.dp), tint = EspressoInk)
            // Size and weight match the "Unlimited Hints" label, so both badge texts look the same
            // apart from colour.
            Text(text = "Skip Anytime", color = EspressoInk, fontSize = 12.sp, fontWeight = FontWeight.Bold)
        }
    }
}
