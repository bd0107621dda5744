/*
 * Shows a Compose dialog whose content sits near the top of the screen instead of centered. The
 * dialog drops the platform default width and system-window fitting, sets its window gravity to
 * top-center, and fills the window with a box padded for the status and navigation bars. When
 * outside-click dismissal is on, a full-size tap layer behind the content calls onDismissRequest,
 * while the content box consumes its own taps.
 */
package com.quaratec.aa.ui.components

import android.view.Gravity
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.compose.ui.window.DialogWindowProvider
import com.quaratec.aa.ui.theme.CardBorderGreen

val ModalTopMargin = 32.dp
val ModalHorizontalMargin = 20.dp
val ModalBottomMargin = 16.dp
/**
 * The padding is applied before this cap, so the content width is min(screen −
 * 2·horizontalPadding, 420dp): a 360dp screen with 20dp margins gives 320dp, and an 800dp screen
 * stops at 420dp, centered.
 */
val ModalMaxWidth = 420.dp
val ModalCardShape = RoundedCornerShape(24.dp)
val ModalCardBorder = BorderStroke(1.5.dp, CardBorderGreen)
val ModalCardElevation = 10.dp

@Composable
fun TopAnchoredModalDialog(
    onDismissRequest: () -> Unit,
    dismissOnBackPress: Boolean = true,
    dismissOnClickOutside: Boolean = true,
    horizontalPadding: Dp = ModalHorizontalMargin,
    topMargin: Dp = ModalTopMargin,
    content: @Composable () -> Unit,
) {
    Dialog(
        onDismissRequest = onDismissRequest,
        properties = DialogProperties(
            dismissOnBackPress = dismissOnBackPress,
            dismissOnClickOutside = dismissOnClickOutside,
            usePlatformDefaultWidth = false,
            decorFitsSystemWindows = false,
        ),
    ) {
        // The safe cast yields null when the view's parent is not a DialogWindowProvider, and the
        // gravity step is then skipped.
        val dialogWindow = (LocalView.current.parent as? DialogWindowProvider)?.window
        // SideEffect reapplies the gravity after every successful composition.
        SideEffect { dialogWindow?.setGravity(Gravity.TOP or Gravity.CENTER_HORIZONTAL) }

        Box(
            modifier = Modifier
                .fillMaxSize()
                .statusBarsPadding()
                .navigationBarsPadding()
                .testTag("top_anchored_modal_container"),
            contentAlignment = Alignment.TopCenter,
        ) {
            // Without this layer, taps outside the content reach nothing inside this box.
            if (dismissOnClickOutside) {
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .pointerInput(onDismissRequest) {
                            // Keying pointerInput on the callback restarts detection when a new
                            // lambda arrives, so the latest one is invoked.
                            detectTapGestures { onDismissRequest() }
                        }
                        .testTag("modal_outside_scrim"),
                )
            }
            // Declared after the scrim, this box is drawn above it and receives pointer events
            // first.
            Box(
                modifier = Modifier
                    .padding(
                        start = horizontalPadding,
                        top = topMargin,
                        end = horizontalPadding,
                        bottom = ModalBottomMargin,
                    )
                    .widthIn(max = ModalMaxWidth)
                    .fillMaxWidth()
                    // Swallows taps on the content area so they don't reach the scrim
                    .pointerInput(Unit) { detectTapGestures { } },
                contentAlignment = Alignment.TopCenter,
            ) {
                content()
            }
        }
    }
}
