package com.quaratec.aa.ui.screens

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import com.quaratec.aa.model.BossDefinition
import com.quaratec.aa.ui.theme.campfireAmber
import com.quaratec.aa.ui.theme.campfireWoodDeep
import com.quaratec.aa.ui.theme.campfireWoodHeartwood
import com.quaratec.aa.ui.theme.espressoInk
import com.quaratec.aa.ui.theme.forestGreen
import com.quaratec.aa.ui.theme.forestMoss
import com.quaratec.aa.ui.theme.pineBoardWood
import com.quaratec.aa.ui.theme.sunriseBirch

private const val ANIMAL_TAP_DOUBLE_FIRE_GUARD_MS = 1_200L

// A repeated tap on the same animal inside the guard window only updates the selection;
// it neither restarts the tap reaction nor plays the sound again.
private fun handleAnimalTap(
    activeTapTimesMs: SnapshotStateMap<Int, Long>,
    onAnimalTappedSound: (Int) -> Unit,
    lastTapBossLevel: MutableState<Int?>,
    lastTapMs: MutableLongState,
    selectedBossLevel: MutableState<Int?>,
    sceneClockMs: MutableLongState,
    boss: BossDefinition,
) {
    val now = System.currentTimeMillis()
    // The window is inclusive and slides: lastTapMs is rewritten on every tap, so a steady run of
    // taps on one animal, each within 1,200 ms of the one before, stays suppressed. Taps at 1,000
    // and 2,200 ms count as a repeat; 2,201 ms does not.
    val isRepeatInsideReaction =
        lastTapBossLevel.value == boss.level &&
            now - lastTapMs.longValue <= ANIMAL_TAP_DOUBLE_FIRE_GUARD_MS
    // Selection is updated even for a suppressed repeat, so tapping always selects the animal.
    selectedBossLevel.value = boss.level
    lastTapBossLevel.value = boss.level
    lastTapMs.longValue = now
    if (!isRepeatInsideReaction) {
        // The reaction start is stored in scene-clock time, not the wall-clock time used above for
        // the guard, so reactions are timed against the clock that drives drawing.
        activeTapTimesMs[boss.level] = sceneClockMs.longValue
        onAnimalTappedSound(boss.level)
    }
}

