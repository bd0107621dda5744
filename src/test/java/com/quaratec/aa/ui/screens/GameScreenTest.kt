/*
 * Hosts the real GameScreen with a GameViewModel from viewModel(), captured into vm while
 * composing, and drives it by real touch events, tag taps and direct view-model calls. Before
 * composing, show sets 16 ms frames and a zero animator scale. Then waitFor polls vm.uiState,
 * running frames and sleeping, until a level is loaded. After show, every test waits on state
 * rather than on frame counts, since level loads finish off the main thread. The last test
 * composes only a role badge and passes if drawing it throws nothing.
 */
package com.quaratec.aa.ui.screens

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.SystemClock
import android.provider.Settings
import android.view.MotionEvent
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.width
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.quaratec.aa.idleFrames
import com.quaratec.aa.resetComposeDispatchersForTest
import com.quaratec.aa.taggedNode
import com.quaratec.aa.tapTag
import com.quaratec.aa.ui.GameUiState
import com.quaratec.aa.ui.GameViewModel
import com.quaratec.aa.ui.components.ArrowRoleIcon
import com.quaratec.aa.ui.components.ArrowRoleIconBadge
import com.quaratec.aa.ui.theme.KeyOrange
import com.quaratec.aa.ui.soundtrack.SoundtrackTrack
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowChoreographer
import java.time.Duration

/** GameScreen hosted the way ArrowAmazeApp hosts it: the view model from viewModel(), its callbacks. */
@RunWith(RobolectricTestRunner::class)
class GameScreenTest {
    private lateinit var activity: ComponentActivity
    /**
     * Set only inside setContent, so state and waitFor's check cannot be used until the first
     * composition.
     */
    private lateinit var vm: GameViewModel
    private val selectedTracks = mutableListOf<SoundtrackTrack>()

