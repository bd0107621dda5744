/*
 * Holds fixed composable pieces as lambdas in an object: a season-unlocked badge, a close icon and
 * two button bodies. Each lambda is created once, when the object is first used, and the same
 * instance is reused after that. The badge and the close icon take no receiver. The two button
 * bodies take a RowScope receiver, so they must run inside a Row-scoped slot such as a button's
 * content.
 */
package com.quaratec.aa.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Explore
import androidx.compose.material.icons.filled.Landscape
import androidx.compose.material.icons.filled.Pets
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.quaratec.aa.ui.theme.ForestGreen

internal object ComposableSingletonsSeason2EuropeIntroModal {
  /**
   * The Row's own padding adds 12dp at each side and 6dp above and below, and spacedBy puts a 6dp
   * gap between the icon and the label.
   */
  internal val season2UnlockedBadge: @Composable () -> Unit = {
      Row(
          modifier = Modifier.padding(horizontal = 12.dp, vertical = 6.dp),
          verticalAlignment = Alignment.CenterVertically,
          horizontalArrangement = Arrangement.spacedBy(6.dp),
      ) {
          // The null contentDescription makes accessibility services skip this icon, so only the
          // label text is announced.
          Icon(
              imageVector = Icons.Default.Landscape,
              contentDescription = null,
              modifier = Modifier.size(16.dp),
              tint = ForestGreen,
          )
          Text(
              "SEASON 2 UNLOCKED",
              color = ForestGreen,
              fontSize = 11.sp,
              fontWeight = FontWeight.ExtraBold,
              letterSpacing = 1.sp,
          )
      }
  }

  /**
   * This is the only icon here with a description, because it has no text beside it that could be
   * announced.
   */
  internal val closeIcon: @Composable () -> Unit = {
      Icon(
          Icons.Default.Close,
          "Close",
          modifier = Modifier.size(20.dp),
          tint = ForestGreen,
      )
  }

  /**
   * No tint or color is set, so the icon and the text both take the surrounding content color,
   * such as the one a button supplies.
   */
  internal val exploreEuropeButtonContent: @Composable RowScope.() -> Unit = {
      Icon(
          Icons.Default.Explore,
          contentDescription = null,
          modifier = Modifier.size(18.dp),
      )
      Spacer(Modifier.width(8.dp))
      Text("EXPLORE EUROPE", fontSize = 16.sp, fontWeight = FontWeight.Bold)
  }

  /**
   * Only the icon is tinted, so the text matches it only when the surrounding content color is
   * also ForestGreen.
   */
  internal val viewEuropeFieldGuideButtonContent: @Composable RowScope.() -> Unit = {
      Icon(
          Icons.Default.Pets,
          contentDescription = null,
          modifier = Modifier.size(18.dp),
          tint = ForestGreen,
      )
      Spacer(Modifier.width(8.dp))
      Text("VIEW EUROPE FIELD GUIDE", fontSize = 15.sp, fontWeight = FontWeight.Bold)
  }
}