private fun drawSceneBackdrop(
    frame: HubSceneFrame,
    auroraAlpha: Float,
    reduceMotion: Boolean,
    isVisible: Boolean,
    density: Float,
    lanternsAlpha: Float,
    sceneClockMs: MutableLongState,
    canvas: DrawScope,
) {
    val grassTop = frame.sceneTopPx + frame.sceneHeightPx * 0.48f
    // Ranges from 0 to 0.35. At full aurora the far trees' alpha is 0.26 + 0.15·0.35 ≈ 0.31.
    val auroraWarm = if (auroraAlpha > 0f) 0.35f * auroraAlpha else 0f

    with(canvas) {
        drawRect(
            brush = Brush.verticalGradient(
                colors = listOf(
                    if (auroraAlpha > 0f) {
                        val n = 0.85f * auroraAlpha
                        // The top stop's alpha is 0.15 + 0.85·auroraAlpha, reaching 1.0 at full
                        // aurora.
                        Color(0xFF233A47).copy(alpha = n + 0.15f)
                    } else {
                        Color(0xFFD5E6DD)
                    },
                    sunriseBirch,
                    Color(0xFFE0D1B1),
                ),
                startY = 0f,
                endY = size.height,
            ),
        )

        drawOval(
            color = Color(0xFFD4C59E),
            topLeft = androidx.compose.ui.geometry.Offset(
                frame.sceneLeftPx - frame.sceneWidthPx * 0.12f,
                frame.sceneTopPx + frame.sceneHeightPx * 0.42f,
            ),
            size = androidx.compose.ui.geometry.Size(
                frame.sceneWidthPx * 1.24f,
                frame.sceneHeightPx * 0.62f,
            ),
        )

        drawOval(
            color = pineBoardWood.copy(alpha = 0.72f),
            topLeft = androidx.compose.ui.geometry.Offset(
                frame.sceneLeftPx + frame.sceneWidthPx * 0.14f,
                frame.sceneTopPx + frame.sceneHeightPx * 0.56f,
            ),
            size = androidx.compose.ui.geometry.Size(
                frame.sceneWidthPx * 0.72f,
                frame.sceneHeightPx * 0.24f,
            ),
        )

        // Bands below 1% alpha are skipped rather than drawn nearly invisible.
        if (auroraAlpha > 0.01f) {
            val drift = if (!reduceMotion && isVisible) {
                val tick = sceneClockMs.longValue.toDouble()
                // sin(t / 2400) repeats about every 15 s (2π·2400 ms) and swings ±10 dp. With
                // reduced motion or a hidden scene the band stays still.
                kotlin.math.sin(tick / 2400.0).toFloat() * 10f * density
            } else {
                0f
            }

            val path = Path().apply {
                moveTo(
                    0f,
                    frame.sceneTopPx + frame.sceneHeightPx * 0.13f + drift,
                )
                // Alternating the sign of the drift across the points makes the band flex rather
                // than shift as a whole.
                cubicTo(
                    size.width * 0.30f,
                    frame.sceneTopPx + frame.sceneHeightPx * 0.08f - drift,
                    size.width * 0.68f,
                    frame.sceneTopPx + frame.sceneHeightPx * 0.19f + drift,
                    size.width,
                    frame.sceneTopPx + frame.sceneHeightPx * 0.11f - drift,
                )
            }

            drawPath(
                path = path,
                brush = Brush.horizontalGradient(
                    colors = listOf(
                        Color(0xFF64DFDF).copy(alpha = auroraAlpha * 0.36f),
                        Color(0xFF80ED99).copy(alpha = auroraAlpha * 0.42f),
                        Color(0xFFF4A261).copy(alpha = auroraAlpha * 0.26f),
                    ),
                ),
                style = Stroke(width = 28f * density, cap = StrokeCap.Round),
            )
        }

        val farTrees = floatArrayOf(0.06f, 0.20f, 0.35f, 0.66f, 0.80f, 0.94f)

        farTrees.forEach { tx ->
            val cx = frame.sceneLeftPx + frame.sceneWidthPx * tx
            val base = frame.sceneTopPx + frame.sceneHeightPx * 0.45f
            val peak = frame.sceneTopPx + frame.sceneHeightPx * 0.21f
            // A half-width of 0.11 scene widths is wider than the gaps between neighbouring
            // positions, so adjacent far trees overlap.
            val w = frame.sceneWidthPx * 0.11f

            val pine = Path().apply {
                moveTo(cx, peak)
                lineTo(cx + w, base)
                lineTo(cx - w, base)
                close()
            }

            drawPath(
                path = pine,
                color = forestGreen.copy(alpha = 0.26f + 0.15f * auroraWarm),
            )
        }

        val mediumTrees = listOf(
            0.09f to 0.38f,
            0.25f to 0.36f,
            0.76f to 0.37f,
            0.91f to 0.39f,
        )

        mediumTrees.forEach { (tx, hFactor) ->
            val cx = frame.sceneLeftPx + frame.sceneWidthPx * tx

            val base = frame.sceneTopPx + frame.sceneHeightPx * 0.47f

            drawRect(
                color = campfireWoodDeep,
                topLeft = androidx.compose.ui.geometry.Offset(
                    cx - 5f * density,
                    base - 26f * density,
                ),
                size = androidx.compose.ui.geometry.Size(
                    10f * density,
                    28f * density,
                ),
            )

            val crownW = frame.sceneWidthPx * 0.13f
            // Taller trees have a larger hFactor. For example, 0.38 puts the peak at 0.47 − 0.213
            // ≈ 0.257 of the scene height.
            val peak = frame.sceneTopPx + frame.sceneHeightPx * (0.47f - hFactor * 0.56f)

            val pine = Path().apply {
                moveTo(cx, peak)
                // The crown base sits 12 dp above the ground line so the trunk shows beneath it.
                // The trunk spans 26 dp above to 2 dp below the base.
                lineTo(cx + crownW, base - 12f * density)
                lineTo(cx - crownW, base - 12f * density)
                close()
            }

            drawPath(
                path = pine,
                color = forestMoss.copy(alpha = 0.88f),
            )
        }

        if (lanternsAlpha > 0.01f) {
            val y = frame.sceneTopPx + frame.sceneHeightPx * 0.31f
            val left = frame.sceneLeftPx + frame.sceneWidthPx * 0.25f
            val right = frame.sceneLeftPx + frame.sceneWidthPx * 0.76f

            drawPath(
                path = Path().apply {
                    moveTo(left, y)
                    quadraticTo(
                        (left + right) / 2f,
                        y + 18f * density,
                        right,
                        y,
                    )
                },
                color = espressoInk.copy(alpha = lanternsAlpha * 0.65f),
                style = Stroke(width = 1.6f * density),
            )

            // t runs from 1/6 to 5/6, giving five evenly spaced lanterns with none at the string's
            // ends.
            repeat(5) { index ->
                val t = (index + 1) / 6f
                val lx = left + (right - left) * t

                // The string's quadratic dips 2t(1 − t)·18 dp, which is 9 dp at its middle.
                // Lanterns use 4t(1 − t)·18 + 8 dp, so at t = 0.5 they sit 26 dp below y, under
                // the string.
                val ly = y +
                    4f * t * (1f - t) * 18f * density +
                    8f * density

                drawCircle(
                    color = campfireAmber.copy(alpha = lanternsAlpha * 0.26f),
                    radius = 12f * density,
                    center = androidx.compose.ui.geometry.Offset(lx, ly),
                )

                drawOval(
                    color = Color(0xFFFFD180).copy(alpha = lanternsAlpha),
                    topLeft = androidx.compose.ui.geometry.Offset(
                        lx - 5f * density,
                        ly - 7f * density,
                    ),
                    size = androidx.compose.ui.geometry.Size(
                        10f * density,
                        14f * density,
                    ),
                )
            }
        }
    }
}

