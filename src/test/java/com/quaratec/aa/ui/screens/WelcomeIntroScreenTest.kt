/*
 * Starts MainActivity on fresh preferences, so the welcome intro comes first. Tapping start must
 * replace it with the game screen, load level 1 in campaign mode and store that the intro was
 * seen. Before the test the Compose dispatchers are reset and the view-model factory's static
 * instance is cleared by reflection.
 */
package com.quaratec.aa.ui.screens

import androidx.lifecycle.ViewModelProvider
import com.quaratec.aa.MainActivity
import com.quaratec.aa.data.GamePreferencesRepository
import com.quaratec.aa.hasText
import com.quaratec.aa.idleFrames
import com.quaratec.aa.model.SessionMode
import com.quaratec.aa.resetComposeDispatchersForTest
import com.quaratec.aa.taggedNode
import com.quaratec.aa.tapTag
import com.quaratec.aa.ui.GameViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The welcome intro as ArrowAmazeApp shows it on a first start. */
@RunWith(RobolectricTestRunner::class)
class WelcomeIntroScreenTest {

    @Before
    fun resetStatics() {
        resetComposeDispatchersForTest()
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
            .apply { isAccessible = true }.set(null, null)
    }

    @Test
    fun startBeginsTheCampaign() {
        // No preferences are written first, so the intro-seen flag is still unset.
        val app = Robolectric.buildActivity(MainActivity::class.java).setup()
        idleFrames()
        assertNotNull(taggedNode("welcome_intro_screen"))
        assertTrue(hasText("PLAY LEVEL 1"))

        tapTag("welcome_intro_start_button")

        assertNull(taggedNode("welcome_intro_screen"))
        assertNotNull(taggedNode("game_screen"))
        val vm = ViewModelProvider(app.get())[GameViewModel::class.java]
        val end = System.currentTimeMillis() + 60_000
        // Loading runs off the main thread, so this runs one frame per round until loading ends or
        // 60 s pass.
        while (vm.uiState.value.isLoading && System.currentTimeMillis() < end) idleFrames(1)
        assertEquals(SessionMode.CAMPAIGN, vm.uiState.value.sessionMode)
        assertEquals(1, vm.uiState.value.level?.id)
        assertTrue(GamePreferencesRepository(RuntimeEnvironment.getApplication()).hasSeenWelcomeIntro())
        // The activity is torn down here by hand, as this class has no @After.
        app.pause().stop().destroy()
    }
}
