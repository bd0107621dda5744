package com.quaratec.aa.ui.screens

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.quaratec.aa.hasText
import com.quaratec.aa.idleFrames
import com.quaratec.aa.semanticsNodes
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

    private fun clickTag(tag: String): Boolean {
        val node = semanticsNodes().firstOrNull { it.config.getOrNull(SemanticsProperties.TestTag) == tag }
            ?: error("no node tagged $tag")
        // A disabled node takes no tap.
        if (node.config.getOrNull(SemanticsProperties.Disabled) != null) return false
        val action = node.config.getOrNull(SemanticsActions.OnClick)?.action ?: return false
        action.invoke()
        idleFrames()
        return true
    }

    @Test
    fun openLevelStartsAndLevelsAboveTheHighestDoNothing() {
        show(highest = 5)
        clickTag("level_tile_3")
        // Level 7 is not unlocked yet: its tile takes no tap.
        clickTag("level_tile_7")
        assertEquals(listOf(3), selected)
        assertTrue(requested.isEmpty())
    }

    @Test
    fun levelPast40WithoutTheFullGameAsksForTheFreeUnlock() {
        show(highest = 60, current = 41)
        clickTag("level_tile_41")
        assertEquals(listOf(41), requested)
        assertTrue(selected.isEmpty())
    }

    @Test
    fun bossLevelShowsItsCardAndPlayStartsIt() {
        show(highest = 60, fullGame = true, current = 50)
        clickTag("level_tile_50")
        assertTrue(selected.isEmpty())
        assertTrue(hasText("BOSS • LV 50"))
        clickTag("boss_modal_start_button")
        assertEquals(listOf(50), selected)
        assertNull(semanticsNodes().firstOrNull { it.config.getOrNull(SemanticsProperties.TestTag) == "boss_modal_dialog" })
    }
}
