package com.quaratec.aa.ui.soundtrack

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputScope

/**
 * Consumes taps without acting on them, so they don't reach a dismiss target
 * underneath (see [detectDismissTaps]).
 */
internal suspend fun PointerInputScope.detectNoOpTaps() {
    // Passing onTap makes the detector consume each tap, which keeps it from the dismiss handler.
    detectTapGestures(onTap = { /* no-op */ })
}
