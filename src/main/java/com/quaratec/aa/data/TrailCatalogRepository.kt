/*
 * Loads a trail catalog from a bundled CSV and serves it by level or in level order. init stores
 * the application context and loads eagerly, while trailFor and allTrails load lazily through
 * ensureLoaded, which caches the result under a lock. openCsvStream tries Android assets, then the
 * class loader, then fixed file paths, and parseCsv turns lines into TrailInfo through
 * parseCsvLine. clearCache makes the next call reload.
 */
package com.quaratec.aa.data

import android.content.Context
import com.quaratec.aa.model.TrailInfo
import java.io.File
import java.io.FileInputStream
import java.io.InputStream

object TrailCatalogRepository {
    const val ASSET_PATH = "famous_hikes_1000_0b91eb8b.csv"

    @Volatile
    private var cachedTrails: CatalogCache? = null

    @Volatile
    private var applicationContext: Context? = null

    fun init(context: Context) {
        applicationContext = context.applicationContext
        ensureLoaded(context.applicationContext)
    }

    fun trailFor(levelId: Int, context: Context? = null): TrailInfo? {
        return ensureLoaded(context).byLevel[levelId]
    }

    fun allTrails(context: Context? = null): List<TrailInfo> {
        return ensureLoaded(context).ordered
    }

    fun clearCache() {
        cachedTrails = null
    }

    private fun ensureLoaded(context: Context?): CatalogCache {
        // Lock-free fast path; the second null check inside synchronized keeps two threads from
        // both parsing.
        cachedTrails?.let { return it }

        val resolvedContext = context?.applicationContext ?: applicationContext
        return synchronized(this) {
            cachedTrails ?: run {
                // A missing file or any parse exception gives an empty catalog, which is still
                // cached, so nothing retries until clearCache.
                val trails = openCsvStream(resolvedContext)?.use { input ->
                    runCatching { parseCsv(input) }.getOrDefault(emptyList())
                } ?: emptyList()
                CatalogCache(
                    ordered = trails,
                    byLevel = trails.associateBy { it.level }
                ).also { cachedTrails = it }
            }
        }
    }

    private fun openCsvStream(context: Context?): InputStream? {
        val resolvedContext = context?.applicationContext ?: applicationContext
        resolvedContext?.let { safeContext ->
            try {
                return safeContext.assets.open(ASSET_PATH)
            } catch (_: Exception) {
            }
        }

        TrailCatalogRepository::class.java.classLoader
            ?.getResourceAsStream(ASSET_PATH)
            ?.let { return it }

        // Fallback locations used when running outside an Android runtime
        return listOf(
            File("app/src/main/assets/$ASSET_PATH"),
            File("src/main/assets/$ASSET_PATH"),
            File("../app/src/main/assets/$ASSET_PATH"),
            File("public/assets/aistudio/$ASSET_PATH"),
            File("../public/assets/aistudio/$ASSET_PATH")
        )
            .firstOrNull { it.isFile }
            ?.let { FileInputStream(it) }
    }

    internal fun parseCsv(input: InputStream): List<TrailInfo> {
        val trails = ArrayList<TrailInfo>(1000)
        input.bufferedReader().useLines { lines ->
            var sawHeader = false
            lines.forEach { rawLine ->
                val line = rawLine.trimEnd('\r')
                if (line.isBlank()) return@forEach
                // Only the first non-blank line is checked for a header starting with "Level,"
                // (case-insensitive); any other first line is parsed as data.
                if (!sawHeader) {
                    sawHeader = true
                    if (line.startsWith("Level,", ignoreCase = true)) return@forEach
                }
                val fields = parseCsvLine(line)
                // Rows with fewer than eight fields or a non-integer level are skipped; fields
                // past the eighth are ignored.
                if (fields.size < 8) return@forEach
                val level = fields[0].trim().toIntOrNull() ?: return@forEach
                trails.add(
                    TrailInfo(
                        level = level,
                        name = fields[1].trim(),
                        type = fields[2].trim(),
                        parkArea = fields[3].trim(),
                        stateRegion = fields[4].trim(),
                        country = fields[5].trim(),
                        whatMakesItFamous = fields[6].trim(),
                        googleMapsUrl = fields[7].trim()
                    )
                )
            }
        }
        // sortedBy is stable, so rows with equal levels keep their file order.
        return trails.sortedBy { it.level }
    }

    internal fun parseCsvLine(line: String): List<String> {
        val fields = ArrayList<String>(8)
        val current = StringBuilder()
        var inQuotes = false
        var i = 0
        while (i < line.length) {
            val char = line[i]
            when {
                char == '"' -> {
                    // Inside quotes a doubled quote becomes one literal quote, e.g. "a ""b"""
                    // yields a "b".
                    if (inQuotes && i + 1 < line.length && line[i + 1] == '"') {
                        current.append('"')
                        i++
                    } else {
                        inQuotes = !inQuotes
                    }
                }
                // Commas inside quotes stay in the field. Quote characters themselves are never
                // copied unless doubled.
                char == ',' && !inQuotes -> {
                    fields.add(current.toString())
                    current.setLength(0)
                }
                else -> current.append(char)
            }
            i++
        }
        // The last field is always added, so an empty line gives one empty field and "a," gives
        // "a" and "".
        fields.add(current.toString())
        return fields
    }

    private data class CatalogCache(
        val ordered: List<TrailInfo>,
        val byLevel: Map<Int, TrailInfo>
    )
}
