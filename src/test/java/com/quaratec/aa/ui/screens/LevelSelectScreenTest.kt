/*
 * Composes LevelSelectScreen with a given highest unlocked level, full-game flag and current
 * level. It keeps the ids sent to onSelectLevel and onRequestLockedLevel in separate lists, so
 * each test can check which path a tile tap took. Lives, discovered bosses and the debug unlock
 * are fixed as empty or off.
 */
package com.quaratec.aa.ui.screens

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import com.quaratec.aa.hasText
import com.quaratec.aa.idleFrames
import com.quaratec.aa.resetComposeDispatchersForTest
import com.quaratec.aa.tapTag
import com.quaratec.aa.taggedNode
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LevelSelectScreenTest {
    private val selected = mutableListOf<Int>()
    private val requested = mutableListOf<Int>()

    private fun show(highest: Int, fullGame: Boolean = false, current: Int = 1) {
        resetComposeDispatchersForTest()
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        activity.setContent {
            LevelSelectScreen(
                highestUnlockedLevel = highest,
                currentCampaignLevelId = current,
                levelLives = emptyMap(),
                discoveredBossLevels = emptySet(),
                hasNewSpottedBoss = false,
                debugUnlockAllLevels = false,
                fullGameUnlocked = fullGame,
                onSelectLevel = { selected += it },
                onRequestLockedLevel = { requested += it },
                onOpenFieldGuide = {},
                onOpenEuropeOverview = {},
                onBack = {},
            )
        }
        idleFrames()
    }

    @Test
    fun openLevelStartsAndLevelsAboveTheHighestDoNothing() {
        show(highest = 5)
        tapTag("level_tile_3")
        // Level 7 is not unlocked yet: its tile takes no tap.
        tapTag("level_tile_7")
        assertEquals(listOf(3), selected)
        // A tile above the highest unlocked level reaches neither callback.
        assertTrue(requested.isEmpty())
    }

    @Test
    fun levelPast40WithoutTheFullGameAsksForTheFreeUnlock() {
        show(highest = 60, current = 41)
        tapTag("level_tile_41")
        // Level 41 is unlocked by progress, yet without the full game it goes to the unlock
        // request, not to selection.
        assertEquals(listOf(41), requested)
        assertTrue(selected.isEmpty())
    }

    @Test
    fun bossLevelShowsItsCardAndPlayStartsIt() {
        show(highest = 60, fullGame = true, current = 50)
        tapTag("level_tile_50")
        // With the full game, a boss tile opens its card first; only the card's start button
        // selects the level and closes the card.
        assertTrue(selected.isEmpty())
        assertTrue(hasText("BOSS • LV 50"))
        tapTag("boss_modal_start_button")
        assertEquals(listOf(50), selected)
        assertNull(taggedNode("boss_modal_dialog"))
    }
}
