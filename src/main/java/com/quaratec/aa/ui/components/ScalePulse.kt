/*
 * Pops a scale value up to 1.22 in 90 ms and then springs it back to 1, with the caller suspended
 * until the value comes to rest.
 */
package com.quaratec.aa.ui.components

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween

/** Elastic “juicy” squash — overshoot then settle. */
internal suspend fun pulseScale(scale: Animatable<Float, AnimationVector1D>) {
    scale.animateTo(1.22f, tween(90, easing = FastOutSlowInEasing))
    // A damping ratio of 0.5 is below 1, so the value swings past 1 and oscillates before it
    // settles.
    scale.animateTo(
        targetValue = 1f,
        animationSpec = spring(
            dampingRatio = 0.5f,
            stiffness = 500f
        )
    )
}
