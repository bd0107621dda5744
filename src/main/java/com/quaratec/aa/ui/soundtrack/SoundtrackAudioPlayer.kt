/*
 * Builds a SoundtrackAudioController on an Android media-player backend and keeps it across
 * recompositions while the context stays the same. It is released when it leaves composition. A
 * lifecycle observer switches its foreground state on start and stop, and is registered again
 * whenever the owner or controller changes.
 */
package com.quaratec.aa.ui.soundtrack

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner

@Composable
fun rememberSoundtrackAudioController(): SoundtrackAudioController {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val lifecycleOwner = LocalLifecycleOwner.current
    // A new context builds a new controller, and the old one is released by the effect keyed on
    // it.
    val controller = remember(context) {
        SoundtrackAudioController(
            backend = AndroidMediaPlayerBackend(context = context.applicationContext ?: context),
            scope = scope,
        )
    }

    // Declared before the observer effect so it is disposed after it; the controller is released
    // only when it leaves composition, not when the lifecycle owner changes.
    DisposableEffect(controller) {
        onDispose {
            controller.release()
        }
    }

    DisposableEffect(lifecycleOwner, controller) {
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_START -> controller.setForeground(true)
                Lifecycle.Event.ON_STOP -> controller.setForeground(false)
                else -> Unit
            }
        }

        // addObserver replays events up to the current state, so an already started owner calls
        // setForeground(true) at once.
        lifecycleOwner.lifecycle.addObserver(observer)

        // Removing the observer keeps a replaced owner from driving this controller.
        onDispose {
            lifecycleOwner.lifecycle.removeObserver(observer)
        }
    }

    return controller
}
