/*
 * A stateless HUD row that works out what to display from the values passed in and sends taps and
 * heart positions back through callbacks. First it merges the level's main variations with the
 * active lists. Then it lays out, left to right: hearts or a Zen label, the count of arrows left,
 * a weighted strip of variation chips ending in the difficulty badge, the optional Solve button,
 * and the hint button. As each heart is laid out it reports its root bounds, which is how the
 * caller learns where to aim the life-lost animation.
 */
package com.quaratec.aa.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lightbulb
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.quaratec.aa.model.ArrowVariation
import com.quaratec.aa.model.CellVariation
import com.quaratec.aa.model.DifficultyRating
import com.quaratec.aa.ui.theme.BirchCard
import com.quaratec.aa.ui.theme.EspressoInk
import com.quaratec.aa.ui.theme.ForestGreen
import com.quaratec.aa.ui.theme.ForestMoss

/**
 * HUD row under the top bar: three hearts (HUD slots 1 to 3, reported to [onHeartBoundsChanged] so
 * the life-lost overlay can aim at them), the arrows left, the level's variations and difficulty
 * (a tap opens the variation info), the hint button with the count of free arrows, and the debug
 * solve button. Zen mode shows no hearts. The heart at [targetHudSlot] stays hidden while the
 * life-lost overlay flies its heart there.
 */
@Composable
fun GameStatusRow(
    lives: Int,
    freeCount: Int,
    remaining: Int,
    arrowVariation: ArrowVariation,
    cellVariation: CellVariation,
    activeArrowVariations: List<ArrowVariation>,
    activeCellVariations: List<CellVariation>,
    difficulty: DifficultyRating,
    isZenMode: Boolean,
    onUseFree: () -> Unit,
    onOpenVariationInfo: () -> Unit,
    onSolve: () -> Unit,
    showSolveButton: Boolean,
    targetHudSlot: Int?,
    onHeartBoundsChanged: (Int, Rect) -> Unit,
    modifier: Modifier = Modifier,
) {
    // The level's own variations come first, so a level that lists none still shows them.
    val arrowVariations = (listOf(arrowVariation) + activeArrowVariations).filter { it != ArrowVariation.NONE }.distinct()
    // The merge for cell variations works the same way as for arrows. For example, if
    // cellVariation is NONE and the active list is [A, A], the list [NONE, A, A] reduces to [A].
    // If both inputs hold nothing but NONE, the list is empty and only the difficulty badge shows.
    val cellVariations = (listOf(cellVariation) + activeCellVariations).filter { it != CellVariation.NONE }.distinct()
    // The weighted chip strip is measured last and gets whatever width the fixed children leave,
    // so the hint button keeps its place.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = 12.dp, vertical = 4.dp)
            .testTag("game_status_row"),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // In Zen mode no hearts are composed, so onHeartBoundsChanged is never called.
        if (isZenMode) {
            Text("Zen", color = ForestMoss, fontSize = 14.sp, fontWeight = FontWeight.Bold)
        } else {
            // Three slots are always drawn, whatever the value of lives.
            Row(horizontalArrangement = Arrangement.spacedBy(2.dp)) {
                // Each slot at or below lives is full, and every slot above it is drained. For
                // example, lives = 2 fills slots 1 and 2 and drains slot 3. A value of 0 drains
                // all three, and any value over 3 still shows just three full hearts.
                for (slot in 1..3) {
                    // Alpha 0 hides the target heart but keeps it in the layout, so its bounds are
                    // still measured and reported. Removing it instead would shift the row and
                    // stop the reports. Drained hearts get no content description, so
                    // accessibility services pass over them.
                    SolidHeartIcon(
                        drainProgress = if (slot <= lives) 0f else 1f,
                        modifier = Modifier
                            .size(22.dp)
                            .alpha(if (slot == targetHudSlot) 0f else 1f)
                            .onGloballyPositioned { onHeartBoundsChanged(slot, it.boundsInRoot()) }
                            .testTag("hud_heart_$slot"),
                        contentDescription = if (slot <= lives) "Life" else null,
                    )
                }
            }
        }
        // The count is shown exactly as passed in, with no special text for zero.
        Text(
            text = "$remaining left",
            modifier = Modifier.testTag("game_arrows_left"),
            color = EspressoInk,
            fontSize = 14.sp,
            fontWeight = FontWeight.SemiBold,
        )
        // Clip comes before clickable so the tap ripple stays inside the rounded shape. Padding
        // comes after clickable so the padded margin also responds to taps. The whole strip,
        // badges included, opens the variation info.
        Row(
            modifier = Modifier
                .weight(1f)
                .clip(RoundedCornerShape(10.dp))
                .clickable(onClick = onOpenVariationInfo)
                .padding(horizontal = 4.dp, vertical = 2.dp)
                .testTag("game_variation_chips"),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            // A variation that has a role icon shows a coloured badge. Any other variation falls
            // back to its text icon.
            arrowVariations.forEach { variation ->
                val icon = variation.toRoleIcon()
                if (icon != null) {
                    ArrowRoleIconBadge(icon = icon, color = variation.markerBgColor, contentDescription = variation.title)
                } else {
                    Text(variation.icon, fontSize = 13.sp)
                }
            }
            // Cell variation badges always follow the arrow ones.
            cellVariations.forEach { variation -> CellVariationBadge(variation = variation) }
            // The difficulty badge always appears, even when there are no variations. Clip comes
            // before background so the fill is rounded.
            Text(
                text = difficulty.label,
                modifier = Modifier
                    .clip(RoundedCornerShape(8.dp))
                    .background(difficulty.badgeBgColor)
                    .padding(horizontal = 6.dp, vertical = 2.dp),
                color = difficulty.color,
                fontSize = 11.sp,
                fontWeight = FontWeight.Bold,
            )
        }
        // Whether Solve appears is decided entirely by the caller.
        if (showSolveButton) {
            TextButton(
                onClick = onSolve,
                contentPadding = PaddingValues(horizontal = 6.dp),
                modifier = Modifier.testTag("game_solve_button"),
            ) {
                Text("Solve", color = ForestGreen, fontSize = 12.sp, fontWeight = FontWeight.Bold)
            }
        }
        // The hint button is never disabled, even when freeCount is 0, so what a tap does then is
        // up to onUseFree. Clip before background gives it a rounded birch fill.
        TextButton(
            onClick = onUseFree,
            contentPadding = PaddingValues(horizontal = 6.dp),
            modifier = Modifier
                .clip(RoundedCornerShape(10.dp))
                .background(BirchCard)
                .testTag("game_hint_button"),
        ) {
            // The icon carries the "Hint" description because the only text in the button is a
            // bare number.
            Icon(Icons.Default.Lightbulb, contentDescription = "Hint", tint = ForestGreen, modifier = Modifier.size(18.dp))
            Text("$freeCount", color = ForestGreen, fontSize = 13.sp, fontWeight = FontWeight.Bold)
        }
    }
}
