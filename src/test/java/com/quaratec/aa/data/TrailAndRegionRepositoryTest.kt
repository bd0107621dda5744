/*
 * Reads the trail and map-region catalogs through the Robolectric application context. A trail row
 * whose fields contain commas must come back whole, and a level past the file's range gives null.
 * Every season must give at least three regions, and a region with several rings keeps all of
 * them.
 */
package com.quaratec.aa.data

import com.quaratec.aa.model.GameSeason
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class TrailAndRegionRepositoryTest {
    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun aTrailRowIsReadWithItsQuotedFields() {
        val trail = TrailCatalogRepository.trailFor(30, context)!!
        assertEquals("Superior Hiking Trail", trail.name)
        // The subtitle holds three commas, so it comes back as one field only if the quoted value
        // is kept together.
        assertEquals("North Shore, Lake Superior, Minnesota, USA", trail.topBarSubtitle)
        assertEquals("https://www.google.com/maps/search/?api=1&query=47.200,-91.370", trail.googleMapsUrl)
        assertNull(TrailCatalogRepository.trailFor(41, context)) // the file holds 1..40 and the boss levels
    }

    @Test
    fun aRegionIsReadWithAllItsRings() {
        val regions = MapRegionRepository.getRegionsForSeason(GameSeason.OCEANIA, context)
        val nz = regions.single { it.id == "new_zealand" }
        assertEquals(2, nz.rings.size)
        // Each ring point is a Float pair, and the first point of New Zealand's first ring is
        // 172.7, -34.4.
        assertEquals(172.7f to -34.4f, nz.rings[0][0])
        for (season in GameSeason.entries) assertEquals(true, MapRegionRepository.getRegionsForSeason(season, context).size >= 3)
    }
}
