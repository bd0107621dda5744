/*
 * Keeps three fixed pieces of composable content as properties of a single object, so every read
 * returns the same lambda and nothing new is built per recomposition. The object holds an
 * endless-mazes button label, a back-arrow icon and a small "BOSS" text tag, which callers pass
 * into slots.
 */
package com.quaratec.aa.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.quaratec.aa.ui.theme.ForestGreen
import com.quaratec.aa.ui.theme.SunriseBirch

internal object ComposableSingletonsLevelSelectScreenParts {
  /**
   * The RowScope receiver means this lambda fits only row-scoped content slots, such as a
   * Material3 button's content parameter.
   */
  internal val playEndlessMazesLabel: @Composable RowScope.() -> Unit = {
    Text(text = "PLAY ENDLESS MAZES", fontSize = 14.sp, fontWeight = FontWeight.Bold)
  }

  /**
   * The arrow is auto-mirrored, so it flips in right-to-left layouts. Its content description
   * gives screen readers a label, since no text accompanies it.
   */
  internal val backToMenuIcon: @Composable () -> Unit = {
    Icon(
      imageVector = Icons.AutoMirrored.Filled.ArrowBack,
      contentDescription = "Back to Menu",
      tint = ForestGreen,
    )
  }

  /**
   * The padding sits on the Text itself, adding 6dp left and right and 3dp above and below the
   * nine-point word.
   */
  internal val bossTag: @Composable () -> Unit = {
    Text(
      text = "BOSS",
      color = SunriseBirch,
      fontSize = 9.sp,
      fontWeight = FontWeight.ExtraBold,
      modifier = Modifier.padding(
        horizontal = 6.dp,
        vertical = 3.dp,
      ),
    )
  }
}
