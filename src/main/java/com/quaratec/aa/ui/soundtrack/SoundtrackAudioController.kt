/*
 * Turns enable, track and foreground signals into starts, fades and stops on a
 * SoundtrackAudioBackend. The desired fields hold what the caller asked for, isEngaged whether
 * playback should run, and playingTrackId with currentVolume what the backend is doing. At most
 * one fade runs in fadeJob on the given scope; each start, fade or release cancels the previous
 * one. Backgrounding pauses engaged playback or stops a fade-out, and foregrounding resumes or
 * restarts.
 */
package com.quaratec.aa.ui.soundtrack

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class SoundtrackAudioController(
    private val backend: SoundtrackAudioBackend,
    private val scope: CoroutineScope = CoroutineScope(Dispatchers.Main.immediate)
) {
    var desiredEnabled: Boolean = false
        private set
    var desiredTrack: SoundtrackTrack? = null
        private set
    /**
     * Set only through onNeedleDown and cleared by fadeOutAndStop or release; choosing a track
     * while disengaged only records the choice.
     */
    var isEngaged: Boolean = false
        private set
    var playingTrackId: String? = null
        private set
    var currentVolume: Float = 0f
        private set
    var isForeground: Boolean = true
        private set

    private var fadeJob: Job? = null

    fun syncState(
        enabled: Boolean,
        track: SoundtrackTrack?,
        startIfNeeded: Boolean = true
    ) {
        desiredEnabled = enabled
        val previousTrack = desiredTrack
        // Compared by id, so null to null counts as unchanged and an equal id never restarts.
        val trackChanged = previousTrack?.id != track?.id
        desiredTrack = track

        when {
            enabled && track != null -> {
                if (!isEngaged) {
                    if (startIfNeeded) {
                        onNeedleDown(track)
                    }
                } else if (trackChanged || playingTrackId != track.id) {
                    // Also restarts when the last start failed or was skipped in the background,
                    // since playingTrackId then differs.
                    startTrackPlayback(track, fadeInMs = 260L)
                }
            }
            else -> {
                // Disabled or no track: fade out only if something is engaged or still recorded as
                // playing.
                if (isEngaged || playingTrackId != null) {
                    fadeOutAndStop()
                }
            }
        }
    }

    fun onNeedleDown(track: SoundtrackTrack? = desiredTrack) {
        val target = track ?: desiredTrack ?: return
        desiredEnabled = true
        desiredTrack = target
        isEngaged = true

        // Skips a restart when the same track is already near full volume with no fade running.
        if (playingTrackId == target.id && currentVolume > 0.9f && fadeJob == null) {
            return
        }

        startTrackPlayback(target, fadeInMs = 360L)
    }

    fun onNeedleUp() {
        desiredEnabled = false
        fadeOutAndStop()
    }

    fun onTrackSelected(track: SoundtrackTrack, currentlyEnabled: Boolean = desiredEnabled) {
        desiredTrack = track
        desiredEnabled = currentlyEnabled
        if (currentlyEnabled && isEngaged) {
            startTrackPlayback(track, fadeInMs = 280L)
        }
    }

    fun setForeground(foreground: Boolean) {
        if (isForeground == foreground) {
            return
        }
        isForeground = foreground

        if (!foreground) {
            fadeJob?.cancel()
            fadeJob = null
            if (playingTrackId != null) {
                // Engaged playback is paused, not stopped, so returning to foreground can resume
                // at the same position.
                if (desiredEnabled && isEngaged) {
                    backend.pause()
                } else {
                    // A fade-out was under way, so the track is finished here instead of paused.
                    playingTrackId = null
                    currentVolume = 0f
                    backend.stopAndRelease()
                }
            }
            return
        }

        if (desiredEnabled && isEngaged) {
            val target = desiredTrack ?: return
            if (playingTrackId == target.id) {
                // If the backend lost the player while paused, resume returns false and the track
                // is started again from scratch.
                val resumed = backend.resume()
                if (resumed) {
                    animateVolumeTo(1f, durationMs = 260L)
                } else {
                    startTrackPlayback(target, fadeInMs = 260L)
                }
            } else {
                startTrackPlayback(target, fadeInMs = 260L)
            }
        }
    }

    fun release() {
        fadeJob?.cancel()
        fadeJob = null
        isEngaged = false
        playingTrackId = null
        currentVolume = 0f
        backend.stopAndRelease()
    }

    private fun startTrackPlayback(track: SoundtrackTrack, fadeInMs: Long) {
        fadeJob?.cancel()
        fadeJob = null

        // In the background nothing starts; clearing playingTrackId makes setForeground(true)
        // start this track later while still engaged.
        if (!isForeground) {
            playingTrackId = null
            currentVolume = 0f
            return
        }

        // Fades begin at 0.05 and rise to 1; a zero duration starts at full volume with no
        // animation.
        val initialVolume = if (fadeInMs <= 0L) 1f else 0.05f
        val started = backend.startLooping(track.rawResId, initialVolume)
        playingTrackId = if (started) track.id else null
        currentVolume = if (started) initialVolume else 0f

        if (!started) {
            return
        }

        if (fadeInMs > 0L) {
            animateVolumeTo(1f, durationMs = fadeInMs)
        }
    }

    private fun fadeOutAndStop(fadeOutMs: Long = 240L) {
        fadeJob?.cancel()
        fadeJob = null
        isEngaged = false

        if (playingTrackId == null) {
            currentVolume = 0f
            backend.stopAndRelease()
            return
        }

        val startVolume = currentVolume.coerceAtLeast(0.05f)
        // Without the foreground the coroutine fade is skipped and the track stops at once.
        if (fadeOutMs <= 0L || !isForeground) {
            playingTrackId = null
            currentVolume = 0f
            backend.stopAndRelease()
            return
        }

        fadeJob = scope.launch {
            val steps = 8
            // With the default 240 ms, each of 8 steps waits 30 ms and drops volume by an eighth
            // of the start, e.g. 1.0, 0.875, down to 0.
            val stepDelay = (fadeOutMs / steps).coerceAtLeast(16L)
            for (i in 1..steps) {
                val progress = i.toFloat() / steps.toFloat()
                val nextVolume = (startVolume * (1f - progress)).coerceIn(0f, 1f)
                currentVolume = nextVolume
                backend.setVolume(nextVolume)
                delay(stepDelay)
            }
            playingTrackId = null
            currentVolume = 0f
            backend.stopAndRelease()
            fadeJob = null
        }
    }

    private fun animateVolumeTo(target: Float, durationMs: Long) {
        fadeJob?.cancel()
        val start = currentVolume
        fadeJob = scope.launch {
            val steps = 10
            // A 260 ms fade from 0.05 waits 26 ms per step and adds 0.095 each time; short
            // durations still wait at least 16 ms per step.
            val stepDelay = (durationMs / steps).coerceAtLeast(16L)
            for (i in 1..steps) {
                val progress = i.toFloat() / steps.toFloat()
                val nextVolume = (start + (target - start) * progress).coerceIn(0f, 1f)
                currentVolume = nextVolume
                backend.setVolume(nextVolume)
                delay(stepDelay)
            }
            currentVolume = target
            backend.setVolume(target)
            fadeJob = null
        }
    }
}
