/*
 * Starts the real MainActivity after writing preferences (intro seen, current level), takes its
 * GameViewModel from ViewModelProvider and checks where the hub's buttons lead, using tagged nodes
 * and view-model state. The other tests compose HomeScreen directly with fixed arguments. One of
 * them draws every season's scene into a bitmap and counts colours, and another records animal
 * sound cues. Before each test the Compose dispatchers are reset and the view-model factory's
 * static instance is cleared. After each test every activity opened goes through pause, stop and
 * destroy.
 */
package com.quaratec.aa.ui.screens

import androidx.activity.ComponentActivity
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.activity.compose.setContent
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.toArgb
import androidx.lifecycle.ViewModelProvider
import com.quaratec.aa.MainActivity
import com.quaratec.aa.data.GamePreferencesRepository
import com.quaratec.aa.idleFrames
import com.quaratec.aa.model.GameSeason
import com.quaratec.aa.resetComposeDispatchersForTest
import com.quaratec.aa.taggedNode
import com.quaratec.aa.tapTag
import com.quaratec.aa.ui.GameViewModel
import com.quaratec.aa.ui.theme.ForestGreen
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.GraphicsMode

/** The Home screen, as ArrowAmazeApp shows it once the welcome intro has been seen. */
@RunWith(RobolectricTestRunner::class)
class HomeScreenTest {
    /**
     * A new repository over the application on each read; startApp writes through it before
     * building the activity, so the app starts from those values.
     */
    private val prefs get() = GamePreferencesRepository(RuntimeEnvironment.getApplication())
    /**
     * Every controller started here, kept for closeWindows to tear down.
     */
    private val opened = mutableListOf<ActivityController<*>>()

    @Before
    fun resetStatics() {
        resetComposeDispatchersForTest()
        // Reflection sets the private static _instance to null, so the next use builds a new
        // factory instead of keeping one from an earlier test.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
            .apply { isAccessible = true }.set(null, null)
    }

    @After
    fun closeWindows() {
        opened.forEach { it.pause().stop().destroy() }
        idleFrames()
    }

    private fun startApp(currentLevel: Int = 1): GameViewModel {
        prefs.setWelcomeIntroSeen(true)
        prefs.setCurrentLevelId(currentLevel)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().also { opened += it }.get()
        idleFrames()
        assertNotNull(taggedNode("home_screen"))
        // The model held by the activity's store; the tests rely on it being the one the app's
        // screens drive.
        return ViewModelProvider(activity)[GameViewModel::class.java]
    }

    @Test
    fun playStartsTheCurrentLevel() {
        val vm = startApp(currentLevel = 3)
        tapTag("hub_play_button")
        assertNull(taggedNode("home_screen"))
        assertNotNull(taggedNode("game_screen"))
        val end = System.currentTimeMillis() + 60_000
        // Loading runs off the main thread, so this runs one frame per round until level 3 arrives
        // or 60 s pass.
        while (vm.uiState.value.level?.id != 3 && System.currentTimeMillis() < end) idleFrames(1)
        assertEquals(3, vm.uiState.value.level?.id)
    }

    @Test
    fun playOnAGatedLevelOpensTheFreeUnlockModal() {
        // Level 41 is gated, so Play keeps Home up and opens the free-unlock modal rather than the
        // game.
        val vm = startApp(currentLevel = 41)
        tapTag("hub_play_button")
        assertTrue(vm.uiState.value.showFreeUnlockModal)
        assertNotNull(taggedNode("free_unlock_modal"))
        assertNotNull(taggedNode("home_screen"))
        tapTag("free_unlock_close_button")
        assertFalse(vm.uiState.value.showFreeUnlockModal)
        assertNull(taggedNode("free_unlock_modal"))
    }

    @Test
    fun switchingSeasonShowsThatSeasonsScene() {
        val vm = startApp()
        assertNotNull(taggedNode("home_scene_north_america"))
        tapTag("home_season_europe")
        assertEquals(GameSeason.EUROPE, vm.uiState.value.currentSeason)
        assertNotNull(taggedNode("home_scene_europe"))
        assertNull(taggedNode("home_scene_north_america"))
        // Europe's scene replaces North America's, and with this progress the animals-coming-soon
        // node shows.
        assertNotNull(taggedNode("home_season_animals_coming_soon"))
    }

