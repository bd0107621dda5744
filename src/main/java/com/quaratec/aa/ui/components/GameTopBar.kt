/*
 * Draws the game screen's header as one row: a back button, a title column that takes whatever
 * width the two buttons leave, and a settings button. The trail found for the level decides the
 * subtitle. Every click goes straight to the caller's callbacks, so the bar keeps no state of its
 * own beyond the remembered lookup.
 */
package com.quaratec.aa.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Pets
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.quaratec.aa.data.TrailCatalogRepository
import com.quaratec.aa.model.isBossLevel
import com.quaratec.aa.ui.theme.CreamBackground
import com.quaratec.aa.ui.theme.EspressoInkMuted
import com.quaratec.aa.ui.theme.ForestGreen

/**
 * Game screen header: back, the level title with the level's trail (or the board size when the
 * level has no trail), and the settings button. A boss level already discovered shows a paw.
 */
@Composable
fun GameTopBar(
    levelId: Int,
    cols: Int,
    rows: Int,
    onBack: () -> Unit,
    onOpenSettings: () -> Unit,
    isBossDiscovered: Boolean,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    // Keyed on levelId only, so the catalog lookup runs again when the level changes but not on
    // other recompositions. A null result makes the subtitle fall back to the board size.
    val trail = remember(levelId) { TrailCatalogRepository.trailFor(levelId, context) }
    Row(
        modifier = modifier
            .fillMaxWidth()
            .background(CreamBackground)
            .padding(horizontal = 4.dp, vertical = 4.dp)
            .testTag("game_top_bar"),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        IconButton(onClick = onBack, modifier = Modifier.testTag("game_back_button")) {
            Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back", tint = ForestGreen)
        }
        // weight(1f) keeps the settings button at the right edge, so a long subtitle is cut with
        // an ellipsis instead of pushing that button off.
        Column(modifier = Modifier.weight(1f)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The boss wording comes from isBossLevel(levelId) alone. The paw below uses the
                // separate isBossDiscovered flag and is not checked against it here.
                Text(
                    text = if (isBossLevel(levelId)) "Boss Level $levelId" else "Level $levelId",
                    modifier = Modifier.testTag("game_level_title"),
                    color = ForestGreen,
                    fontSize = 18.sp,
                    fontWeight = FontWeight.ExtraBold,
                )
                if (isBossDiscovered) {
                    Icon(
                        Icons.Default.Pets,
                        contentDescription = "Spotted",
                        modifier = Modifier.padding(start = 6.dp).size(16.dp),
                        tint = ForestGreen,
                    )
                }
            }
            // trimEnd drops trailing spaces and middle dots, so a trail named Ridge with an empty
            // topBarSubtitle shows Ridge rather than "Ridge ·". With no trail, a 7-column, 9-row
            // board shows 7 × 9.
            Text(
                text = trail?.let { "${it.name} · ${it.topBarSubtitle}".trimEnd(' ', '·') } ?: "$cols × $rows",
                color = EspressoInkMuted,
                fontSize = 12.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
        IconButton(onClick = onOpenSettings, modifier = Modifier.testTag("game_settings_button")) {
            Icon(Icons.Default.Settings, contentDescription = "Settings", tint = ForestGreen)
        }
    }
}
