/*
 * Holds four fixed pieces of settings-sheet content as properties of one object, so each read
 * yields the same lambda. Three take a RowScope receiver and suit row-scoped slots such as button
 * content. The fourth is a close icon for a slot with no receiver. The labels differ only in text,
 * weight and colour, with cancel and close tinted ForestGreen.
 */
package com.quaratec.aa.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.DeleteForever
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.quaratec.aa.ui.theme.ForestGreen

internal object ComposableSingletonsSettingsSheet {
  /**
   * No colour is set, so the text takes the content colour of whatever slot hosts it.
   */
  internal val resetButtonLabel: @Composable RowScope.() -> Unit = {
    Text("RESET", fontWeight = FontWeight.Bold)
  }

  internal val cancelButtonLabel: @Composable RowScope.() -> Unit = {
    Text("CANCEL", color = ForestGreen, fontWeight = FontWeight.SemiBold)
  }

  /**
   * RowScope lays out the icon, then the 8dp spacer, then the text. The icon's null description
   * lets screen readers skip it and announce only the text.
   */
  internal val resetAllProgressButtonContent: @Composable RowScope.() -> Unit = {
    Icon(
      imageVector = Icons.Default.DeleteForever,
      contentDescription = null,
      modifier = Modifier.size(18.dp),
    )
    Spacer(modifier = Modifier.width(8.dp))
    Text(
      text = "RESET ALL PROGRESS",
      fontSize = 14.sp,
      fontWeight = FontWeight.Bold,
      textAlign = TextAlign.Center,
    )
  }

  /**
   * With no visible text, the "Close Settings" content description is the only label accessibility
   * services can read.
   */
  internal val closeSettingsIcon: @Composable () -> Unit = {
    Icon(
      imageVector = Icons.Default.Close,
      contentDescription = "Close Settings",
      tint = ForestGreen,
    )
  }
}
