/*
 * Builds the introductory rules screen: a layered hero scene on top, a title, four numbered rule
 * cards and a play button that calls onStart. WelcomeIntroScreen sizes everything from the space
 * that BoxWithConstraints reports and from the font scale, and it picks between a two-column card
 * grid and a single column. IntroRuleSectionCard gives every rule the same frame and shows a
 * caller-supplied visual below the text. The canvas diagrams share two DrawScope helpers: one
 * spaces grid dots across cell centres and one draws an arrow with a triangular head. The lives
 * and badge composables place their pieces in FlowRows, so the pieces wrap instead of clipping on
 * narrow cards.
 */
@file:OptIn(ExperimentalLayoutApi::class)

package com.quaratec.aa.ui.screens

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.quaratec.aa.ui.components.SolidHeartIcon
import com.quaratec.aa.ui.components.WelcomeLayeredScene
import com.quaratec.aa.ui.components.disabledHeartColor
import com.quaratec.aa.ui.theme.BirchCard
import com.quaratec.aa.ui.theme.BoardPlayableWhite
import com.quaratec.aa.ui.theme.CampfireAmber
import com.quaratec.aa.ui.theme.CardAccentGreen
import com.quaratec.aa.ui.theme.CardBorderGreen
import com.quaratec.aa.ui.theme.CardNumberBgGreen
import com.quaratec.aa.ui.theme.CardNumberBorderGreen
import com.quaratec.aa.ui.theme.CardTitleGreen
import com.quaratec.aa.ui.theme.CrimsonAlert
import com.quaratec.aa.ui.theme.EspressoInk
import com.quaratec.aa.ui.theme.EspressoInkMuted
import com.quaratec.aa.ui.theme.ForestGreen
import com.quaratec.aa.ui.theme.ForestMoss
import com.quaratec.aa.ui.theme.PineBoardWood
import com.quaratec.aa.ui.theme.SequenceGreen
import com.quaratec.aa.ui.theme.SunriseBirch

import kotlin.math.hypot

/**
 * Full-screen intro composable whose layout depends on the measured space. Height decides the
 * compact modes and the hero size, width decides the wide grid, and a font scale of at least 1.25
 * counts as compact. revealStage and welcomeTimeOfDay go straight to WelcomeLayeredScene.
 * campaignCurrentLevelId appears only in the button label. onSkipCutscene is wired to anything
 * only when isRevisitPrompt is true.
 */
