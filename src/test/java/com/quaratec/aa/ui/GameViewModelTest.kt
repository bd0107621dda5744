/*
 * Drives GameViewModel under Robolectric through its public calls and reads the results from
 * uiState. Level loading runs off the main thread, so the helpers run the paused main looper in 50
 * ms steps until a condition holds. Between taps that must not count as a double tap they sleep
 * 410 ms. The tests cover loading, free and blocked taps, winning and saving, game over with retry
 * and skip, a boss discovery, hints, the free unlock gate, resuming, sound and haptics gating, and
 * the length of a bird phrase.
 */
package com.quaratec.aa.ui

import android.os.Looper
import android.os.Vibrator
import com.quaratec.aa.data.GamePreferencesRepository
import com.quaratec.aa.model.Arrow
import java.time.Duration
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioTrack

/** The view model as ArrowAmazeApp creates it, driven through its public calls. */
@RunWith(RobolectricTestRunner::class)
class GameViewModelTest {

    /**
     * This is a getter, so each use asks Robolectric for the application of the test that is
     * running.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * idleFor moves the main looper's clock forward by ms and runs whatever falls due, such as
     * posted state updates and timed fallbacks.
     */
    private fun idle(ms: Long = 50) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    // Level generation runs off the main thread, so the main looper is run until the state agrees.
    private fun GameViewModel.await(cond: (GameUiState) -> Boolean): GameUiState {
        // The 120 second limit turns a hang into a "timed out" failure. Each pass runs the looper
        // for 50 ms and then sleeps 2 ms, so the background work gets real time too.
        val end = System.currentTimeMillis() + 120_000
        while (!cond(uiState.value)) {
            check(System.currentTimeMillis() < end) { "timed out" }
            idle()
            Thread.sleep(2)
        }
        return uiState.value
    }

    /**
     * With no id, any loaded level ends the wait. With an id, the wait also holds until that exact
     * level is shown.
     */
    private fun GameViewModel.loaded(id: Int? = null) =
        await { !it.isLoading && it.level != null && (id == null || it.level?.id == id) }

    private fun GameUiState.onBoard(): List<Arrow> = level!!.arrows.filter { it.id !in removedArrowIds }

    /**
     * Free here means no counted blockers or tail blockers, not iced, and not a sequence or lock
     * arrow, since those also wait on other arrows. first throws if no arrow qualifies.
     */
    private fun GameUiState.freeArrow(): Arrow = onBoard().first {
        (blockerCounts[it.id] ?: 0) == 0 && (tailBlockerCounts[it.id] ?: 0) == 0 && !isArrowIced(it.id) &&
            it.id !in level!!.sequenceArrowIds && it.id !in level!!.lockArrowIds
    }

    /**
     * first throws if every arrow left on the board is unblocked.
     */
    private fun GameUiState.blockedArrow(): Arrow = onBoard().first { (blockerCounts[it.id] ?: 0) > 0 }

    private fun GameViewModel.rejectTap() {
        // The tapped arrow has at least one blocker, so the tap is refused and costs a life.
        tapArrow(uiState.value.blockedArrow().id)
        idle()
        Thread.sleep(410) // past the double-tap debounce
    }

    @Test
    fun currentLevelLoadsAtStart() {
        // A new view model opens the current level id found in storage, here 3, with 3 lives.
        GamePreferencesRepository(app).setCurrentLevelId(3)
        val s = GameViewModel(app).loaded()
        assertEquals(3, s.level!!.id)
        assertEquals(3, s.lives)
        assertTrue(s.freeCount > 0)
    }

    @Test
    fun freeArrowLeavesAndBlockedArrowCostsALife() {
        val vm = GameViewModel(app)
        val free = vm.loaded().freeArrow()
        vm.tapArrow(free.id)
        // The state is read straight after the tap with no looper run, so the removal and the
        // start of the slide happen during tapArrow itself.
        var s = vm.uiState.value
        assertTrue(free.id in s.removedArrowIds)
        assertEquals(1, s.activeSlides.size)

        val blocked = s.blockedArrow()
        vm.tapArrow(blocked.id)
        s = vm.uiState.value
        assertFalse(blocked.id in s.removedArrowIds)
        // Lives fall from 3 to 2, and a life-lost event is waiting for the animation.
        assertEquals(2, s.lives)
        assertNotNull(s.activeLifeLostEvent)
    }

