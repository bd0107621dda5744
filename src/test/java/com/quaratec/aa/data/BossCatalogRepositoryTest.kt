package com.quaratec.aa.data

import com.quaratec.aa.ArrowAmazeApplication
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.InputStream
import java.net.URL
import java.net.URLClassLoader

@RunWith(RobolectricTestRunner::class)
class BossCatalogRepositoryTest {
    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun theApplicationLoadsTheShippedCatalog() {
        assertTrue(context is ArrowAmazeApplication)
        context.assets.open(BossCatalogRepository.ASSET_PATH).use { assertTrue(it.read() == '{'.code) }
        val bosses = BossCatalogRepository.allBosses()
        assertEquals((10..260 step 10).toList(), bosses.map { it.level })
        assertEquals("hedgehog", BossCatalogRepository.bossFor(260)!!.id)
        // The modal and the victory overlay name the same animal as its art, fact and field guide entry.
        for (boss in bosses) {
            assertEquals(boss.woodlandBoss().name, boss.name)
            assertEquals(FieldGuideRepository.entryForLevel(boss.level)!!.animalName, boss.name)
        }
        assertEquals(listOf(6, 7, 7, 6), BossCatalogRepository.chapters().map { it.bossCount })
    }

    /**
     * The repository reads bosses.json through its own class loader once the assets and the class
     * path give nothing, so a fresh copy of it, loaded by a class loader that serves a broken file,
     * must fall back to the built-in roster: the shipped file's levels, chapters, zones and slots,
     * under the roster's own animals.
     */
    @Test
    fun aBrokenFileFallsBackToTheBuiltInRoster() {
        val classFile = "com/quaratec/aa/data/BossCatalogRepository.class"
        val root = javaClass.classLoader!!.getResource(classFile)!!.toString().removeSuffix(classFile)
        val loader = object : URLClassLoader(arrayOf(URL(root)), javaClass.classLoader) {
            override fun loadClass(name: String, resolve: Boolean): Class<*> =
                if (!name.startsWith("com.quaratec.aa.")) super.loadClass(name, resolve)
                else synchronized(getClassLoadingLock(name)) { findLoadedClass(name) ?: findClass(name) }

            override fun getResourceAsStream(name: String): InputStream? =
                if (name == BossCatalogRepository.ASSET_PATH) "{\"bosses\": [{\"level\": 1".byteInputStream()
                else super.getResourceAsStream(name)
        }
        val fresh = loader.loadClass(BossCatalogRepository::class.java.name)
        val instance = fresh.getField("INSTANCE").get(null)
        val fallback = fresh.getMethod("allBosses", android.content.Context::class.java).invoke(instance, null)
        // Floats are compared to 3 places: the file holds the roster's slots rounded.
        fun shown(bosses: Any?) = bosses.toString().replace(Regex("\\d+\\.\\d+")) { "%.3f".format(it.value.toDouble()) }
            .replace(Regex("\\b(id|name|poseBrief|idleBrief|tapBrief)=[^,]*, "), "")
        assertEquals(shown(BossCatalogRepository.allBosses(context)), shown(fallback))
        assertTrue(fallback.toString().contains("id=red_squirrel, name=Red Squirrel"))
    }
}
