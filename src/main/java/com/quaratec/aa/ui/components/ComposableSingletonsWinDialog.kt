/*
 * Holds three fixed button bodies as RowScope lambdas in an object, each created once and reused.
 * Each body is an icon, an 8dp spacer and a bold, centered label. Every icon has a null
 * contentDescription, so the label is the only text that gets announced.
 */
package com.quaratec.aa.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.filled.Pets
import androidx.compose.material.icons.filled.Signpost
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.quaratec.aa.ui.theme.ForestGreen
import com.quaratec.aa.ui.theme.SunriseBirch

internal object ComposableSingletonsWinDialogParts {
  /**
   * No color is set, so the icon and the text follow the surrounding content color. At 16sp
   * ExtraBold, this label is larger and heavier than the 15sp Bold labels below.
   */
  internal val unlockFullGameButtonContent: @Composable RowScope.() -> Unit = {
      Icon(
          Icons.Default.AutoAwesome,
          contentDescription = null,
          modifier = Modifier.size(18.dp),
      )
      Spacer(Modifier.width(8.dp))
      Text(
          "UNLOCK THE FULL GAME",
          fontSize = 16.sp,
          fontWeight = FontWeight.ExtraBold,
          textAlign = TextAlign.Center,
      )
  }

  /**
   * Icon and text share ForestGreen explicitly, so the surrounding content color does not affect
   * them.
   */
  internal val fieldGuideButtonContent: @Composable RowScope.() -> Unit = {
      Icon(
          Icons.Default.Pets,
          contentDescription = null,
          modifier = Modifier.size(18.dp),
          tint = ForestGreen,
      )
      Spacer(Modifier.width(8.dp))
      Text(
          "FIELD GUIDE",
          color = ForestGreen,
          fontSize = 15.sp,
          fontWeight = FontWeight.Bold,
          textAlign = TextAlign.Center,
      )
  }

  /**
   * The icon and the text are both set to SunriseBirch, so neither one picks up the surrounding
   * content color.
   */
  internal val trailsButtonContent: @Composable RowScope.() -> Unit = {
      Icon(
          Icons.Default.Signpost,
          contentDescription = null,
          modifier = Modifier.size(18.dp),
          tint = SunriseBirch,
      )
      Spacer(Modifier.width(8.dp))
      Text(
          "TRAILS",
          color = SunriseBirch,
          fontSize = 15.sp,
          fontWeight = FontWeight.Bold,
          textAlign = TextAlign.Center,
      )
  }
}