    @Test
    fun clearingTheBoardWinsAndSavesProgress() {
        val vm = GameViewModel(app)
        vm.loaded(1)
        // The condition also plays the game: on each poll it taps one free arrow unless the level
        // is won, the board is empty or a cascade is running.
        val s = vm.await { st ->
            if (!st.isWin && !st.isAutoCascading && st.onBoard().isNotEmpty()) vm.tapArrow(st.freeArrow().id)
            st.isWin
        }
        // A win with no life lost stores 3 lives for level 1, the shown unlock level matches
        // storage, and the resume save for generator version 9 is removed.
        assertEquals(3, s.levelLives[1])
        val prefs = GamePreferencesRepository(app)
        assertEquals(prefs.getUnlockedLevelId(), s.highestUnlockedLevel)
        assertEquals(3, prefs.getLivesIntactForLevel(1))
        assertEquals(null, prefs.loadLevelProgress(1, 9))
        vm.nextLevel()
        assertEquals(2, vm.loaded(2).level!!.id)
    }

    @Test
    fun losingEveryLifeIsGameOverThenRestartAndSkip() {
        val vm = GameViewModel(app)
        vm.loaded(1)
        // Three refused taps take the lives from 3 to 0.
        repeat(3) { vm.rejectTap() }
        assertEquals(0, vm.uiState.value.lives)
        // Without the life-lost animation reporting back, the fallback ends the event.
        idle(3_000)
        var s = vm.uiState.value
        assertTrue(s.isGameOver)
        assertTrue(s.canSkipCurrentLevel)

        // tryAgain reloads the same level with full lives and no arrows removed.
        vm.tryAgain()
        s = vm.await { !it.isLoading && !it.isGameOver }
        assertEquals(3, s.lives)
        assertTrue(s.removedArrowIds.isEmpty())

        // skipLevel records level 1 with 0 lives and moves the stored current level on to 2.
        vm.skipLevel()
        s = vm.loaded(2)
        assertEquals(0, s.levelLives[1])
        assertEquals(2, GamePreferencesRepository(app).getCurrentLevelId())
    }

    @Test
    fun bossWinRecordsTheDiscoveredBoss() {
        val vm = GameViewModel(app)
        vm.loaded(1)
        // loadLevel opens boss level 10 directly once level 1 has loaded.
        vm.loadLevel(10)
        vm.loaded(10)
        // debugSolveLevel clears the board without any taps. The discovery is waited for first,
        // and isWin is checked only after skipBossCelebrationWait.
        vm.debugSolveLevel()
        val s = vm.await { 10 in it.discoveredBosses }
        assertTrue(s.isFirstDiscoveryWin)
        assertTrue(10 in GamePreferencesRepository(app).getDiscoveredBosses())
        vm.skipBossCelebrationWait()
        assertTrue(vm.uiState.value.isWin)
    }

    @Test
    fun hintMarksAPlayableArrow() {
        val vm = GameViewModel(app)
        val s = vm.loaded()
        vm.triggerHint()
        val hinted = vm.uiState.value.hintedArrowId
        assertNotNull(hinted)
        // The hinted arrow had no blockers in the state read before the hint.
        assertEquals(0, s.blockerCounts[hinted] ?: 0)
    }

    @Test
    fun takingTheHintEachMoveClearsTheRamLevelWithNoLifeLost() {
        val vm = GameViewModel(app)
        vm.loaded()
        // Level 43 lies past 40, so the full game is unlocked before loading it.
        vm.unlockFullGameFree()
        vm.loadLevel(43)
        assertNotNull(vm.loaded(43).guidedRamArrowId)
        var lastTapped: Int? = null
        // Taps happen only while lives are 3, so the first lost life stops the loop, and the last
        // check then fails.
        val s = vm.await { st ->
            if (!st.isWin && !st.isAutoCascading && st.lives == 3) {
                vm.triggerHint()
                val hinted = vm.uiState.value.hintedArrowId!!
                // The same arrow again waits out the double-tap window, as a player would.
                if (hinted == lastTapped) Thread.sleep(410)
                vm.tapArrow(hinted)
                lastTapped = hinted
            }
            st.isWin || st.lives < 3
        }
        assertEquals(3, s.lives)
    }