@Composable
fun WelcomeIntroScreen(
    campaignCurrentLevelId: Int = 1,
    isRevisitPrompt: Boolean = false,
    revealStage: Int = 5,
    welcomeTimeOfDay: WelcomeTimeOfDay = WelcomeTimeOfDay.DUSK,
    onStart: () -> Unit,
    onSkipCutscene: () -> Unit = {},
    modifier: Modifier = Modifier
) {
    // The system back gesture is intercepted only in revisit mode, where it calls the same
    // callback as the on-screen back icon. On a first visit, back is left to whatever handler sits
    // further up.
    if (isRevisitPrompt) {
        BackHandler(onBack = onSkipCutscene)
    }
    // One scroll state serves two places, depending on height. It scrolls the whole root column on
    // very short screens and only the card area otherwise. The two cases exclude each other, so
    // the state is never attached twice.
    val scrollQualified = rememberScrollState()

    BoxWithConstraints(
        modifier = modifier
            .fillMaxSize()
            .background(SunriseBirch)
            .navigationBarsPadding()
            .testTag("welcome_intro_screen"),
        contentAlignment = Alignment.TopCenter
    ) {
        // maxWidth and maxHeight are the space left after navigationBarsPadding, not the raw
        // display size.
        val screenWidth = maxWidth
        val screenHeight = maxHeight
        val density = LocalDensity.current
        val fontScale = density.fontScale
        // The thresholds overlap, so any screen under 520dp is also compact. isCompact can also be
        // true on a tall screen with large fonts.
        val isVeryCompact = screenHeight < 520.dp
        val isCompact = screenHeight < 660.dp || fontScale >= 1.25f
        val isWide = screenWidth >= 600.dp
        val isShortLandscape = screenWidth > screenHeight

        // Branch order matters: a landscape screen under 520dp tall takes the very-compact branch.
        // For example, an 800x480dp screen gives 480*0.40 = 192, which is clamped to 180dp, not
        // 0.34 of the height.
        val heroHeight =
            when {
                isVeryCompact ->
                    (screenHeight * 0.40f).coerceIn(124.dp, 180.dp)

                // For example, an 800x600dp landscape screen gives 600*0.34 = 204dp, inside
                // 190..290, so the hero is 204dp tall.
                isShortLandscape ->
                    (screenHeight * 0.34f).coerceIn(190.dp, 290.dp)

                else -> {
                    // Portrait case: the hero follows 72% of the width, capped by a share of the
                    // height and by 360dp. For example, 400x800dp at font scale 1.0 gives a cap of
                    // min(352, 360) = 352 and a width share of 288, so the hero is 288dp tall.
                    val goldenRatio =
                        if (fontScale >= 1.25f) {
                            screenHeight * 0.40f
                        } else {
                            screenHeight * 0.44f
                        }

                    (screenWidth * 0.72f)
                        .coerceIn(
                            minimumValue = 180.dp,
                            maximumValue = minOf(goldenRatio.coerceAtLeast(180.dp), 360.dp),
                        )
                }
            }

        val verticalPadding =
            if (isCompact) {
                12.dp
            } else {
                16.dp
            }

        // On very short screens the whole column scrolls and gets a fixed bottom pad. Otherwise
        // the column fills the height, so the weighted children below get a bounded space to
        // share.
        val rootColumnModifier =
            if (isVeryCompact) {
                Modifier
                    .fillMaxSize()
                    .verticalScroll(scrollQualified)
                    .padding(bottom = 16.dp)
            } else {
                Modifier
                    .fillMaxSize()
                    .padding(bottom = verticalPadding)
            }

        Column(
            modifier = rootColumnModifier,
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // The hero box has a fixed height from heroHeight, so the scene and the optional back
            // button overlay each other inside it.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(heroHeight)
                    .testTag("welcome_intro_hero_tile")
            ) {
                WelcomeLayeredScene(
                    modifier = Modifier
                        .fillMaxSize()
                        .testTag("welcome_intro_hero_image"),
                    revealStage = revealStage,
                    timeOfDay = welcomeTimeOfDay
                )
                // The back button is drawn over the scene's top-start corner. statusBarsPadding
                // keeps it below the status bar, because the root only pads for the navigation
                // bar.
                if (isRevisitPrompt) {
                    IconButton(
                        onClick = onSkipCutscene,
                        modifier =
                        Modifier
                            .align(Alignment.TopStart)
                            .statusBarsPadding()
                            .padding(horizontal = 8.dp, vertical = 4.dp)
                            .testTag("welcome_intro_back_button")
                    ) {
                        Icon(
                            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                            contentDescription = "Go back to previous screen",
                            tint = CampfireAmber
                        )
                    }
                }
            }

            // Content is capped at 880dp on wide screens, which fits the two-card rows, and at
            // 600dp otherwise. Past the cap, the column is centred by the parent's horizontal
            // alignment.
            val contentMaxWidth =
                if (isWide) {
                    880.dp
                } else {
                    600.dp
                }

            // weight(1f) appears only in the non-scrolling root case. Weights need a bounded
            // height, which a vertically scrolled parent does not provide. So in the very compact
            // case the content simply stacks at its natural height.
            val contentRestModifier =
                if (isVeryCompact) {
                    Modifier
                        .widthIn(max = contentMaxWidth)
                        .fillMaxWidth()
                        .padding(horizontal = 20.dp)
                } else {
                    Modifier
                        .widthIn(max = contentMaxWidth)
                        .fillMaxWidth()
                        .weight(1f)
                        .padding(horizontal = 20.dp)
                }

            Column(
                modifier = contentRestModifier,
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Box(
                    modifier =
                    Modifier.padding(
                        top =
                        if (isVeryCompact) {
                            10.dp
                        } else {
                            16.dp
                        }
                    )
                ) {
                    Text(
                        text = "Welcome to ArrowAmaze",
                        modifier = Modifier.testTag("welcome_intro_title"),
                        color = ForestGreen,
                        fontSize = if (isCompact) 23.sp else 26.sp,
                        fontWeight = FontWeight.ExtraBold,
                        textAlign = TextAlign.Center,
                        lineHeight = if (isCompact) 28.sp else 32.sp
                    )
                }

                Spacer(
                    modifier =
                    Modifier.height(
                        if (isVeryCompact) {
                            10.dp
                        } else {
                            12.dp
                        }
                    )
                )

                // The same split again: the card list scrolls on its own and takes the remaining
                // height only when the root does not scroll. In very compact mode it has natural
                // height, and the outer scroll moves it together with the hero and the button.
                val scrollModifier =
                    if (isVeryCompact) {
                        Modifier
                            .fillMaxWidth()
                            .testTag("welcome_intro_scroll_area")
                    } else {
                        Modifier
                            .fillMaxWidth()
                            .weight(1f)
                            .verticalScroll(scrollQualified)
                            .testTag("welcome_intro_scroll_area")
                    }

                Column(
                    modifier = scrollModifier,
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                    horizontalAlignment = Alignment.Start
                ) {
                    // Wide screens show the four cards as two rows of two. Narrow screens stack
                    // them. Both branches use the same texts and test tags, but they take
                    // different visual slots from ComposableSingletonsWelcomeIntroScreenKt.
                    if (isWide) {
                        // IntrinsicSize.Max, together with fillMaxHeight on each card, makes both
                        // cards in a row as tall as the taller one, even when one description
                        // wraps to more lines.
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .height(IntrinsicSize.Max),
                            horizontalArrangement = Arrangement.spacedBy(12.dp),
                            verticalAlignment = Alignment.Top
                        ) {
                            IntroRuleSectionCard(
                                stepNumber = "1",
                                title = "Tap Clear Arrows to Escape",
                                description =
                                    "Click on any arrow whose forward path is clear to slide it off the screen and solve the maze.",
                                modifier = Modifier
                                    .weight(1f)
                                    .fillMaxHeight()
                                    .testTag("intro_step_clear_escape"),
                                visualContent = ComposableSingletonsWelcomeIntroScreenKt.wideClearEscapeDiagram
                            )

                            IntroRuleSectionCard(
                                stepNumber = "2",
                                title = "Avoid Obstructed Paths",
                                description =
                                    "An arrow can only escape if there is no obstruction in front of it. Blocked arrows show a dashed path and cannot escape.",
                                modifier = Modifier
                                    .weight(1f)
                                    .fillMaxHeight()
                                    .testTag("intro_step_blocked_escape"),
                                visualContent = ComposableSingletonsWelcomeIntroScreenKt.wideBlockedEscapeDiagram
                            )
                        }

                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .height(IntrinsicSize.Max),
                            horizontalArrangement = Arrangement.spacedBy(12.dp),
                            verticalAlignment = Alignment.Top
                        ) {
                            IntroRuleSectionCard(
                                stepNumber = "3",
                                title = "3 Lives Per Game",
                                description =
                                    "You only have 3 lives per maze. If you use them all up on obstructed arrows, you will need to start the maze over.",
                                modifier = Modifier
                                    .weight(1f)
                                    .fillMaxHeight()
                                    .testTag("intro_step_lives"),
                                visualContent = ComposableSingletonsWelcomeIntroScreenKt.wideLivesIndicator
                            )

                            IntroRuleSectionCard(
                                stepNumber = "4",
                                title = "Relaxing & Fun",
                                description =
                                    "Take your time—you have unlimited Hints whenever you want a hand, and you can Skip any level if you don't like it.",
                                modifier = Modifier
                                    .weight(1f)
                                    .fillMaxHeight()
                                    .testTag("intro_step_relaxing"),
                                visualContent = ComposableSingletonsWelcomeIntroScreenKt.wideRelaxingBadges
                            )
                        }
                    } else {
                        // In the narrow branch the cards carry no weight or height modifier. Each
                        // takes its natural height, and IntroRuleSectionCard makes it fill the
                        // width.
                        IntroRuleSectionCard(
                            stepNumber = "1",
                            title = "Tap Clear Arrows to Escape",
                            description =
                                "Click on any arrow whose forward path is clear to slide it off the screen and solve the maze.",
                            modifier = Modifier.testTag("intro_step_clear_escape"),
                            visualContent = ComposableSingletonsWelcomeIntroScreenKt.narrowClearEscapeDiagram
                        )

                        IntroRuleSectionCard(
                            stepNumber = "2",
                            title = "Avoid Obstructed Paths",
                            description =
                                "An arrow can only escape if there is no obstruction in front of it. Blocked arrows show a dashed path and cannot escape.",
                            modifier = Modifier.testTag("intro_step_blocked_escape"),
                            visualContent = ComposableSingletonsWelcomeIntroScreenKt.narrowBlockedEscapeDiagram
                        )

                        IntroRuleSectionCard(
                            stepNumber = "3",
                            title = "3 Lives Per Game",
                            description =
                                "You only have 3 lives per maze. If you use them all up on obstructed arrows, you will need to start the maze over.",
                            modifier = Modifier.testTag("intro_step_lives"),
                            visualContent = ComposableSingletonsWelcomeIntroScreenKt.narrowLivesIndicator
                        )

                        IntroRuleSectionCard(
                            stepNumber = "4",
                            title = "Relaxing & Fun",
                            description =
                                "Take your time—you have unlimited Hints whenever you want a hand, and you can Skip any level if you don't like it.",
                            modifier = Modifier.testTag("intro_step_relaxing"),
                            visualContent = ComposableSingletonsWelcomeIntroScreenKt.narrowRelaxingBadges
                        )
                    }
                }

                // The button sits outside the scroll area. In non-compact mode it stays pinned
                // below the weighted cards. In very compact mode it scrolls with everything else.
                Spacer(modifier = Modifier.height(14.dp))

                // The button is capped at 520dp wide and at least 54dp tall, so the touch target
                // keeps its size even when the label is short.
                Button(
                    onClick = onStart,
                    modifier =
                    Modifier
                        .widthIn(max = 520.dp)
                        .fillMaxWidth()
                        .heightIn(min = 54.dp)
                        .testTag("welcome_intro_start_button"),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = ForestMoss,
                        contentColor = SunriseBirch
                    ),
                    shape = RoundedCornerShape(16.dp),
                    elevation = ButtonDefaults.buttonElevation(
                        defaultElevation = 3.dp
                    ),
                    contentPadding =
                    PaddingValues(
                        horizontal = 16.dp,
                        vertical = 12.dp
                    )
                ) {
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.Center
                    ) {
                        // The icon has a null content description because the label text beside it
                        // already names the action.
                        Icon(
                            imageVector = Icons.Default.PlayArrow,
                            contentDescription = null,
                            modifier = Modifier.size(22.dp)
                        )
                        Spacer(modifier = Modifier.width(8.dp))
                        Text(
                            text = "PLAY LEVEL $campaignCurrentLevelId",
                            fontSize = 18.sp,
                            fontWeight = FontWeight.Bold,
                            textAlign = TextAlign.Center
                        )
                    }
                }
            }
        }
    }
}


