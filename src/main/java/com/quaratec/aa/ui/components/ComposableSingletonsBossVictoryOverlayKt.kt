/*
 * Holds reusable Compose content lambdas: three icon-plus-label bodies for buttons and two small
 * badge labels. Each is stored as a val on a Kotlin object, so every lambda is created once when
 * the object is first accessed and the same instance is handed to every caller. None of them
 * manages state or reacts to input; the caller supplies the surrounding button or container and
 * its click handling.
 */
package com.quaratec.aa.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.LocalFireDepartment
import androidx.compose.material.icons.filled.Pets
import androidx.compose.material.icons.filled.Signpost
import androidx.compose.material.icons.filled.WorkspacePremium
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.quaratec.aa.ui.theme.CampfireAmber
import com.quaratec.aa.ui.theme.ForestGreen
import com.quaratec.aa.ui.theme.SunriseBirch

// Shared composable lambdas used by BossVictoryOverlay.
object ComposableSingletonsBossVictoryOverlayParts {

    /**
     * The RowScope receiver means this must be passed to a Row-based content slot, such as a
     * button's content. The icon has a null contentDescription, so the "BASE CAMP" label alone
     * carries the meaning for accessibility.
     */
    internal val baseCampButtonContent: @Composable RowScope.() -> Unit = {
        Icon(
            imageVector = Icons.Default.LocalFireDepartment,
            contentDescription = null,
            modifier = Modifier.size(18.dp),
            tint = Color.White
        )
        Spacer(Modifier.size(8.dp))
        Text("BASE CAMP", fontSize = 16.sp, fontWeight = FontWeight.Bold)
    }

    /**
     * Unlike the base camp content, the text color is set here rather than inherited from the
     * container, and the spacing and type are smaller (6dp, 14sp).
     */
    internal val fieldGuideButtonContent: @Composable RowScope.() -> Unit = {
        Icon(
            imageVector = Icons.Default.Pets,
            contentDescription = null,
            modifier = Modifier.size(18.dp),
            tint = SunriseBirch
        )
        Spacer(Modifier.size(6.dp))
        Text(
            text = "FIELD GUIDE",
            color = SunriseBirch,
            fontSize = 14.sp,
            fontWeight = FontWeight.Bold
        )
    }

    /**
     * Same layout and styling as the field guide content; only the icon and label differ, so style
     * changes usually belong in both.
     */
    internal val trailsButtonContent: @Composable RowScope.() -> Unit = {
        Icon(
            imageVector = Icons.Default.Signpost,
            contentDescription = null,
            modifier = Modifier.size(18.dp),
            tint = SunriseBirch
        )
        Spacer(Modifier.size(6.dp))
        Text(
            text = "TRAILS",
            color = SunriseBirch,
            fontSize = 14.sp,
            fontWeight = FontWeight.Bold
        )
    }

    /**
     * Takes no receiver, so the caller's container decides its shape and background; the padding
     * only sets the inner margin around the text.
     */
    internal val spottedBadge: @Composable () -> Unit = {
        Text(
            text = "SPOTTED!",
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 6.dp),
            color = SunriseBirch,
            fontSize = 12.sp,
            fontWeight = FontWeight.ExtraBold,
            letterSpacing = 1.2.sp
        )
    }

    /**
     * Icon and text sit in their own Row, vertically centered with a 4dp gap.
     */
    internal val goldStampBadge: @Composable () -> Unit = {
        Row(
            modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(4.dp)
        ) {
            // This is the only icon here with a contentDescription.
            Icon(
                imageVector = Icons.Default.WorkspacePremium,
                contentDescription = "Gold Stamp",
                modifier = Modifier.size(16.dp),
                tint = CampfireAmber
            )
            Text(
                "GOLD STAMP",
                color = ForestGreen,
                fontSize = 10.sp,
                fontWeight = FontWeight.ExtraBold
            )
        }
    }
}
