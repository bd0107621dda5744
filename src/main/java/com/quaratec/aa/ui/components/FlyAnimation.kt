/*
 * Suspends while a fly progress value eases to 1 over 720 ms, moving quickly at first and slowing
 * near the end.
 */
package com.quaratec.aa.ui.components

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween

internal suspend fun animateFly(flyProgress: Animatable<Float, AnimationVector1D>) {
    flyProgress.animateTo(1f, tween(durationMillis = 720, easing = FastOutSlowInEasing))
}