/**
 * Shared frame for a rule card: a numbered badge and a title in one row, the description below,
 * then the caller's visual. fillMaxWidth is added after the caller's modifier, so a caller's
 * weight or height modifiers still apply and the card always fills its width.
 */
@Composable
private fun IntroRuleSectionCard(
    stepNumber: String,
    title: String,
    description: String,
    modifier: Modifier = Modifier,
    visualContent: @Composable () -> Unit
) {
    Surface(
        modifier = modifier.fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
        color = BirchCard,
        shadowElevation = 1.dp,
        border = BorderStroke(1.25.dp, CardBorderGreen)
    ) {
        Column(
            modifier =
            Modifier.padding(
                horizontal = 14.dp,
                vertical = 11.dp
            ),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.Start
        ) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // The number badge is clipped and bordered with the same 7dp corner shape, so the
                // fill and the outline line up.
                Box(
                    modifier =
                    Modifier
                        .size(22.dp)
                        .clip(RoundedCornerShape(7.dp))
                        .background(CardNumberBgGreen)
                        .border(
                            width = 1.dp,
                            color = CardNumberBorderGreen,
                            shape = RoundedCornerShape(7.dp)
                        ),
                    contentAlignment = Alignment.Center
                ) {
                    Text(
                        text = stepNumber,
                        color = CardAccentGreen,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.ExtraBold
                    )
                }

                Text(
                    text = title,
                    color = CardTitleGreen,
                    fontSize = 14.5.sp,
                    fontWeight = FontWeight.Bold
                )
            }

            Text(
                text = description,
                color = EspressoInk,
                fontSize = 13.sp,
                fontWeight = FontWeight.Medium,
                lineHeight = 18.sp
            )

            // The visual is invoked last, so it inherits the column's 8dp spacing and start
            // alignment. The card puts no size on it.
            visualContent()
        }
    }
}

