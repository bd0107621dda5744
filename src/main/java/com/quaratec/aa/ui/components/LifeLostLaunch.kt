/*
 * Runs the explosion animation and, only while lives remain, the fly animation at the same time,
 * returning once every launched animation has finished.
 */
package com.quaratec.aa.ui.components

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

internal suspend fun launchLifeLost(
    event: LifeLostEvent,
    explosionProgress: Animatable<Float, AnimationVector1D>,
    flyProgress: Animatable<Float, AnimationVector1D>
) = coroutineScope {
    launch { animateExplosion(explosionProgress) }
    if (event.livesAfter > 0) {
        launch { animateFly(flyProgress) }
    }
}
