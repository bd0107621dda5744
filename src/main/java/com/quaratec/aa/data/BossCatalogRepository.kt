/*
 * Provides one shared, lazily built catalog of boss definitions, indexed by level and by id, along
 * with chapter info. Every public lookup goes through ensureLoaded. That method returns the cached
 * CatalogData. Otherwise, under a lock, it reads bosses.json from the Android assets, the
 * classloader or relative file paths, and parses it with MiniJson. It falls back to a hard-coded
 * roster if nothing is read or parsing throws. The context stored by init lets later calls omit
 * one, and clearCache makes the next lookup load again.
 */
package com.quaratec.aa.data

import android.content.Context

import com.quaratec.aa.model.BossChapter
import com.quaratec.aa.model.BossDefinition
import com.quaratec.aa.model.ChapterCatalogInfo
import com.quaratec.aa.model.HubXAnchor
import com.quaratec.aa.model.HubYBias
import com.quaratec.aa.model.HubZone
import com.quaratec.aa.model.NormalizedSlot

import java.io.BufferedReader
import java.io.File
import java.io.InputStreamReader

/**
 * Single source of truth for the 26 bosses. Backed by an asset JSON parsed
 * lazily at first access; a generated fallback roster is used if the asset
 * cannot be read or parsed.
 */
object BossCatalogRepository {
    const val BOSS_COUNT = 26
    /**
     * Upper bound used by isBoss; with bosses on every tenth level from 10, this admits exactly 26
     * levels.
     */
    const val MAX_BOSS_LEVEL = 260
    const val ASSET_PATH = "bosses.json"

    /**
     * Both fields are volatile so the unlocked first check in ensureLoaded sees a catalog or
     * context written by another thread.
     */
    @Volatile private var cachedCatalog: CatalogData? = null
    @Volatile private var applicationContext: Context? = null

    /**
     * Stores the application context rather than the caller's, then loads at once so later lookups
     * hit the cache.
     */
    fun init(context: Context) {
        applicationContext = context.applicationContext
        ensureLoaded(context.applicationContext)
    }

    /**
     * Boss levels are the multiples of ten from 10 through 260: 250 passes, 255 fails the modulo
     * test, 0 fails the lower bound and 270 the upper.
     */
    fun isBoss(levelId: Int): Boolean = levelId >= 10 && levelId % 10 == 0 && levelId <= MAX_BOSS_LEVEL

    /**
     * Non-boss levels return null before ensureLoaded, so they never trigger a load; a boss level
     * missing from the loaded data also gives null.
     */
    fun bossFor(levelId: Int, context: Context? = null): BossDefinition? {
        if (!isBoss(levelId)) return null
        return ensureLoaded(context).bossesByLevel[levelId]
    }

    /**
     * The id map is built with associateBy, so if two entries share an id the later one in level
     * order is returned.
     */
    fun bossById(id: String, context: Context? = null): BossDefinition? =
        ensureLoaded(context).bossesById[id]

    fun allBosses(context: Context? = null): List<BossDefinition> = ensureLoaded(context).bosses

    fun chapters(context: Context? = null): List<ChapterCatalogInfo> = ensureLoaded(context).chapters

    /**
     * Every BossChapter entry is a key, mapped to an empty list when no boss belongs to it;
     * groupBy keeps each list in catalog order.
     */
    fun bossesByChapter(context: Context? = null): Map<BossChapter, List<BossDefinition>> =
        ensureLoaded(context).bosses.groupBy { it.chapter }.let { grouped ->
            BossChapter.entries.associateWith { chapter -> grouped[chapter] ?: emptyList() }
        }

    /**
     * 0 means no definition was found, whether the level is not a boss level or the catalog lacks
     * it.
     */
    fun maskVersionFor(levelId: Int, context: Context? = null): Int = bossFor(levelId, context)?.maskVersion ?: 0

    /** Drops the cached catalog so the next access loads it again. */
    fun clearCache() {
        // Only the catalog is dropped; the stored context stays, so the next load can still read
        // assets.
        cachedCatalog = null
    }

