/*
 * Loads map regions for six continents from JSON files and keeps each continent's list in memory
 * after its first load. The per-continent, per-season and merged getters all go through the same
 * double-checked cache and one parser. The parser looks for the file in Android assets when a
 * context is given, then on the class path, then at fixed paths relative to the working directory.
 * A missing file or a parse error yields an empty list, which is cached like a real result and not
 * reloaded.
 */
package com.quaratec.aa.data

import android.content.Context
import com.quaratec.aa.model.GameSeason
import java.io.File
import java.io.FileInputStream
import java.io.InputStream
import org.json.JSONObject

object MapRegionRepository {

    private const val NA_ASSET_FILE = "north_america_regions.json"
    private const val EU_ASSET_FILE = "europe_regions.json"
    private const val SA_ASSET_FILE = "south_america_regions.json"
    private const val AF_ASSET_FILE = "africa_regions.json"
    private const val ASIA_ASSET_FILE = "asia_regions.json"
    private const val OCEANIA_ASSET_FILE = "oceania_regions.json"

    /**
     * Each cache stays null until its first load; volatile lets the unlocked read in a getter see
     * a list stored by another thread.
     */
    @Volatile private var cachedNaRegions: List<MapRegion>? = null
    @Volatile private var cachedEuRegions: List<MapRegion>? = null
    @Volatile private var cachedSaRegions: List<MapRegion>? = null
    @Volatile private var cachedAfRegions: List<MapRegion>? = null
    @Volatile private var cachedAsiaRegions: List<MapRegion>? = null
    @Volatile private var cachedOceaniaRegions: List<MapRegion>? = null

    /**
     * Returns only North America's regions, the same cached list as getNorthAmericaRegions.
     */
    fun getRegions(context: Context? = null): List<MapRegion> {
        return getNorthAmericaRegions(context)
    }

    // --- Per-region getters ---

    fun getNorthAmericaRegions(context: Context? = null): List<MapRegion> {
        // Fast path without the lock; the second check inside the lock stops two threads that both
        // saw null from loading the file twice. All six getters share one lock, so loads of
        // different continents also wait for each other.
        cachedNaRegions?.let { return it }
        synchronized(this) {
            cachedNaRegions?.let { return it }
            val loaded = loadRegionsFromFile(context, NA_ASSET_FILE)
            cachedNaRegions = loaded
            return loaded
        }
    }

    fun getEuropeRegions(context: Context? = null): List<MapRegion> {
        cachedEuRegions?.let { return it }
        synchronized(this) {
            cachedEuRegions?.let { return it }
            val loaded = loadRegionsFromFile(context, EU_ASSET_FILE)
            cachedEuRegions = loaded
            return loaded
        }
    }

    fun getSouthAmericaRegions(context: Context? = null): List<MapRegion> {
        cachedSaRegions?.let { return it }
        synchronized(this) {
            cachedSaRegions?.let { return it }
            val loaded = loadRegionsFromFile(context, SA_ASSET_FILE)
            cachedSaRegions = loaded
            return loaded
        }
    }

    fun getAfricaRegions(context: Context? = null): List<MapRegion> {
        cachedAfRegions?.let { return it }
        synchronized(this) {
            cachedAfRegions?.let { return it }
            val loaded = loadRegionsFromFile(context, AF_ASSET_FILE)
            cachedAfRegions = loaded
            return loaded
        }
    }

    fun getAsiaRegions(context: Context? = null): List<MapRegion> {
        cachedAsiaRegions?.let { return it }
        synchronized(this) {
            cachedAsiaRegions?.let { return it }
            val loaded = loadRegionsFromFile(context, ASIA_ASSET_FILE)
            cachedAsiaRegions = loaded
            return loaded
        }
    }

