package com.quaratec.aa.ui.soundtrack

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.clipRect
import androidx.compose.ui.graphics.drawscope.withTransform
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

/**
 * Renders the full record player at its native 360×220 scale,
 * mapping each sub-element to layer-local coordinates driven by [snapshot].
 *
 * Depth order (back to front):
 *  1. Speakers (slide in from sides during open animation)
 *  2. Chassis (wood body)
 *  3. Platter (green circle)
 *  4. Record with grooves and label (rotated by the snapshot's record angle)
 *  5. Tonearm pivot + arm (rotated by the snapshot's arm angle)
 *
 * The canvas is scaled uniformly to fit the given modifier's size while preserving
 * the aspect ratio. [crossFadeAlpha] is applied to the speakers and the tonearm.
 */
@Composable
fun RecordPlayerArtboard(
    snapshot: RecordPlayerEngine.Snapshot,
    modifier: Modifier = Modifier,
    crossFadeAlpha: Float = 1f,
    palette: SoundtrackPalette = SoundtrackPalette()
) {
    // The Canvas takes its size from the modifier. drawRecordPlayer fits the 360×220 artboard into
    // whatever size it gets.
    Canvas(modifier = modifier) {
        drawRecordPlayer(snapshot, crossFadeAlpha, palette)
    }
}

/** Tonearm rest angle in degrees (arm parked to the side). */
private const val MINI_ARM_REST_DEG = 98f
/** Tonearm angle in degrees when the needle is engaging the platter. */
private const val MINI_ARM_PLAY_DEG = 130f

/**
 * Compact turntable icon.
 *
 * Renders a small vinyl turntable with a single tonearm that visually tracks
 * playback state: the arm parks to the side at the rest angle when not
 * playing, and rotates down onto the platter when [isPlaying] is true.
 *
 * @param isPlaying when true, the arm is engaged on the record.
 * @param modifier caller-supplied modifier; the icon scales to whatever box
 *   it's given.
 * @param palette color palette used for drawing.
 */
@Composable
fun MiniTurntableIcon(
    isPlaying: Boolean,
    modifier: Modifier = Modifier,
    palette: SoundtrackPalette = SoundtrackPalette()
) {
    val targetArmDeg = if (isPlaying) MINI_ARM_PLAY_DEG else MINI_ARM_REST_DEG
    // A change of isPlaying animates between 98° and 130° over 320 ms. If the target changes
    // mid-flight, the animation continues from the current angle.
    val armDeg by animateFloatAsState(
        targetValue = targetArmDeg,
        animationSpec = tween(durationMillis = 320),
        label = "mini_turntable_arm_deg"
    )
    Canvas(modifier = modifier) {
        drawMiniTurntable(armDeg = armDeg, palette = palette)
    }
}

/**
 * Paints the compact minimized-state icon at the Canvas's local size.
 *
 * Geometry (mostly scaled to `size.height`, chassis width follows `size.width`):
 *  - chassis block in Pine Board wood with Espresso Ink outline
 *  - Forest Moss platter circle on the chassis with a dark record and groove hints
 *  - Espresso Ink spindle dot at the platter center
 *  - short tonearm pivoted at the top-right, angled per [armDeg]
 */
