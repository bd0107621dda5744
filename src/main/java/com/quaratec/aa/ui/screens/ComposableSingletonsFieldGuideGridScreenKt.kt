/*
 * Holds fixed pieces of Compose UI as lambda values that take no arguments and read no state, so
 * each is built once and can be passed as a slot wherever an icon or banner row is wanted. The
 * banner places an amber award icon beside bold green text in one padded row. The stamp is a
 * smaller copy of that icon with its own screen-reader label. The back icon is a green arrow that
 * flips under right-to-left layouts.
 */
package com.quaratec.aa.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.WorkspacePremium
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.quaratec.aa.ui.theme.CampfireAmber
import com.quaratec.aa.ui.theme.ForestGreen

internal object ComposableSingletonsFieldGuideGridScreenParts {
    /**
     * Centering the children vertically lines up the 20 dp icon with the 13 sp text, and the 8 dp
     * spacing sets the gap between them.
     */
    internal val masterNaturalistBanner: @Composable () -> Unit = {
        Row(
            modifier = Modifier.padding(
                horizontal = 14.dp,
                vertical = 8.dp
            ),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The description is null because the text beside the icon already says what it means,
            // so screen readers skip the icon.
            androidx.compose.material3.Icon(
                modifier = Modifier.size(20.dp),
                imageVector = Icons.Default.WorkspacePremium,
                contentDescription = null,
                tint = CampfireAmber
            )
            androidx.compose.material3.Text(
                text = "Master Naturalist \u2014 All 26 Woodland Friends Found",
                color = ForestGreen,
                fontSize = 13.sp,
                fontWeight = FontWeight.Bold
            )
        }
    }

    /**
     * Padding applied after size keeps the outer box at 14 dp and draws the icon in the inner 12
     * dp.
     */
    internal val goldStampIcon: @Composable () -> Unit = {
        androidx.compose.material3.Icon(
            modifier = Modifier.size(14.dp).padding(1.dp),
            imageVector = Icons.Default.WorkspacePremium,
            contentDescription = "Gold Stamp",
            tint = CampfireAmber
        )
    }

    /**
     * No size modifier is given, so the arrow takes the default icon size.
     */
    internal val backToCampfireHubIcon: @Composable () -> Unit = {
        androidx.compose.material3.Icon(
            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = "Back to Campfire Hub",
            tint = ForestGreen
        )
    }
}
