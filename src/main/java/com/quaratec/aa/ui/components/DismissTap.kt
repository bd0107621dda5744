package com.quaratec.aa.ui.components

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputScope

/** A tap anywhere invokes [onDismiss]. */
internal suspend fun PointerInputScope.detectDismissTap(onDismiss: () -> Unit) =
    detectTapGestures(onTap = { onDismiss() })