fun DrawScope.drawMiniTurntable(
    armDeg: Float,
    palette: SoundtrackPalette = SoundtrackPalette()
) {
    val s = size.height
    val w = size.width
    // Floor of 1.5 px so outlines stay visible on very small icons.
    val strokeW = (s * 0.042f).coerceAtLeast(1.5f)
    val outlineStyle = Stroke(width = strokeW, cap = StrokeCap.Round, join = StrokeJoin.Round)

    // Chassis — wide-ish rounded wood block.
    val chassisLeft = strokeW * 0.75f
    val chassisTop = s * 0.04f
    // The chassis is inset 0.75 stroke widths on each side. Half of the outline stroke falls
    // outside the rect, so this keeps it inside the canvas. Example: at height 48, strokeW = 2.016
    // and the inset is about 1.51.
    val chassisRight = w - strokeW * 0.75f
    val chassisBottom = s - chassisTop
    val chassisW = chassisRight - chassisLeft
    val chassisH = chassisBottom - chassisTop
    val chassisCorner = CornerRadius(s * 0.16f, s * 0.16f)
    drawRoundRect(
        color = palette.pineBoardWood,
        topLeft = Offset(chassisLeft, chassisTop),
        size = Size(chassisW, chassisH),
        cornerRadius = chassisCorner
    )
    drawRoundRect(
        color = palette.espressoInk,
        topLeft = Offset(chassisLeft, chassisTop),
        size = Size(chassisW, chassisH),
        cornerRadius = chassisCorner,
        style = outlineStyle
    )

    // Platter circle on the left under the arm.
    val platterCenter = Offset(chassisLeft + chassisW * 0.415f, chassisTop + chassisH * 0.51f)
    // The radius follows chassis height rather than width, so the platter stays a circle and fits
    // vertically however wide the icon is.
    val platterRadius = chassisH * 0.415f
    drawCircle(color = palette.forestMoss, radius = platterRadius, center = platterCenter)
    drawCircle(
        color = palette.espressoInk,
        radius = platterRadius,
        center = platterCenter,
        style = Stroke(width = strokeW * 0.85f)
    )

    // Vinyl record — darker than the platter so it pops as a separate disc.
    val recordRadius = platterRadius * 0.89f
    drawCircle(color = palette.espressoInk, radius = recordRadius, center = platterCenter)

    // Two quick arc groove hints — give the "vinyl" reading at small size.
    val grooveR1 = recordRadius * 0.76f
    drawArc(
        color = palette.sunriseBirch.copy(alpha = 0.45f),
        startAngle = -150f,
        sweepAngle = 55f,
        useCenter = false,
        topLeft = Offset(platterCenter.x - grooveR1, platterCenter.y - grooveR1),
        size = Size(grooveR1 * 2f, grooveR1 * 2f),
        style = Stroke(width = (s * 0.024f).coerceAtLeast(1f), cap = StrokeCap.Round)
    )
    // This starts 180° after the first arc (-150 + 180 = 30), so the two groove hints sit opposite
    // each other.
    drawArc(
        color = palette.sunriseBirch.copy(alpha = 0.38f),
        startAngle = 30f,
        sweepAngle = 55f,
        useCenter = false,
        topLeft = Offset(platterCenter.x - grooveR1, platterCenter.y - grooveR1),
        size = Size(grooveR1 * 2f, grooveR1 * 2f),
        style = Stroke(width = (s * 0.024f).coerceAtLeast(1f), cap = StrokeCap.Round)
    )

    // Record label — small sunrise-birch disc scaled with the record.
    val labelR = recordRadius * 0.34f
    drawCircle(color = palette.sunriseBirch, radius = labelR, center = platterCenter)

    // Espresso Ink spindle dot at the record center.
    val spindleR = recordRadius * 0.11f
    drawCircle(color = palette.espressoInk, radius = spindleR, center = platterCenter)

    // Tonearm: pivot at top-right, short arm angled toward the record.
    val pivotX = chassisLeft + chassisW * 0.855f
    val pivotY = chassisTop + chassisH * 0.19f
    val pivot = Offset(pivotX, pivotY)

    // Rest post: one arm length from the pivot along the rest angle.
    val armLen = chassisH * 0.69f
    // The rest post uses the fixed rest angle, not armDeg, so it stays put while the arm animates.
    // The arm has the same length, so at 98° its tip lands on the post. cos and sin with y down
    // turn clockwise, matching rotate().
    val anchorRadRest = (MINI_ARM_REST_DEG * PI / 180.0)
    val anchorX = pivotX + (armLen * cos(anchorRadRest)).toFloat()
    val anchorY = pivotY + (armLen * sin(anchorRadRest)).toFloat()

    // Rest-anchor dot — shows where the arm sits when the needle is lifted.
    drawCircle(color = palette.espressoInkLight, radius = s * 0.052f, center = Offset(anchorX, anchorY))
    drawCircle(color = palette.espressoInk, radius = s * 0.052f, center = Offset(anchorX, anchorY), style = Stroke(width = strokeW * 0.75f))

    // Arm shaft, counterweight block and cartridge rotate around the pivot
    // (translate to the pivot, then rotate); the pivot bushing stays put.
    withTransform({
        // Translating to the pivot and then rotating about Offset.Zero turns the arm around the
        // pivot. The bushing is drawn after the inner rotate block, so only the translate applies
        // to it.
        translate(left = pivot.x, top = pivot.y)
    }, {
        withTransform({
            rotate(degrees = armDeg, pivot = Offset.Zero)
        }, {
            // Counterweight block behind the pivot — a small espresso-ink weight.
            drawRoundRect(
                color = palette.espressoInk,
                topLeft = Offset(-armLen * 0.18f, -s * 0.095f * 0.5f),
                size = Size(armLen * 0.14f, s * 0.095f),
                cornerRadius = CornerRadius(s * 0.02f, s * 0.02f)
            )

            // Thick espresso-ink shaft outline (drawn first so the inner birch
            // core reads as a crisp shaft above it).
            drawLine(
                color = palette.espressoInk,
                start = Offset(0f, 0f),
                end = Offset(armLen, 0f),
                strokeWidth = (s * 0.088f).coerceAtLeast(3f),
                cap = StrokeCap.Round
            )
            // Birch core shaft.
            drawLine(
                color = palette.birchCard,
                start = Offset(0f, 0f),
                end = Offset(armLen, 0f),
                strokeWidth = (s * 0.036f).coerceAtLeast(1.3f),
                cap = StrokeCap.Round
            )

            // Cartridge block at the needle end.
            val cartW = s * 0.17f
            val cartH = s * 0.105f
            // 45% of the cartridge lies before the shaft end and 55% past it, so the block always
            // covers the rounded shaft tip.
            val cartLocalX = armLen - cartW * 0.45f
            val cartTopLeft = Offset(cartLocalX, -cartH * 0.5f)
            drawRoundRect(
                color = palette.birchCard,
                topLeft = cartTopLeft,
                size = Size(cartW, cartH),
                cornerRadius = CornerRadius(s * 0.026f, s * 0.026f)
            )
            drawRoundRect(
                color = palette.espressoInk,
                topLeft = cartTopLeft,
                size = Size(cartW, cartH),
                cornerRadius = CornerRadius(s * 0.026f, s * 0.026f),
                style = Stroke(width = strokeW * 0.85f, cap = StrokeCap.Round, join = StrokeJoin.Round)
            )
        })

        // Pivot bushing — drawn after the rotated subgroup so it stays put.
        drawCircle(color = palette.birchCard, radius = s * 0.09f, center = Offset.Zero)
        drawCircle(color = palette.espressoInk, radius = s * 0.09f, center = Offset.Zero, style = Stroke(width = strokeW * 0.85f))
        drawCircle(color = palette.espressoInk, radius = s * 0.03f, center = Offset.Zero)
    })
}

