package com.quaratec.aa

import android.graphics.BitmapFactory
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AppResourcesTest {
    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun bossArtDecodesAndSoundtrackOpensByTheirIds() {
        val bitmap = BitmapFactory.decodeResource(context.resources, R.drawable.boss_01_raccoon_1024)
        assertNotNull(bitmap)
        assertTrue(bitmap.width > 0)
        context.resources.openRawResourceFd(R.raw.soundtrack_sun_valley_trail).use { assertTrue(it.length > 0) }
        assertEquals("Arrow Amaze", context.getString(R.string.app_name))
    }
}