    fun getOceaniaRegions(context: Context? = null): List<MapRegion> {
        cachedOceaniaRegions?.let { return it }
        synchronized(this) {
            cachedOceaniaRegions?.let { return it }
            val loaded = loadRegionsFromFile(context, OCEANIA_ASSET_FILE)
            cachedOceaniaRegions = loaded
            return loaded
        }
    }

    // --- Per-season getter ---

    fun getRegionsForSeason(season: GameSeason, context: Context? = null): List<MapRegion> = when (season) {
        GameSeason.NORTH_AMERICA -> getNorthAmericaRegions(context)
        GameSeason.EUROPE -> getEuropeRegions(context)
        GameSeason.SOUTH_AMERICA -> getSouthAmericaRegions(context)
        GameSeason.AFRICA -> getAfricaRegions(context)
        GameSeason.ASIA -> getAsiaRegions(context)
        GameSeason.OCEANIA -> getOceaniaRegions(context)
    }

    // --- Merged getters ---

    fun getAllUnlockedRegions(context: Context? = null): List<MapRegion> {
        // Builds a new combined list on every call; the first call loads all six files in this
        // order.
        return getNorthAmericaRegions(context) + getEuropeRegions(context) +
               getSouthAmericaRegions(context) + getAfricaRegions(context) +
               getAsiaRegions(context) + getOceaniaRegions(context)
    }

    private fun loadRegionsFromFile(context: Context?, assetFile: String): List<MapRegion> {
        // If no source yields a stream, the result is an empty list.
        val stream = openStream(context, assetFile) ?: return emptyList()

        return try {
            val json = stream.bufferedReader().use { it.readText() }
            val root = JSONObject(json)
            val regionsArray = root.getJSONArray("regions")

            // A region whose rings are all filtered out becomes null here and is removed by
            // filterNotNull, so the result can be shorter than the JSON array.
            List(regionsArray.length()) { i ->
                val obj = regionsArray.getJSONObject(i)
                // Missing text or number fields fall back to these defaults, but a missing rings
                // array or a point with fewer than two numbers throws, and the catch below then
                // discards the whole file, not just that region.
                val id = obj.optString("id", "")
                val name = obj.optString("name", "")
                val country = obj.optString("country", "")
                val colorIndex = obj.optInt("colorIndex", 0)
                val clon = obj.optDouble("clon", 0.0).toFloat()
                val clat = obj.optDouble("clat", 0.0).toFloat()
                val ringsArray = obj.getJSONArray("rings")
                val rings = List(ringsArray.length()) { r ->
                    val pairsArr = ringsArray.getJSONArray(r)
                    List(pairsArr.length()) { p ->
                        val pt = pairsArr.getJSONArray(p)
                        // The first two numbers of each point array become the pair in the same
                        // order; any extra numbers are ignored.
                        pt.getDouble(0).toFloat() to pt.getDouble(1).toFloat()
                    }
                }.filter { it.size >= 3 }

                if (rings.isEmpty()) null else MapRegion(id, name, country, colorIndex, clon, clat, rings)
            }.filterNotNull()
        } catch (e: Exception) {
            emptyList()
        }
    }

    private fun openStream(context: Context?, assetFile: String): InputStream? {
        if (context != null) {
            try {
                // A failed asset open is ignored, so the class path and file fallbacks still get
                // their turn.
                return context.assets.open(assetFile)
            } catch (e: Exception) { }
        }

        // Reached when no context is given or the asset open failed; a null class loader skips
        // this step.
        MapRegionRepository::class.java.classLoader
            ?.getResourceAsStream(assetFile)
            ?.let { return it }

        // These paths resolve against the process working directory, and the first one that exists
        // as a regular file is opened.
        val localPaths = listOf(
            File("app/src/main/assets/$assetFile"),
            File("src/main/assets/$assetFile"),
            File("../app/src/main/assets/$assetFile"),
            File("public/assets/aistudio/$assetFile")
        )

        return localPaths.firstOrNull { it.isFile }?.let(::FileInputStream)
    }
}
