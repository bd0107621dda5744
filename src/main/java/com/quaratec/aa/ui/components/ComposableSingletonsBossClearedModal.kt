/*
 * Supplies the fixed inner content for four buttons of the boss-cleared modal: "Back to Field
 * Guide", BASE CAMP, FIELD GUIDE and TRAILS. Each value is a composable lambda with a RowScope
 * receiver, so it fits a button's content slot, while the button that hosts it supplies the click
 * handling, shape and container colours. Every lambda lays out the same way: an 18dp icon, an 8dp
 * gap, then a bold label. The lambdas take no parameters and hold no state, so they can be called
 * in any order.
 */
package com.quaratec.aa.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.LocalFireDepartment
import androidx.compose.material.icons.filled.Pets
import androidx.compose.material.icons.filled.Signpost
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.quaratec.aa.ui.theme.ForestGreen
import com.quaratec.aa.ui.theme.SunriseBirch

/**
 * Keeping the lambdas as vals of one object creates each just once and reuses it. Each icon passes
 * a null contentDescription, so the visible label carries the accessible name. Where no tint or
 * colour is given, as in "Back to Field Guide" and the BASE CAMP label, the colour comes from the
 * hosting button's content colour. BASE CAMP's label is 16sp, while the other three use 15sp.
 */
internal object ComposableSingletonsBossClearedModal {
    // Lambda-1: "Back to Field Guide" button content.
    //<editor-fold desc="Lambda-1">
    internal val backToFieldGuideButtonContent: @Composable RowScope.() -> Unit = {
        Icon(
            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = null,
            modifier = Modifier.size(18.dp)
        )
        Spacer(Modifier.width(8.dp))
        Text(
            text = "Back to Field Guide",
            fontSize = 15.sp,
            fontWeight = FontWeight.Bold
        )
    }
    //</editor-fold>

    // Lambda-2: BASE CAMP button content.
    //<editor-fold desc="Lambda-2">
    internal val baseCampButtonContent: @Composable RowScope.() -> Unit = {
        Icon(
            imageVector = Icons.Default.LocalFireDepartment,
            contentDescription = null,
            modifier = Modifier.size(18.dp),
            tint = Color.White
        )
        Spacer(Modifier.width(8.dp))
        Text(
            text = "BASE CAMP",
            fontSize = 16.sp,
            fontWeight = FontWeight.Bold
        )
    }
    //</editor-fold>

    // Lambda-3: FIELD GUIDE button content.
    //<editor-fold desc="Lambda-3">
    internal val fieldGuideButtonContent: @Composable RowScope.() -> Unit = {
        Icon(
            imageVector = Icons.Default.Pets,
            contentDescription = null,
            modifier = Modifier.size(18.dp),
            tint = SunriseBirch
        )
        Spacer(Modifier.width(8.dp))
        Text(
            text = "FIELD GUIDE",
            color = SunriseBirch,
            fontSize = 15.sp,
            fontWeight = FontWeight.Bold
        )
    }
    //</editor-fold>

    // Lambda-4: TRAILS outlined button content (forest green).
    //<editor-fold desc="Lambda-4">
    internal val trailsOutlinedButtonContent: @Composable RowScope.() -> Unit = {
        Icon(
            imageVector = Icons.Default.Signpost,
            contentDescription = null,
            modifier = Modifier.size(18.dp),
            tint = ForestGreen
        )
        Spacer(Modifier.width(8.dp))
        Text(
            text = "TRAILS",
            color = ForestGreen,
            fontSize = 15.sp,
            fontWeight = FontWeight.Bold
        )
    }
    //</editor-fold>
}
