package com.quaratec.aa.ui.screens

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.MenuBook
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.quaratec.aa.ui.theme.BirchCard
import com.quaratec.aa.ui.theme.CardBorderGreen
import com.quaratec.aa.ui.theme.ForestGreen
import com.quaratec.aa.ui.theme.ForestMoss
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

// Name pill shown next to the selected boss sprite on the scene; tapping it opens the Field Guide.
@Composable
private fun AnimatedVisibilityScope.BossNamePill(
    pillPlacement: SpritePlacement?,
    containerW: Float,
    density: Float,
    containerH: Float,
    frame: HubSceneFrame,
    onOpenAnimalDetail: (Int) -> Unit,
    selectedBossLevel: MutableState<Int?>,
) {
    if (pillPlacement != null) {
        val maxPillWidthPx = 0.6f * containerW
        val maxPillWidthDp = (maxPillWidthPx / density).dp
        // The pill's real width isn't known until layout, so placement uses this estimate: the
        // smaller of 60% of the container and 190dp. For example, 1080px wide at density 3 gives
        // min(648, 570) = 570px.
        val approxPillW = min(maxPillWidthPx, 190f * density)
        // Bosses near the top of the scene get the pill below their sprite instead of above it.
        val showBelow = pillPlacement.boss.slot.y < 0.28f
        // Below the sprite, the pill is capped 110dp above the container bottom. Above it, the
        // pill is kept at least 12% into the scene.
        val pillY = if (showBelow) {
            (pillPlacement.spriteRect.bottom + 8f * density)
                .coerceAtMost(containerH - 110f * density)
        } else {
            (pillPlacement.spriteRect.top - 52f * density)
                .coerceAtLeast(frame.sceneTopPx + frame.sceneHeightPx * 0.12f)
        }
        // coerceIn throws when its lower bound exceeds the upper. The max() keeps the range valid
        // when the container is narrower than the pill plus both 12dp margins, pinning the pill at
        // the left margin.
        val pillX = (pillPlacement.center.x - approxPillW / 2f).coerceIn(
            density * 12f,
            max(density * 12f, containerW - approxPillW - 12f * density),
        )
        // The 48dp minimum height keeps the pill at least the Material minimum touch target.
        Surface(
            modifier = Modifier
                .offset { IntOffset(pillX.roundToInt(), pillY.roundToInt()) }
                .widthIn(min = 120.dp, max = maxPillWidthDp)
                .heightIn(min = 48.dp)
                .clickable(role = Role.Button) {
                    // The level is read from the placement before the selection is cleared and the
                    // detail callback runs.
                    val targetLevel = pillPlacement.boss.level
                    selectedBossLevel.value = null
                    onOpenAnimalDetail(targetLevel)
                }
                .testTag("hub_name_pill"),
            shape = RoundedCornerShape(22.dp),
            color = BirchCard,
            shadowElevation = 6.dp,
            border = BorderStroke(1.5.dp, CardBorderGreen),
        ) {
            Row(
                modifier = Modifier.padding(horizontal = 14.dp, vertical = 10.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                Icon(
                    Icons.AutoMirrored.Filled.MenuBook,
                    contentDescription = "Open in Field Guide",
                    modifier = Modifier.size(18.dp),
                    tint = ForestMoss,
                )
                Text(
                    pillPlacement.boss.name,
                    color = ForestGreen,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Bold,
                    lineHeight = 17.sp,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 2,
                )
            }
        }
    }
}

private fun SemanticsPropertyReceiver.fieldGuideDescription(discoveredCount: Int) {
    // The total of 26 is fixed in the text whatever count is passed.
    contentDescription = "Open Field Guide ($discoveredCount of 26 discovered)"
}

@Composable
private fun RowScope.playButtonContent(campaignCurrentLevelId: Int) {
    // This icon has no description because the adjacent text labels the button.
    Icon(
        Icons.Default.PlayArrow,
        contentDescription = null,
        modifier = Modifier.size(22.dp),
    )
    Spacer(Modifier.width(6.dp))
    // The label stays on one line and ellipsizes instead of wrapping.
    Text(
        "Play · Level $campaignCurrentLevelId",
        fontSize = 16.sp,
        fontWeight = FontWeight.Bold,
        overflow = TextOverflow.Ellipsis, softWrap = false,
        maxLines = 1,
    )
}
