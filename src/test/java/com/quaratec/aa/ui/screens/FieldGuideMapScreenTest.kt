/*
 * Renders FieldGuideMapScreen in a bare ComponentActivity, records the seasons reported through
 * onSelectSeason, then taps tagged nodes and checks the header text and whether the animal modal
 * exists. The caller passes NORTH_AMERICA throughout and never feeds a choice back, so the Europe
 * views the tests expect come from the screen itself. The last test checks clampPan's arithmetic
 * alone, with no UI.
 */
package com.quaratec.aa.ui.screens

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import com.quaratec.aa.hasText
import com.quaratec.aa.idleFrames
import com.quaratec.aa.resetComposeDispatchersForTest
import com.quaratec.aa.tapTag
import com.quaratec.aa.taggedNode
import com.quaratec.aa.model.GameSeason
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FieldGuideMapScreenTest {
    /**
     * Filled in report order; JUnit makes a new instance for each test, so each test starts with
     * it empty.
     */
    private val seasons = mutableListOf<GameSeason>()

    private fun show(spotted: Set<Int>, highlight: Int? = null) {
        resetComposeDispatchersForTest()
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        activity.setContent {
            FieldGuideMapScreen(
                discoveredBossLevels = spotted,
                highlightBossLevel = highlight,
                selectedSeason = GameSeason.NORTH_AMERICA,
                onSelectSeason = { seasons += it },
                onBack = {},
            )
        }
        idleFrames()
    }

    @Test
    fun switchingSeasonShowsItsAnimalsAndOnlySpottedOnesOpen() {
        show(spotted = setOf(260))
        tapTag("field_guide_season_europe")
        assertEquals(listOf(GameSeason.EUROPE), seasons)
        assertTrue(hasText("Europe • 1 / 25 Discovered"))
        // 270 is not in the spotted set, so its node opens nothing; 260 is in the set and opens
        // the modal.
        tapTag("field_guide_map_node_270")
        assertNull(taggedNode("field_guide_animal_modal"))
        tapTag("field_guide_map_node_260")
        assertTrue(hasText("Hedgehog"))
        tapTag("field_guide_animal_close_button")
        assertNull(taggedNode("field_guide_animal_modal"))
    }

    @Test
    fun levelFromTheGameOpensOnItsSeasonAndAnimal() {
        show(spotted = setOf(260), highlight = 260)
        assertTrue(hasText("Europe • 1 / 25 Discovered"))
        assertTrue(taggedNode("field_guide_animal_modal") != null)
    }

    @Test
    fun panKeepsTheWorldOverTheView() {
        // World 1000 x 500 at zoom 1.2 in a 400 px high view, polar margin 40 px.
        val (x, y) = clampPan(1000f, 500f, 400f, 40f, panX = 50f, panY = 10f, zoom = 1.2f)
        // Scaled by 1.2 the world is 1200 × 600, bigger than the view, so the pan is capped: x at
        // 0, and y at -48, which is the 40 px margin times 1.2.
        assertEquals(0f, x)
        assertEquals(-48f, y)
        // A world shorter than the view is centred.
        val (_, yShort) = clampPan(1000f, 500f, 800f, 40f, panX = -900f, panY = -300f, zoom = 1.2f)
        // The scaled height of 600 fits inside 800, so y becomes (800 - 600) / 2 = 100, whatever
        // panY asks for.
        assertEquals((800f - 600f) / 2f, yShort)
    }
}
