/*
 * Composes rememberSoundtrackAudioController in a bare activity and drives it with needle down and
 * needle up. It checks the result through the controller's private backend and that backend's
 * MediaPlayer, both read by reflection. Robolectric's shadow player is first given a data-source
 * length. Activity pause/stop and start/resume steps must pause and resume the same player. A stop
 * during the needle-up fade must drop the player at once.
 */
package com.quaratec.aa.ui.soundtrack

import android.media.MediaPlayer
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import com.quaratec.aa.audio.ArrowAmazeSoundtracks
import com.quaratec.aa.idleFrames
import com.quaratec.aa.resetComposeDispatchersForTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowMediaPlayer

@RunWith(RobolectricTestRunner::class)
class SoundtrackPlaybackTest {
    /**
     * Reads a private field by name with an unchecked cast; renaming backend, player or
     * currentResId in the audio classes makes this throw NoSuchFieldException.
     */
    private fun <T> field(owner: Any, name: String): T =
        owner.javaClass.getDeclaredField(name).apply { isAccessible = true }.get(owner) as T

    private lateinit var activity: ActivityController<ComponentActivity>
    private lateinit var controller: SoundtrackAudioController

    @Before
    fun setUp() {
        resetComposeDispatchersForTest()
        // Robolectric's MediaPlayer needs to be told how long a data source plays.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(240_000, 0) }
        activity = Robolectric.buildActivity(ComponentActivity::class.java).setup()
        // controller is assigned during composition, so it exists only after the idleFrames below.
        activity.get().setContent { controller = rememberSoundtrackAudioController() }
        idleFrames()
    }

    @Test
    fun needleDownLoopsTheSelectedRawTrackAndTheAppsStopPausesIt() {
        val track = ArrowAmazeSoundtracks.findById("moraine_park")
        controller.onNeedleDown(track)
        idleFrames()
        val backend: AndroidMediaPlayerBackend = field(controller, "backend")
        // Read once and kept, because the later checks expect this same player object to pause and
        // resume.
        val player: MediaPlayer = field(backend, "player")
        assertEquals("moraine_park", controller.playingTrackId)
        assertEquals(track.rawResId, field<Int>(backend, "currentResId"))
        assertTrue(player.isLooping)
        assertTrue(player.isPlaying)

        activity.pause().stop()
        idleFrames()
        assertFalse(player.isPlaying)

        activity.start().resume()
        idleFrames()
        assertTrue(player.isPlaying)

        // Needle up fades out, then lets the player go.
        controller.onNeedleUp()
        // The fade's steps wait in real time.
        repeat(100) { if (controller.playingTrackId != null) { Thread.sleep(10); idleFrames(1) } }
        // Reached after at most 100 rounds of a 10 ms sleep and a frame, about a second; the loop
        // stops early once no track plays.
        assertEquals(null, controller.playingTrackId)
    }

    @Test
    fun theAppsStopDuringTheNeedleUpFadeLetsThePlayerGo() {
        controller.onNeedleDown(ArrowAmazeSoundtracks.findById("moraine_park"))
        idleFrames()

        controller.onNeedleUp()
        activity.pause().stop()
        idleFrames()
        assertEquals(null, controller.playingTrackId)
        // No waiting here: right after the stop, both the track id and the backend's player are
        // already null.
        assertEquals(null, field<MediaPlayer?>(field(controller, "backend"), "player"))
    }
}