    @Test
    fun level41IsGatedUntilTheFreeUnlockWhichPersists() {
        val vm = GameViewModel(app)
        vm.loaded()
        // The gate starts at 41: level 40 is open and level 41 is not.
        assertFalse(vm.isLevelGatedByFreeUnlock(40))
        assertTrue(vm.isLevelGatedByFreeUnlock(41))
        vm.openFreeUnlockModal()
        assertTrue(vm.uiState.value.showFreeUnlockModal)
        vm.unlockFullGameFree()
        assertFalse(vm.uiState.value.showFreeUnlockModal)
        assertFalse(vm.isLevelGatedByFreeUnlock(41))

        // A new view model reads fullGameUnlocked back from storage, so the free unlock outlives
        // the first instance.
        val next = GameViewModel(app)
        next.loaded()
        assertTrue(next.uiState.value.fullGameUnlocked)
        assertFalse(next.isLevelGatedByFreeUnlock(41))
    }

    @Test
    fun levelProgressIsSavedAndResumed() {
        val first = GameViewModel(app)
        val free = first.loaded(1).freeArrow()
        first.tapArrow(free.id)
        val blocked = first.uiState.value.blockedArrow()
        // No explicit save call is made. The free tap and the refused tap are stored on their own,
        // and a new view model resumes with that arrow gone and 2 lives.
        first.tapArrow(blocked.id)

        val s = GameViewModel(app).loaded(1)
        assertEquals(setOf(free.id), s.removedArrowIds)
        assertEquals(2, s.lives)
    }

    @Test
    fun soundAndHapticPlayOnlyWhenTheirSettingIsOn() {
        val written = CountDownLatch(1)
        // The latch drops on the first audio write that ShadowAudioTrack reports from any track.
        val listener = ShadowAudioTrack.OnAudioDataWrittenListener { _, _, _ -> written.countDown() }
        ShadowAudioTrack.addAudioDataListener(listener)
        try {
            val vibrator = shadowOf(app.getSystemService(Vibrator::class.java))
            val vm = GameViewModel(app)
            val s = vm.loaded()
            // With both settings off, a free tap must leave the vibrator idle and write no audio
            // within 300 ms.
            vm.updateSettings(s.settings.copy(soundEnabled = false, hapticsEnabled = false))
            vm.tapArrow(s.freeArrow().id)
            assertFalse(vibrator.isVibrating)
            assertFalse(written.await(300, TimeUnit.MILLISECONDS))

            vm.updateSettings(s.settings.copy(soundEnabled = true, hapticsEnabled = true))
            vm.tapArrow(vm.uiState.value.freeArrow().id)
            assertTrue(vibrator.isVibrating)
            // With both settings on, the next free tap vibrates, and audio must arrive within 10
            // seconds.
            assertTrue(written.await(10, TimeUnit.SECONDS))
        } finally {
            ShadowAudioTrack.removeAudioDataListener(listener)
        }
    }

    @Test
    fun animalTapCueSingsABirdPhrase() {
        var bytes = 0
        val written = CountDownLatch(1)
        // bytes holds the size of the most recent write, and the latch opens on the first one.
        val listener = ShadowAudioTrack.OnAudioDataWrittenListener { _, data, _ -> bytes = data.size; written.countDown() }
        ShadowAudioTrack.addAudioDataListener(listener)
        try {
            val vm = GameViewModel(app)
            vm.updateSettings(vm.loaded().settings.copy(soundEnabled = true))
            vm.playAnimalTapCue(10)
            assertTrue(written.await(30, TimeUnit.SECONDS))
            // 16-bit mono at 44.1 kHz: a phrase lasts well over a tenth of a second.
            assertTrue(bytes > 2 * 4_410)
        } finally {
            ShadowAudioTrack.removeAudioDataListener(listener)
        }
    }
}