    /**
     * NATIVE graphics mode makes Robolectric really draw, so the pixel reads below see the
     * rendered scene.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun everySeasonsSceneIsDrawn() {
        // Compose state, so setting it in the loop or through onSelectSeason recomposes HomeScreen
        // with the new season.
        var season by mutableStateOf(GameSeason.NORTH_AMERICA)
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().also { opened += it }.get()
        activity.setContent {
            HomeScreen(
                currentWorld = 60, highestUnlockedLevel = 60, discoveredBossCount = 0, hasNewSpottedBoss = false,
                latestSpottedBossLevel = null, discoveredBossLevels = emptySet(), pendingArrivals = emptyList(),
                welcomeTimeOfDay = WelcomeTimeOfDay.NIGHT, currentSeason = season, onSelectSeason = { season = it },
                onMarkMapArrivalSeen = {}, onMapPrimaryAction = {}, onOpenLevelSelect = {}, onOpenFieldGuide = {},
                onOpenDiscoveredBoss = {}, onOpenSettings = {},
            )
        }
        for (s in GameSeason.entries) {
            season = s
            idleFrames()
            // The tag is built from the season's id in lower case, so every GameSeason entry needs
            // a scene tagged that way.
            val node = taggedNode("home_scene_${s.id.lowercase()}") ?: error("no scene for $s")
            val root = activity.window.decorView
            val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
            root.draw(Canvas(bitmap))
            // A drawn scene (sky, terrain, campfire) has many colours; a blank or failed one has a few.
            val b = node.boundsInRoot
            val colours = HashSet<Int>()
            // Samples every 4th px in both directions inside the scene's bounds. A 400 × 300 box
            // gives 100 × 75 = 7500 samples, which must hold more than 40 distinct colours.
            for (x in b.left.toInt() until b.right.toInt() step 4) for (y in b.top.toInt() until b.bottom.toInt() step 4) {
                colours += bitmap.getPixel(x, y)
            }
            assertTrue("$s draws ${colours.size} colours", colours.size > 40)
            // The hub's round Field Guide button shows its icon, not a blank circle.
            val button = taggedNode("hub_field_guide_button")!!.boundsInRoot
            var iconPixels = 0
            // Only pixels that exactly match ForestGreen count, so blended edge pixels do not;
            // more than 50 are needed.
            for (x in button.left.toInt() until button.right.toInt()) for (y in button.top.toInt() until button.bottom.toInt()) {
                if (bitmap.getPixel(x, y) == ForestGreen.toArgb()) iconPixels++
            }
            assertTrue("$s: $iconPixels icon pixels", iconPixels > 50)
        }
    }

    @Test
    fun tappingAHubAnimalPlaysItsCue() {
        // Level ids passed to onAnimalTappedSound, in order.
        val cues = mutableListOf<Int>()
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().also { opened += it }.get()
        activity.setContent {
            HomeScreen(
                currentWorld = 21,
                highestUnlockedLevel = 21,
                discoveredBossCount = 2,
                hasNewSpottedBoss = false,
                latestSpottedBossLevel = 20,
                discoveredBossLevels = setOf(10, 20),
                pendingArrivals = emptyList(),
                welcomeTimeOfDay = WelcomeTimeOfDay.DAY,
                currentSeason = GameSeason.NORTH_AMERICA,
                onSelectSeason = {},
                onMarkMapArrivalSeen = {},
                onMapPrimaryAction = {},
                onOpenLevelSelect = {},
                onOpenFieldGuide = {},
                onOpenDiscoveredBoss = {},
                onOpenSettings = {},
                onAnimalTappedSound = { cues += it },
            )
        }
        idleFrames()
        tapTag("hub_animal_20")
        assertEquals(listOf(20), cues)
        assertNotNull(taggedNode("hub_name_pill"))
        // The same animal tapped again within its reaction does not replay the cue.
        tapTag("hub_animal_20")
        assertEquals(listOf(20), cues)
        // Another animal plays its own cue straight after.
        tapTag("hub_animal_10")
        assertEquals(listOf(20, 10), cues)
    }
}
