/*
 * Builds the win-dialog hero banner. celebrationStyleForLevel maps a level number to one of five
 * scene styles, and sceneDrawableForStyle picks that style's backdrop image. WinSceneHeroStage
 * stacks the backdrop, a vignette, the animated overlay from SceneForegroundCanvas, the optional
 * boss figure and a clear badge. WinSceneHeroStage owns all timing: one entrance value that
 * restarts whenever the level or style changes, plus two endless loops, all passed down as plain
 * floats. SceneForegroundCanvas turns those phases into positions for seeded particles and the
 * escape arrow. It hands each shape to a small DrawScope helper whose coordinates scale with the
 * canvas or with a size argument.
 */
package com.quaratec.aa.ui.components

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.quaratec.aa.R
import com.quaratec.aa.model.WoodlandBoss
import com.quaratec.aa.ui.theme.AmberGold
import com.quaratec.aa.ui.theme.BirchCard
import com.quaratec.aa.ui.theme.CampfireAmber
import com.quaratec.aa.ui.theme.EspressoInk
import com.quaratec.aa.ui.theme.ForestMoss
import com.quaratec.aa.ui.theme.PineBoardWood
import com.quaratec.aa.ui.theme.SageSuccess
import com.quaratec.aa.ui.theme.SequenceGreen
import com.quaratec.aa.ui.theme.SunriseBirch
import com.quaratec.aa.ui.theme.TerracottaSelection
import com.quaratec.aa.ui.theme.TwoHeadedYellow
import kotlin.math.PI
import kotlin.random.Random

/**
 * The when in sceneDrawableForStyle has five branches and no else, so styles.size is five here.
 * Examples: level 7 gives (6 + 0) % 5 = 1; level 9 gives 3; level 11 gives (10 + 1) % 5 = 1; level
 * 15 gives (14 + 1) % 5 = 0. Tenth levels use their own count: level 10 gives 0, level 20 gives 1,
 * level 60 gives 0.
 */
fun celebrationStyleForLevel(levelId: Int): OutdoorCelebrationStyle {
    val styles = OutdoorCelebrationStyle.values()
    // Zero and negative level ids are treated as level 1, so they always map to index 0 rather
    // than producing a negative index.
    val safeLevelId = levelId.coerceAtLeast(1)
    // Every tenth level steps through the styles on its own; other levels shift by one per completed ten.
    val index = if (safeLevelId % 10 == 0) {
        ((safeLevelId / 10) - 1) % styles.size
    } else {
        ((safeLevelId - 1) + (safeLevelId / 10)) % styles.size
    }
    return styles[index]
}

fun sceneDrawableForStyle(style: OutdoorCelebrationStyle): Int = when (style) {
    OutdoorCelebrationStyle.CANOPY_LEAVES -> R.drawable.img_win_scene_canopy
    OutdoorCelebrationStyle.EMBERS_FIREFLIES -> R.drawable.img_win_scene_campfire
    OutdoorCelebrationStyle.SUNBURST_SONGBIRDS -> R.drawable.img_win_scene_sunburst
    OutdoorCelebrationStyle.CRITTER_PARADE -> R.drawable.img_win_scene_critter_meadow
    OutdoorCelebrationStyle.DUSK_STARLIGHT -> R.drawable.img_win_scene_starlight
}

/**
 * Hero banner of the win dialog: static scene art for [style] with a per-style animated overlay,
 * the defeated [boss] when there is one, and a clear badge in the top-end corner.
 */