/**
 * Draws the clear-path example: a board with grid dots, a dark arrow, a dotted green path and a
 * green chevron past the board edge. The Canvas has no size of its own, so the caller's modifier
 * must give it one. Lengths are dp values multiplied by the density read outside the draw block,
 * because the drawing APIs take pixels.
 */
@Composable
internal fun ClearPathEscapeDiagram(
    modifier: Modifier = Modifier
) {
    val density = LocalDensity.current.density

    Canvas(
        modifier =
        modifier
            .clip(RoundedCornerShape(10.dp))
            .border(
                width = 1.dp,
                color = PineBoardWood,
                shape = RoundedCornerShape(10.dp)
            )
    ) {
        // The left 74% is the playable board and the rest is an off-board strip, split by a
        // wood-coloured line. The path and the chevron cross the split, so the arrow visibly
        // exits.
        val boardWidth = size.width * 0.74f
        val centerY = size.height * 0.50f

        drawRect(
            color = BoardPlayableWhite,
            topLeft = Offset.Zero,
            size = Size(boardWidth, size.height)
        )

        drawRect(
            color = SunriseBirch,
            topLeft = Offset(boardWidth, 0f),
            size = Size(size.width - boardWidth, size.height)
        )

        drawLine(
            color = PineBoardWood,
            start = Offset(boardWidth, 0f),
            end = Offset(boardWidth, size.height),
            strokeWidth = 1.5f * density
        )

        drawMiniGridDots(
            columns = 4,
            rows = 2,
            areaWidth = boardWidth,
            areaHeight = size.height,
            density = density
        )

        // The shaft runs from 10% to 34% of the width at mid-height, so the head points right,
        // toward the open strip.
        val arrowStroke = 4.2f * density
        val tailX = size.width * 0.10f
        val headX = size.width * 0.34f

        drawMiniArrow(
            tail = Offset(tailX, centerY),
            head = Offset(headX, centerY),
            color = EspressoInk,
            strokeWidth = arrowStroke,
            headRadius = 6.5f * density
        )

        // Dots start 11dp past the head, which clears the triangle that drawMiniArrow extends 0.9
        // of headRadius beyond head, and stop 6dp short of the chevron. For example, at width
        // 300px and density 2, the dots fall at 124, 144, … 244, which is 7 dots, since the last
        // allowed x is 258. If the canvas is too narrow for the start to pass that limit, no dots
        // are drawn.
        val pathStartX = headX + 11f * density
        val pathEndX = size.width * 0.90f
        val dashSpacing = 10f * density

        var x = pathStartX

        while (x <= pathEndX - 6f * density) {
            drawCircle(
                color = SequenceGreen,
                radius = 2.4f * density,
                center = Offset(x, centerY)
            )

            x += dashSpacing
        }

        val finishX = pathEndX
        val finishSize = 5f * density

        // An open chevron (two strokes, not closed) whose point sits 2.5dp right of pathEndX, at
        // 90% of the width. It is stroked, not filled.
        val finishFlag =
            Path().apply {
                moveTo(finishX - finishSize, centerY - 5.5f * density)
                lineTo(finishX + 2.5f * density, centerY)
                lineTo(finishX - finishSize, centerY + 5.5f * density)
            }

        drawPath(
            path = finishFlag,
            color = SequenceGreen,
            style =
            Stroke(
                width = density * 2.4f,
                cap = StrokeCap.Round,
                join = StrokeJoin.Round
            )
        )
    }
}