    /**
     * Spreads entries by cycling three offsets: occurrence 0 sits on the anchor, 1 adds 0.07 to x
     * and 0.06 to y, 2 subtracts 0.07 from x and adds 0.12 to y, and 3 repeats 0.
     */
    fun computeInitialSlot(
        zone: HubZone,
        xAnchor: HubXAnchor,
        yBias: HubYBias,
        occurrenceIndexInGroup: Int,
    ): NormalizedSlot {
        val dxOffsets = floatArrayOf(0f, 0.07f, -0.07f)
        val dyOffsets = floatArrayOf(0f, 0.06f, 0.12f)
        // The occurrence index must not be negative; Kotlin's % keeps the sign, so -1 would give
        // index -1 into the offset arrays.
        val offsetIndex = occurrenceIndexInGroup % 3
        // UPPER starts at the zone's minimum anchor y, other biases at its midpoint; a zone
        // spanning 0.2 to 0.6 gives 0.2 or 0.4.
        val baseY = when (yBias) {
            HubYBias.UPPER -> zone.minAnchorY
            else -> (zone.minAnchorY + zone.maxAnchorY) * 0.5f
        }
        // x is clamped to 0.10..0.90 for every zone, y to the zone's own range. For a zone of
        // 0.40..0.45 with UPPER bias and occurrence 2, y is 0.40 + 0.12 = 0.52, clamped to 0.45.
        // coerceIn requires minAnchorY not to exceed maxAnchorY.
        val x = (xAnchor.x + dxOffsets[offsetIndex]).coerceIn(0.10f, 0.90f)
        val y = (baseY + dyOffsets[offsetIndex]).coerceIn(zone.minAnchorY, zone.maxAnchorY)
        return NormalizedSlot(x = x, y = y)
    }

    /**
     * One immutable snapshot per load; both maps are derived from bosses, so the three views
     * describe the same entries.
     */
    private data class CatalogData(
        val chapters: List<ChapterCatalogInfo>,
        val bosses: List<BossDefinition>,
        val bossesByLevel: Map<Int, BossDefinition>,
        val bossesById: Map<String, BossDefinition>,
    )

    /**
     * Double-checked locking: the first check skips the lock once a catalog exists. The second,
     * inside the lock, keeps a thread that waited for the lock from loading again after another
     * thread finished. A passed context is preferred but never stored.
     */
    private fun ensureLoaded(context: Context?): CatalogData {
        cachedCatalog?.let { return it }
        val ctx = context?.applicationContext ?: applicationContext
        synchronized(this) {
            cachedCatalog?.let { return it }
            val raw = loadRawJson(ctx)
            // A null read and a throwing parse both end in the fallback roster. That roster is
            // cached like a parsed catalog, so no retry happens until clearCache.
            val parsed = raw?.let { runCatching { parseCatalog(it) }.getOrNull() } ?: buildFallbackCatalog()
            cachedCatalog = parsed
            return parsed
        }
    }

    /**
     * Tries three sources in order and returns the first text found: the Android asset, a
     * classpath resource of the same name, then a file on disk. Returns null when none of them is
     * found.
     */
    private fun loadRawJson(context: Context?): String? {
        val ctx = context?.applicationContext ?: applicationContext
        // Without any context the asset step is skipped and the other two sources are tried.
        if (ctx != null) {
            try {
                ctx.assets.open(ASSET_PATH).use { input ->
                    return BufferedReader(InputStreamReader(input, Charsets.UTF_8)).readText()
                }
            } catch (_: Exception) {
                // fall through to classloader / file
            }
        }

        val classLoaderResource = BossCatalogRepository::class.java.classLoader?.getResourceAsStream(ASSET_PATH)
        if (classLoaderResource != null) {
            classLoaderResource.bufferedReader().use { return it.readText() }
        }

        // Paths are relative to the process working directory; the first one that is a regular
        // file is read.
        val fallbackFile = listOf(
            File("app/src/main/assets/$ASSET_PATH"),
            File("src/main/assets/$ASSET_PATH"),
            File("../app/src/main/assets/$ASSET_PATH"),
        ).firstOrNull { it.isFile }
        return fallbackFile?.readText()
    }