private fun drawSignpost(
    signpostAlpha: Float,
    frame: HubSceneFrame,
    density: Float,
    canvas: DrawScope,
) {
    // Written as a negated comparison so a NaN alpha also returns early.
    if (!(signpostAlpha > 0.01f)) return

    with(canvas) {
        val x = frame.sceneLeftPx + frame.sceneWidthPx * 0.87f
        val y = frame.sceneTopPx + frame.sceneHeightPx * 0.56f

        // The post runs from 42 dp above y down to y. The board spans 38 to 24 dp above y, so the
        // post shows above and below it.
        drawRect(
            color = campfireWoodDeep.copy(alpha = signpostAlpha),
            topLeft = androidx.compose.ui.geometry.Offset(
                x - 3.5f * density,
                y - 42f * density,
            ),
            size = androidx.compose.ui.geometry.Size(
                7f * density,
                42f * density,
            ),
        )

        drawRoundRect(
            color = campfireWoodHeartwood.copy(alpha = signpostAlpha),
            topLeft = androidx.compose.ui.geometry.Offset(
                x - 24f * density,
                y - 38f * density,
            ),
            size = androidx.compose.ui.geometry.Size(
                48f * density,
                14f * density,
            ),
            cornerRadius = androidx.compose.ui.geometry.CornerRadius(
                4f * density,
                4f * density,
            ),
        )

        // Drawn after the fill so the outline sits on top of the board. Both calls must keep the
        // same rectangle and radius.
        drawRoundRect(
            color = campfireWoodDeep.copy(alpha = signpostAlpha),
            topLeft = androidx.compose.ui.geometry.Offset(
                x - 24f * density,
                y - 38f * density,
            ),
            size = androidx.compose.ui.geometry.Size(
                48f * density,
                14f * density,
            ),
            cornerRadius = androidx.compose.ui.geometry.CornerRadius(
                4f * density,
                4f * density,
            ),
            style = Stroke(width = 1.6f * density),
        )
    }
}
