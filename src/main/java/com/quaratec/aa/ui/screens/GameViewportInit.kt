package com.quaratec.aa.ui.screens

import androidx.compose.runtime.State

import com.quaratec.aa.ui.GameUiState
import com.quaratec.aa.ui.GameViewModel

internal fun initGameViewport(
    widthPx: Float,
    heightPx: Float,
    viewModel: GameViewModel,
    density: Float,
    state: State<GameUiState>,
) {
    // Skipped until a level exists and layout has a nonzero size.
    if (state.value.level != null && widthPx > 0 && heightPx > 0) {
        viewModel.initViewportDimensions(widthPx, heightPx, density)
    }
}
