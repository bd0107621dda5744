/*
 * Shows the celebration card that appears when a level is cleared. WinDialog wraps WinDialogCard
 * in TopAnchoredModalDialog and passes every parameter through unchanged. The card works out the
 * level's category from levelId alone and uses it to choose the hero scene, title, message and
 * buttons. It keeps no state of its own beyond the pressed state of two buttons. Every choice the
 * player makes is passed back through a callback.
 */
package com.quaratec.aa.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.quaratec.aa.model.FeatureFlags
import com.quaratec.aa.model.getBossForLevel
import com.quaratec.aa.ui.theme.CampfireAmber
import com.quaratec.aa.ui.theme.EspressoInk
import com.quaratec.aa.ui.theme.ForestGreen
import com.quaratec.aa.ui.theme.ForestMoss
import com.quaratec.aa.ui.theme.SunriseBirch

/**
 * Hosts the card in a modal whose dismiss callback does nothing. onReplay is used only as the
 * default for onSelectLevel, so a caller that supplies onReplay alone gets Level Select wired to
 * it.
 */
@Composable
fun WinDialog(
    levelId: Int,
    onNextLevel: () -> Unit,
    onReplay: () -> Unit = {},
    onSelectLevel: () -> Unit = onReplay,
    fullGameUnlocked: Boolean = false,
    onOpenFreeUnlockModal: () -> Unit = {},
    onOpenFieldGuide: (() -> Unit)? = null,
    celebrationStyleOverride: OutdoorCelebrationStyle? = null
) {
    // The two false values are passed by position, not by name. Reordering
    // TopAnchoredModalDialog's parameters would silently change what they control.
    TopAnchoredModalDialog(
        onDismissRequest = {},
        false,
        false
    ) {
        WinDialogCard(
            levelId = levelId,
            onNextLevel = onNextLevel,
            onReplay = onReplay,
            onSelectLevel = onSelectLevel,
            fullGameUnlocked = fullGameUnlocked,
            onOpenFreeUnlockModal = onOpenFreeUnlockModal,
            onOpenFieldGuide = onOpenFieldGuide,
            celebrationStyleOverride = celebrationStyleOverride
        )
    }
}

/**
 * Renders the dialog body with no dialog window around it. The modifier goes on the outer Card, so
 * callers can size or place the card directly.
 */
