package com.quaratec.aa.ui.screens

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import com.quaratec.aa.model.MilestoneProp
import com.quaratec.aa.ui.theme.birchCard
import com.quaratec.aa.ui.theme.campfireAmber
import com.quaratec.aa.ui.theme.campfireWoodCore
import com.quaratec.aa.ui.theme.campfireWoodDeep
import com.quaratec.aa.ui.theme.campfireWoodHeartwood
import com.quaratec.aa.ui.theme.espressoInk
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

// Draws the bench, the campfire with its glow, logs, stones and flames, and the kettle tripod
// once kettleAlpha is visible.
private fun DrawScope.drawCampfire(
    frame: HubSceneFrame,
    density: Float,
    reduceMotion: Boolean,
    isVisible: Boolean,
    kettleAlpha: Float,
    sceneClockMs: MutableLongState,
) {
    val fireX = frame.sceneLeftPx + frame.sceneWidthPx * 0.50f
    val fireY = frame.sceneTopPx + frame.sceneHeightPx * 0.67f
    val benchX = frame.sceneLeftPx + frame.sceneWidthPx * 0.72f
    val benchY = frame.sceneTopPx + frame.sceneHeightPx * 0.69f

    drawRoundRect(
        color = campfireWoodDeep,
        topLeft = Offset(benchX - 28f * density, benchY - 8f * density),
        size = Size(56f * density, 12f * density),
        cornerRadius = CornerRadius(6f * density, 6f * density),
    )
    drawCircle(campfireWoodHeartwood, 5.5f * density, Offset(benchX - 25f * density, benchY - 2f * density))

    // With reduced motion or an off-screen scene, flicker stays at 1 and the scene clock is not
    // read.
    val fireFlicker = if (reduceMotion || !isVisible) {
        1f
    } else {
        // The flicker swings between 0.88 and 1.00 with a period of about 1.07 s (2π × 170 ms). It
        // scales the glow's alpha and radius and the flame height together.
        0.94f + 0.06f * sin(readSceneClockMs(sceneClockMs) / 170.0).toFloat()
    }
    drawCircle(
        brush = Brush.radialGradient(
            colors = listOf(campfireAmber.copy(alpha = 0.28f * fireFlicker), Color.Transparent),
            center = Offset(fireX, fireY),
            radius = 52f * density * fireFlicker,
        ),
        radius = 52f * density * fireFlicker,
        center = Offset(fireX, fireY),
    )

    // Together with the next line, this crosses two logs into an X over the fire base.
    drawLine(
        campfireWoodCore,
        start = Offset(fireX - 18f * density, fireY + 6f * density),
        end = Offset(fireX + 18f * density, fireY - 2f * density),
        strokeWidth = 6f * density,
        cap = StrokeCap.Round,
    )
    drawLine(
        campfireWoodDeep,
        start = Offset(fireX + 18f * density, fireY + 6f * density),
        end = Offset(fireX - 18f * density, fireY - 2f * density),
        strokeWidth = 6f * density,
        cap = StrokeCap.Round,
    )

    val stoneCount = 7
    for (s in 0 until stoneCount) {
        // The seven stones start at 0.1 rad and step up to about 3.2 rad (0.1 + 6/7 × 1.15π).
        // Since screen y grows downward, they ring the front, lower half of the fire on a 20 × 7
        // dp ellipse.
        val angle = (s.toFloat() / stoneCount) * PI.toFloat() * 1.15f + 0.1f
        val rx = fireX + cos(angle) * 20f * density
        val ry = fireY + 5f * density + sin(angle) * 7f * density
        drawOval(
            color = espressoInk.copy(alpha = 0.42f),
            topLeft = Offset(rx - 4f * density, ry - 2.5f * density),
            size = Size(8f * density, 5f * density),
        )
    }

    val flameH = 22f * density * fireFlicker
    val flamePath = Path().apply {
        moveTo(fireX - 11f * density, fireY)
        quadraticTo(fireX - 8f * density, fireY - flameH * 0.85f, fireX, fireY - flameH)
        quadraticTo(fireX + 9f * density, fireY - flameH * 0.7f, fireX + 11f * density, fireY)
        close()
    }
    drawPath(flamePath, campfireAmber)
    val corePath = Path().apply {
        moveTo(fireX - 5.5f * density, fireY)
        quadraticTo(fireX - 3f * density, fireY - flameH * 0.55f, fireX, fireY - flameH * 0.65f)
        quadraticTo(fireX + 4f * density, fireY - flameH * 0.48f, fireX + 5.5f * density, fireY)
        close()
    }
    // The core is drawn after the outer flame so it sits on top. Its tip reaches 0.65 of the flame
    // height.
    drawPath(corePath, Color(0xFFFFD54F))

    // Below 0.01 alpha, the tripod and kettle are skipped entirely.
    if (kettleAlpha > 0.01f) {
        val kettleY = fireY - 22f * density
        val tripodTop = fireY - 38f * density
        drawLine(
            espressoInk.copy(alpha = kettleAlpha),
            Offset(fireX - 18f * density, fireY + 4f * density),
            Offset(fireX, tripodTop),
            2.2f * density,
        )
        drawLine(
            espressoInk.copy(alpha = kettleAlpha),
            Offset(fireX + 18f * density, fireY + 4f * density),
            Offset(fireX, tripodTop),
            2.2f * density,
        )
        // The kettle spans 22 to 9 dp above the fire base, hanging 16 dp below the tripod apex.
        drawOval(
            Color(0xFF6D7A82).copy(alpha = kettleAlpha),
            Offset(fireX - 8f * density, kettleY),
            Size(16f * density, 13f * density),
        )
    }
}