/**
 * Draws the blocked example: an arrow facing right, a red upright arrow in its way, a dashed amber
 * ray stopping short of the blocker and a red cross where it stops. It uses the same manual
 * dp-to-pixel scaling and the same board/strip split as ClearPathEscapeDiagram, but with a wider
 * board at 82%.
 */
@Composable
internal fun BlockedPathDiagram(
    modifier: Modifier = Modifier
) {
    val density = LocalDensity.current.density

    Canvas(
        modifier =
        modifier
            .clip(RoundedCornerShape(10.dp))
            .border(
                width = 1.dp,
                color = PineBoardWood,
                shape = RoundedCornerShape(10.dp)
            )
    ) {
        val boardWidth = size.width * 0.82f
        val centerY = size.height * 0.50f

        drawRect(
            color = BoardPlayableWhite,
            topLeft = Offset.Zero,
            size = Size(boardWidth, size.height)
        )

        drawRect(
            color = SunriseBirch,
            topLeft = Offset(boardWidth, 0f),
            size = Size(size.width - boardWidth, size.height)
        )

        drawLine(
            color = PineBoardWood,
            start = Offset(boardWidth, 0f),
            end = Offset(boardWidth, size.height),
            strokeWidth = 1.5f * density
        )

        drawMiniGridDots(
            columns = 5,
            rows = 2,
            areaWidth = boardWidth,
            areaHeight = size.height,
            density = density
        )

        val arrowStroke = 4.2f * density
        val tailX = size.width * 0.09f
        val headX = size.width * 0.31f

        drawMiniArrow(
            tail = Offset(tailX, centerY),
            head = Offset(headX, centerY),
            color = EspressoInk,
            strokeWidth = arrowStroke,
            headRadius = 6.5f * density
        )

        val blockerX = size.width * 0.66f

        // The tail is at 78% of the height and the head at 24%, so the blocker points up and
        // crosses the middle row where the ray travels.
        drawMiniArrow(
            tail = Offset(blockerX, size.height * 0.78f),
            head = Offset(blockerX, size.height * 0.24f),
            color = CrimsonAlert,
            strokeWidth = arrowStroke,
            headRadius = 6f * density
        )

        // The ray runs from 10dp past the head to 7dp before the blocker's line. Its dashes are
        // 6dp on and 5dp off, and its stroke is 0.75 of the arrow stroke, so it reads as lighter
        // than a shaft.
        val blockedRayStartX = headX + 10f * density
        val blockedRayEndX = blockerX - 7f * density

        drawLine(
            color = CampfireAmber,
            start = Offset(blockedRayStartX, centerY),
            end = Offset(blockedRayEndX, centerY),
            strokeWidth = arrowStroke * 0.75f,
            cap = StrokeCap.Round,
            pathEffect =
            PathEffect.dashPathEffect(
                intervals =
                    floatArrayOf(
                        6f * density,
                        5f * density
                    ),
                phase = 0f
            )
        )

        // The cross is centred 1dp beyond the ray's end and made of two diagonal strokes, each
        // reaching 4.5dp from the centre along both axes.
        val hitX = blockedRayEndX + 1f * density
        val hitSize = 4.5f * density

        drawLine(
            color = CrimsonAlert,
            start = Offset(hitX - hitSize, centerY - hitSize),
            end = Offset(hitX + hitSize, centerY + hitSize),
            strokeWidth = density * 2.2f,
            cap = StrokeCap.Round
        )

        drawLine(
            color = CrimsonAlert,
            start = Offset(hitX - hitSize, centerY + hitSize),
            end = Offset(hitX + hitSize, centerY - hitSize),
            strokeWidth = density * 2.2f,
            cap = StrokeCap.Round
        )
    }
}

