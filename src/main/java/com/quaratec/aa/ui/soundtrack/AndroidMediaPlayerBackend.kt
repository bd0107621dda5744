/*
 * Plays one looping raw resource through a single MediaPlayer with game-music attributes,
 * releasing any previous player before each start. Platform calls sit inside runCatching, so
 * failures show up only as a false return or are dropped.
 */
package com.quaratec.aa.ui.soundtrack

import android.content.Context
import android.media.AudioAttributes
import android.media.MediaPlayer

class AndroidMediaPlayerBackend(
    private val context: Context
) : SoundtrackAudioBackend {
    /**
     * Null when nothing is loaded; listeners compare against it to ignore replaced players.
     */
    private var player: MediaPlayer? = null
    private var currentResId: Int = 0
    private var paused: Boolean = false

    override fun startLooping(rawResId: Int, initialVolume: Float): Boolean {
        stopAndRelease()
        val appContext = context.applicationContext ?: context
        val mp = runCatching {
            MediaPlayer.create(appContext, rawResId)
        }.getOrNull() ?: return false
        return runCatching {
            val volume = initialVolume.coerceIn(0f, 1f)
            mp.setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_GAME)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .build()
            )
            mp.isLooping = true
            mp.setOnCompletionListener { completedPlayer ->
                runCatching {
                    // Restarts only the current unpaused player, so completions from paused or
                    // released players do nothing.
                    if (player === completedPlayer && !paused) {
                        completedPlayer.seekTo(0)
                        completedPlayer.start()
                    }
                }
            }
            mp.setOnErrorListener { erroredPlayer, _, _ ->
                if (player === erroredPlayer) {
                    stopAndRelease()
                }
                // Returning true marks the error handled, so MediaPlayer does not then call the
                // completion listener.
                true
            }
            mp.setVolume(volume, volume)
            mp.start()
            // Stored only after start succeeds; any earlier failure releases the local instance
            // and returns false.
            player = mp
            currentResId = rawResId
            paused = false
            true
        }.getOrElse {
            runCatching { mp.release() }
            false
        }
    }

    override fun setVolume(volume: Float) {
        val target = volume.coerceIn(0f, 1f)
        runCatching {
            player?.setVolume(target, target)
        }
    }

    override fun pause() {
        runCatching {
            val mp = player ?: return
            if (mp.isPlaying) {
                mp.pause()
            }
            paused = true
        }
    }

    override fun resume(): Boolean {
        val mp = player ?: return false
        return runCatching {
            paused = false
            if (!mp.isPlaying) {
                mp.start()
            }
            true
        }.getOrDefault(false)
    }

    override fun stopAndRelease() {
        val mp = player
        // Cleared before stopping, so listener callbacks fired during stop or release no longer
        // match.
        player = null
        currentResId = 0
        paused = false
        if (mp != null) {
            runCatching {
                if (mp.isPlaying) {
                    mp.stop()
                }
            }
            runCatching { mp.release() }
        }
    }
}
