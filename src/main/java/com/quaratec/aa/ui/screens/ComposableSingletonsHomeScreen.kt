/*
 * Holds fixed composable lambdas, created once as object properties, for callers to pass into
 * icon, badge or button content slots. None reads state or parameters, so each one draws the same
 * UI every time it is called. Two draw a settings icon, two draw text badges, and two lay out an
 * icon beside a label. The two label lambdas take a RowScope receiver, so they fit where a
 * RowScope content lambda is expected, such as a Material3 Button's content.
 */
package com.quaratec.aa.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Pets
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Signpost
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.quaratec.aa.ui.theme.ForestGreen
import com.quaratec.aa.ui.theme.SunriseBirch

/** Shared stateless composable lambdas used by the home screen. */
object ComposableSingletonsHomeScreen {
    /**
     * Draws the same icon as settingsIcon, but the two are separate vals, so a change to one
     * leaves the other as it is.
     */
    internal val hubSettingsIcon: @Composable () -> Unit =
        {
            Icon(
                imageVector = Icons.Default.Settings,
                contentDescription = "Settings",
                tint = ForestGreen
            )
        }

    internal val settingsIcon: @Composable () -> Unit =
        {
            Icon(
                imageVector = Icons.Default.Settings,
                contentDescription = "Settings",
                tint = ForestGreen
            )
        }

    internal val journeyCompleteBadge: @Composable () -> Unit =
        {
            Text(
                text = "Journey Complete \u00b7 Endless Random Mazes",
                modifier = Modifier.padding(horizontal = 12.dp, vertical = 4.dp),
                color = ForestGreen,
                fontSize = 11.5.sp,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center
            )
        }

    /**
     * UI tests can find this text by its test tag, so renaming the tag breaks any test that looks
     * it up.
     */
    internal val comingSoonBadge: @Composable () -> Unit =
        {
            Text(
                text = "COMING SOON",
                modifier = Modifier
                    .padding(horizontal = 10.dp, vertical = 3.dp)
                    .testTag("home_season_animals_coming_soon"),
                color = ForestGreen,
                fontSize = 11.sp,
                fontWeight = FontWeight.ExtraBold,
                letterSpacing = 0.8.sp
            )
        }

    /**
     * Nests its own centered Row inside the caller's RowScope, so the icon and label stay grouped
     * and vertically centered as one unit.
     */
    internal val trailsButtonContent: @Composable RowScope.() -> Unit = {
        Row(
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // A null contentDescription marks the icon as decorative, so accessibility services
            // skip it and announce only the label text.
            Icon(
                imageVector = Icons.Default.Signpost,
                contentDescription = null,
                modifier = Modifier.size(20.dp),
                tint = SunriseBirch
            )
            // Puts an 8dp gap between the 20dp icon and the label.
            Spacer(Modifier.Companion.width(8.dp))
            Text(
                text = "TRAILS",
                color = SunriseBirch,
                fontSize = 16.sp,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center
            )
        }
    }

    /**
     * Same layout as trailsButtonContent with a different icon and label, so layout changes should
     * be made to both.
     */
    internal val fieldGuideButtonContent: @Composable RowScope.() -> Unit = {
        Row(
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Icon(
                imageVector = Icons.Default.Pets,
                contentDescription = null,
                modifier = Modifier.size(20.dp),
                tint = SunriseBirch
            )
            Spacer(Modifier.Companion.width(8.dp))
            Text(
                text = "FIELD GUIDE",
                color = SunriseBirch,
                fontSize = 16.sp,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center
            )
        }
    }
}
