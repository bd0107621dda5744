/*
 * Holds fixed slot contents for a map screen as lambdas built once that take no arguments: a back
 * arrow, a close icon and the inside of a replay button. The two icons tint themselves forest
 * green. The button content sets no color, so it shows whatever content color the enclosing button
 * provides. Because it is typed with a RowScope receiver, the replay content can only be passed
 * where a row scope is supplied, such as a button's content slot.
 */
package com.quaratec.aa.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Replay
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.quaratec.aa.ui.theme.ForestGreen

internal object ComposableSingletonsFieldGuideMapScreenParts {
    internal val backToBaseCampIcon: @Composable () -> Unit = {
        androidx.compose.material3.Icon(
            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = "Back to Base Camp",
            tint = ForestGreen
        )
    }

    /**
     * The icon has a fixed 24 dp size and its own screen-reader label, since no text sits beside
     * it.
     */
    internal val closeIcon: @Composable () -> Unit = {
        androidx.compose.material3.Icon(
            modifier = Modifier.size(24.dp),
            imageVector = Icons.Default.Close,
            contentDescription = "Close",
            tint = ForestGreen
        )
    }

    // Button content: replay icon, spacer and label, using the button's content color
    internal val replayBossButtonContent: @Composable RowScope.() -> Unit = {
        androidx.compose.material3.Icon(
            modifier = Modifier.size(18.dp),
            imageVector = Icons.Default.Replay,
            contentDescription = null
        )
        Spacer(modifier = Modifier.width(8.dp))
        Text(
            text = "Replay Boss",
            fontSize = 16.sp,
            fontWeight = FontWeight.Bold
        )
    }
}