/**
 * Core drawing routine used by [RecordPlayerArtboard].
 */
fun DrawScope.drawRecordPlayer(
    snapshot: RecordPlayerEngine.Snapshot,
    crossFadeAlpha: Float = 1f,
    palette: SoundtrackPalette = SoundtrackPalette()
) {
    // Author-coordinate transform: scale maps the 360×220 layer coords onto
    // the canvas, tx/ty centre it, so the draw calls below stay in author coords.
    val scale = minOf(size.width / 360f, size.height / 220f)
    // Half of the leftover width or height on the axis that did not limit the scale. The artboard
    // is letterboxed in the centre, and one of tx or ty is always 0.
    val tx = (size.width  - 360f * scale) * 0.5f
    val ty = (size.height - 220f * scale) * 0.5f

    // Limits every layer, including slid or bounced speakers, to the canvas bounds.
    clipRect(left = 0f, top = 0f, right = size.width, bottom = size.height) {
        withTransform({
            // Translate is listed before scale, so tx and ty stay in canvas pixels and are not
            // multiplied by scale. Example: a 720×220 canvas gives scale = min(2, 1) = 1, tx =
            // 180, ty = 0. Author x = 64 lands at pixel 244.
            translate(tx, ty)
            scale(scale, scale, Offset.Zero)
        }) {
            // Speakers are drawn before the chassis so the chassis covers them while they are slid
            // inward.
            drawSpeakersLayer(snapshot.speakersP.toFloat(), snapshot.bouncePulse.toFloat(), crossFadeAlpha, palette)

            // Chassis body — wood.
            drawRoundRect(
                color = palette.pineBoardWood,
                topLeft = Offset(64f, 18f),
                size = Size(232f, 184f),
                cornerRadius = CornerRadius(16f, 16f)
            )
            drawRoundRect(
                color = palette.espressoInk,
                topLeft = Offset(64f, 18f),
                size = Size(232f, 184f),
                cornerRadius = CornerRadius(16f, 16f),
                style = Stroke(width = 2.5f, cap = StrokeCap.Round, join = StrokeJoin.Round)
            )

            // Shared by the platter and the record layer so they stay concentric.
            val platterCenter = Offset(160f, 112f)

            // Platter — flat green circle set into the chassis (no rings).
            drawCircle(color = palette.forestMoss, radius = 74f, center = platterCenter)
            drawCircle(color = palette.espressoInk, radius = 74f, center = platterCenter, style = Stroke(width = 2f, cap = StrokeCap.Round, join = StrokeJoin.Round))

            // Record, label and sheens.
            drawRecordLayer(platterCenter, snapshot.recordAngleDeg.toFloat(), palette)

            // Opal button on the right rail.
            val opal = Offset(239.4f, 176f)
            drawCircle(color = palette.espressoInkLight, radius = 7f, center = opal)
            drawCircle(color = palette.espressoInk, radius = 7f, center = opal, style = Stroke(width = 2f, cap = StrokeCap.Round, join = StrokeJoin.Round))

            // Tonearm — shaft + cartridge head in one rotation around the pivot bushing.
            drawArmLayer(snapshot.armDeg.toFloat(), crossFadeAlpha, palette)
        }
    }
}