@Composable
fun WinSceneHeroStage(
    levelId: Int,
    style: OutdoorCelebrationStyle,
    boss: WoodlandBoss?,
    isBossLevel: Boolean,
    isCompact: Boolean,
    modifier: Modifier = Modifier
) {
    // One-shot flourish progress: 0 → 1 plays whenever the level or the scene style changes.
    val flourish = remember(levelId, style) { Animatable(0f) }
    // The badge starts at 75% size and springs to full size. Keying on the same values as flourish
    // resets both together when the level or style changes.
    val clearBadgeScale = remember(levelId, style) { Animatable(0.75f) }
    // Snapping to the start values first makes the entrance replay from the beginning even if the
    // Animatables kept a finished value. The tween then drives flourish to 1 over 1050 ms.
    LaunchedEffect(levelId, style) {
        flourish.snapTo(0f)
        clearBadgeScale.snapTo(0.75f)
        flourish.animateTo(1f, tween(1050, easing = FastOutSlowInEasing))
    }
    // Runs in its own coroutine so the badge's bouncy spring plays at the same time as the 1050 ms
    // flourish tween instead of waiting for it to finish.
    LaunchedEffect(levelId, style) {
        clearBadgeScale.animateTo(1f, spring(dampingRatio = Spring.DampingRatioMediumBouncy, stiffness = Spring.StiffnessMedium))
    }
    // Looping phase for the overlay motion plus a slower breathing pulse.
    val scenePulse = rememberInfiniteTransition(label = "win_scene_loop")
    // Linear sawtooth from 0 to 1 every 5200 ms that jumps back to 0 on restart. Every overlay
    // particle derives its position from this value.
    val cycle by scenePulse.animateFloat(
        initialValue = 0f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(tween(5200, easing = LinearEasing), RepeatMode.Restart),
        label = "scene_cycle"
    )
    // Reverse mode makes this ping-pong 0 → 1 → 0, so one full breath takes 4400 ms with eased
    // turnarounds. Glows, the boss bob and the arrow head use it.
    val breath by scenePulse.animateFloat(
        initialValue = 0f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(tween(2200, easing = FastOutSlowInEasing), RepeatMode.Reverse),
        label = "scene_breath"
    )
    // Fixed-height strip in compact layouts, a 16:9 window otherwise.
    val heroModifier = modifier
        .fillMaxWidth()
        .then(if (isCompact) Modifier.height(126.dp) else Modifier.aspectRatio(16f / 9f))
        .clip(RoundedCornerShape(topStart = 24.dp, topEnd = 24.dp, bottomEnd = 0.dp, bottomStart = 0.dp))
        .testTag("win_scene_hero_stage")
    // Children stack in declaration order, so later entries paint over earlier ones: backdrop,
    // vignette, overlay canvas, boss, badge, then ledge.
    Box(
        modifier = heroModifier,
        contentAlignment = Alignment.TopStart
    ) {
        // Static scene art, cropped to fill the stage.
        Image(
            painter = painterResource(sceneDrawableForStyle(style)),
            contentDescription = style.label + " clearing",
            modifier = Modifier
                .fillMaxSize()
                .graphicsLayer {
                    // Only a faint one-time settle when this scene enters.
                    val settle = flourish.value
                    // Maps flourish 0 → 1 onto scale 1.035 → 1.0, so the art starts 3.5% enlarged
                    // and shrinks to its plain crop. Reading the value inside the layer block
                    // means only the layer updates on each frame.
                    val eased = 1.035f - 0.035f * settle
                    scaleX = eased
                    scaleY = eased
                }
                .testTag("win_scene_backdrop"),
            contentScale = ContentScale.Crop
        )
        // Bottom vignette over the artwork.
        Box(
            Modifier
                .fillMaxSize()
                .background(
                    Brush.verticalGradient(
                        colorStops = *arrayOf(
                            0.00f to Color.Transparent,
                            0.72f to Color.Transparent,
                            1.00f to EspressoInk.copy(alpha = 0.22f)
                        )
                    )
                )
        )

        // Floating overlay flourishes for every scene: leaves/acorns, embers/fireflies, songbirds,
        // critters/butterflies, and stars with a shooting star.
        SceneForegroundCanvas(
            style = style,
            loopPhase = cycle,
            breath = breath,
            entrance = flourish.value,
            showEscapeArrow = boss == null,
            isBossLevel = isBossLevel,
            bossAccent = boss?.colorPrimary,
            modifier = Modifier
                .fillMaxSize()
                .testTag("win_scene_animation")
        )

        // The defeated boss settles in at the bottom centre while the entrance plays.
        if (boss != null) {
            // Value in pixels. At flourish 0 the boss sits 18 px lower; once the entrance finishes
            // only the breath term remains, lifting it by up to 2.5 px.
            val bossTop = (1f - flourish.value) * 18f - breath * 2.5f
            // Grows the boss from 84% to full size over the entrance, in step with the drop.
            val scaleIn = 0.84f + 0.16f * flourish.value
            // Fraction of the stage height the boss box takes, leaving the top of the banner clear
            // for the badge.
            val bossCastBoxSize = 0.84f
            Box(
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .fillMaxHeight(bossCastBoxSize)
                    .padding(bottom = 4.dp)
                    .graphicsLayer {
                        translationY = bossTop
                        scaleX = scaleIn
                        scaleY = scaleIn
                    },
                contentAlignment = Alignment.BottomCenter
            ) {
                // Shadow width follows the compact flag, like the stage height does, so the shadow
                // stays in proportion to the smaller strip.
                val footShadowWidth = if (isCompact) 76.dp else 98.dp
                Canvas(
                    modifier = Modifier
                        .size(footShadowWidth, 16.dp)
                        .align(Alignment.BottomCenter)
                ) {
                    // Fills the 16 dp canvas with one oval, which reads as a ground shadow under
                    // the figure.
                    drawOval(
                        color = EspressoInk.copy(alpha = 0.28f),
                        topLeft = Offset.Zero,
                        size = size
                    )
                }
                // Declared after the shadow, so it paints over it. The 5 dp bottom padding lets
                // the shadow show just below the figure's base.
                Image(
                    painter = painterResource(boss.fullDrawable),
                    contentDescription = boss.name,
                    modifier = Modifier
                        .fillMaxHeight()
                        .padding(bottom = 5.dp)
                        .testTag("win_dialog_boss_icon"),
                    contentScale = ContentScale.Fit
                )
            }
        }

        // Clear badge in the upper-right corner.
        val clearLabel = if (boss != null) "BOSS CLEARED" else "LEVEL CLEAR"
        // Merged semantics let accessibility read the icon and label as one element. The icon
        // itself has no content description.
        Surface(
            modifier = Modifier
                .align(Alignment.TopEnd)
                .padding(10.dp)
                .scale(clearBadgeScale.value)
                .semantics(mergeDescendants = true) {}
                .testTag(if (boss != null) "win_boss_defeated_badge" else "win_clear_badge"),
            shape = RoundedCornerShape(10.dp),
            color = SageSuccess,
            tonalElevation = 0.dp,
            shadowElevation = 3.dp,
            border = BorderStroke(1.25.dp, BirchCard.copy(alpha = 0.9f))
        ) {
            // Horizontal row holding the check icon and the label, with 4 dp between them.
            Row(
                modifier = Modifier.padding(horizontal = 9.dp, vertical = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(4.dp)
            ) {
                // The tint matches the label colour so both stand out on the green badge.
                Icon(Icons.Filled.Check, null, modifier = Modifier.size(13.dp), tint = SunriseBirch)
                // Text is either "BOSS CLEARED" or "LEVEL CLEAR", chosen above from whether a boss
                // was passed.
                Text(
                    clearLabel,
                    color = SunriseBirch,
                    fontSize = 10.5.sp,
                    fontWeight = FontWeight.ExtraBold,
                    letterSpacing = 0.75.sp
                )
            }
        }
        // Thin wooden ledge along the bottom edge.
        Box(
            Modifier
                .align(Alignment.BottomCenter)
                .fillMaxWidth()
                .height(2.dp)
                .background(PineBoardWood)
        )
    }
}

/**
 * Draws the per-style floating overlay and, when requested, the escape arrow above the static backdrop.
 * [loopPhase] and [breath] are in [0,1]. [entrance] is the one-shot entrance phase (0 → 1).
 *
 * Particle parameters are remembered per [style].
 */
@Composable
private fun SceneForegroundCanvas(
    style: OutdoorCelebrationStyle,
    loopPhase: Float,
    breath: Float,
    entrance: Float,
    showEscapeArrow: Boolean,
    isBossLevel: Boolean,
    bossAccent: Color?,
    modifier: Modifier = Modifier
) {
    // ── Canopy Drift: golden sunbeams + storybook leaves and acorns ───────────
    val canopyLeaves = remember(style) {
        // A fixed seed gives the same layout on every composition and every device. Changing the
        // number or order of nextFloat calls below changes every later value.
        val rnd = Random(101)
        // Colours are reused in order by i % 5, so entries i and i + 5 share a colour.
        val leafColors = listOf(ForestMoss, SageSuccess, AmberGold, CampfireAmber, TerracottaSelection)
        // Ten entries. The first argument steps by 0.08 from 0.14 to 0.86, and the sixth
        // alternates between 220 and -200 by index parity. The last argument is true only for i =
        // 3 and i = 7, the two acorns drawn through leaf.isAcorn.
        List(10) { i ->
            CanopyDriftLeaf(
                0.14f + (i * 0.08f),
                rnd.nextFloat(),
                1f,
                0.03f + rnd.nextFloat() * 0.025f,
                8.5f + rnd.nextFloat() * 5.5f,
                if (i % 2 == 0) 220f else -200f,
                leafColors[i % leafColors.size],
                i % 4 == 3
            )
        }
    }
    // ── Campfire Lanterns: ground glow + rising embers and blinking fireflies ──
    val fireflies = remember(style) {
        val rnd = Random(202)
        // Fourteen entries. The first five get narrower ranges (0.16–0.38 and 0.62–0.76 for the
        // first two arguments) and true as the last argument. The other nine spread over 0.10–0.90
        // and 0.28–0.84.
        List(14) { i ->
            FireflyGlow(
                (if (i < 5) 0.16f else 0.10f) + rnd.nextFloat() * (if (i < 5) 0.22f else 0.8f),
                (if (i < 5) 0.62f else 0.28f) + rnd.nextFloat() * (if (i < 5) 0.14f else 0.56f),
                2f * PI.toFloat() * rnd.nextFloat(),
                0.02f + rnd.nextFloat() * 0.025f,
                0.14f + rnd.nextFloat() * 0.16f,
                if (i < 5) 3.4f else 4.2f + rnd.nextFloat() * 2.2f,
                i < 5
            )
        }
    }
    // ── Sunlit Flight: three differently-paced storybook songbirds ─────────────
    val birds = remember(style) {
        // Fixed values with no randomness. The last argument is true for the first two birds and
        // false for the third.
        listOf(
            GlidingSongbird(0.05f, 1f, 0.26f, 0.032f, 15f, TerracottaSelection, BirchCard, true),
            GlidingSongbird(0.36f, 1f, 0.34f, 0.026f, 12.5f, ForestMoss, SunriseBirch, true),
            GlidingSongbird(0.68f, 1f, 0.22f, 0.028f, 11.5f, CampfireAmber, SunriseBirch, false)
        )
    }
    // ── Starlit Trail: seeded four-point stars plus one shooting star ──────────
    val stars = remember(style) {
        // Seeded like the other particle lists, so the star field never changes between runs.
        val rnd = Random(505)
        // Sixteen stars spread evenly across 0.08–0.92 of the width with ±1.5% jitter, in the
        // upper 0.09–0.43 band. Even indices, eight stars in all, become four-point stars.
        List(16) { i ->
            TwinkleStar(
                x = 0.08f + (i / 15f) * 0.84f + (rnd.nextFloat() - 0.5f) * 0.03f,
                y = 0.09f + rnd.nextFloat() * 0.34f,
                phase = rnd.nextFloat() * 2f * PI.toFloat(),
                radius = 4.2f + rnd.nextFloat() * 3.8f,
                fourPoint = i % 2 == 0
            )
        }
    }

    // Only the branch for the current style draws. The other remembered lists are built but not
    // used for that style.
    Canvas(modifier = modifier) {
        // Every coordinate below is a fraction of these two sizes, so the overlay scales with the
        // stage. Shape sizes such as radii and leaf.size stay in raw pixels.
        val width = size.width
        val height = size.height

        // The when covers all five styles, so the overlay always draws something before the arrow.
        when (style) {
            OutdoorCelebrationStyle.CANOPY_LEAVES -> {
                // Slow golden sunbeams behind the leaves.
                val beamShift = (breath - 0.5f) * width * 0.04f
                // Three beams start at 0.34, 0.49 and 0.64 of the width.
                repeat(3) { beam ->
                    val bx = width * (0.34f + beam * 0.15f) + beamShift
                    // Each beam is a quadrilateral running from the top edge to 92% of the height.
                    // It is 9% of the width wide at the top and 13% at the bottom, slanting right.
                    val rays = Path().apply {
                        moveTo(bx - width * 0.04f, 0f)
                        lineTo(bx + width * 0.05f, 0f)
                        lineTo(bx + width * 0.16f, height * 0.92f)
                        lineTo(bx + width * 0.03f, height * 0.92f)
                        close()
                    }
                    // Alpha breathes between 0.11 and 0.18, so the beams stay faint behind the
                    // leaves.
                    drawPath(
                        path = rays,
                        color = SunriseBirch.copy(alpha = 0.11f + breath * 0.07f)
                    )
                }
                // Falling leaves and acorns, each rotating about its own centre.
                canopyLeaves.forEach { leaf ->
                    val t = (loopPhase * leaf.speed + leaf.phaseOffset) % 1f
                    // Side-to-side sway as a fraction of the width. It goes through one full cycle
                    // per fall, and each item starts at a different point through the phaseOffset
                    // term.
                    val sway = kotlin.math.sin(t * 2f * PI + leaf.phaseOffset * 6f).toFloat() * leaf.swayAmp
                    // Sway is added to the base position before scaling, so its amplitude is
                    // relative to the width.
                    val lx = width * (leaf.baseX + sway)
                    // Travels from 8% above the top edge to 8% below the bottom, so items enter
                    // and leave off-screen.
                    val ly = height * (-0.08f + t * 1.16f)
                    // sin(πt) is 0 at both ends of the fall and 1 halfway, so items fade in and
                    // out instead of popping at the wrap.
                    val alpha = kotlin.math.sin(t * PI).coerceIn(0.0, 1.0).toFloat()
                    // Rotation is leaf.rotSpeed × t degrees about the item's own position, so it
                    // spins in place rather than orbiting the canvas origin.
                    withTransform({ rotate(leaf.rotSpeed * t, pivot = Offset(lx, ly)) }) {
                        if (leaf.isAcorn) {
                            drawStorybookAcorn(Offset(lx, ly), leaf.size, leaf.color.copy(alpha = alpha * 0.92f))
                        } else {
                            drawStorybookLeaf(Offset(lx, ly), leaf.size, leaf.color.copy(alpha = alpha * 0.92f))
                        }
                    }
                }
            }

            OutdoorCelebrationStyle.EMBERS_FIREFLIES -> {
                // Warm glow around the campfire.
                val fire = Offset(width * 0.27f, height * 0.67f)
                // Gradient radius and circle radius are equal, so the glow fades fully to
                // transparent exactly at the circle's edge.
                drawCircle(
                    brush = Brush.radialGradient(
                        colors = listOf(AmberGold.copy(alpha = 0.26f + 0.16f * breath), CampfireAmber.copy(alpha = 0.12f), Color.Transparent),
                        center = fire, radius = width * 0.28f
                    ),
                    radius = width * 0.28f, center = fire
                )
                // Every entry uses the same drawing code. The warmEmber flag only picks the colour
                // pair.
                fireflies.forEach { fly ->
                    val t = (loopPhase + fly.phase / (2f * PI.toFloat())) % 1f
                    // Horizontal wander goes through one sine cycle per rise, scaled by swayX as a
                    // fraction of the width.
                    val wander = kotlin.math.sin(t * 2f * PI + fly.phase).toFloat() * fly.swayX
                    val px = width * (fly.x + wander)
                    // Subtracting makes particles rise. Over one loop each climbs floatHeight of
                    // the canvas height from baseY.
                    val py = height * (fly.baseY - t * fly.floatHeight)
                    // Sinusoidal fade in/out gives the blinking; a small bright core sits over each glow.
                    val blink = (0.45f + 0.55f * kotlin.math.sin(t * 2f * PI + fly.phase).toFloat()).coerceIn(0f, 1f)
                    // Multiplying by the rise fade means a particle is also invisible at the start
                    // and end of its climb.
                    val alpha = kotlin.math.sin(t * PI).coerceIn(0.0, 1.0).toFloat() * blink
                    val glowColor = if (fly.warmEmber) CampfireAmber else TwoHeadedYellow
                    val coreColor = if (fly.warmEmber) AmberGold else BirchCard
                    // The soft halo is 2.2× the radius at 34% of the alpha. The bright core (next
                    // line) is 0.72× at 95%.
                    drawCircle(color = glowColor.copy(alpha = 0.34f * alpha), radius = fly.radius * 2.2f, center = Offset(px, py))
                    drawCircle(color = coreColor.copy(alpha = 0.95f * alpha), radius = fly.radius * 0.72f, center = Offset(px, py))
                }
            }

            OutdoorCelebrationStyle.SUNBURST_SONGBIRDS -> {
                // Sunburst glow behind the birds.
                val sun = Offset(width * 0.5f, height * 0.42f)
                // Same radial-glow pattern as the campfire: alpha breathes between 0.30 and 0.48,
                // and the gradient ends exactly at the circle's edge.
                drawCircle(
                    brush = Brush.radialGradient(
                        colors = listOf(TwoHeadedYellow.copy(alpha = 0.30f + 0.18f * breath), AmberGold.copy(alpha = 0.10f), Color.Transparent),
                        center = sun, radius = width * 0.30f
                    ),
                    radius = width * 0.30f, center = sun
                )
                // Birds are drawn in list order, so later birds overlap earlier ones where their
                // paths cross.
                birds.forEach { bird ->
                    val t = (loopPhase * bird.speed + bird.phaseOffset) % 1f
                    // Crosses from -8% to 108% of the width, left to right or right to left. It
                    // starts and ends off-screen so the wrap is hidden.
                    val px = if (bird.movingRight) width * (-0.08f + t * 1.16f) else width * (1.08f - t * 1.16f)
                    // sin(4πt) gives two up-and-down bobs per crossing, with bobAmp as a fraction
                    // of the height.
                    val py = height * (bird.baseY + kotlin.math.sin(t * 4f * PI).toFloat() * bird.bobAmp)
                    // Six full wing cycles per crossing, in the range -1..1. The songbird helper
                    // uses this to raise or lower the wing tip.
                    val wingFlap = kotlin.math.sin(t * 12f * PI + bird.phaseOffset * 5f).toFloat()
                    // Fades each bird in and out at the screen edges, as with the leaves.
                    val alpha = kotlin.math.sin(t * PI).coerceIn(0.0, 1.0).toFloat()
                    drawStorybookSongbird(
                        center = Offset(px, py),
                        size = bird.size,
                        facingRight = bird.movingRight,
                        wingFlap = wingFlap,
                        bodyColor = bird.bodyColor.copy(alpha = alpha),
                        breastColor = bird.breastColor.copy(alpha = alpha),
                        alpha = alpha
                    )
                }
            }

            // The butterflies always draw in this style. The ground animals are drawn only when no
            // boss stands in the meadow.
            OutdoorCelebrationStyle.CRITTER_PARADE -> {
                // 1) A rabbit and a fox hop across the lower meadow, only when no boss is shown.
                if (bossAccent == null) {
                    // 0.05 offsets the rabbit's start; the fox uses 0.54, so they are about half a
                    // loop apart.
                    val rabbitT = (loopPhase + 0.05f) % 1f
                    // The rabbit runs left to right, matching its right-facing drawing.
                    val rabbitX = width * (-0.08f + rabbitT * 1.16f)
                    // |sin(5πt)| gives five hops per crossing, each returning to 0 at touchdown.
                    val rabbitHop = kotlin.math.abs(kotlin.math.sin(rabbitT * 5f * PI)).toFloat()
                    // At a hop's peak the rabbit rises by 9% of the height above its 64% baseline.
                    val rabbitY = height * (0.64f - 0.09f * rabbitHop)
                    // Same edge fade as the other travellers.
                    val rabbitAlpha = kotlin.math.sin(rabbitT * PI).coerceIn(0.0, 1.0).toFloat()
                    // The shadow stays on the ground line and narrows by up to 25% as the rabbit
                    // rises, suggesting height.
                    drawMeadowShadow(
                        Offset(rabbitX, height * 0.675f),
                        22f * (1f - 0.25f * rabbitHop),
                        rabbitAlpha * 0.25f
                    )
                    // Size 20 px, fixed regardless of canvas size.
                    drawStorybookMeadowRabbit(Offset(rabbitX, rabbitY), 20f, rabbitAlpha)

                    // Half a loop behind the rabbit, so the two rarely overlap on screen.
                    val foxT = (loopPhase + 0.54f) % 1f
                    // The fox runs right to left, matching its left-facing head.
                    val foxX = width * (1.08f - foxT * 1.16f)
                    // Four hops per crossing, with a lower 7.5% lift.
                    val foxHop = kotlin.math.abs(kotlin.math.sin(foxT * 4f * PI)).toFloat()
                    // Baseline 65%, slightly lower than the rabbit's.
                    val foxY = height * (0.65f - 0.075f * foxHop)
                    // Same edge fade as the rabbit.
                    val foxAlpha = kotlin.math.sin(foxT * PI).coerceIn(0.0, 1.0).toFloat()
                    // The fox's shadow shrinks by up to 22% at a hop's peak.
                    drawMeadowShadow(Offset(foxX, height * 0.685f), 26f * (1f - 0.22f * foxHop), foxAlpha * 0.25f)
                    // Size 21 px, fixed regardless of canvas size.
                    drawStorybookFoxKit(Offset(foxX, foxY), 21f, foxAlpha)
                }

                // 2) Three differently coloured butterflies float at different heights/rates.
                repeat(3) { moth ->
                    val t = (loopPhase + moth * 0.31f) % 1f
                    // Base columns are 0.20, 0.50 and 0.80 of the width, with ±5% cosine drift.
                    // Adding moth (in radians) shifts each one's drift.
                    val mx = width * (0.20f + moth * 0.30f + kotlin.math.cos(t * 2f * PI + moth).toFloat() * 0.05f)
                    // Two vertical cycles per loop around 48% height, ±6%.
                    val my = height * (0.48f + kotlin.math.sin(t * 4f * PI + moth * 2).toFloat() * 0.06f)
                    // |cos(14πt)| makes 14 wing beats per loop, from folded (0) to fully open (1).
                    val wing = kotlin.math.abs(kotlin.math.cos(t * 14f * PI)).toFloat()
                    // Butterfly 0 is yellow, 1 terracotta and 2 sage.
                    val mothColor = when (moth) {
                        0 -> TwoHeadedYellow
                        1 -> TerracottaSelection
                        else -> SageSuccess
                    }
                    // Size 9 px. The wing value feeds the helper's wingSpread.
                    drawStorybookButterfly(Offset(mx, my), 9f, wing, mothColor)
                }
            }

            OutdoorCelebrationStyle.DUSK_STARLIGHT -> {
                // Warm lantern glow low in the clearing.
                val torch = Offset(width * 0.59f, height * 0.79f)
                // Same radial-glow pattern as the other styles, breathing between 0.28 and 0.48
                // alpha.
                drawCircle(
                    brush = Brush.radialGradient(
                        colors = listOf(TwoHeadedYellow.copy(alpha = 0.28f + 0.20f * breath), AmberGold.copy(alpha = 0.12f), Color.Transparent),
                        center = torch, radius = width * 0.22f
                    ),
                    radius = width * 0.22f, center = torch
                )
                // Stars stay still. Only their size and alpha change.
                stars.forEach { star ->
                    val twinkle = kotlin.math.abs(kotlin.math.sin(loopPhase * 2f * PI + star.phase)).toFloat() * 0.7f + 0.3f
                    // Star positions are fractions, scaled by the current canvas size.
                    val center = Offset(width * star.x, height * star.y)
                    // Even-indexed stars are four-point shapes; the rest are small round dots.
                    if (star.fourPoint) {
                        // Radius scales between 0.75× and 1.1× with the twinkle.
                        drawCrispFourPointStar(center, star.radius * (0.75f + 0.35f * twinkle), SunriseBirch.copy(alpha = 0.94f * twinkle))
                    } else {
                        // Dots use 36% of the radius and up to 85% alpha.
                        drawCircle(color = TwoHeadedYellow.copy(alpha = 0.85f * twinkle), radius = star.radius * 0.36f, center = center)
                    }
                }
                // A shooting star crosses the upper sky during the early part of each loop.
                if (loopPhase < 0.38f) {
                    // Normalises the first 38% of the loop (about 1976 ms of 5200) to 0..1. The
                    // star is absent for the rest of the loop.
                    val shoot = loopPhase / 0.38f
                    // Runs from 14% to 70% of the width.
                    val sx = width * (0.14f + shoot * 0.56f)
                    // Descends from 12% to 28% of the height while moving right.
                    val sy = height * (0.12f + shoot * 0.16f)
                    // The tail reaches 8% of the width behind the head and 2.4% of the height
                    // above it, lining up with the downward-right motion.
                    val tail = 0.08f
                    // Fades in and out over the streak, reaching full brightness halfway.
                    val shootAlpha = kotlin.math.sin(shoot * PI).coerceIn(0.0, 1.0).toFloat()
                    // The round-capped line is the tail. The four-point star drawn after it is the
                    // bright head.
                    drawLine(
                        color = SunriseBirch.copy(alpha = 0.78f * shootAlpha),
                        start = Offset(sx - tail * width, sy - 0.024f * height),
                        end = Offset(sx, sy),
                        strokeWidth = 2.6f,
                        cap = StrokeCap.Round
                    )
                    // The head uses a fixed 6.5 px radius and fades together with the tail.
                    drawCrispFourPointStar(Offset(sx, sy), 6.5f, TwoHeadedYellow.copy(alpha = shootAlpha))
                }
            }
        }

        // ── Escape arrow, shown only when no boss is on stage ──────────────────
        if (showEscapeArrow) {
            // isBossLevel only changes the arrow's colour here. Whether it appears depends only on
            // showEscapeArrow.
            drawConfirmingEscapeArrow(style, isBossBadge = isBossLevel, flourish = entrance, breath = breath)
        }
    }
}

/**
 * Dashed guide arrow that sweeps along a curve toward a per-style target as [flourish] advances.
 * It glows gold on boss levels and green otherwise.
 *
 * All points are relative to the drawn scene rectangle, so the arrow lands in the same relative
 * place at any size.
 */
private fun DrawScope.drawConfirmingEscapeArrow(
    style: OutdoorCelebrationStyle,
    isBossBadge: Boolean,
    flourish: Float,
    breath: Float
) {
    // Every point below is a fraction of these sizes. Stroke widths and the head length stay in
    // pixels.
    val width = size.width
    val height = size.height
    // Gold on boss levels, green otherwise; the colour is used for the dash line and the chevron
    // fill.
    val accent = if (isBossBadge) AmberGold else SequenceGreen
    // Start point near the bottom of the scene.
    val origin = Offset(width * 0.44f, height * 0.88f)
    // Control point that bends the arc.
    val control = when (style) {
        // Each style's control point sets how the curve bends between the shared origin and that
        // style's target.
        OutdoorCelebrationStyle.CANOPY_LEAVES -> Offset(width * 0.58f, height * 0.68f)
        OutdoorCelebrationStyle.EMBERS_FIREFLIES -> Offset(width * 0.64f, height * 0.68f)
        OutdoorCelebrationStyle.SUNBURST_SONGBIRDS -> Offset(width * 0.47f, height * 0.69f)
        OutdoorCelebrationStyle.CRITTER_PARADE -> Offset(width * 0.50f, height * 0.56f)
        OutdoorCelebrationStyle.DUSK_STARLIGHT -> Offset(width * 0.70f, height * 0.65f)
    }
    // Target the arrow points at once the flourish completes.
    val pathCell = when (style) {
        // Each style has its own target. It is always above the origin, so the arrow always
        // climbs.
        OutdoorCelebrationStyle.CANOPY_LEAVES -> Offset(width * 0.55f, height * 0.52f)
        OutdoorCelebrationStyle.EMBERS_FIREFLIES -> Offset(width * 0.74f, height * 0.49f)
        OutdoorCelebrationStyle.SUNBURST_SONGBIRDS -> Offset(width * 0.50f, height * 0.49f)
        OutdoorCelebrationStyle.CRITTER_PARADE -> Offset(width * 0.50f, height * 0.43f)
        OutdoorCelebrationStyle.DUSK_STARLIGHT -> Offset(width * 0.78f, height * 0.47f)
    }
    // The head travels from origin toward the target as the flourish plays; the horizontal position
    // bows toward the control point mid-way.
    val travel = flourish.coerceIn(0f, 1f)
    // 0 at both ends and 1 at travel 0.5, so the sideways bow is strongest mid-flight and gone on
    // arrival.
    val lift = kotlin.math.sin(travel * PI).toFloat()
    // Straight interpolation plus a bow toward the control point's offset from the midpoint.
    // Canopy example at travel 0.5: 0.44 + 0.055 + (0.58 − 0.495)·0.6 ≈ 0.546 of the width.
    val headX = origin.x + (pathCell.x - origin.x) * travel +
        (control.x - (origin.x + pathCell.x) * 0.5f) * lift * 0.6f
    // Vertically the head moves straight toward the target, with a small breathing bob once it arrives.
    val headY = origin.y + (pathCell.y - origin.y) * travel - 2.5f * breath * travel
    // Opacity grows from 0.35 to 0.90 as the head travels.
    val arrowAlpha = 0.35f + 0.55f * travel

    // Shaft: a curve from the origin to the live head, drawn as round dashes.
    val shaft = Path().apply {
        moveTo(origin.x, origin.y)
        quadraticTo(control.x, control.y, headX, headY)
    }
    // A wide pale dash trail under a narrower accent-coloured one.
    drawPath(
        path = shaft,
        color = SunriseBirch.copy(alpha = arrowAlpha * 0.9f),
        style = Stroke(
            width = 7f,
            cap = StrokeCap.Round,
            pathEffect = PathEffect.dashPathEffect(floatArrayOf(11f, 9f), 0f)
        )
    )
    // Drawn second with the same dash pattern and phase, so the narrower accent dashes sit exactly
    // on top of the wider pale ones.
    drawPath(
        path = shaft,
        color = accent.copy(alpha = arrowAlpha),
        style = Stroke(
            width = 4f,
            cap = StrokeCap.Round,
            pathEffect = PathEffect.dashPathEffect(floatArrayOf(11f, 9f), 0f)
        )
    )

    // Head: crisp filled chevron rotated to the path's exit direction, with a pale rim for contrast.
    val angle = kotlin.math.atan2(headY - control.y, headX - control.x)
    // Chevron length in pixels, fixed regardless of canvas size.
    val headLength = 15f
    val tip = Offset(headX, headY)
    // Both wings sit 15 px back from the tip at ±0.52 rad, roughly ±30°, from the reversed
    // direction.
    val leftWing = Offset(
        headX - headLength * kotlin.math.cos(angle - 0.52f),
        headY - headLength * kotlin.math.sin(angle - 0.52f)
    )
    val rightWing = Offset(
        headX - headLength * kotlin.math.cos(angle + 0.52f),
        headY - headLength * kotlin.math.sin(angle + 0.52f)
    )
    val chevron = Path().apply {
        moveTo(tip.x, tip.y)
        lineTo(leftWing.x, leftWing.y)
        // A notch 48% of the head length behind the tip gives the chevron its dart shape.
        lineTo(headX - headLength * 0.48f * kotlin.math.cos(angle),
            headY - headLength * 0.48f * kotlin.math.sin(angle))
        lineTo(rightWing.x, rightWing.y)
        close()
    }
    // A dark outline drawn first, fading in with travel so it is absent while the arrow is still
    // faint.
    drawPath(path = chevron, color = EspressoInk.copy(alpha = 0.25f * travel), style = Stroke(width = 4f, join = StrokeJoin.Round))
    // The solid fill uses a fixed 0.96 alpha, so the head stays bold even early in the entrance.
    drawPath(path = chevron, color = accent.copy(alpha = 0.96f))
    // A thin pale rim drawn last so the head stays readable over both dark and light art.
    drawPath(path = chevron, color = SunriseBirch.copy(alpha = 0.85f), style = Stroke(width = 1.6f, join = StrokeJoin.Round))
}

/**
 * A flat 6 px-tall oval centred on center, with width in pixels.
 */
private fun DrawScope.drawMeadowShadow(center: Offset, width: Float, alpha: Float) {
    drawOval(
        color = EspressoInk.copy(alpha = alpha),
        topLeft = Offset(center.x - width * 0.5f, center.y - 3f),
        size = Size(width, 6f)
    )
}

/** Storybook leaf: filled silhouette with a pale centre vein. */
private fun DrawScope.drawStorybookLeaf(center: Offset, size: Float, color: Color) {
    // Two mirrored cubic curves from top to bottom give a pointed leaf 1.4 × size tall and about
    // 1.1 × size wide.
    val leaf = Path().apply {
        moveTo(center.x, center.y - size * 0.7f)
        cubicTo(
            center.x + size * 0.68f, center.y - size * 0.15f,
            center.x + size * 0.54f, center.y + size * 0.55f,
            center.x, center.y + size * 0.7f
        )
        cubicTo(
            center.x - size * 0.54f, center.y + size * 0.55f,
            center.x - size * 0.68f, center.y - size * 0.15f,
            center.x, center.y - size * 0.7f
        )
        close()
    }
    drawPath(path = leaf, color = color)
    // The vein alpha follows the leaf's own alpha, so it fades together with the leaf.
    drawLine(
        color = SunriseBirch.copy(alpha = color.alpha * 0.6f),
        start = Offset(center.x, center.y - size * 0.44f),
        end = Offset(center.x, center.y + size * 0.52f),
        strokeWidth = 1.6f,
        cap = StrokeCap.Round
    )
}

/** Acorn: nut body, cap, and tiny stem. */
private fun DrawScope.drawStorybookAcorn(center: Offset, size: Float, color: Color) {
    // The cap takes the body colour's alpha so both parts fade together.
    val capColor = EspressoInk.copy(alpha = color.alpha)
    // The body is a rounded rectangle with corners of half its width, so it reads as a rounded nut
    // below the centre.
    drawRoundRect(
        color = color,
        topLeft = Offset(center.x - size * 0.34f, center.y - size * 0.1f),
        size = Size(size * 0.68f, size * 0.64f),
        cornerRadius = CornerRadius(size * 0.34f, size * 0.34f)
    )
    // The cap is wider than the body and overlaps its top edge, drawn after it so it covers the
    // join.
    drawRoundRect(
        color = capColor,
        topLeft = Offset(center.x - size * 0.42f, center.y - size * 0.34f),
        size = Size(size * 0.84f, size * 0.3f),
        cornerRadius = CornerRadius(size * 0.16f, size * 0.16f)
    )
    // The short stem leans slightly right from the cap's top edge.
    drawLine(
        color = capColor,
        start = Offset(center.x, center.y - size * 0.34f),
        end = Offset(center.x + size * 0.08f, center.y - size * 0.52f),
        strokeWidth = 2f,
        cap = StrokeCap.Round
    )
}

/** Gliding songbird with a separate body and real wing shape, not two symmetric blobs. */
private fun DrawScope.drawStorybookSongbird(
    center: Offset,
    size: Float,
    facingRight: Boolean,
    wingFlap: Float,
    bodyColor: Color,
    breastColor: Color,
    alpha: Float
) {
    // Every horizontal offset is multiplied by this, mirroring the bird to face its direction of
    // travel.
    val direction = if (facingRight) 1f else -1f
    // The tail sits behind the body relative to the facing direction and is drawn first so the
    // body covers its root.
    val tail = Path().apply {
        moveTo(center.x - direction * size * 0.36f, center.y)
        lineTo(center.x - direction * size * 0.74f, center.y - size * 0.22f)
        lineTo(center.x - direction * size * 0.68f, center.y + size * 0.12f)
        close()
    }
    // The tail is dark at 85% of the bird's alpha.
    drawPath(tail, EspressoInk.copy(alpha = alpha * 0.85f))
    // The body oval is symmetric about the centre, so it needs no mirroring.
    drawOval(
        color = bodyColor,
        topLeft = Offset(center.x - size * 0.46f, center.y - size * 0.26f),
        size = Size(size * 0.92f, size * 0.52f)
    )
    // The breast patch is shifted toward the front by direction.
    drawOval(
        color = breastColor,
        topLeft = Offset(center.x - size * 0.27f + direction * size * 0.09f, center.y - size * 0.04f),
        size = Size(size * 0.54f, size * 0.28f)
    )
    // A pale back stripe across the top of the body.
    drawLine(
        color = SunriseBirch.copy(alpha = alpha * 0.72f),
        start = Offset(center.x - direction * size * 0.16f, center.y - size * 0.18f),
        end = Offset(center.x + direction * size * 0.1f, center.y - size * 0.18f),
        strokeWidth = 2.2f,
        cap = StrokeCap.Round
    )
    // At wingFlap -1 the wing tip sits 0.32 × size below the centre; at +1 it rises 0.64 × size
    // above it.
    val wingTop = center.y - size * (0.16f + wingFlap * 0.48f)
    // A triangle rooted on the body with its tip behind the bird, drawn over the body in the body
    // colour.
    val wing = Path().apply {
        moveTo(center.x - direction * size * 0.16f, center.y - size * 0.04f)
        lineTo(center.x - direction * size * 0.44f, wingTop)
        lineTo(center.x + direction * size * 0.16f, center.y - size * 0.06f)
        close()
    }
    drawPath(wing, bodyColor)
    // The beak points forward, ahead of the body.
    val beak = Path().apply {
        moveTo(center.x + direction * size * 0.4f, center.y - size * 0.1f)
        lineTo(center.x + direction * size * 0.66f, center.y - size * 0.02f)
        lineTo(center.x + direction * size * 0.4f, center.y + size * 0.08f)
        close()
    }
    // The beak uses a fixed gold colour at the bird's alpha.
    drawPath(beak, AmberGold.copy(alpha = alpha))
    // The eye sits forward on the head.
    drawCircle(
        color = EspressoInk.copy(alpha = alpha),
        radius = size * 0.08f,
        center = Offset(center.x + direction * size * 0.24f, center.y - size * 0.08f)
    )
    // A small glint slightly up and forward of the eye centre.
    drawCircle(
        color = SunriseBirch.copy(alpha = alpha),
        radius = size * 0.03f,
        center = Offset(center.x + direction * size * 0.26f, center.y - size * 0.1f)
    )
}

/** Storybook rabbit for the meadow parade. */
private fun DrawScope.drawStorybookMeadowRabbit(center: Offset, size: Float, alpha: Float) {
    // The fur colour is fixed in code; only its alpha follows the caller's fade. All parts use the
    // same alpha.
    val fur = Color(0xFFB88652).copy(alpha = alpha)
    val cream = SunriseBirch.copy(alpha = alpha)
    val accent = EspressoInk.copy(alpha = alpha)
    // The ear stands up behind the head, drawn first so the head overlaps its base.
    drawOval(
        color = fur,
        topLeft = Offset(center.x - size * 0.04f, center.y - size * 0.92f),
        size = Size(size * 0.24f, size * 0.56f)
    )
    // The pale inner ear sits inside the outer ear.
    drawOval(
        color = cream,
        topLeft = Offset(center.x + size * 0.02f, center.y - size * 0.80f),
        size = Size(size * 0.12f, size * 0.36f)
    )
    // The tail circle sits at the back; the body drawn next partly covers it.
    drawCircle(cream, size * 0.22f, Offset(center.x - size * 0.56f, center.y - size * 0.02f))
    // The body is an oval centred slightly behind the centre point.
    drawOval(
        color = fur,
        topLeft = Offset(center.x - size * 0.52f, center.y - size * 0.30f),
        size = Size(size * 0.98f, size * 0.64f)
    )
    // The pale belly patch sits on the body.
    drawOval(
        color = cream,
        topLeft = Offset(center.x - size * 0.04f, center.y - size * 0.16f),
        size = Size(size * 0.44f, size * 0.42f)
    )
    // The head is placed forward and to the right, so the rabbit faces right, matching its
    // left-to-right run.
    val head = Offset(center.x + size * 0.32f, center.y - size * 0.28f)
    // The head is drawn after the ear and body so it overlaps both.
    drawCircle(fur, size * 0.30f, head)
    // The pale muzzle sits low and forward on the head.
    drawCircle(
        cream,
        size * 0.14f,
        Offset(head.x + size * 0.16f, head.y + size * 0.08f)
    )
    // The eye sits above and forward of the head centre.
    drawCircle(
        accent,
        size * 0.07f,
        Offset(head.x + size * 0.10f, head.y - size * 0.05f)
    )
    // A small glint on the eye.
    drawCircle(
        cream,
        size * 0.028f,
        Offset(head.x + size * 0.12f, head.y - size * 0.07f)
    )
    // A pale stripe on the back, at 70% of the cream's already-faded alpha.
    drawLine(
        color = cream.copy(alpha = alpha * 0.7f),
        start = Offset(center.x - size * 0.24f, center.y - size * 0.20f),
        end = Offset(center.x - size * 0.04f, center.y - size * 0.20f),
        strokeWidth = 2f,
        cap = StrokeCap.Round
    )
}

/** Storybook fox kit for the meadow parade. */
private fun DrawScope.drawStorybookFoxKit(center: Offset, size: Float, alpha: Float) {
    // The fur colour is fixed in code; only its alpha follows the caller's fade.
    val fur = Color(0xFFD96B1B).copy(alpha = alpha)
    val cream = SunriseBirch.copy(alpha = alpha)
    val accent = EspressoInk.copy(alpha = alpha)
    // The tail extends to the right, behind the fox as it runs left.
    drawOval(
        color = fur,
        topLeft = Offset(center.x + size * 0.24f, center.y - size * 0.44f),
        size = Size(size * 0.68f, size * 0.44f)
    )
    // The pale tail tip sits at the far right end of the tail.
    drawOval(
        color = cream,
        topLeft = Offset(center.x + size * 0.66f, center.y - size * 0.42f),
        size = Size(size * 0.28f, size * 0.26f)
    )
    // The body is drawn after the tail so it covers the tail's root.
    drawOval(
        color = fur,
        topLeft = Offset(center.x - size * 0.46f, center.y - size * 0.24f),
        size = Size(size * 0.92f, size * 0.54f)
    )
    // The two paws sit under the body.
    drawCircle(accent, size * 0.10f, Offset(center.x - size * 0.28f, center.y + size * 0.28f))
    drawCircle(accent, size * 0.10f, Offset(center.x + size * 0.26f, center.y + size * 0.28f))
    // The head is placed to the left, so the fox faces left, matching its right-to-left run.
    val head = Offset(center.x - size * 0.34f, center.y - size * 0.26f)
    // The ear is drawn before the head so the head overlaps its base.
    val ear = Path().apply {
        moveTo(head.x - size * 0.04f, head.y - size * 0.18f)
        lineTo(head.x + size * 0.12f, head.y - size * 0.54f)
        lineTo(head.x + size * 0.24f, head.y - size * 0.14f)
        close()
    }
    drawPath(ear, accent)
    // The head circle is drawn over the ear base and body.
    drawCircle(fur, size * 0.28f, head)
    // The pale muzzle extends left, in front of the head.
    drawOval(
        color = cream,
        topLeft = Offset(head.x - size * 0.28f, head.y - size * 0.02f),
        size = Size(size * 0.34f, size * 0.22f)
    )
    // The eye sits on the front of the head.
    drawCircle(
        accent,
        size * 0.065f,
        Offset(head.x - size * 0.10f, head.y - size * 0.06f)
    )
    // A small glint on the eye.
    drawCircle(
        cream,
        size * 0.025f,
        Offset(head.x - size * 0.12f, head.y - size * 0.08f)
    )
}

/**
 * Two wings meet at the body line. wingSpread in 0..1 sets each wing's width from 0.35 to 1.0 ×
 * size.
 */
private fun DrawScope.drawStorybookButterfly(center: Offset, size: Float, wingSpread: Float, color: Color) {
    // At wingSpread 0 each wing is 0.35 × 9 = 3.15 px wide; at 1 it is 9 px wide.
    val wingSpan = size * (0.35f + 0.65f * wingSpread)
    // The left wing ends exactly at the centre x; the right wing (next call) starts there.
    drawOval(
        color = color.copy(alpha = 0.92f),
        topLeft = Offset(center.x - wingSpan, center.y - size * 0.48f),
        size = Size(wingSpan, size * 0.72f)
    )
    drawOval(
        color = color.copy(alpha = 0.92f),
        topLeft = Offset(center.x, center.y - size * 0.48f),
        size = Size(wingSpan, size * 0.72f)
    )
    // The body is drawn last, a vertical dark line over the wing join.
    drawLine(
        color = EspressoInk,
        start = Offset(center.x, center.y - size * 0.36f),
        end = Offset(center.x, center.y + size * 0.34f),
        strokeWidth = 2f,
        cap = StrokeCap.Round
    )
}

/**
 * Eight vertices alternate between the outer radius and an inner radius.
 */
private fun DrawScope.drawCrispFourPointStar(center: Offset, radius: Float, color: Color) {
    val star = Path().apply {
        // Inner corners at 28% of the radius give sharp, thin points.
        val inner = radius * 0.28f
        moveTo(center.x, center.y - radius)
        lineTo(center.x + inner, center.y - inner)
        lineTo(center.x + radius, center.y)
        lineTo(center.x + inner, center.y + inner)
        lineTo(center.x, center.y + radius)
        lineTo(center.x - inner, center.y + inner)
        lineTo(center.x - radius, center.y)
        lineTo(center.x - inner, center.y - inner)
        close()
    }
    drawPath(path = star, color = color)
}
