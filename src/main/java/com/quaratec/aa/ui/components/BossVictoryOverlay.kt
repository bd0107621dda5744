/*
 * Shows a full-screen celebration over a defeated boss: a background fade, the boss portrait, one
 * or two stamps that snap onto its corners, a badge naming the unlocked woodland companion with an
 * optional fun fact, and finally three action buttons. One frame-driven counter, elapsedMs, runs
 * from 0 to 2300 ms, and every reveal is a threshold or ramp read from it, so each frame's
 * recomposition advances the whole sequence. A second effect turns the stamp threshold into scale
 * and alpha animations. A tap on the screen or the reduced-motion setting jumps the counter to its
 * end. The stamp-effects callback is guarded so it runs at most once per boss level, whichever
 * path reaches it first.
 */
package com.quaratec.aa.ui.components

import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.slideInVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.withFrameMillis
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.draw.scale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.quaratec.aa.model.BossDefinition
import com.quaratec.aa.ui.soundtrack.isSystemReduceMotionEnabled
import com.quaratec.aa.ui.theme.BirchCard
import com.quaratec.aa.ui.theme.CampfireAmber
import com.quaratec.aa.ui.theme.CardBorderGreen
import com.quaratec.aa.ui.theme.EspressoInk
import com.quaratec.aa.ui.theme.ForestGreen
import com.quaratec.aa.ui.theme.ForestMoss
import com.quaratec.aa.ui.theme.SunriseBirch
import kotlinx.coroutines.delay
import kotlin.ranges.coerceAtLeast

/**
 * Renders the overlay for boss and reports the user's choice through three callbacks. onContinue
 * has no default, while onVisitCampfire defaults to whatever onViewFieldGuide was given, so a
 * caller passing only onViewFieldGuide gets both secondary buttons doing the same thing. The
 * timeline state is keyed on boss.level, so a new level restarts it from zero, but a different
 * boss with the same level keeps the current progress.
 */