private fun DrawScope.drawSpeakersLayer(
    speakersP: Float,
    bouncePulse: Float,
    alpha: Float,
    palette: SoundtrackPalette
) {
    drawSingleSpeaker(
        centerX = 31f, centerY = 112f,
        hiddenOffsetX = 89f, // slides in from the right toward the left edge
        speakersP = speakersP,
        bouncePulse = bouncePulse,
        alpha = alpha,
        palette = palette
    )
    drawSingleSpeaker(
        centerX = 329f, centerY = 112f,
        hiddenOffsetX = -89f, // slides in from the left toward the right edge
        speakersP = speakersP,
        bouncePulse = bouncePulse,
        alpha = alpha,
        palette = palette
    )
}

private fun DrawScope.drawSingleSpeaker(
    centerX: Float,
    centerY: Float,
    hiddenOffsetX: Float,
    speakersP: Float,
    bouncePulse: Float,
    alpha: Float,
    palette: SoundtrackPalette
) {
    // speakersP = 0 shifts each speaker by its full hidden offset: 31 + 89 = 120 on the left and
    // 329 - 89 = 240 on the right. There the 54-wide cabinet sits within the chassis span 64..296
    // and is covered by it. speakersP = 1 gives the resting centre.
    val dx = hiddenOffsetX * (1f - speakersP)
    val x  = centerX + dx
    val y  = centerY

    // Per-speaker bounce scale + rise.
    val speakerScale = 1f + 0.05f * bouncePulse
    val liftY = -3f * bouncePulse

    // Cabinet
    withTransform({
        // The transform order matters. Translating to the centre first and scaling about
        // Offset.Zero makes the cabinet grow around its own centre. At bouncePulse = 1 it is 5%
        // larger and 3 units higher.
        translate(x, y)
        translate(0f, liftY)
        scale(speakerScale, speakerScale, Offset.Zero)
    }) {
        drawRoundRect(
            color = palette.forestGreen.copy(alpha = alpha),
            topLeft = Offset(-27f, -42f),
            size = Size(54f, 84f),
            cornerRadius = CornerRadius(10f, 10f)
        )
        drawRoundRect(
            color = palette.espressoInk.copy(alpha = alpha),
            topLeft = Offset(-27f, -42f),
            size = Size(54f, 84f),
            cornerRadius = CornerRadius(10f, 10f),
            style = Stroke(width = 2f, cap = StrokeCap.Round, join = StrokeJoin.Round)
        )

        // Woofer — flex pulse around its own center.
        val wooferCenter = Offset(0f, 10f)
        withTransform({
            // This nests inside the cabinet scale, so at bouncePulse = 1 the woofer grows 1.05 ×
            // 1.20 = 1.26 times about wooferCenter.
            scale(1f + 0.20f * bouncePulse, 1f + 0.20f * bouncePulse, wooferCenter)
        }) {
            drawCircle(color = palette.espressoInk.copy(alpha = alpha), radius = 19f, center = wooferCenter)
            drawCircle(color = palette.birchCard.copy(alpha = alpha), radius = 12f, center = wooferCenter, style = Stroke(width = 2f, cap = StrokeCap.Round, join = StrokeJoin.Round))
            drawCircle(color = palette.birchCard.copy(alpha = alpha), radius = 4f, center = wooferCenter)
        }

        // Tweeter — smaller flex pulse around its own center.
        val tweeterCenter = Offset(0f, -24f)
        withTransform({
            scale(1f + 0.10f * bouncePulse, 1f + 0.10f * bouncePulse, tweeterCenter)
        }) {
            drawCircle(color = palette.birchCard.copy(alpha = alpha), radius = 6f, center = tweeterCenter)
        }
    }
}

