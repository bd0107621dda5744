package com.quaratec.aa.ui.components

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.Paint
import androidx.compose.ui.res.imageResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import com.quaratec.aa.R
import com.quaratec.aa.ui.screens.AsiaHimalayanSceneConfig
import com.quaratec.aa.ui.screens.WelcomeTimeOfDay

/**
 * Layers reveal by stage: 1 fire and panel, 2 terrain, 3 sky and sun, 4 right frame, 5 left frame.
 */
@Composable
fun AsiaHimalayanLayeredScene(
    modifier: Modifier = Modifier,
    revealStage: Int = 5,
    timeOfDay: WelcomeTimeOfDay = WelcomeTimeOfDay.DUSK,
    config: AsiaHimalayanSceneConfig = AsiaHimalayanSceneConfig
) {
    // Out-of-range stages are clamped, so anything above 5 shows the full scene and anything below
    // 0 shows nothing.
    val stage = revealStage.coerceIn(0, 5)
    // Keyed on both inputs, so the lookup reruns only when the time of day or config changes.
    val timeConfig = remember(timeOfDay, config) {
        config.configFor(timeOfDay)
    }
    // One shared spec: each layer fades over 400 ms when its threshold is crossed, and skipping
    // stages starts several fades in parallel.
    val stageAnimationSpec = tween<Float>(durationMillis = 400)
    // Fire and cream panel share threshold 1, so they always fade in together.
    val fireAlpha by animateFloatAsState(
        targetValue = if (stage >= 1) 1f else 0f,
        animationSpec = stageAnimationSpec,
        label = "asia_stage1_fire_alpha"
    )
    val creamPanelAlpha by animateFloatAsState(
        targetValue = if (stage >= 1) 1f else 0f,
        animationSpec = stageAnimationSpec,
        label = "asia_stage1_cream_alpha"
    )
    val terrainAlpha by animateFloatAsState(
        targetValue = if (stage >= 2) 1f else 0f,
        animationSpec = stageAnimationSpec,
        label = "asia_stage2_terrain_alpha"
    )
    val skyAndSunAlpha by animateFloatAsState(
        targetValue = if (stage >= 3) 1f else 0f,
        animationSpec = stageAnimationSpec,
        label = "asia_stage3_sky_alpha"
    )
    val rightFrameAlpha by animateFloatAsState(
        targetValue = if (stage >= 4) 1f else 0f,
        animationSpec = stageAnimationSpec,
        label = "asia_stage4_right_frame_alpha"
    )
    val leftFrameAlpha by animateFloatAsState(
        targetValue = if (stage >= 5) 1f else 0f,
        animationSpec = stageAnimationSpec,
        label = "asia_stage5_left_frame_alpha"
    )
    val fireShadow = ImageBitmap.imageResource(R.drawable.sprite_fire_shadow)
    val fireFlame = ImageBitmap.imageResource(R.drawable.sprite_fire_flame)
    val fireLogs = ImageBitmap.imageResource(R.drawable.sprite_fire_logs)
    val fireStones = ImageBitmap.imageResource(R.drawable.sprite_fire_stones)
    // Remembered so every draw pass reuses one Paint instead of allocating one per frame.
    val layerPaint = remember { Paint() }

    Canvas(
        modifier = modifier.semantics {
            contentDescription =
                "Himalayan ${timeOfDay.label.lowercase()} campsite with broad snow-capped peak, " +
                    "twin ridge, ink-wash haze ridges, green meadow, bamboo grove, rhododendrons, " +
                    "dark conifers, and arrow campfire"
        }
    ) {
        drawAsiaHimalayanLayers(
            config = config,
            layerPaint = layerPaint,
            fireShadow = fireShadow,
            fireFlame = fireFlame,
            fireLogs = fireLogs,
            fireStones = fireStones,
            skyAndSunAlpha = skyAndSunAlpha,
            timeConfig = timeConfig,
            terrainAlpha = terrainAlpha,
            rightFrameAlpha = rightFrameAlpha,
            leftFrameAlpha = leftFrameAlpha,
            creamPanelAlpha = creamPanelAlpha,
            fireAlpha = fireAlpha
        )
    }
}