    private fun show() {
        // A frame each 16 ms of looper time, as on a device, rather than Robolectric's 1 ms.
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16))
        activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        // Animations off, as the system setting: effects snap to their end, so frames stay few.
        Settings.Global.putFloat(activity.contentResolver, Settings.Global.ANIMATOR_DURATION_SCALE, 0f)
        activity.setContent {
            val model: GameViewModel = viewModel()
            vm = model
            GameScreen(
                viewModel = model,
                onBackToHome = {},
                onOpenLevelSelect = {},
                onOpenFieldGuide = {},
                onSoundtrackTrackSelected = { selectedTracks += it },
            )
        }
        // tapCell reads the camera, so show returns only once the camera's viewport width is no
        // longer 1000f, as well as the level being loaded.
        waitFor { !it.isLoading && it.level != null && it.camera.viewportWidth != 1000f }
    }

    private val state: GameUiState get() = vm.uiState.value

    /** Runs frames until [done] holds; level generation runs off the main thread. */
    private fun waitFor(done: (GameUiState) -> Boolean) {
        // A wall-clock deadline of 15 s; each round runs two frames, checks the condition, then
        // sleeps 5 ms so background work can advance.
        val end = System.currentTimeMillis() + 15_000
        while (System.currentTimeMillis() < end) {
            idleFrames(2)
            if (::vm.isInitialized && done(state)) return
            Thread.sleep(5)
        }
        error("timed out; state: loading=${state.isLoading} level=${state.level?.id} win=${state.isWin} over=${state.isGameOver} camera=${state.camera}")
    }

    @Before
    fun setUp() = resetComposeDispatchersForTest()

    /** A real tap (down, up) at a board cell, in the window's coordinates. */
    private fun tapCell(col: Int, row: Int) {
        // The status row's left and bottom edges serve as the board's origin. A cell is camera
        // scale times density px wide: scale 30 at density 2 gives 60 px, so column 2's centre
        // lies 2.5 × 60 = 150 px right of the origin, plus the camera's x offset.
        val board = taggedNode("game_status_row")!!.boundsInWindow
        val cam = state.camera
        val cellPx = cam.scale * activity.resources.displayMetrics.density
        val x = board.left + cam.offset.x + (col + 0.5f) * cellPx
        val y = board.bottom + cam.offset.y + (row + 0.5f) * cellPx
        val t = SystemClock.uptimeMillis()
        // Down and up share the same down time, with up 60 ms later and a frame between them, so
        // the press is seen before the release.
        activity.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0))
        idleFrames(1)
        activity.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, x, y, 0))
        idleFrames()
    }

    private fun freeArrowId(): Int {
        val s = state
        // Takes one snapshot so both checks see the same state. A missing blocker count counts as
        // zero, and first throws if every arrow is removed or blocked.
        return s.level!!.arrows.first { a -> a.id !in s.removedArrowIds && (s.blockerCounts[a.id] ?: 0) == 0 }.id
    }

    @Test
    fun tapOnAFreeArrowsCellRemovesItAndRestartBringsItBack() {
        show()
        val arrow = state.level!!.arrows.first { it.id == freeArrowId() }
        tapCell(arrow.head.col, arrow.head.row)
        waitFor { arrow.id in it.removedArrowIds }
        tapTag("game_restart_button")
        waitFor { it.removedArrowIds.isEmpty() && !it.isLoading }
        assertEquals(3, state.lives)
    }

    @Test
    fun losingEveryLifeShowsTheGameOverDialog() {
        show()
        // An arrow with at least one blocker; three taps on it are expected to use up all 3 lives.
        val blocked = state.level!!.arrows.first { (state.blockerCounts[it.id] ?: 0) > 0 }
        repeat(3) {
            vm.tapArrow(blocked.id)
            idleFrames()
            // A second tap on the same blocked arrow within 400 ms counts as a double tap.
            Thread.sleep(450)
        }
        // Also waits for the life-lost event to clear before looking for the dialog.
        waitFor { it.isGameOver && it.activeLifeLostEvent == null }
        assertTrue(taggedNode("game_over_dialog") != null)
        tapTag("game_over_retry_button")
        waitFor { !it.isGameOver && !it.isLoading }
        assertEquals(null, taggedNode("game_over_dialog"))
    }

    @Test
    fun clearingTheBoardShowsTheWinDialogWhoseNextLevelButtonLoadsTheNextLevel() {
        show()
        val first = state.level!!.id
        vm.debugSolveLevel()
        waitFor { it.isWin }
        // The win flag comes first; the dialog node may appear frames later, so it gets its own
        // wait.
        waitFor { taggedNode("win_dialog") != null }
        tapTag("win_next_level_button")
        waitFor { !it.isLoading && it.level?.id == first + 1 }
        assertFalse(state.isWin)
    }

    @Test
    fun aBossWinShowsTheVictoryOverlay() {
        show()
        // Level 10 is loaded directly; the test expects its win to bring up the boss victory
        // overlay.
        vm.loadLevel(10)
        waitFor { !it.isLoading && it.level?.id == 10 }
        vm.debugSolveLevel()
        waitFor { it.isWin }
        waitFor { taggedNode("boss_victory_overlay") != null }
    }

    @Test
    fun soundtrackModalTurnsTheSoundtrackOnAndSelectsATrack() {
        show()
        tapTag("game_soundtrack_button")
        assertTrue(taggedNode("soundtrack_modal") != null)
        tapTag("soundtrack_switch")
        assertTrue(state.settings.soundtrackEnabled)
        tapTag("soundtrack_track_big_meadows")
        assertEquals("big_meadows", state.settings.selectedSoundtrackId)
        // The pick reaches both the saved settings and the onSoundtrackTrackSelected callback,
        // exactly once.
        assertEquals(listOf("big_meadows"), selectedTracks.map { it.id })
    }

    @Test
    fun aVariationBadgeSqueezedNarrowByItsRowStillDraws() {
        activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        activity.setContent { ArrowRoleIconBadge(ArrowRoleIcon.Key, KeyOrange, modifier = Modifier.width(4.dp)) }
        idleFrames()
        val root = activity.window.decorView
        // There is no assertion: drawing the 4 dp wide badge into a bitmap the size of the window
        // must simply not throw.
        root.draw(Canvas(Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)))
    }
}