private fun tapAnimal(
    p: SpritePlacement,
    activeTapTimesMs: SnapshotStateMap<Any?, Any?>,
    onAnimalTappedSound: (Any?) -> Unit,
    lastTapBossLevel: MutableState<Int>,
    lastTapMs: MutableLongState,
    selectedBossLevel: MutableState<Int>,
    sceneClockMs: MutableLongState,
) {
    handleAnimalTap(
        activeTapTimesMs = activeTapTimesMs,
        onAnimalTappedSound = onAnimalTappedSound,
        lastTapBossLevel = lastTapBossLevel,
        lastTapMs = lastTapMs,
        selectedBossLevel = selectedBossLevel,
        sceneClockMs = sceneClockMs,
        bossLevel = p.boss,
    )
}

/**
 * This exposes the milestone label as the accessibility description.
 */
private fun Modifier.applyMilestoneDescription(prop: MilestoneProp): Modifier =
    this.semantics { contentDescription = prop.label }

// Draws glowing fireflies while firefliesAlpha is visible, otherwise a few faint drifting motes.
private fun DrawScope.drawFireflies(
    firefliesAlpha: Float,
    reduceMotion: Boolean,
    isVisible: Boolean,
    density: Float,
    frame: HubSceneFrame,
    sceneClockMs: MutableLongState,
) {
    // The 0.01 threshold picks fireflies or motes, so exactly one of the two sets is drawn.
    if (firefliesAlpha > 0.01f) {
        val flyCount = 12
        for (i in 0 until flyCount) {
            // This gives a fixed scatter with x between 0.07 and 0.92 of the scene width. For
            // example, i = 0 gives (17 % 86 + 7) / 100 = 0.24, and i = 1 gives 0.11.
            val nxRaw = ((i * 73 + 17) % 86 + 7) / 100f
            // y falls between 0.24 and 0.77 of the scene height. For example, i = 0 gives 0.53.
            val nyRaw = ((i * 41 + 29) % 54 + 24) / 100f
            // The i × 0.9 offset keeps the flies from wobbling and pulsing in step.
            val phase = readSceneClockMs(sceneClockMs) / 1000.0 + i * 0.9
            val wobX = if (reduceMotion || !isVisible) 0f else cos(phase * 1.1).toFloat() * 10f * density
            val wobY = if (reduceMotion || !isVisible) 0f else sin(phase * 0.85).toFloat() * 8f * density
            val cx = frame.sceneLeftPx + frame.sceneWidthPx * nxRaw + wobX
            val cy = frame.sceneTopPx + frame.sceneHeightPx * nyRaw + wobY
            // glow runs from 0 to 1, and is fixed at 0.8 only under reduced motion.
            val glow = if (reduceMotion) 0.8f else (0.5 + sin(phase * 2.2) * 0.5).toFloat()
            drawCircle(
                color = Color(0xFFFFF176).copy(alpha = 0.28f * glow * firefliesAlpha),
                radius = 7f * density,
                center = Offset(cx, cy),
            )
            drawCircle(
                color = Color(0xFFFFF59D).copy(alpha = 0.9f * glow * firefliesAlpha),
                radius = 2.2f * density,
                center = Offset(cx, cy),
            )
        }
    } else {
        for (i in 0 until 6) {
            // Motes sit between 0.14 and 0.85 of the width. For example, i = 0 gives 0.36.
            val nxRaw = ((i * 61 + 22) % 72 + 14) / 100f
            // Mote heights fall between 0.28 and 0.71 of the scene height.
            val nyRaw = ((i * 37 + 19) % 44 + 28) / 100f
            val phase = readSceneClockMs(sceneClockMs) / 1600.0 + i * 1.3
            val wobY = if (reduceMotion || !isVisible) 0f else sin(phase).toFloat() * 6f * density
            drawCircle(
                color = birchCard.copy(alpha = 0.35f),
                radius = 2f * density,
                center = Offset(
                    frame.sceneLeftPx + frame.sceneWidthPx * nxRaw,
                    frame.sceneTopPx + frame.sceneHeightPx * nyRaw + wobY,
                ),
            )
        }
    }
}
