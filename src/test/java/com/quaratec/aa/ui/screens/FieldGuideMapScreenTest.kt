package com.quaratec.aa.ui.screens

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.quaratec.aa.hasText
import com.quaratec.aa.idleFrames
import com.quaratec.aa.model.GameSeason
import com.quaratec.aa.semanticsNodes
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FieldGuideMapScreenTest {
    private val seasons = mutableListOf<GameSeason>()

    private fun show(spotted: Set<Int>, highlight: Int? = null) {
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

    private fun tagged(tag: String) = semanticsNodes().firstOrNull { it.config.getOrNull(SemanticsProperties.TestTag) == tag }

    private fun clickTag(tag: String) {
        val node = tagged(tag) ?: error("no node tagged $tag")
        node.config[SemanticsActions.OnClick].action!!.invoke()
        idleFrames()
    }

    @Test
    fun switchingSeasonShowsItsAnimalsAndOnlySpottedOnesOpen() {
        show(spotted = setOf(260))
        clickTag("field_guide_season_europe")
        assertEquals(listOf(GameSeason.EUROPE), seasons)
        assertTrue(hasText("Europe • 1 / 25 Discovered"))
        clickTag("field_guide_map_node_270")
        assertTrue(tagged("field_guide_animal_modal") == null)
        clickTag("field_guide_map_node_260")
        assertTrue(hasText("Hedgehog"))
        clickTag("field_guide_animal_close_button")
        assertTrue(tagged("field_guide_animal_modal") == null)
    }

    @Test
    fun levelFromTheGameOpensOnItsSeasonAndAnimal() {
        show(spotted = setOf(260), highlight = 260)
        assertTrue(hasText("Europe • 1 / 25 Discovered"))
        assertTrue(tagged("field_guide_animal_modal") != null)
    }

    @Test
    fun panKeepsTheWorldOverTheView() {
        // World 1000 x 500 at zoom 1.2 in a 400 px high view, polar margin 40 px.
        val (x, y) = clampPan(1000f, 500f, 400f, 40f, panX = 50f, panY = 10f, zoom = 1.2f)
        assertEquals(0f, x)
        assertEquals(-48f, y)
        // A world shorter than the view is centred.
        val (_, yShort) = clampPan(1000f, 500f, 800f, 40f, panX = -900f, panY = -300f, zoom = 1.2f)
        assertEquals((800f - 600f) / 2f, yShort)
        assertFalse(clampPan(1000f, 500f, 400f, 40f, -900f, -300f, 1.2f).first < -200f)
    }
}
