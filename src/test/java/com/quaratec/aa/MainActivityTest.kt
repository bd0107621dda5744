package com.quaratec.aa

import android.content.Context
import androidx.compose.ui.semantics.SemanticsActions
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController

/** The app's start and its ways between screens, driven from MainActivity. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val prefs
        get() = RuntimeEnvironment.getApplication().getSharedPreferences("arrow_amaze_prefs", Context.MODE_PRIVATE)
    private var activity: ActivityController<MainActivity>? = null

    @Before
    fun resetStatics() {
        resetComposeDispatchersForTest()
    }

    // The activity's windows would otherwise stay open into the next test.
    @After
    fun closeActivity() {
        activity?.pause()?.stop()?.destroy()
    }

    private fun start(seenIntro: Boolean = true, unlockedLevel: Int? = null, discovered: Set<String> = emptySet()) {
        prefs.edit().apply {
            putBoolean("has_seen_welcome_intro", seenIntro)
            unlockedLevel?.let { putInt("unlocked_level_id", it) }
            putStringSet("discovered_bosses", discovered)
        }.commit()
        activity = Robolectric.buildActivity(MainActivity::class.java).setup()
        idleFrames()
    }

    private fun assertShown(tag: String) = assertNotNull("$tag is not shown", taggedNode(tag))

    @Test
    fun firstStartShowsTheWelcomeIntroWhoseStartOpensTheGame() {
        start(seenIntro = false)
        assertShown("welcome_intro_screen")
        assertTrue(taggedNode("home_screen") == null)
        tapTag("welcome_intro_start_button")
        assertShown("game_screen")
        assertEquals(true, prefs.getBoolean("has_seen_welcome_intro", false))
    }

    @Test
    fun homeToLevelSelectToALevelToTheGame() {
        start()
        assertShown("home_screen")
        tapTag("home_trails_button")
        assertShown("level_select_screen")
        tapTag("level_tile_1")
        assertShown("game_screen")
    }

    @Test
    fun fieldGuideMapSwitchesSeasonAndOpensAnAnimal() {
        // Every boss below the highest unlocked level counts as spotted.
        start(unlockedLevel = 600)
        tapTag("home_field_guide_button")
        assertShown("field_guide_map_screen")
        tapTag("field_guide_season_europe")
        assertTrue(hasText("Europe • 25 / 25 Discovered"))
        tapTag("field_guide_map_node_260")
        assertShown("field_guide_animal_modal")
        assertTrue(hasText("Hedgehog"))
    }

    @Test
    fun fieldGuideGridOpensASpottedAnimalWhoseReplayStartsTheGame() {
        start(discovered = setOf("20"))
        tapTag("home_field_guide_button")
        tapTag("field_guide_grid_button")
        assertShown("field_guide_screen")
        tapTag("field_guide_card_20")
        assertShown("animal_info_modal")
        tapTag("animal_detail_replay_button")
        assertShown("game_screen")
    }

    @Test
    fun fieldGuideGridCardsPastTheGateOpenTheUnlockModalAndSkippedOnesTheirLevel() {
        start(unlockedLevel = 41)
        tapTag("home_field_guide_button")
        tapTag("field_guide_grid_button")
        tapTag("field_guide_card_50")
        assertShown("free_unlock_modal")
        tapTag("free_unlock_close_button")
        // Level 30 was passed without spotting its animal.
        tapTag("field_guide_card_30")
        assertShown("game_screen")
    }

    @Test
    fun settingsTogglesPersistInPreferences() {
        start()
        tapTag("hub_settings_button")
        assertShown("settings_dialog")
        assertShown("settings_season_switch")
        tapTag("settings_switch_haptics")
        tapTag("settings_switch_grid_dots")
        assertEquals(false, prefs.getBoolean("setting_haptics", true))
        assertEquals(true, prefs.getBoolean("setting_grid_dots", false))
    }

    @Test
    fun aGatedLevelSelectTileOpensTheFreeUnlockModalWhoseUnlockStartsTheLevel() {
        start(unlockedLevel = 60)
        tapTag("home_trails_button")
        // Level 41 is the grid's item 41, after North America's header.
        taggedNode("level_select_grid")!!.config[SemanticsActions.ScrollToIndex].action!!.invoke(41)
        idleFrames()
        tapTag("level_tile_41")
        assertShown("free_unlock_modal")
        assertShown("level_select_screen")
        tapTag("free_unlock_close_button")
        assertShown("level_select_screen")
        tapTag("level_tile_41")
        tapTag("free_unlock_confirm_button")
        assertShown("game_screen")
    }

    @Test
    fun europeModalOpensFromLevelSelect() {
        start()
        tapTag("home_trails_button")
        // The Europe header is the grid's item 251 (North America's header and 250 tiles come first).
        taggedNode("level_select_grid")!!.config[SemanticsActions.ScrollToIndex].action!!.invoke(251)
        idleFrames()
        tapTag("level_select_europe_overview_button")
        assertShown("season_2_europe_modal")
    }
}