    /**
     * Built-in roster: 4 chapter blocks (6/7/7/6). Anchors alternate by roster
     * position, and every third boss is biased upward.
     */
    private fun buildFallbackCatalog(): CatalogData {
        // Each entry holds chapter, display name, first and last boss level and count. The counts
        // 6+7+7+6 sum to 26, matching the templates below, and each range steps by ten: 70..130
        // holds 7 levels.
        val chapters = listOf(
            ChapterCatalogInfo(BossChapter.MEADOWS, "Trailhead Meadows", 10, 60, 6),
            ChapterCatalogInfo(BossChapter.PINES, "Whispering Pines", 70, 130, 7),
            ChapterCatalogInfo(BossChapter.RIDGE, "High Ridge", 140, 200, 7),
            ChapterCatalogInfo(BossChapter.SUMMIT, "Starlight Summit", 210, 260, 6),
        )

        data class Template(
            val level: Int,
            val id: String,
            val name: String,
            val chapter: BossChapter,
            val zone: HubZone,
        )

        // Levels run from 10 to 260 in steps of ten in list order, so the mapIndexed index below
        // equals level / 10 - 1.
        val templates = listOf(
            Template(10, "raccoon", "Raccoon", BossChapter.MEADOWS, HubZone.FIRESIDE),
            Template(20, "red_squirrel", "Red Squirrel", BossChapter.MEADOWS, HubZone.CANOPY),
            Template(30, "cottontail_rabbit", "Cottontail Rabbit", BossChapter.MEADOWS, HubZone.FIRESIDE),
            Template(40, "barn_owl", "Barn Owl", BossChapter.MEADOWS, HubZone.CANOPY),
            Template(50, "red_fox", "Red Fox", BossChapter.MEADOWS, HubZone.CLEARING),
            Template(60, "white_tailed_deer", "White-tailed Deer", BossChapter.MEADOWS, HubZone.CLEARING),
            Template(70, "hedgehog", "Hedgehog", BossChapter.PINES, HubZone.FIRESIDE),
            Template(80, "woodpecker", "Woodpecker", BossChapter.PINES, HubZone.CANOPY),
            Template(90, "badger", "Badger", BossChapter.PINES, HubZone.CLEARING),
            Template(100, "black_bear", "Black Bear", BossChapter.PINES, HubZone.CLEARING),
            Template(110, "blue_jay", "Blue Jay", BossChapter.PINES, HubZone.CANOPY),
            Template(120, "river_otter", "River Otter", BossChapter.PINES, HubZone.FIRESIDE),
            Template(130, "porcupine", "Porcupine", BossChapter.PINES, HubZone.CLEARING),
            Template(140, "gray_wolf", "Gray Wolf", BossChapter.RIDGE, HubZone.CLEARING),
            Template(150, "red_tailed_hawk", "Red-tailed Hawk", BossChapter.RIDGE, HubZone.CANOPY),
            Template(160, "chipmunk", "Chipmunk", BossChapter.RIDGE, HubZone.FIRESIDE),
            Template(170, "beaver", "Beaver", BossChapter.RIDGE, HubZone.FIRESIDE),
            Template(180, "bobcat", "Bobcat", BossChapter.RIDGE, HubZone.CLEARING),
            Template(190, "hummingbird", "Hummingbird", BossChapter.RIDGE, HubZone.CANOPY),
            Template(200, "moose", "Moose", BossChapter.RIDGE, HubZone.CLEARING),
            Template(210, "box_turtle", "Box Turtle", BossChapter.SUMMIT, HubZone.FIRESIDE),
            Template(220, "raven", "Raven", BossChapter.SUMMIT, HubZone.CANOPY),
            Template(230, "snowshoe_hare", "Snowshoe Hare", BossChapter.SUMMIT, HubZone.FIRESIDE),
            Template(240, "mountain_lion", "Mountain Lion", BossChapter.SUMMIT, HubZone.CLEARING),
            Template(250, "brown_bat", "Brown Bat", BossChapter.SUMMIT, HubZone.CANOPY),
            Template(260, "great_horned_owl", "Great Horned Owl", BossChapter.SUMMIT, HubZone.CANOPY),
        )

        // index is the 0-based roster position. It sets the 1-based index field, the left/right
        // alternation and the y bias. It is also passed to computeInitialSlot as the occurrence
        // index, so offsets cycle over the whole roster, not per zone.
        val bosses = templates.mapIndexed { index, t ->
            val xAnchor = when (t.zone) {
                // CANOPY and FIRESIDE share the LEFT/RIGHT anchors, while CLEARING uses the center
                // ones; even positions go left and odd ones right. Index 4 (Red Fox, CLEARING)
                // gets CENTER_LEFT.
                HubZone.CANOPY -> if (index % 2 == 0) HubXAnchor.LEFT else HubXAnchor.RIGHT
                HubZone.CLEARING -> if (index % 2 == 0) HubXAnchor.CENTER_LEFT else HubXAnchor.CENTER_RIGHT
                HubZone.FIRESIDE -> if (index % 2 == 0) HubXAnchor.LEFT else HubXAnchor.RIGHT
            }
            // Positions 0, 3, 6 … 24 get UPPER, nine bosses in all. Those positions always have
            // offset index 0, so every UPPER fallback boss sits exactly at its zone's minimum
            // anchor y.
            val yBias = if (index % 3 == 0) HubYBias.UPPER else HubYBias.NORMAL
            // The brief texts are derived from the name, and maskVersion is fixed at 1, so
            // maskVersionFor returns 1 for every fallback boss.
            BossDefinition(
                level = t.level,
                index = index + 1,
                id = t.id,
                name = t.name,
                chapter = t.chapter,
                zone = t.zone,
                xAnchor = xAnchor,
                yBias = yBias,
                slot = computeInitialSlot(t.zone, xAnchor, yBias, index),
                poseBrief = t.name,
                idleBrief = "${t.name} idles",
                tapBrief = "${t.name} reacts",
                maskVersion = 1,
            )
        }

        return CatalogData(
            chapters = chapters,
            bosses = bosses,
            bossesByLevel = bosses.associateBy { it.level },
            bossesById = bosses.associateBy { it.id },
        )
    }

