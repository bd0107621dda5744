/*
 * Drives an explosion progress value from its current value to 1 over 820 ms at a constant rate,
 * suspending until it finishes.
 */
package com.quaratec.aa.ui.components

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween

internal suspend fun animateExplosion(explosionProgress: Animatable<Float, AnimationVector1D>) {
    explosionProgress.animateTo(1f, tween(durationMillis = 820, easing = LinearEasing))
}
