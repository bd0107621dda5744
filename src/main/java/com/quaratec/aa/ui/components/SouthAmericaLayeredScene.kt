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
import com.quaratec.aa.ui.screens.SouthAmericaSceneConfig
import com.quaratec.aa.ui.screens.WelcomeTimeOfDay
import java.util.Locale
import kotlin.ranges.coerceIn

/**
 * Animated welcome scene drawn in layers that fade in by reveal stage (stages 0-5).
 *
 * [timeOfDay] selects the scene lighting; defaults to [WelcomeTimeOfDay.DUSK].
 *
 * Accessibility: [Canvas] content is described via [Modifier.semantics] (`contentDescription`).
 */
@Composable
fun SouthAmericaLayeredScene(
    modifier: Modifier = Modifier,
    revealStage: Int = 5,
    timeOfDay: WelcomeTimeOfDay = WelcomeTimeOfDay.DUSK,
    config: SouthAmericaSceneConfig = SouthAmericaSceneConfig,
) {
    // Out-of-range stages are clamped, so -1 shows nothing and 9 shows every layer, the same as 5.
    val activeStage = revealStage.coerceIn(0, 5)
    // The config lookup reruns only when timeOfDay or config changes.
    val timeConfig = remember(timeOfDay, config) { config.configFor(timeOfDay) }

    // All layers share one 400 ms tween. Each layer fades on its own when the stage crosses its
    // threshold, and fades out again if the stage drops.
    val fadeSpec = tween<Float>(durationMillis = 400)

    // Stage 1 - fire and cream panel.
    val fireAlpha by animateFloatAsState(
        targetValue = if (activeStage >= 1) 1f else 0f,
        animationSpec = fadeSpec,
        label = "sa_stage1_fire_alpha"
    )
    val creamPanelAlpha by animateFloatAsState(
        targetValue = if (activeStage >= 1) 1f else 0f,
        animationSpec = fadeSpec,
        label = "sa_stage1_cream_alpha"
    )
    // Stage 2 - terrain.
    val terrainAlpha by animateFloatAsState(
        targetValue = if (activeStage >= 2) 1f else 0f,
        animationSpec = fadeSpec,
        label = "sa_stage2_terrain_alpha"
    )
    // Stage 3 - sky and sun.
    val skyAndSunAlpha by animateFloatAsState(
        targetValue = if (activeStage >= 3) 1f else 0f,
        animationSpec = fadeSpec,
        label = "sa_stage3_sky_alpha"
    )
    // Stage 4 - right frame.
    val rightFrameAlpha by animateFloatAsState(
        targetValue = if (activeStage >= 4) 1f else 0f,
        animationSpec = fadeSpec,
        label = "sa_stage4_right_frame_alpha"
    )
    // Stage 5 - left frame.
    val leftFrameAlpha by animateFloatAsState(
        targetValue = if (activeStage >= 5) 1f else 0f,
        animationSpec = fadeSpec,
        label = "sa_stage5_left_frame_alpha"
    )

    val fireShadowBitmap = ImageBitmap.imageResource(R.drawable.sprite_fire_shadow)
    val fireFlameBitmap = ImageBitmap.imageResource(R.drawable.sprite_fire_flame)
    val fireLogsBitmap = ImageBitmap.imageResource(R.drawable.sprite_fire_logs)
    val fireStonesBitmap = ImageBitmap.imageResource(R.drawable.sprite_fire_stones)

    // One Paint is kept across recompositions so drawing doesn't allocate a new one.
    val layerPaint = remember { Paint() }

    Canvas(
        modifier = modifier.semantics {
            // Lowercasing with Locale.ROOT keeps the spoken label the same whatever the device
            // locale; a Turkish locale, for example, would otherwise change how "I" lowercases.
            contentDescription = "Andes volcanoes and Amazon cloud forest " +
                timeOfDay.label.lowercase(Locale.ROOT) +
                " campsite with palm fronds, heliconia flowers, golden highland grass, gnarled trees, and arrow campfire"
        }
    ) {
        // The alpha delegates are read inside this draw lambda, so each fade frame triggers a
        // redraw rather than recomposing the whole function.
        drawSouthAmericaLayers(
            config,
            layerPaint,
            fireShadowBitmap,
            fireFlameBitmap,
            fireLogsBitmap,
            fireStonesBitmap,
            skyAndSunAlpha,
            timeConfig,
            terrainAlpha,
            rightFrameAlpha,
            leftFrameAlpha,
            creamPanelAlpha,
            fireAlpha
        )
    }
}