    /**
     * A missing key, wrong type or unknown enum name throws through a cast or valueOf, and
     * ensureLoaded turns that into the fallback roster. A missing chapters or bosses array only
     * yields an empty list.
     */
    private fun parseCatalog(rawJson: String): CatalogData {
        val root = MiniJson(rawJson).parseObject()
        val chaptersArray = root["chapters"] as? List<*> ?: emptyList<Any>()
        val chapters = chaptersArray.map { raw ->
            @Suppress("UNCHECKED_CAST")
            val obj = raw as Map<String, Any?>
            // MiniJson returns numbers as Long or Double, so casting to Number accepts either;
            // 60.0 becomes 60.
            ChapterCatalogInfo(
                chapter = BossChapter.valueOf(obj["id"] as String),
                name = obj["name"] as String,
                startLevel = (obj["startLevel"] as Number).toInt(),
                endLevel = (obj["endLevel"] as Number).toInt(),
                bossCount = (obj["bossCount"] as Number).toInt(),
            )
        }

        val bossesArray = root["bosses"] as? List<*> ?: emptyList<Any>()
        // Sorting by level puts allBosses and the chapter lists in level order whatever order the
        // file uses; the sort is stable, so equal levels keep file order.
        val bosses = bossesArray.map { raw ->
            @Suppress("UNCHECKED_CAST")
            val obj = raw as Map<String, Any?>
            @Suppress("UNCHECKED_CAST")
            val slot = obj["slot"] as Map<String, Any?>
            // The slot is used exactly as stored in the JSON; computeInitialSlot is not applied to
            // parsed entries.
            BossDefinition(
                level = (obj["level"] as Number).toInt(),
                index = (obj["index"] as Number).toInt(),
                id = obj["id"] as String,
                name = obj["name"] as String,
                chapter = BossChapter.valueOf(obj["chapter"] as String),
                zone = HubZone.valueOf(obj["zone"] as String),
                xAnchor = HubXAnchor.valueOf(obj["xAnchor"] as String),
                yBias = HubYBias.valueOf(obj["yBias"] as String),
                slot = NormalizedSlot(
                    x = (slot["x"] as Number).toFloat(),
                    y = (slot["y"] as Number).toFloat(),
                ),
                poseBrief = obj["poseBrief"] as String,
                idleBrief = obj["idleBrief"] as String,
                tapBrief = obj["tapBrief"] as String,
                maskVersion = (obj["maskVersion"] as Number).toInt(),
            )
        }.sortedBy { it.level }

        return CatalogData(
            chapters = chapters,
            bosses = bosses,
            bossesByLevel = bosses.associateBy { it.level },
            bossesById = bosses.associateBy { it.id },
        )
    }

