package com.quaratec.aa.ui.soundtrack

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputScope

/**
 * Calls [onDismiss] on every tap; the other tap gestures keep their defaults.
 */
internal suspend fun PointerInputScope.detectDismissTaps(onDismiss: () -> Unit) {
    // With no onDoubleTap, each tap fires at once; two quick taps dismiss twice.
    detectTapGestures(onTap = { onDismiss() })
}
