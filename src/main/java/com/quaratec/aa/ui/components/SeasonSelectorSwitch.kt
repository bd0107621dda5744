/*
 * Draws a row of equal-width season buttons inside a bordered card, with an optional caption above
 * it. The highlighted button is derived from selectedSeason on each recomposition. A tap only
 * reports the tapped season through onSelectSeason, so the caller must store it and pass it back
 * for the highlight to move. Spacing, font size and letter spacing all shrink as the number of
 * available seasons grows, so the labels stay on one line.
 */
package com.quaratec.aa.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.quaratec.aa.model.GameSeason
import com.quaratec.aa.ui.theme.BirchCard
import com.quaratec.aa.ui.theme.EspressoInkMuted
import com.quaratec.aa.ui.theme.ForestGreen
import com.quaratec.aa.ui.theme.ForestMoss
import com.quaratec.aa.ui.theme.PineBoardWood
import com.quaratec.aa.ui.theme.SunriseBirch
import java.util.Locale

/**
 * Stateless selector. If selectedSeason is not in availableSeasons, no button is highlighted. An
 * empty list leaves the card with no buttons.
 */
@Composable
fun SeasonSelectorSwitch(
    selectedSeason: GameSeason,
    onSelectSeason: (GameSeason) -> Unit,
    containerTag: String = "debug_season_switch",
    optionTagPrefix: String = "debug_season",
    modifier: Modifier = Modifier,
    showCaption: Boolean = false,
    availableSeasons: List<GameSeason> = GameSeason.values().toList()
) {
    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(4.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // The caption is off by default, so callers must opt in.
        if (showCaption) {
            Text(
                text = "CAMPAIGN \u00b7 SEASON",
                color = ForestGreen.copy(alpha = 0.72f),
                fontSize = 10.sp,
                fontWeight = FontWeight.Bold,
                letterSpacing = 0.8.sp
            )
        }

        // containerTag marks the whole card, while each button gets its own tag below.
        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .testTag(containerTag),
            shape = RoundedCornerShape(12.dp),
            color = BirchCard,
            border = BorderStroke(1.dp, PineBoardWood)
        ) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 3.dp, vertical = 4.dp),
                horizontalArrangement = Arrangement.spacedBy(
                    when {
                        // Thresholds are checked from largest to smallest. Six or more seasons
                        // give 1.5dp gaps, five give 2dp, and fewer give 4dp.
                        availableSeasons.size >= 6 -> 1.5.dp
                        availableSeasons.size >= 5 -> 2.dp
                        else -> 4.dp
                    }
                ),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Buttons appear in list order, and the caller controls that order.
                availableSeasons.forEach { season ->
                    val selected = season == selectedSeason
                    // Modifier order matters here. Clipping before the background rounds the
                    // highlight, and clipping before clickable keeps the ripple inside the
                    // corners. Padding comes after clickable, so the whole weighted cell stays
                    // tappable. Each button is at least 44dp tall. Tapping the already selected
                    // season still calls onSelectSeason.
                    val optionModifier = Modifier
                        .weight(1f)
                        .defaultMinSize(minHeight = 44.dp)
                        .clip(RoundedCornerShape(8.dp))
                        .background(if (selected) ForestMoss else Color.Transparent)
                        .clickable(
                            role = Role.RadioButton,
                            onClick = { onSelectSeason(season) }
                        )
                        .padding(horizontal = if (availableSeasons.size >= 6) 1.dp else 2.dp)
                        .testTag("${optionTagPrefix}_${season.id.lowercase(Locale.ROOT)}")
                    // The Box centres the label inside the full cell.
                    Box(
                        modifier = optionModifier,
                        contentAlignment = Alignment.Center
                    ) {
                        // Locale.ROOT keeps the casing the same on every device locale, and the
                        // test tags above use it for the same reason.
                        Text(
                            text = season.shortTitle.uppercase(Locale.ROOT),
                            color = if (selected) SunriseBirch else EspressoInkMuted,
                            fontSize = when {
                                // Font size steps down as the count grows. Six or more seasons use
                                // 7.5sp, five use 8.5sp, three or four use 9.5sp, and one or two
                                // use 11.5sp. With four seasons, for example, the first two cases
                                // fail and the size is 9.5sp.
                                availableSeasons.size >= 6 -> 7.5.sp
                                availableSeasons.size >= 5 -> 8.5.sp
                                availableSeasons.size > 2 -> 9.5.sp
                                else -> 11.5.sp
                            },
                            fontWeight = if (selected) FontWeight.ExtraBold else FontWeight.SemiBold,
                            letterSpacing = when {
                                // Letter spacing tightens the same way: 0 for six or more seasons,
                                // 0.1sp for five, and 0.4sp otherwise. Labels that are still too
                                // long are cut to one line with an ellipsis.
                                availableSeasons.size >= 6 -> 0.sp
                                availableSeasons.size >= 5 -> 0.1.sp
                                else -> 0.4.sp
                            },
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 1
                        )
                    }
                }
            }
        }
    }
}
