/*
 * Builds the level info dialog in one pass. The primary and active variations are merged into one
 * arrow list and one cell list. A scrollable card then shows the header, one row per variation,
 * the trail section when there is one, and a close button. TopAnchoredModalDialog and the shared
 * ModalCard values give the frame. The three private composables below draw each row as a preview
 * or badge beside the title and description that the variation itself carries. The close button
 * and the dialog's dismiss request both call onDismiss.
 */
package com.quaratec.aa.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.quaratec.aa.model.ArrowVariation
import com.quaratec.aa.model.CellVariation
import com.quaratec.aa.model.DifficultyRating
import com.quaratec.aa.model.TrailInfo
import com.quaratec.aa.ui.theme.BoardPlayableWhite
import com.quaratec.aa.ui.theme.EspressoInk
import com.quaratec.aa.ui.theme.EspressoInkMuted
import com.quaratec.aa.ui.theme.ForestGreen
import com.quaratec.aa.ui.theme.ForestMoss
import com.quaratec.aa.ui.theme.SunriseBirch

/**
 * What this level holds: its size and difficulty, each active arrow and cell variation with its
 * rules, and the trail the level is named after when the catalog has one.
 */
@Composable
fun VariationInfoDialog(
    arrowVariation: ArrowVariation,
    cellVariation: CellVariation,
    difficulty: DifficultyRating,
    levelId: Int,
    cols: Int,
    rows: Int,
    trailInfo: TrailInfo?,
    activeArrowVariations: List<ArrowVariation>,
    activeCellVariations: List<CellVariation>,
    onDismiss: () -> Unit,
) {
    // The primary variation goes first, NONE entries are dropped, and distinct keeps the first
    // copy in order. For example, primary SEQUENCE with active [NONE, FROST, SEQUENCE] gives
    // [SEQUENCE, FROST].
    val arrows = (listOf(arrowVariation) + activeArrowVariations).filter { it != ArrowVariation.NONE }.distinct()
    // Same merge for cells, so a primary cell that also appears in the active list shows only one
    // row.
    val cells = (listOf(cellVariation) + activeCellVariations).filter { it != CellVariation.NONE }.distinct()
    TopAnchoredModalDialog(onDismissRequest = onDismiss) {
        Card(
            modifier = Modifier
                .fillMaxWidth()
                .testTag("variation_info_dialog"),
            shape = ModalCardShape,
            colors = CardDefaults.cardColors(containerColor = SunriseBirch),
            elevation = CardDefaults.cardElevation(defaultElevation = ModalCardElevation),
            border = ModalCardBorder
        ) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .verticalScroll(rememberScrollState())
                    .padding(20.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // weight(1f) lets the title take the spare width and pushes the difficulty
                    // badge to the end of the row.
                    Text(
                        text = "Level $levelId",
                        modifier = Modifier.weight(1f),
                        color = ForestGreen,
                        fontSize = 21.sp,
                        fontWeight = FontWeight.ExtraBold
                    )
                    // clip comes before background so the fill has rounded corners. Padding comes
                    // after background so the label sits inside the fill.
                    Text(
                        text = difficulty.label,
                        modifier = Modifier
                            .clip(RoundedCornerShape(8.dp))
                            .background(difficulty.badgeBgColor)
                            .padding(horizontal = 8.dp, vertical = 3.dp),
                        color = difficulty.color,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.Bold
                    )
                }
                Text("$cols × $rows board", color = EspressoInkMuted, fontSize = 13.sp)
                // A level with no variation shows the standard rules of both kinds.
                if (arrows.isEmpty() && cells.isEmpty()) {
                    // This happens only when both lists are empty. A level with arrow variations
                    // but no cell variation gets no standard cell row.
                    ArrowVariationRow(ArrowVariation.NONE)
                    CellVariationRow(CellVariation.NONE)
                }
                // Arrow rows come before cell rows, each in the order of the merged lists above.
                arrows.forEach { ArrowVariationRow(it) }
                cells.forEach { CellVariationRow(it) }
                if (trailInfo != null) {
                    HorizontalDivider(color = ForestMoss.copy(alpha = 0.3f))
                    Column(modifier = Modifier.testTag("variation_info_trail")) {
                        Text(trailInfo.name, color = ForestGreen, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                        // Blank parts are left out before joining, so type Loop with a blank park
                        // area shows just Loop, with no separator. If both are blank, the line is
                        // still there but empty.
                        Text(
                            listOf(trailInfo.type, trailInfo.parkArea).filter { it.isNotBlank() }.joinToString(" · "),
                            color = EspressoInkMuted,
                            fontSize = 12.sp
                        )
                        // The location, and the description below it, are each shown only when not
                        // blank.
                        if (trailInfo.formattedLocation.isNotBlank()) {
                            Text(trailInfo.formattedLocation, color = EspressoInkMuted, fontSize = 12.sp)
                        }
                        if (trailInfo.whatMakesItFamous.isNotBlank()) {
                            Text(
                                trailInfo.whatMakesItFamous,
                                modifier = Modifier.padding(top = 4.dp),
                                color = EspressoInk,
                                fontSize = 13.sp
                            )
                        }
                    }
                }
                // heightIn keeps the button at least 48dp tall however its text is sized.
                Button(
                    onClick = onDismiss,
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = 48.dp)
                        .testTag("variation_info_close_button"),
                    shape = RoundedCornerShape(14.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = ForestMoss, contentColor = SunriseBirch),
                    contentPadding = PaddingValues(horizontal = 16.dp, vertical = 12.dp)
                ) {
                    Text("GOT IT", fontSize = 15.sp, fontWeight = FontWeight.Bold)
                }
            }
        }
    }
}

/**
 * The preview is 44 by 22dp, in the variation's marker colour on a BoardPlayableWhite halo. For
 * NONE it shows NONE's own title and description, which the standard-rules case above relies on.
 */
@Composable
private fun ArrowVariationRow(variation: ArrowVariation) {
    Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        ArrowVariationIconPreview(
            variation = variation,
            color = variation.markerBgColor,
            haloColor = BoardPlayableWhite,
            width = 44.dp,
            height = 22.dp,
        )
        VariationText(variation.title, variation.description)
    }
}

@Composable
private fun CellVariationRow(variation: CellVariation) {
    Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        // 22dp matches the arrow preview's height, so cell rows and arrow rows line up.
        CellVariationBadge(variation = variation, size = 22.dp)
        VariationText(variation.title, variation.description)
    }
}

/**
 * Puts the title over the description. Both row kinds share this so they read alike.
 */
@Composable
private fun VariationText(title: String, description: String) {
    Column {
        Text(title, color = ForestGreen, fontSize = 15.sp, fontWeight = FontWeight.Bold)
        Text(description, color = EspressoInk, fontSize = 13.sp)
    }
}