/**
 * Puts one faint dot at the centre of each cell in a columns-by-rows grid covering areaWidth by
 * areaHeight from the top-left. For example, 4 columns over 200px give a cellWidth of 50 and x
 * positions 25, 75, 125 and 175. A zero count draws nothing in that direction.
 */
private fun DrawScope.drawMiniGridDots(
    columns: Int,
    rows: Int,
    areaWidth: Float,
    areaHeight: Float,
    density: Float
) {
    val dotColor = EspressoInk.copy(alpha = 0.26f)

    val cellWidth = areaWidth / columns
    val cellHeight = areaHeight / rows

    repeat(rows) { row ->
        repeat(columns) { column ->
            drawCircle(
                color = dotColor,
                radius = 1.6f * density,
                center =
                Offset(
                    x = cellWidth * (column + 0.5f),
                    y = cellHeight * (row + 0.5f)
                )
            )
        }
    }
}

/**
 * Draws a straight shaft with a round cap from tail to head, then a filled triangle aligned with
 * the shaft. The shaft ends exactly at head, so the triangle covers the round cap there. The
 * direction comes from tail to head, so the same helper draws arrows facing right and facing up.
 */
private fun DrawScope.drawMiniArrow(
    tail: Offset,
    head: Offset,
    color: Color,
    strokeWidth: Float,
    headRadius: Float
) {
    drawLine(
        color = color,
        start = tail,
        end = head,
        strokeWidth = strokeWidth,
        cap = StrokeCap.Round
    )

    val dx = head.x - tail.x
    val dy = head.y - tail.y

    // Clamping the length to at least 1px avoids division by zero when tail and head coincide. In
    // that case the unit vector is (0,0) and every head point collapses onto head, so only the
    // shaft's round dot remains.
    val length = hypot(dx, dy).coerceAtLeast(1f)

    val unitX = dx / length
    val unitY = dy / length

    // Rotates the unit vector by 90 degrees to get the direction in which the wings spread,
    // sideways to the shaft.
    val perpendicularX = -unitY
    val perpendicularY = unitX

    // The tip lies 0.9 of headRadius past head, the base 0.45 behind it, and the wings 0.72 to
    // each side of the base. For example, a tail at (0,0), head at (100,0) and radius 10 give a
    // tip at (109,0) and wings at (95.5, ±7.2).
    val tip =
        Offset(
            x = head.x + unitX * headRadius * 0.90f,
            y = head.y + unitY * headRadius * 0.90f
        )

    val baseCenter =
        Offset(
            x = head.x - unitX * headRadius * 0.45f,
            y = head.y - unitY * headRadius * 0.45f
        )

    val leftWing =
        Offset(
            x = baseCenter.x + perpendicularX * headRadius * 0.72f,
            y = baseCenter.y + perpendicularY * headRadius * 0.72f
        )

    val rightWing =
        Offset(
            x = baseCenter.x - perpendicularX * headRadius * 0.72f,
            y = baseCenter.y - perpendicularY * headRadius * 0.72f
        )

    val arrowHead =
        Path().apply {
            moveTo(tip.x, tip.y)
            lineTo(leftWing.x, leftWing.y)
            lineTo(rightWing.x, rightWing.y)
            close()
        }

    drawPath(
        path = arrowHead,
        color = color
    )
}