private fun DrawScope.drawRecordLayer(
    center: Offset,
    angleDeg: Float,
    palette: SoundtrackPalette
) {
    // Rotating about the centre moves only the non-circular parts, the sheen wedges and the bolt
    // glyph. The disc and rings are concentric and look unchanged.
    withTransform({ rotate(degrees = angleDeg, pivot = center) }) {
        // Vinyl body — flat dark disc with the faint groove ring hints.
        drawCircle(color = palette.espressoInk, radius = 68f, center = center)
        for (r in floatArrayOf(60f, 53f, 46f, 39f, 32f)) {
            drawCircle(
                color = palette.espressoInkMuted.copy(alpha = 0.5f),
                radius = r, center = center,
                style = Stroke(width = 1f, cap = StrokeCap.Round, join = StrokeJoin.Round)
            )
        }
        // Two subtle sheen wedges on opposite sides of the record.
        drawSheenWedge(center, rInner = 28f, rOuter = 66f, startDeg = -62f, endDeg = -22f, color = palette.birchCard.copy(alpha = 0.14f))
        // Each angle is offset by 180° from the first wedge (-62 + 180 = 118), so the two sheens
        // sit diametrically opposite.
        drawSheenWedge(center, rInner = 28f, rOuter = 66f, startDeg = 118f, endDeg = 158f, color = palette.birchCard.copy(alpha = 0.14f))

        // Center label — forest-green disc with a birch-card bolt glyph.
        drawCircle(color = palette.forestGreen, radius = 22f, center = center)
        drawCircle(color = palette.espressoInk, radius = 22f, center = center, style = Stroke(width = 1.5f, cap = StrokeCap.Round, join = StrokeJoin.Round))

        // Six vertices relative to the label centre, built inside the rotation, so the glyph turns
        // with the record.
        val mPath = Path().apply {
            val M = arrayOf(
                Offset(3f, -12f), Offset(-6f, 1f), Offset(-1f, 1f),
                Offset(-3f, 12f), Offset(6f, -2f), Offset(1f, -2f)
            )
            moveTo(center.x + M[0].x, center.y + M[0].y)
            for (i in 1 until M.size) lineTo(center.x + M[i].x, center.y + M[i].y)
            close()
        }
        drawPath(mPath, palette.birchCard)

        // Spindle hole
        drawCircle(color = palette.espressoInk, radius = 3f, center = center)
        drawCircle(color = palette.birchCard, radius = 3f, center = center, style = Stroke(width = 1f, cap = StrokeCap.Round, join = StrokeJoin.Round))
    }
}