    /** Minimal stdlib-only JSON parser for the controlled bosses.json payload. */
    private class MiniJson(private val s: String) {
        /**
         * Single cursor shared by all parse methods: each starts reading at pos and leaves it just
         * past the value it read, which lets objects and arrays recurse through parseValue.
         */
        private var pos = 0

        private fun skipWs() {
            while (pos < s.length && s[pos].isWhitespace()) pos++
        }

        /**
         * Picks the parser from the first non-space character; true, false and null are recognized
         * by their first letter and skipped by length (4, 5 and 4 characters).
         */
        fun parseValue(): Any? {
            skipWs()
            check(pos < s.length) { "Unexpected EOF" }
            return when (s[pos]) {
                '{' -> parseObject()
                '[' -> parseArray()
                '"' -> parseString()
                't' -> { pos += 4; true }
                'f' -> { pos += 5; false }
                'n' -> { pos += 4; null }
                in '0'..'9', '-' -> parseNumber()
                else -> error("Unexpected char '${s[pos]}' at $pos")
            }
        }

        /**
         * Keys keep insertion order; a repeated key keeps its first position but takes the later
         * value. A comma right before '}' fails, because parseString then requires a quote.
         */
        fun parseObject(): Map<String, Any?> {
            skipWs()
            require(s[pos] == '{') { "Expected '{' at $pos" }
            pos++
            val map = LinkedHashMap<String, Any?>()
            skipWs()
            if (pos < s.length && s[pos] == '}') {
                pos++
                return map
            }
            while (true) {
                skipWs()
                val key = parseString()
                skipWs()
                require(s[pos] == ':') { "Expected ':' at $pos" }
                pos++
                val value = parseValue()
                map[key] = value
                skipWs()
                when (s[pos]) {
                    ',' -> pos++
                    '}' -> { pos++; return map }
                    else -> error("Expected ',' or '}' at $pos")
                }
            }
        }

        /**
         * Same shape as parseObject: empty check first, then value followed by ',' or ']'. [1,
         * 2.5] gives a Long 1 and a Double 2.5.
         */
        private fun parseArray(): List<Any?> {
            skipWs()
            require(s[pos] == '[') { "Expected '[' at $pos" }
            pos++
            val list = ArrayList<Any?>()
            skipWs()
            if (pos < s.length && s[pos] == ']') {
                pos++
                return list
            }
            while (true) {
                val v = parseValue()
                list += v
                skipWs()
                when (s[pos]) {
                    ',' -> pos++
                    ']' -> { pos++; return list }
                    else -> error("Expected ',' or ']' at $pos")
                }
            }
        }

        /**
         * Handles the escapes for quote, backslash, slash, n, r and t; any other escaped character
         * is kept as itself, so a backslash before b yields b.
         */
        private fun parseString(): String {
            skipWs()
            require(s[pos] == '"') { "Expected '\"' at $pos" }
            pos++
            val sb = StringBuilder()
            while (pos < s.length) {
                val c = s[pos++]
                when (c) {
                    '"' -> return sb.toString()
                    '\\' -> {
                        val esc = s[pos++]
                        sb.append(
                            when (esc) {
                                '"' -> '"'
                                '\\' -> '\\'
                                '/' -> '/'
                                'n' -> '\n'
                                'r' -> '\r'
                                't' -> '\t'
                                else -> esc
                            },
                        )
                    }
                    else -> sb.append(c)
                }
            }
            // Reached only when the input ends before a closing quote.
            error("Unterminated string")
        }

        /**
         * Reads an optional minus, digits and an optional fraction: -12 gives Long -12, and 0.45
         * gives Double 0.45.
         */
        private fun parseNumber(): Number {
            skipWs()
            val start = pos
            if (s[pos] == '-') pos++
            while (pos < s.length && s[pos] in '0'..'9') pos++
            var isDecimal = false
            if (pos < s.length && s[pos] == '.') {
                isDecimal = true
                pos++
                while (pos < s.length && s[pos] in '0'..'9') pos++
            }
            val raw = s.substring(start, pos)
            return if (isDecimal) raw.toDouble() else raw.toLong()
        }
    }
}