@Composable
fun WinDialogCard(
    levelId: Int,
    onNextLevel: () -> Unit,
    onReplay: () -> Unit = {},
    onSelectLevel: () -> Unit = onReplay,
    fullGameUnlocked: Boolean = false,
    onOpenFreeUnlockModal: () -> Unit = {},
    onOpenFieldGuide: (() -> Unit)? = null,
    celebrationStyleOverride: OutdoorCelebrationStyle? = null,
    modifier: Modifier = Modifier
) {
    // The three flags overlap. For example, 1500 is both end-of-journey and a boss level (1500 %
    // 10 == 0). Level 1510 is endless but not a boss level, because the boss range stops at 1500.
    // Level 40 is a boss level, and level 5 is neither.
    val isEndOfJourney = levelId == 1500
    val isEndlessMode = levelId > 1500
    val isBossLevel = levelId in 10..1500 && levelId % 10 == 0
    // For boss levels this can still be null if getBossForLevel finds no boss. The title and hero
    // stage then fall back to boss-agnostic text.
    val boss = if (isBossLevel) getBossForLevel(levelId) else null
    // All three conditions must hold. When they do, the unlock button replaces Next Level, so on
    // that screen the player cannot advance directly from this dialog.
    val showUnlockFullGameCta =
        levelId == 40 && FeatureFlags.freeUnlockAtLevel40Enabled && !fullGameUnlocked
    // An explicit override always wins over the style derived from the level.
    val celebrationStyle = celebrationStyleOverride ?: celebrationStyleForLevel(levelId)

    // Use compact layout when font scale ≥ 1.35×
    val compact = LocalDensity.current.fontScale >= 1.35f

    // fillMaxWidth fills the available width only up to ModalMaxWidth. Wide screens therefore get
    // a capped card, and narrow screens get a full-width card.
    Card(
        modifier = modifier
            .widthIn(max = ModalMaxWidth)
            .fillMaxWidth()
            .testTag("win_dialog"),
        shape = ModalCardShape,
        colors = CardDefaults.cardColors(
            containerColor = SunriseBirch
        ),
        elevation = CardDefaults.cardElevation(defaultElevation = ModalCardElevation),
        border = ModalCardBorder
    ) {
        // Vertical scrolling keeps every button reachable when large font scales or short screens
        // make the content taller than the window.
        Column(
            modifier = Modifier.verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // The hero scene sits above the padded text block, so it is not inset by the
            // horizontal padding.
            WinSceneHeroStage(
                levelId = levelId,
                style = celebrationStyle,
                boss = boss,
                isBossLevel = isBossLevel,
                isCompact = compact
            )

            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 20.dp, vertical = if (compact) 10.dp else 16.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(if (compact) 8.dp else 12.dp)
            ) {
                // ── Title ──
                val titleText = when {
                    // Branch order matters. Level 1500 also satisfies isBossLevel, so
                    // end-of-journey must be checked first. Endless numbering restarts from one:
                    // level 1501 gives "Endless Maze #1 Clear!".
                    isEndOfJourney -> "Journey Complete!"
                    isEndlessMode -> "Endless Maze #${levelId - 1500} Clear!"
                    // boss is non-null only for boss levels between 10 and 1500, so this branch
                    // never applies to endless mazes.
                    boss != null -> "${boss.name} Defeated!"
                    // Reached only for a boss level whose boss lookup returned null.
                    isBossLevel -> "Boss Level $levelId Clear!"
                    else -> "Level $levelId Clear!"
                }
                Text(
                    text = titleText,
                    fontSize = if (compact) 21.sp else 23.sp,
                    fontWeight = FontWeight.ExtraBold,
                    color = ForestGreen,
                    textAlign = TextAlign.Center,
                    lineHeight = if (compact) 25.sp else 28.sp,
                    modifier = Modifier.testTag("win_dialog_title")
                )

                // ── Message text ──
                val messageText = when {
                    // As with the title, end-of-journey must come before isBossLevel, or level
                    // 1500 would show the generic labyrinth message.
                    isEndOfJourney ->
                        "Congratulations on completing all 6 geographic seasons of your hiking journey! " +
                            "Continue forever with endless randomly generated mazes starting at Level 1501."
                    isEndlessMode ->
                        "Randomly generated trail maze cleared — keep exploring forever!"
                    isBossLevel ->
                        "Grand woodland labyrinth conquered!"

                    else ->
                        "Every arrow found a clear path out of the woods."
                }
                // The test tag is attached only on the final level. On other levels, tests can
                // find the message by its text but not by this tag.
                Text(
                    text = messageText,
                    fontSize = 14.5.sp,
                    fontWeight = FontWeight.Medium,
                    color = EspressoInk,
                    textAlign = TextAlign.Center,
                    lineHeight = 20.sp,
                    modifier = if (isEndOfJourney) {
                        // Tag used to assert that the end-of-game message appears.
                        Modifier.testTag("win_end_of_game_message")
                    } else {
                        Modifier
                    }
                )

                // Compact layout drops this gap so more content fits without scrolling.
                if (!compact) Spacer(Modifier.height(2.dp))

                // ── Primary action: Unlock (level 40) or Next Level ──
                if (showUnlockFullGameCta) {
                    // Unlike Next Level and Level Select, this button keeps a fixed amber color
                    // and does not darken while pressed.
                    Button(
                        onClick = onOpenFreeUnlockModal,
                        modifier = Modifier
                            .fillMaxWidth()
                            .heightIn(min = 48.dp)
                            .testTag("win_unlock_full_game_button"),
                        shape = RoundedCornerShape(14.dp),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = CampfireAmber,
                            contentColor = SunriseBirch
                        ),
                        contentPadding = PaddingValues(horizontal = 16.dp, vertical = 12.dp)
                    ) {
                        Text(
                            "UNLOCK FULL GAME",
                            fontSize = 16.sp,
                            fontWeight = FontWeight.Bold,
                            textAlign = TextAlign.Center
                        )
                    }
                } else {
                    // The remembered source keeps the pressed state across recompositions. While
                    // pressed, the button darkens from ForestMoss to ForestGreen.
                    val nextInteraction = remember { MutableInteractionSource() }
                    // Delegating with `by` makes this composable re-read isPressed on every press
                    // change, so the container color updates immediately.
                    val isPressed by nextInteraction.collectIsPressedAsState()
                    Button(
                        onClick = onNextLevel,
                        modifier = Modifier
                            .fillMaxWidth()
                            .heightIn(min = 48.dp)
                            .testTag("win_next_level_button"),
                        shape = RoundedCornerShape(14.dp),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = if (isPressed) ForestGreen else ForestMoss,
                            contentColor = SunriseBirch
                        ),
                        interactionSource = nextInteraction,
                        contentPadding = PaddingValues(horizontal = 16.dp, vertical = 12.dp)
                    ) {
                        Text(
                            text = when {
                                // Level 1500 offers the move into endless play. Endless levels
                                // keep offering another maze, and every other level offers the
                                // next level.
                                isEndOfJourney -> "PLAY ENDLESS MAZES"
                                isEndlessMode -> "NEXT ENDLESS MAZE"
                                else -> "NEXT LEVEL"
                            },
                            fontSize = 16.sp,
                            fontWeight = FontWeight.Bold,
                            textAlign = TextAlign.Center
                        )
                    }
                }

                // ── Secondary: Boss Field Guide (boss levels only) ──
                if (isBossLevel && onOpenFieldGuide != null) {
                    // Because level 1500 counts as a boss level, the guide button can also appear
                    // on the end-of-journey screen. It stays hidden whenever the caller passes no
                    // callback.
                    OutlinedButton(
                        onClick = onOpenFieldGuide,
                        modifier = Modifier
                            .fillMaxWidth()
                            .heightIn(min = 48.dp)
                            .testTag("win_field_guide_button"),
                        shape = RoundedCornerShape(14.dp),
                        colors = ButtonDefaults.outlinedButtonColors(
                            contentColor = ForestGreen
                        ),
                        border = BorderStroke(1.5.dp, ForestGreen),
                        contentPadding = PaddingValues(horizontal = 16.dp, vertical = 12.dp)
                    ) {
                        Text(
                            "View in Boss Field Guide",
                            fontSize = 14.sp,
                            fontWeight = FontWeight.SemiBold,
                            textAlign = TextAlign.Center
                        )
                    }
                }

                // ── Tertiary: Level Select ──
                val lsInteraction = remember { MutableInteractionSource() }
                // This source is separate from the Next Level source, so each button darkens only
                // when it is the one being pressed.
                val lsPressed by lsInteraction.collectIsPressedAsState()
                // Level Select appears on every win screen, whichever primary button is shown. It
                // uses the same moss-to-green pressed colors as Next Level, plus a 2dp elevation.
                Button(
                    onClick = onSelectLevel,
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = 48.dp)
                        .testTag("win_level_select_button"),
                    shape = RoundedCornerShape(14.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = if (lsPressed) ForestGreen else ForestMoss,
                        contentColor = SunriseBirch
                    ),
                    elevation = ButtonDefaults.buttonElevation(defaultElevation = 2.dp),
                    interactionSource = lsInteraction,
                    contentPadding = PaddingValues(horizontal = 16.dp, vertical = 12.dp)
                ) {
                    // The label stays the same for every kind of level.
                    Text(
                        "Level Select",
                        fontSize = 16.sp,
                        fontWeight = FontWeight.Bold,
                        textAlign = TextAlign.Center
                    )
                }
            }
        }
    }
}