/**
 * Static lives preview: three amber hearts in a row and a "3 / 3" caption. The hearts and the
 * caption are two items of a FlowRow, so on a narrow card the caption drops to a second line
 * instead of squeezing the hearts.
 */
@Composable
internal fun IntroLivesIndicator(
    modifier: Modifier = Modifier
) {
    // disabledHeartColor is read once here and passed to every heart. The first argument to
    // SolidHeartIcon is the fixed value 0f for all three.
    val emptyHeartColor = disabledHeartColor()

    Surface(
        modifier = modifier,
        shape = RoundedCornerShape(12.dp),
        color = SunriseBirch.copy(alpha = 0.65f),
        border = BorderStroke(1.dp, CardBorderGreen)
    ) {
        FlowRow(
            modifier =
            Modifier.padding(
                horizontal = 12.dp,
                vertical = 8.dp
            ),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp)
        ) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(6.dp)
            ) {
                // Each heart gets a numbered test tag and description, from 1 to 3, taken from the
                // zero-based repeat index.
                repeat(3) { index ->
                    SolidHeartIcon(
                        0f,
                        Modifier
                            .size(28.dp)
                            .testTag("intro_life_heart_${index + 1}"),
                        CampfireAmber,
                        emptyHeartColor,
                        "Full Life ${index + 1}"
                    )
                }
            }

            // align(CenterVertically) centres the caption against the taller heart row when both
            // share a FlowRow line.
            Text(
                text = "3 / 3 Full Lives",
                modifier = Modifier.align(Alignment.CenterVertically),
                color = EspressoInkMuted,
                fontSize = 12.5.sp,
                fontWeight = FontWeight.Bold
            )
        }
    }
}