/**
 * Fills an annular sector between rInner and rOuter from startDeg to endDeg. Angles are clockwise
 * from +x, since y points down. The path runs outward arc forward, then across to the inner
 * radius, then inner arc backward, so the outline never crosses itself. For -62° to -22° the sweep
 * is 40° on both arcs.
 */
private fun DrawScope.drawSheenWedge(
    center: Offset,
    rInner: Float,
    rOuter: Float,
    startDeg: Float,
    endDeg: Float,
    color: Color
) {
    val oR = Rect(
        center.x - rOuter, center.y - rOuter,
        center.x + rOuter, center.y + rOuter
    )
    val iR = Rect(
        center.x - rInner, center.y - rInner,
        center.x + rInner, center.y + rInner
    )
    val path = Path().apply {
        val endRad = endDeg * (PI / 180.0)
        val x2 = center.x + (rInner * cos(endRad)).toFloat()
        val y2 = center.y + (rInner * sin(endRad)).toFloat()
        // forceMoveTo = true starts the path at the outer arc's first point, so there is no stray
        // line from the path origin.
        arcTo(oR, startDeg, endDeg - startDeg, true)
        // This point is where the inner arc begins, at endDeg on rInner. The outer and inner arcs
        // are joined here by a straight edge.
        lineTo(x2, y2)
        // Negative sweep walks the inner arc back from endDeg to startDeg. close() then supplies
        // the second straight edge.
        arcTo(iR, endDeg, -(endDeg - startDeg), false)
        close()
    }
    drawPath(path, color)
}

private fun DrawScope.drawArmLayer(
    armDeg: Float,
    alpha: Float,
    palette: SoundtrackPalette
) {
    // The pivot is in author coordinates. The 130-unit shaft rotates around it.
    val pivot = Offset(262f, 46f)

    withTransform({
        translate(pivot.x, pivot.y)
    }) {
        // The stylus head spans 122..140, so it overlaps the last 8 units of the shaft and hides
        // the round cap.
        withTransform({ rotate(degrees = armDeg, pivot = Offset.Zero) }) {
            // Balance block on the backside.
            drawRoundRect(
                color = palette.espressoInk.copy(alpha = alpha),
                topLeft = Offset(-20f, -6f),
                size = Size(14f, 12f),
                cornerRadius = CornerRadius(2f, 2f)
            )
            // Shaft.
            drawLine(
                color = palette.espressoInk.copy(alpha = alpha),
                start = Offset(0f, 0f),
                end = Offset(130f, 0f),
                strokeWidth = 4.5f,
                cap = StrokeCap.Round
            )
            // Stylus head.
            drawRoundRect(
                color = palette.birchCard.copy(alpha = alpha),
                topLeft = Offset(122f, -5.5f),
                size = Size(18f, 11f),
                cornerRadius = CornerRadius(2.5f, 2.5f)
            )
            drawRoundRect(
                color = palette.espressoInk.copy(alpha = alpha),
                topLeft = Offset(122f, -5.5f),
                size = Size(18f, 11f),
                cornerRadius = CornerRadius(2.5f, 2.5f),
                style = Stroke(width = 2f, cap = StrokeCap.Round, join = StrokeJoin.Round)
            )
        }
        // Pivot bushing — drawn AFTER the rotate + reset so it stays centered.
        drawCircle(color = palette.birchCard, radius = 13f, center = Offset.Zero)
        drawCircle(color = palette.espressoInk, radius = 13f, center = Offset.Zero, style = Stroke(width = 2f, cap = StrokeCap.Round, join = StrokeJoin.Round))
        drawCircle(color = palette.espressoInk, radius = 4f, center = Offset.Zero)
    }
}
