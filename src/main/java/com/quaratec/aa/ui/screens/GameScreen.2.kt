package com.quaratec.aa.ui.screens

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.geometry.Offset
import com.quaratec.aa.ui.GameViewModel
import com.quaratec.aa.ui.components.DrainTipCard
import com.quaratec.aa.ui.components.FogTipCard
import com.quaratec.aa.ui.components.FrostTipCard
import com.quaratec.aa.ui.components.KeyLockTipCard
import com.quaratec.aa.ui.components.MirrorTipCard
import com.quaratec.aa.ui.components.PortalTipCard
import com.quaratec.aa.ui.components.PrismTipCard
import com.quaratec.aa.ui.components.ScavengerTipCard
import com.quaratec.aa.ui.components.SequenceTipCard
import com.quaratec.aa.ui.components.TwinTipCard
import com.quaratec.aa.ui.components.TwoWayTipCard

// Gesture handlers of the game screen and the tip-card content blocks.

internal fun onGameTransform(viewModel: GameViewModel, density: Float, zoomChange: Float, panChange: Offset) {
    // Density is forwarded unchanged and nothing is scaled here, so zoomChange and panChange reach
    // the view model exactly as the gesture reported them.
    viewModel.onTransform(zoomChange, panChange, density)
}

internal fun onGameTouchDown(viewModel: GameViewModel, density: Float, point: Offset) {
    viewModel.onTouchDown(point, density)
}

internal fun onGameTouchRelease(viewModel: GameViewModel, density: Float, point: Offset) {
    viewModel.onTouchRelease(point, density)
}

internal fun onGameGestureCancel(viewModel: GameViewModel) {
    // A cancelled gesture has no release point, so the pending preview is dropped instead of going
    // through onTouchRelease.
    viewModel.cancelPreview()
}

/**
 * The AnimatedVisibilityScope receiver means this and every tip block below can only be called
 * from AnimatedVisibility content.
 */
@Composable
private fun AnimatedVisibilityScope.DrainTipContent(viewModel: GameViewModel) {
    // Keyed on viewModel, so the card gets the same lambda on each recomposition and can skip. A
    // different view model yields a fresh lambda bound to it. Every tip block below repeats this
    // pattern.
    val onDismiss = remember(viewModel) {
        { viewModel.dismissDrainTip() }
    }
    DrainTipCard(onDismiss)
}

@Composable
private fun AnimatedVisibilityScope.TwoWayTipContent(viewModel: GameViewModel) {
    val onDismiss = remember(viewModel) {
        { viewModel.dismissTwoWayTip() }
    }
    TwoWayTipCard(onDismiss)
}

@Composable
private fun AnimatedVisibilityScope.SequenceTipContent(viewModel: GameViewModel) {
    val onDismiss = remember(viewModel) {
        { viewModel.dismissSequenceTip() }
    }
    SequenceTipCard(onDismiss)
}

@Composable
private fun AnimatedVisibilityScope.KeyLockTipContent(viewModel: GameViewModel) {
    val onDismiss = remember(viewModel) {
        { viewModel.dismissKeyLockTip() }
    }
    KeyLockTipCard(onDismiss)
}

@Composable
private fun AnimatedVisibilityScope.ScavengerTipContent(viewModel: GameViewModel) {
    val onDismiss = remember(viewModel) {
        { viewModel.dismissScavengerTip() }
    }
    ScavengerTipCard(onDismiss)
}

@Composable
private fun AnimatedVisibilityScope.TwinTipContent(viewModel: GameViewModel) {
    val onDismiss = remember(viewModel) {
        { viewModel.dismissTwinTip() }
    }
    TwinTipCard(onDismiss)
}

@Composable
private fun AnimatedVisibilityScope.MirrorTipContent(viewModel: GameViewModel) {
    val onDismiss = remember(viewModel) {
        { viewModel.dismissMirrorTip() }
    }
    MirrorTipCard(onDismiss)
}

@Composable
private fun AnimatedVisibilityScope.PortalTipContent(viewModel: GameViewModel) {
    val onDismiss = remember(viewModel) {
        { viewModel.dismissPortalTip() }
    }
    PortalTipCard(onDismiss)
}

@Composable
private fun AnimatedVisibilityScope.PrismTipContent(viewModel: GameViewModel) {
    val onDismiss = remember(viewModel) {
        { viewModel.dismissPrismTip() }
    }
    PrismTipCard(onDismiss)
}

@Composable
private fun AnimatedVisibilityScope.FrostTipContent(viewModel: GameViewModel) {
    val onDismiss = remember(viewModel) {
        { viewModel.dismissFrostTip() }
    }
    FrostTipCard(onDismiss)
}

@Composable
private fun AnimatedVisibilityScope.FogTipContent(viewModel: GameViewModel) {
    val onDismiss = remember(viewModel) {
        { viewModel.dismissFogTip() }
    }
    FogTipCard(onDismiss)
}