/**
 * Two badges of identical build, an emoji glyph with a bold title over a muted subtitle, placed in
 * a FlowRow so that the second badge wraps below the first when the width is too small for both.
 */
@Composable
internal fun IntroRelaxingBadges(
    modifier: Modifier = Modifier
) {
    FlowRow(
        modifier = modifier,
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        Surface(
            shape = RoundedCornerShape(13.dp),
            color = CardNumberBgGreen.copy(alpha = 0.52f),
            border = BorderStroke(1.dp, CardBorderGreen)
        ) {
            Row(
                modifier =
                Modifier.padding(
                    horizontal = 10.dp,
                    vertical = 8.dp
                ),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(7.dp)
            ) {
                // The glyph box is 24dp tall and the glyph text is fixed at 24dp wide. Both
                // badges' text columns therefore start at the same offset, whatever width each
                // glyph renders at.
                Box(
                    modifier =
                    Modifier
                        .wrapContentWidth()
                        .height(24.dp),
                    contentAlignment = Alignment.Center
                ) {
                    Text(
                        text = "🌙",
                        fontSize = 15.sp,
                        textAlign = TextAlign.Center,
                        modifier = Modifier.width(24.dp)
                    )
                }

                Column(
                    verticalArrangement = Arrangement.spacedBy(1.dp),
                    horizontalAlignment = Alignment.Start
                ) {
                    // The title is limited to one line and the subtitle to two, which bounds the
                    // badge height when the FlowRow line is narrow.
                    Text(
                        text = "Unlimited Hints",
                        color = CardAccentGreen,
                        fontSize = 12.5.sp,
                        fontWeight = FontWeight.Bold,
                        maxLines = 1
                    )

                    Text(
                        text = "No limits or timers",
                        color = EspressoInkMuted,
                        fontSize = 10.5.sp,
                        fontWeight = FontWeight.Medium,
                        lineHeight = 13.sp,
                        maxLines = 2
                    )
                }
            }
        }

        Surface(
            shape = RoundedCornerShape(13.dp),
            color = CardNumberBgGreen.copy(alpha = 0.52f),
            border = BorderStroke(1.dp, CardBorderGreen)
        ) {
            Row(
                modifier =
                Modifier.padding(
                    horizontal = 10.dp,
                    vertical = 8.dp
                ),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(7.dp)
            ) {
                // Same fixed 24dp glyph slot as the first badge, so the two badges line up when
                // they share a row.
                Box(
                    modifier =
                    Modifier
                        .wrapContentWidth()
                        .height(24.dp),
                    contentAlignment = Alignment.Center
                ) {
                    Text(
                        text = "⏭️",
                        fontSize = 15.sp,
                        textAlign = TextAlign.Center,
                        modifier = Modifier.width(24.dp)
                    )
                }

                Column(
                    verticalArrangement = Arrangement.spacedBy(1.dp),
                    horizontalAlignment = Alignment.Start
                ) {
                    Text(
                        text = "Skip Anytime",
                        color = CardAccentGreen,
                        fontSize = 12.5.sp,
                        fontWeight = FontWeight.Bold,
                        maxLines = 1
                    )

                    // The subtitle matches the first badge's style and two-line limit, so badges
                    // sharing a FlowRow line keep equal proportions.
                    Text(
                        text = "Choose another maze",
                        color = EspressoInkMuted,
                        fontSize = 10.5.sp,
                        fontWeight = FontWeight.Medium,
                        lineHeight = 13.sp,
                        maxLines = 2
                    )
                }
            }
        }
    }
}