@Composable
fun BossVictoryOverlay(
    boss: BossDefinition,
    /** Shows the extra gold stamp. */
    hasGoldStamp: Boolean = false,
    /** Called once when the stamps first appear. */
    onPlayStampEffects: () -> Unit = {},
    onContinue: () -> Unit,
    onViewFieldGuide: () -> Unit = {},
    /** Secondary CTA. Defaults to the Field Guide handoff. */
    onVisitCampfire: () -> Unit = onViewFieldGuide,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    // Read once per context rather than on every recomposition. When true, the whole timeline
    // collapses to a single 300 ms wait and the stamps start at full size instead of 1.6×.
    val reduceMotion = remember(context) { isSystemReduceMotionEnabled(context) }
    // Woodland companion unlocked by the boss.
    val woodland = boss.woodlandBoss()

    // Milliseconds of overlay time summed from frame deltas, not wall-clock time since start.
    // Every visibility flag and alpha below is derived from it, and it is pinned to exactly 2300
    // when the timeline ends or is skipped.
    var elapsedMs by remember(boss.level) { mutableLongStateOf(0L) }
    // Set only by the tap-catcher. It is a key of both LaunchedEffects, so flipping it cancels the
    // running ticker and stamp animation and relaunches them on their snap-to-end branches.
    var skippedToEnd by remember(boss.level) { mutableStateOf(false) }

    // Stamp animation state — refreshed per boss level.
    var effectsPlayed by remember(boss.level) { mutableStateOf(false) }
    // Scale starts at 1.6 so the stamp lands oversized and shrinks to 1; with reduced motion it
    // starts at 1, so no shrink is ever seen. Both stamps read these same Animatables and move in
    // lockstep.
    val stampScale = remember(boss.level) { Animatable(if (reduceMotion) 1f else 1.6f) }
    // Zero until the stamp effect snaps it to 1; the stamps never fade in.
    val stampAlpha = remember(boss.level) { Animatable(0f) }
    val flyProgress = remember(boss.level) { Animatable(0f) }

    // Guard shared by the ticker, both snap paths and Back: whichever arrives first flips
    // effectsPlayed and calls onPlayStampEffects, and the rest do nothing. Because effectsPlayed
    // is remembered per boss.level, the callback fires at most once per level.
    fun triggerStampEffectsOnce() {
        if (!effectsPlayed) {
            effectsPlayed = true
            onPlayStampEffects()
        }
    }

    // Master frame ticker driving the overlay timeline (0 → 2.3 s).
    LaunchedEffect(boss.level, reduceMotion, skippedToEnd) {
        // Skip branch, reached when a tap flips skippedToEnd and relaunches this effect. It jumps
        // the counter to 2300 so every threshold passes in the same recomposition, fires the
        // effects if the ticker had not yet reached 1.4 s, and pins the stamp animations at their
        // end values.
        if (skippedToEnd) {
            elapsedMs = 2300L
            triggerStampEffectsOnce()
            stampAlpha.snapTo(1f)
            stampScale.snapTo(1f)
            flyProgress.snapTo(1f)
            return@LaunchedEffect
        }
        // Runs instead of the frame loop. It still fires the stamp callback and snaps the stamps,
        // reaching the same end state as the skip branch.
        if (reduceMotion) {
            // Collapse the entire 2.3 s arc into ~300 ms. Portrait fades in,
            // both stamps appear, badge + buttons reveal.
            elapsedMs = 0L
            // During this wait elapsedMs stays 0, and afterwards it goes straight to 2300 with no
            // value in between. In this mode the 300 ms thresholds below therefore all flip
            // together at the end of the wait.
            delay(300L)
            elapsedMs = 2300L
            triggerStampEffectsOnce()
            stampAlpha.snapTo(1f)
            stampScale.snapTo(1f)
            flyProgress.snapTo(1f)
            return@LaunchedEffect
        }
        // The first frame only sets the baseline, so time before the first frame is never counted;
        // e.g. frames at 1000 and 1016 ms add 16 ms, not 1016.
        var prevFrameMs = withFrameMillis { it }
        // The loop re-checks skippedToEnd each frame and stops adding time once the counter
        // reaches 2300.
        while (elapsedMs < 2300L && !skippedToEnd) {
            val frameMs = withFrameMillis { it }
            // coerceAtLeast(0) stops a frame time that goes backwards from rewinding the counter.
            val dt = (frameMs - prevFrameMs).coerceAtLeast(0L)
            prevFrameMs = frameMs
            elapsedMs += dt
            // Fire stamp effects at the moment the Discovered stamp begins
            // animating in (~1.4 s).
            if (elapsedMs >= 1_400L && !effectsPlayed) {
                // 1_400 matches the stampVisible threshold, so the callback fires in the same
                // frame the stamps appear; e.g. 1392 + 16 = 1408 ms triggers it.
                triggerStampEffectsOnce()
            }
        }
        if (!skippedToEnd) {
            // Trims the last frame's overshoot, e.g. 2290 + 16 = 2306 becomes 2300. The following
            // call does nothing when the 1.4 s check has already fired.
            elapsedMs = 2300L
            triggerStampEffectsOnce()
        }
    }

    // Trigger the stamps' snap-in animation as soon as their start time is met.
    val stampVisible = if (reduceMotion) elapsedMs >= 300L else elapsedMs >= 1_400L
    // Keyed on stampVisible, so it starts once the threshold turns true; the early return covers
    // launches while it is still false. A later skip relaunches it and snaps everything, which
    // cuts any in-flight scale animation short.
    LaunchedEffect(stampVisible, skippedToEnd, reduceMotion) {
        if (!stampVisible) return@LaunchedEffect
        if (reduceMotion || skippedToEnd) {
            stampAlpha.snapTo(1f)
            stampScale.snapTo(1f)
            flyProgress.snapTo(1f)
            return@LaunchedEffect
        }
        // Phase 1: instantly reveal the stamp — impact stamps snap down,
        // they don't fade in.
        stampAlpha.snapTo(1f)
        // Phase 2: start at 1.6 scale, settle to 1.0 quickly. The rotation is
        // applied on the Surface itself.
        stampScale.animateTo(
            targetValue = 1f,
            animationSpec = tween(
                durationMillis = 240,
                easing = FastOutSlowInEasing,
            ),
        )
        // Phase 3: run flyProgress to its end.
        flyProgress.animateTo(
            targetValue = 1f,
            animationSpec = tween(
                durationMillis = 650,
                easing = FastOutSlowInEasing,
            ),
        )
    }

    // The badge appears at 1.8 s and the buttons at 2.2 s, both after the stamps at 1.4 s. With
    // reduced motion all three share the 300 ms threshold, which is met only when elapsedMs
    // becomes 2300.
    val badgeVisible = if (reduceMotion) elapsedMs >= 300L else elapsedMs >= 1_800L
    // buttonsEnabled also removes the tap-catcher, so the buttons become reachable only once they
    // are shown.
    val buttonsEnabled = if (reduceMotion) elapsedMs >= 300L else elapsedMs >= 2_200L

    // Back plays the stamp effects (once) and hands off to the Field Guide.
    BackHandler {
        // Back is handled for as long as the overlay is composed, including mid-animation. It
        // fires the stamp effects if they have not run yet, but it does not set skippedToEnd.
        triggerStampEffectsOnce()
        onViewFieldGuide()
    }

    // Background fades in over ~350 ms (300 ms with reduced motion); the
    // portrait fades in between 0.5 s and 1.4 s.
    val bgAlpha = if (reduceMotion) {
        (elapsedMs / 300f).coerceIn(0f, 0.94f)
    } else {
        (elapsedMs / 350f).coerceIn(0f, 0.94f)
    }
    // The portrait ramps linearly over 900 ms: at 950 ms it is (950 − 500) / 900 = 0.5. The
    // background above is capped at 0.94 so it is never fully opaque, and it reaches that cap at
    // 329 ms (0.94 × 350).
    val portraitAlpha = when {
        reduceMotion -> (elapsedMs / 300f).coerceIn(0f, 1f)
        elapsedMs < 500L -> 0f
        elapsedMs < 1_400L -> ((elapsedMs - 500L) / 900f).coerceIn(0f, 1f)
        else -> 1f
    }

    // Used only by the tap-catcher, so its clicks show no ripple and share no press state with the
    // buttons.
    val interactionSource = remember { MutableInteractionSource() }

    // Draws the fading background and applies the system-bar insets. Its children are the content
    // and, last, the tap-catcher, which therefore sits on top.
    Box(
        modifier = modifier
            .fillMaxSize()
            .background(SunriseBirch.copy(alpha = bgAlpha))
            .statusBarsPadding()
            .navigationBarsPadding()
            .testTag("boss_victory_overlay"),
        contentAlignment = Alignment.TopStart,
    ) {
        // Main content, centered in the available space.
        BoxWithConstraints(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = 20.dp, vertical = 16.dp),
            contentAlignment = Alignment.Center,
        ) {
            // Portrait height cap: 40% of the available height, at least 150 dp.
            val maxPortraitHeight = (maxHeight * 0.40f).coerceAtLeast(150.dp)

            // The Column is capped at 520 dp wide. Inside it, the portrait frame's widthIn narrows
            // the max width before fillMaxWidth(0.70) takes its fraction. With 600 dp of height
            // the cap is 240 dp, so the max width is min(column width, 180 dp), the width is 0.70
            // × 180 = 126 dp and the height is 126 / 0.75 = 168 dp.
            Column(
                modifier = Modifier
                    .widthIn(max = 520.dp)
                    .fillMaxWidth()
                    // Safety valve: if a font-scale change makes the content overflow
                    // a short landscape window, it scrolls instead of clipping.
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(10.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // ── Boss context ──
                Text(
                    text = "${boss.chapter.displayName} • Level ${boss.level}",
                    color = ForestMoss,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.SemiBold,
                    textAlign = TextAlign.Center,
                )

                // ── Portrait + stamps frame ──
                // The Box is sized to the portrait so the stamps anchor to the
                // portrait edges rather than the wider Column.
                Box(
                    modifier = Modifier
                        .widthIn(max = maxPortraitHeight * 0.75f)
                        .fillMaxWidth(0.70f)
                        .aspectRatio(0.75f),
                    contentAlignment = Alignment.Center,
                ) {
                    // The portrait is composed only once its alpha is visibly above zero, about
                    // 509 ms into the timeline; before that it is left out entirely.
                    if (portraitAlpha > 0.01f) {
                        BossPortraitVisual(
                            boss = boss,
                            modifier = Modifier
                                .fillMaxSize()
                                .alpha(portraitAlpha)
                                .testTag("boss_victory_portrait"),
                        )
                    }

                    // Discovered stamp — top-right, amber slab with a birch border,
                    // tilted -7°. Snaps in at ~1.4 s.
                    if (stampVisible) {
                        // Scale and alpha come from the shared Animatables, so this stamp and the
                        // gold one animate identically; the tilt is applied before the scale in
                        // the chain.
                        Surface(
                            modifier = Modifier
                                .align(Alignment.TopEnd)
                                .padding(start = 0.dp, top = 8.dp, end = 4.dp, bottom = 0.dp)
                                // Negative tilt — stamps land crooked.
                                .rotate(-7f)
                                .scale(stampScale.value)
                                .alpha(stampAlpha.value)
                                .testTag("boss_victory_discovered_stamp")
                                // Second tag kept as an alias for the same stamp.
                                .testTag("boss_victory_spotted_stamp"),
                            shape = RoundedCornerShape(10.dp),
                            color = CampfireAmber,
                            shadowElevation = 6.dp,
                            border = BorderStroke(2.dp, BirchCard),
                        ) {
                            Text(text = "Discovered")
                        }
                    }

                    // Gold stamp — bottom-left, shown only with hasGoldStamp.
                    if (hasGoldStamp && stampVisible) {
                        // Placed bottom-left and tilted the opposite way (+6°), with a lighter
                        // shadow and a thinner amber border than the Discovered stamp.
                        Surface(
                            modifier = Modifier
                                .align(Alignment.BottomStart)
                                .padding(start = 4.dp, top = 0.dp, end = 0.dp, bottom = 6.dp)
                                .rotate(6f)
                                .scale(stampScale.value)
                                .alpha(stampAlpha.value)
                                .testTag("boss_victory_gold_stamp"),
                            shape = RoundedCornerShape(10.dp),
                            color = SunriseBirch,
                            shadowElevation = 4.dp,
                            border = BorderStroke(1.5.dp, CampfireAmber),
                        ) {
                            Text(text = "Spotted")
                        }
                    }
                }

                // Discovery badge + name + fun fact
                AnimatedVisibility(
                    visible = badgeVisible,
                    enter = fadeIn(tween(240)) + slideInVertically(tween(260)) { full -> full / 3 },
                ) {
                    // Revealed as one block: it fades in over 240 ms while sliding up from a third
                    // of its height over 260 ms.
                    Column(
                        verticalArrangement = Arrangement.spacedBy(6.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        Text(
                            text = woodland.name,
                            modifier = Modifier.testTag("boss_victory_animal_name"),
                            color = ForestGreen,
                            fontSize = 26.sp,
                            fontWeight = FontWeight.ExtraBold,
                            textAlign = TextAlign.Center,
                        )
                        // Discovered badge: medallion image + message card.
                        Surface(
                            modifier = Modifier
                                .semantics(mergeDescendants = true) {
                                    // A polite live region lets accessibility services announce
                                    // the badge when it appears without interrupting current
                                    // speech. The announced wording is set here as the merged
                                    // node's content description.
                                    liveRegion = LiveRegionMode.Polite
                                    contentDescription =
                                        "${woodland.name} spotted and added to Field Guide."
                                }
                                .testTag("boss_victory_badge"),
                            shape = RoundedCornerShape(14.dp),
                            color = BirchCard,
                            shadowElevation = 2.dp,
                            border = BorderStroke(1.25.dp, CardBorderGreen),
                        ) {
                            Row(
                                modifier = Modifier.padding(horizontal = 14.dp, vertical = 8.dp),
                                verticalAlignment = Alignment.CenterVertically,
                                horizontalArrangement = Arrangement.spacedBy(8.dp),
                            ) {
                                // Medallion idiom: bare illustration, no ring/frame.
                                Image(
                                    painter = painterResource(woodland.midDrawable),
                                    contentDescription = null,
                                    modifier = Modifier.size(22.dp).clip(CircleShape),
                                )
                                Text(
                                    text = "${woodland.name} joined your Campfire. Added to Field Guide!",
                                    color = EspressoInk,
                                    fontSize = 13.5.sp,
                                    fontWeight = FontWeight.SemiBold,
                                    textAlign = TextAlign.Center,
                                )
                            }
                        }
                        // The fun-fact card is omitted when didYouKnow is empty or contains only
                        // whitespace.
                        if (woodland.didYouKnow.isNotBlank()) {
                            Surface(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .padding(horizontal = 8.dp, vertical = 2.dp)
                                    .testTag("boss_victory_fun_fact_card"),
                                shape = RoundedCornerShape(12.dp),
                                color = SunriseBirch,
                                border = BorderStroke(1.dp, CardBorderGreen.copy(alpha = 0.6f)),
                            ) {
                                Row(
                                    modifier = Modifier.padding(horizontal = 12.dp, vertical = 9.dp),
                                    verticalAlignment = Alignment.CenterVertically,
                                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                                ) {
                                    Icon(
                                        imageVector = Icons.Default.AutoAwesome,
                                        contentDescription = null,
                                        modifier = Modifier.size(16.dp),
                                        tint = CampfireAmber,
                                    )
                                    // weight(1f) gives the text the row width left after the 16 dp
                                    // icon, so long facts wrap instead of pushing the icon out.
                                    Text(
                                        text = woodland.didYouKnow,
                                        modifier = Modifier
                                            .weight(1f)
                                            .testTag("boss_victory_fun_fact"),
                                        color = EspressoInk,
                                        fontSize = 12.5.sp,
                                        fontWeight = FontWeight.Medium,
                                        textAlign = TextAlign.Start,
                                        lineHeight = 16.5.sp,
                                    )
                                }
                            }
                        }
                    }
                }

                // Adds 2 dp on top of the Column's 10 dp spacing before the buttons.
                Spacer(modifier = Modifier.height(2.dp))

                // The buttons fade in over 220 ms when buttonsEnabled turns true. The same flag is
                // passed as enabled, so the buttons are never shown in a disabled state.
                AnimatedVisibility(
                    visible = buttonsEnabled,
                    enter = fadeIn(tween(220)),
                ) {
                    Column(
                        modifier = Modifier.fillMaxWidth(),
                        verticalArrangement = Arrangement.spacedBy(8.dp),
                        horizontalAlignment = Alignment.Start,
                    ) {
                        // Continue spans the full width; the two secondary buttons below split
                        // their row equally through weight(1f).
                        Button(
                            onClick = onContinue,
                            modifier = Modifier
                                .fillMaxWidth()
                                .heightIn(min = 48.dp)
                                .testTag("boss_victory_continue_button"),
                            enabled = buttonsEnabled,
                            shape = RoundedCornerShape(14.dp),
                            colors = ButtonDefaults.buttonColors(containerColor = ForestMoss, contentColor = SunriseBirch),
                            contentPadding = PaddingValues(horizontal = 18.dp, vertical = 12.dp),
                        ) {
                            Text(text = "Continue")
                        }
                        // 50/50: Field Guide + Visit Campfire side by side.
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                            verticalAlignment = Alignment.Top,
                        ) {
                            // Pressed state darkens the container to ForestGreen.
                            val fgInteraction = remember { MutableInteractionSource() }
                            // collectIsPressedAsState observes the press interactions the Button
                            // emits into fgInteraction, so the colour swap follows the finger.
                            val fgPressed by fgInteraction.collectIsPressedAsState()
                            Button(
                                onClick = onViewFieldGuide,
                                modifier = Modifier
                                    .weight(1f)
                                    .heightIn(min = 48.dp)
                                    .testTag("boss_victory_field_guide_button"),
                                enabled = buttonsEnabled,
                                shape = RoundedCornerShape(14.dp),
                                colors = ButtonDefaults.buttonColors(
                                    containerColor = if (fgPressed) ForestGreen else ForestMoss,
                                    contentColor = SunriseBirch,
                                ),
                                elevation = ButtonDefaults.buttonElevation(defaultElevation = 2.dp),
                                contentPadding = PaddingValues(horizontal = 8.dp, vertical = 12.dp),
                                interactionSource = fgInteraction,
                            ) {
                                Text(text = "Field Guide")
                            }
                            val vcInteraction = remember { MutableInteractionSource() }
                            // Uses the same press darkening as the Field Guide button, with its
                            // own interaction source so pressing one button does not darken the
                            // other.
                            val vcPressed by vcInteraction.collectIsPressedAsState()
                            Button(
                                onClick = onVisitCampfire,
                                modifier = Modifier
                                    .weight(1f)
                                    .heightIn(min = 48.dp)
                                    .testTag("boss_victory_visit_campfire_button"),
                                enabled = buttonsEnabled,
                                shape = RoundedCornerShape(14.dp),
                                colors = ButtonDefaults.buttonColors(
                                    containerColor = if (vcPressed) ForestGreen else ForestMoss,
                                    contentColor = SunriseBirch,
                                ),
                                elevation = ButtonDefaults.buttonElevation(defaultElevation = 2.dp),
                                contentPadding = PaddingValues(horizontal = 8.dp, vertical = 12.dp),
                                interactionSource = vcInteraction,
                            ) {
                                Text(text = "Visit Campfire")
                            }
                        }
                    }
                }
            }
        }

        // Outer "skip to end" tap-catcher, drawn above the content. Active
        // during the animation; lets the user skip the arc.
        if (!buttonsEnabled) {
            // Drawn after the content, so it covers it and takes every tap until buttonsEnabled
            // turns true; then it is removed. With normal motion, taps before 500 ms, when the
            // portrait has not started, are ignored. Later taps set skippedToEnd, which relaunches
            // both effects on their snap paths.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .clickable(
                        interactionSource = interactionSource,
                        indication = null,
                        onClick = {
                            if (reduceMotion || elapsedMs >= 500L) skippedToEnd = true
                        },
                    ),
            )
        }
    }

}
