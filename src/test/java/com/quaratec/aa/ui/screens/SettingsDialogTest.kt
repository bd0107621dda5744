/*
 * Composes SettingsDialog before each test with default GameSettings, 6 spotted bosses and no
 * season argument, then taps tagged controls. Reset callbacks append labels to calls, and
 * onUpdateSettings keeps the last settings in saved. The tests can then check which callbacks ran,
 * in what order and with which flags.
 */
package com.quaratec.aa.ui.screens

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import com.quaratec.aa.data.GameSettings
import com.quaratec.aa.idleFrames
import com.quaratec.aa.resetComposeDispatchersForTest
import com.quaratec.aa.tapTag
import com.quaratec.aa.taggedNode
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SettingsDialogTest {
    /**
     * Labels in call order; the campaign reset records both flags it receives.
     */
    private val calls = mutableListOf<String>()
    /**
     * Stays null while onUpdateSettings has not been called.
     */
    private var saved: GameSettings? = null

    @Before
    fun show() {
        resetComposeDispatchersForTest()
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        activity.setContent {
            SettingsDialog(
                settings = GameSettings(),
                onUpdateSettings = { saved = it },
                onResetProgress = { calls += "all" },
                onDismiss = { calls += "dismiss" },
                onResetCampaignProgress = { campaign, journal -> calls += "campaign=$campaign journal=$journal" },
                onOpenSoundtrackModal = {},
                onCloseSoundtrackModal = {},
                onSoundtrackSelected = {},
                onSoundtrackModalOpenChanged = {},
                bossCount = 6,
                onResetCollection = { calls += "collection" },
                debugSolveLevel = {},
                debugUnlockAll = {},
                welcomeTimeOfDay = WelcomeTimeOfDay.DUSK,
                welcomeTimeOfDayMode = "TIME",
                onWelcomeTimeOfDayChange = {},
                onWelcomeTimeOfDayModeChange = {},
            )
        }
        idleFrames()
    }

    @Test
    fun resetAllAsksFirstAndCancelKeepsProgress() {
        tapTag("settings_reset_all_button")
        tapTag("settings_reset_cancel_button")
        // Cancel closes the confirm step without running any callback.
        assertTrue(calls.isEmpty())
        tapTag("settings_reset_all_button")
        tapTag("settings_reset_confirm_button")
        // Confirming runs the full reset first and dismisses the dialog after it.
        assertEquals(listOf("all", "dismiss"), calls)
    }

    @Test
    fun selectedResetPassesTheTickedParts() {
        tapTag("settings_check_reset_campaign")
        tapTag("settings_check_reset_journal")
        tapTag("settings_reset_selected_button")
        tapTag("settings_reset_confirm_button")
        // Both boxes were tapped once, yet only journal comes out true. So the campaign box starts
        // ticked and the journal box unticked, and each tap flips one.
        assertEquals("campaign=false journal=true", calls.first())
    }

    @Test
    fun palettesNeedEnoughSpottedAnimals() {
        // 6 spotted: Autumn (5) is open, Pine Hearth (10) is not.
        tapTag("settings_palette_pine_hearth")
        // Tapping a locked palette saves nothing.
        assertEquals(null, saved)
        tapTag("settings_palette_autumn")
        assertEquals("AUTUMN", saved?.selectedPalette)
        // Choosing an open palette saves it and leaves the dialog open.
        assertTrue(taggedNode("settings_dialog") != null)
    }

    @Test
    fun withoutASeasonThereIsNoSeasonRow() {
        // As GameScreen opens it: the row would show a default that a tap cannot change.
        assertEquals(null, taggedNode("settings_season_switch"))
    }
}
