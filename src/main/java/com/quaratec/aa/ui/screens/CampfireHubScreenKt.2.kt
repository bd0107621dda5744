package com.quaratec.aa.ui.screens

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import com.quaratec.aa.ui.components.AnimalAnimator
import com.quaratec.aa.ui.components.BossHubSpriteVisual
import kotlin.math.roundToInt

@Composable
private fun HubAnimalNode(
    placement: SpritePlacement,
    animator: AnimalAnimator,
    sceneClockMs: Long,
    arrivalProgress: Float?,
    tapStartMs: Long?,
    reduceMotion: Boolean,
    isPaused: Boolean,
    onSelect: () -> Unit,
) {
    val density = LocalDensity.current.density
    // A tap that lies in the future of the scene clock is ignored.
    val tapElapsed = tapStartMs?.let { (sceneClockMs - it).takeIf { e -> e >= 0L } }
    val pose = animator.evaluatePose(
        placement.boss,
        sceneClockMs,
        arrivalProgress,
        tapElapsed,
        reduceMotion,
        isPaused,
    )
    // spriteRect is in pixels, while size() takes dp, so divide by density. For example, 300 px at
    // density 2.0 gives 150.dp.
    val widthDp = (placement.spriteRect.width / density).dp
    val heightDp = (placement.spriteRect.height / density).dp
    Box(
        modifier = Modifier
            .offset {
                // The offset block works in pixels, so the dp pose offset is scaled by density
                // before it is added to the pixel top.
                IntOffset(
                    placement.spriteRect.left.roundToInt(),
                    (placement.spriteRect.top + pose.offsetYDp * density).roundToInt(),
                )
            }
            .size(widthDp, heightDp)
            .graphicsLayer {
                scaleX = pose.scaleX
                scaleY = pose.scaleY
                alpha = pose.alpha
                // Scaling pivots on the bottom-centre, so the sprite's bottom edge stays put while
                // its width and height change.
                transformOrigin = TransformOrigin(0.5f, 1f)
            }
            .semantics {
                contentDescription = "${placement.boss.name} at the campfire"
                onClick(label = "Select ${placement.boss.name}") {
                    onSelect()
                    // Returning true reports the accessibility click as handled.
                    true
                }
            }
            .testTag("hub_animal_${placement.boss.level}"),
        contentAlignment = Alignment.TopStart,
    ) {
        BossHubSpriteVisual(
            placement.boss,
            Modifier.fillMaxSize(),
        )
    }
}
