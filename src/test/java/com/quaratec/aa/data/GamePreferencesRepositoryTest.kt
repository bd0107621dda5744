/*
 * Exercises GamePreferencesRepository on the Robolectric application's storage. Values written
 * through one instance are read back through a new instance or the same one, so they must be
 * stored and not only held in memory. The tests cover progress, lives and the resume save,
 * settings with a soundtrack fallback, the two separate resets, and boss records that outlive a
 * field guide reset.
 */
package com.quaratec.aa.data

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class GamePreferencesRepositoryTest {
    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun progressLivesAndResumeSaveSurviveANewRepository() {
        val repo = GamePreferencesRepository(context)
        repo.setCurrentLevelId(12)
        repo.markLevelCompletedWithLives(10, 2)
        repo.markLevelCompletedWithLives(10, 1) // a worse run keeps the best
        repo.markLevelSkipped(11)
        // The save is tagged with level 12 and generator version 9, and loadLevelProgress matches
        // both of these before it returns anything.
        repo.saveLevelProgress(12, 9, setOf(3, 5), 2, 1, 0)

        val again = GamePreferencesRepository(context)
        assertEquals(12, again.getCurrentLevelId())
        assertEquals(20, again.getUnlockedLevelId()) // a boss win opens the next ten levels
        // Level 10 keeps its best run of 2 lives, and the skipped level 11 is stored with 0 lives.
        assertEquals(mapOf(10 to 2, 11 to 0), again.getAllLevelLives())
        val saved = again.loadLevelProgress(12, 9, 0)!!
        assertEquals(setOf(3, 5), saved.removedArrowIds)
        assertEquals(2, saved.lives)
        assertNull(again.loadLevelProgress(12, 8, 0)) // another generator version is stale
    }

    @Test
    fun settingsRoundTripAndAnUnknownSoundtrackFallsBackToTheFirst() {
        val repo = GamePreferencesRepository(context)
        val settings = GameSettings(soundEnabled = true, selectedSoundtrackId = "moraine_park",
            zenModeEnabled = true, selectedPalette = "AUTUMN", showSolveButtonOnBoard = false)
        repo.saveSettings(settings)
        assertEquals(settings, GamePreferencesRepository(context).loadSettings())

        repo.saveSettings(settings.copy(selectedSoundtrackId = "gone"))
        // The same repository that saved "gone" reads back the first soundtrack, so the unknown id
        // is replaced when the settings are loaded.
        assertEquals("sun_valley_trail", repo.loadSettings().selectedSoundtrackId)
    }

    @Test
    fun campaignResetKeepsTheCollectionAndCollectionResetKeepsTheCampaign() {
        val repo = GamePreferencesRepository(context)
        repo.recordBossSpottedAtomic(10, 3)
        repo.markLevelCompletedWithLives(5, 3)
        repo.saveSettings(GameSettings(hapticsEnabled = false))

        // The campaign reset clears the level lives, but the discovered boss 10 and the haptics
        // setting are still there afterwards.
        repo.resetSelectedProgress(resetCampaign = true, resetCollection = false)
        assertEquals(emptyMap<Int, Int>(), repo.getAllLevelLives())
        assertEquals(10, repo.getUnlockedLevelId())
        assertEquals(setOf(10), repo.getDiscoveredBosses())
        assertEquals(false, repo.loadSettings().hapticsEnabled)

        repo.markLevelCompletedWithLives(5, 3)
        // Level 5's 3 lives were marked again after the campaign reset, and they outlast the
        // collection reset, which empties only the discovered bosses.
        repo.resetSelectedProgress(resetCampaign = false, resetCollection = true)
        assertEquals(emptySet<Int>(), repo.getDiscoveredBosses())
        assertEquals(mapOf(5 to 3), repo.getAllLevelLives())
    }

    @Test
    fun aBossRecordKeepsTheFastestTimeAndTheLevelsBestStarsAfterAFieldGuideReset() {
        val repo = GamePreferencesRepository(context)
        // The first record has no clear time, so the 42 000 ms from the replay becomes the fastest
        // clear.
        repo.recordBossDiscoveryAtomic(10, 3) // spotted with no clear time
        repo.recordBossSpottedAtomic(10, 3, clearTimeMs = 42_000L, isReplay = true)
        assertEquals(42_000L, repo.getBossJournalStats(10).fastestClearMs)

        repo.resetFieldGuide()
        // The run after the reset is slower, at 50 000 ms, and worse, with 1 heart. Level 10's
        // lives still read 3, while the journal's bestHearts starts again at 1.
        repo.recordBossSpottedAtomic(10, 1, clearTimeMs = 50_000L, isReplay = true)
        assertEquals(3, repo.getAllLevelLives()[10])
        assertEquals(1, repo.getBossJournalStats(10).bestHearts)
    }
}
