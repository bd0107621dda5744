/*
 * Serves the frozen catalog levels from a bundled JSON resource, parsing it once into an id-keyed
 * map that is kept in a volatile cache. A lookup goes getFrozenLevel → loadAllFrozenLevels →
 * loadRawJson → deserializeLevels, where MiniJsonParser turns the text into nested maps and lists
 * and parseLevel builds each Level from them. The file stores only arrow paths, so parseLevel
 * rebuilds cell occupancy and the blocker and dependent sets from each arrow's rays over the mask
 * and special cells. serializeLevels writes the same compact shape the parser reads, sorting
 * levels, specials and arrows so that equal content gives identical text for computeSha256Hex.
 * clearCache forces the next lookup to read and parse the resource again.
 */
package com.quaratec.aa.engine

import com.quaratec.aa.data.BossCatalogRepository
import com.quaratec.aa.model.Arrow
import com.quaratec.aa.model.ArrowVariation
import com.quaratec.aa.model.BoardMask
import com.quaratec.aa.model.Cell
import com.quaratec.aa.model.CellVariation
import com.quaratec.aa.model.DifficultyRating
import com.quaratec.aa.model.Direction
import com.quaratec.aa.model.DrainCell
import com.quaratec.aa.model.Level
import com.quaratec.aa.model.MirrorCell
import com.quaratec.aa.model.MirrorOrientation
import com.quaratec.aa.model.PortalCell
import com.quaratec.aa.model.PrismCell
import com.quaratec.aa.model.RotatorStumpCell
import com.quaratec.aa.model.SpecialCell
import java.security.MessageDigest

/**
 * Read-only repository of frozen levels (catalog ids 1..[FROZEN_MAX_LEVEL]),
 * loaded from a bundled JSON resource ([RESOURCE_NAME]).
 */
object FrozenLevelsRepository {

    /** Bundled asset file name. */
    const val RESOURCE_NAME = "frozen_levels_1_40.json"

    /** Inclusive upper bound of the frozen catalog range. */
    const val FROZEN_MAX_LEVEL = 40

    @Volatile
    private var cachedLevels: Map<Int, Level>? = null

    /**
     * Returns the frozen [Level] for [levelId] if it is in `1..FROZEN_MAX_LEVEL`
     * AND present in the asset, otherwise null.
     */
    fun getFrozenLevel(levelId: Int): Level? {
        // The range check comes first, so ids outside the frozen range never cause the asset to be
        // loaded.
        if (levelId !in 1..FROZEN_MAX_LEVEL) return null
        // In-range ids that are absent from the asset give null, and so does every id when the
        // asset is missing and an empty map comes back.
        return loadAllFrozenLevels()[levelId]
    }

    /** Loads the raw JSON text from the bundled asset. Null means the asset is missing. */
    fun loadRawJson(): String? {
        // A null class loader is handled the same way as a missing resource, by returning null.
        val stream = FrozenLevelsRepository::class.java.classLoader
            ?.getResourceAsStream(RESOURCE_NAME) ?: return null
        // `use` closes the reader and its stream even if reading throws.
        return stream.bufferedReader(Charsets.UTF_8).use { it.readText() }
    }

    /** SHA-256 hex string of the given content. */
    fun computeSha256Hex(content: String): String =
        MessageDigest.getInstance("SHA-256")
            .digest(content.toByteArray(Charsets.UTF_8))
            .joinToString(separator = "") { byte ->
                byte.toInt().and(0xff).toString(16).padStart(2, '0')
            }

    /** Loads, parses, and caches all levels from the bundled asset. Returns an id->Level map. */
    fun loadAllFrozenLevels(): Map<Int, Level> {
        // On a cache hit the same map instance is returned without touching the asset.
        cachedLevels?.let { return it }
        // A missing asset gives an empty map that is not cached, so each later call tries to read
        // the resource again.
        val raw = loadRawJson() ?: return emptyMap()
        val levels = deserializeLevels(raw)
        // If two levels share an id, associateBy keeps the last one.
        val map = levels.associateBy { it.id }
        // The map is stored only after the whole parse succeeds. A parse exception propagates and
        // leaves the cache empty.
        cachedLevels = map
        return map
    }

    /** Forces a reload on next access. */
    fun clearCache() {
        // Level objects handed out earlier are unaffected; only later loads reread the asset.
        cachedLevels = null
    }

    // ---- Serialization ----------------------------------------------------
    //
    // Minimal, dependency-free compact JSON writer for the fixed asset shape,
    // paired with a small parser below.

    fun serializeLevels(levels: List<Level>): String {
        // The 2048 characters per level is only a starting capacity, and the builder grows past it
        // as needed.
        val sb = StringBuilder(levels.size * 2048)
        sb.append("{\n  \"schemaVersion\": 1,\n  \"levels\": [\n")
        // Sorting by id makes the output independent of input order, so the same set of levels
        // always yields the same text and hash.
        val sorted = levels.sortedBy { it.id }
        sorted.forEachIndexed { index, level ->
            appendLevelJson(sb, level)
            // A comma goes after every level except the last. The parser rejects a trailing comma
            // because it then expects another value.
            if (index < sorted.lastIndex) sb.append(",")
            sb.append("\n")
        }
        sb.append("  ]\n}\n")
        return sb.toString()
    }

    private fun appendLevelJson(sb: StringBuilder, level: Level) {
        // Bits are row-major with index r*cols + c, which matches the BooleanArray index in
        // parseLevel. With 3 columns, cell (c=2, r=1) is character 5.
        val maskBits = buildString(level.cols * level.rows) {
            for (r in 0 until level.rows) {
                for (c in 0 until level.cols) {
                    append(if (level.mask.isPlayable(c, r)) '1' else '0')
                }
            }
        }
        sb.append("    {")
        sb.append("\"id\":${level.id},")
        sb.append("\"seed\":${level.seed},")
        sb.append("\"gv\":${level.generatorVersion},")
        sb.append("\"cols\":${level.cols},")
        sb.append("\"rows\":${level.rows},")
        sb.append("\"mask\":\"$maskBits\",")
        sb.append("\"free\":${level.initialFreeCount},")
        sb.append("\"depth\":${level.maxDepth},")
        // Enums are stored by name and read back with valueOf, so renaming a constant makes assets
        // that hold the old name fail to parse.
        sb.append("\"av\":\"${level.arrowVariation.name}\",")
        sb.append("\"cv\":\"${level.cellVariation.name}\",")
        sb.append("\"eav\":\"${level.extraArrowVariation.name}\",")
        sb.append("\"ecv\":\"${level.extraCellVariation.name}\",")
        sb.append("\"diff\":\"${level.difficulty.name}\",")
        sb.append("\"seq\":[${level.sequenceArrowIds.joinToString(",")}],")
        // A null id is written as a bare null literal. The parser returns that as null, and `as?
        // Number` keeps it null.
        sb.append("\"key\":${level.keyArrowId ?: "null"},")
        sb.append("\"locks\":[${level.lockArrowIds.joinToString(",")}],")
        sb.append("\"scavT\":${level.scavengerTargetArrowId ?: "null"},")
        sb.append("\"scavC\":[${level.scavengerClueArrowIds.joinToString(",")}],")
        val twin = level.twinArrowIds
        // The twin pair is written as a two-element array, or as null when the level has no twins.
        sb.append("\"twin\":${if (twin != null) "[${twin.first},${twin.second}]" else "null"},")
        sb.append("\"life\":${level.lifeArrowId ?: "null"},")
        sb.append("\"specials\":[")
        // Specials are ordered by row, then by column, so the output does not depend on the map's
        // iteration order.
        val sortedSpecials = level.specials.values.sortedWith(
            compareBy({ it.cell.row }, { it.cell.col })
        )
        sortedSpecials.forEachIndexed { i, sc ->
            if (i > 0) sb.append(",")
            // The kind letters D, M, P, R and S must match the branches in parseLevel, or reading
            // the asset fails with an unknown kind.
            when (sc) {
                is DrainCell -> sb.append("{\"k\":\"D\",\"c\":${sc.cell.col},\"r\":${sc.cell.row},\"id\":${sc.groupId}}")
                is MirrorCell -> {
                    // Only FORWARD_SLASH is written as F. Every other orientation becomes B and is
                    // read back as BACK_SLASH.
                    val o = if (sc.orientation == MirrorOrientation.FORWARD_SLASH) "F" else "B"
                    sb.append("{\"k\":\"M\",\"c\":${sc.cell.col},\"r\":${sc.cell.row},\"o\":\"$o\"}")
                }
                is PortalCell -> sb.append("{\"k\":\"P\",\"c\":${sc.cell.col},\"r\":${sc.cell.row},\"pid\":${sc.pairId},\"pc\":${sc.partnerCell.col},\"pr\":${sc.partnerCell.row}}")
                is PrismCell -> sb.append("{\"k\":\"R\",\"c\":${sc.cell.col},\"r\":${sc.cell.row},\"id\":${sc.id}}")
                is RotatorStumpCell -> sb.append("{\"k\":\"S\",\"c\":${sc.cell.col},\"r\":${sc.cell.row},\"d\":\"${sc.initialDirection.name}\",\"id\":${sc.id}}")
            }
        }
        sb.append("],")
        sb.append("\"arrows\":[")
        // Blocker and dependent sets are not written, because parseLevel recomputes them from the
        // paths.
        val sortedArrows = level.arrows.sortedBy { it.id }
        sortedArrows.forEachIndexed { i, a ->
            if (i > 0) sb.append(",")
            // Path cells are written as [col,row] pairs in path order, and parseLevel rebuilds
            // each Cell from elements 0 and 1.
            val pathStr = a.path.joinToString(",") { "[${it.col},${it.row}]" }
            sb.append("{\"id\":${a.id},\"tw\":${if (a.isTwoWay) 1 else 0},\"p\":[$pathStr]}")
        }
        sb.append("]}")
    }

    fun deserializeLevels(json: String): List<Level> {
        // The top-level value must be an object. The schemaVersion field is parsed but not checked
        // here.
        val root = MiniJsonParser(json).parseObject()
        @Suppress("UNCHECKED_CAST")
        val arr = root["levels"] as? List<Map<String, Any?>> ?: return emptyList()
        return arr.map { parseLevel(it) }
    }

    private fun parseLevel(obj: Map<String, Any?>): Level {
        // The parser gives a Long for every number, so each field is cast to Number and then
        // narrowed. A missing required field makes its cast throw.
        val id = (obj["id"] as Number).toInt()
        val seed = (obj["seed"] as Number).toLong()
        val gv = (obj["gv"] as Number).toInt()
        val cols = (obj["cols"] as Number).toInt()
        val rows = (obj["rows"] as Number).toInt()
        val maskBits = obj["mask"] as String
        // The mask string needs at least cols*rows characters or indexing throws. Any extra
        // characters are ignored.
        val maskGrid = BooleanArray(cols * rows) { i -> maskBits[i] == '1' }
        val mask = BoardMask(cols, rows, maskGrid)

        val arrowVariation = ArrowVariation.valueOf(obj["av"] as String)
        val cellVariation = CellVariation.valueOf(obj["cv"] as String)
        val extraArrowVariation = ArrowVariation.valueOf(obj["eav"] as String)
        val extraCellVariation = CellVariation.valueOf(obj["ecv"] as String)
        val difficulty = DifficultyRating.valueOf(obj["diff"] as String)

        val sequenceArrowIds = (obj["seq"] as List<Number>).map { it.toInt() }
        // With `as?`, an absent key and an explicit JSON null both give null.
        val keyArrowId = (obj["key"] as? Number)?.toInt()
        val lockArrowIds = (obj["locks"] as List<Number>).map { it.toInt() }
        val scavengerTargetArrowId = (obj["scavT"] as? Number)?.toInt()
        val scavengerClueArrowIds = (obj["scavC"] as List<Number>).map { it.toInt() }
        val twinRaw = obj["twin"] as? List<Number>
        // The twin pair is kept only when the list has exactly two entries. Any other length
        // becomes null.
        val twinArrowIds: Pair<Int, Int>? = twinRaw?.takeIf { it.size == 2 }?.let { it[0].toInt() to it[1].toInt() }
        val lifeArrowId = (obj["life"] as? Number)?.toInt()

        val specials = HashMap<Cell, SpecialCell>()
        // Specials are keyed by cell, so a later entry for the same cell replaces an earlier one.
        for (so in (obj["specials"] as List<Map<String, Any?>>)) {
            val c = Cell((so["c"] as Number).toInt(), (so["r"] as Number).toInt())
            // Missing ids default to 0 for drains and to 1 for prisms and stumps.
            val special: SpecialCell = when (so["k"] as String) {
                "D" -> DrainCell(c, (so["id"] as? Number)?.toInt() ?: 0)
                "M" -> MirrorCell(
                    c,
                    if ((so["o"] as String) == "F") MirrorOrientation.FORWARD_SLASH
                    else MirrorOrientation.BACK_SLASH
                )
                "P" -> PortalCell(
                    c,
                    (so["pid"] as Number).toInt(),
                    Cell((so["pc"] as Number).toInt(), (so["pr"] as Number).toInt())
                )
                "R" -> PrismCell(c, (so["id"] as? Number)?.toInt() ?: 1)
                "S" -> RotatorStumpCell(
                    c,
                    Direction.valueOf(so["d"] as String),
                    (so["id"] as? Number)?.toInt() ?: 1
                )
                else -> error("Unknown special cell kind: ${so["k"]}")
            }
            specials[c] = special
        }

        // Arrows are built first without relation sets, because the blockers need every arrow's
        // cells to be known.
        val rawArrows = (obj["arrows"] as List<Map<String, Any?>>).map { ao ->
            val arrowId = (ao["id"] as Number).toInt()
            // Any tw value other than 1 is treated as one-way.
            val twoWay = (ao["tw"] as Number).toInt() == 1
            @Suppress("UNCHECKED_CAST")
            val pathCells = (ao["p"] as List<List<Number>>).map { cell ->
                Cell(cell[0].toInt(), cell[1].toInt())
            }
            Arrow(id = arrowId, path = pathCells, isTwoWay = twoWay)
        }

        // Recompute occupancy + blockers/dependents from path + mask + specials.
        val occupancy = HashMap<Cell, Int>()
        for (a in rawArrows) {
            // If paths overlap, the arrow that comes later in the list owns the shared cell.
            for (c in a.path) occupancy[c] = a.id
        }

        val blockersMap = HashMap<Int, Set<Int>>()
        val tailBlockersMap = HashMap<Int, Set<Int>>()
        val dependentsMap = HashMap<Int, MutableSet<Int>>()
        val tailDependentsMap = HashMap<Int, MutableSet<Int>>()
        for (a in rawArrows) {
            val headRay = a.computeRay(mask, specials)
            // Each cell the ray passes that is occupied by another arrow becomes a blocker, and
            // the arrow's own id is dropped. If A's ray crosses cells owned by 3 and 7, then
            // blockers[A] = {3,7} and A joins dependents[3] and dependents[7].
            val b = headRay.normalCells.mapNotNull { occupancy[it] }.filter { it != a.id }.toSet()
            blockersMap[a.id] = b
            for (blocker in b) dependentsMap.getOrPut(blocker) { HashSet() }.add(a.id)

            // Tail relations are computed only for two-way arrows. One-way arrows get empty tail
            // sets through orEmpty below.
            if (a.isTwoWay) {
                val tailRay = a.computeRay(mask, specials, fromTail = true)
                val tailBlockers = tailRay.normalCells.mapNotNull { occupancy[it] }.filter { it != a.id }.toSet()
                tailBlockersMap[a.id] = tailBlockers
                for (blocker in tailBlockers) tailDependentsMap.getOrPut(blocker) { HashSet() }.add(a.id)
            }
        }

        // toSet copies the mutable dependent sets before they are stored on the copied arrows.
        val finalArrows = rawArrows.map { a ->
            a.copy(
                blockers = blockersMap[a.id].orEmpty(),
                dependents = dependentsMap[a.id]?.toSet().orEmpty(),
                tailBlockers = tailBlockersMap[a.id].orEmpty(),
                tailDependents = tailDependentsMap[a.id]?.toSet().orEmpty()
            )
        }

        // The free count and depth are taken as stored, unlike the relation sets, which are
        // recomputed.
        val initialFreeCount = (obj["free"] as Number).toInt()
        val maxDepth = (obj["depth"] as Number).toInt()

        // For boss levels without a stored lifeArrowId, fall back to the longest
        // non-sequence arrow, or else the first arrow.
        val effectiveLifeArrowId: Int? = if (BossCatalogRepository.isBoss(id) && lifeArrowId == null) {
            val seqSet = sequenceArrowIds
            // If non-sequence arrows have paths of length 4 and 6, the one with 6 is chosen, and
            // maxByOrNull keeps the first on ties. If every arrow is in the sequence, the first
            // arrow is used, and with no arrows the result is null.
            val replacement = finalArrows.filter { it.id !in seqSet }
                .maxByOrNull { it.path.size }
                ?: finalArrows.firstOrNull()
            replacement?.id
        } else {
            lifeArrowId
        }

        // The same occupancy HashMap built above is passed into the Level.
        return Level(
            id = id,
            seed = seed,
            generatorVersion = gv,
            cols = cols,
            rows = rows,
            mask = mask,
            arrows = finalArrows,
            occupancy = occupancy,
            initialFreeCount = initialFreeCount,
            maxDepth = maxDepth,
            sequenceArrowIds = sequenceArrowIds,
            keyArrowId = keyArrowId,
            lockArrowIds = lockArrowIds,
            scavengerTargetArrowId = scavengerTargetArrowId,
            scavengerClueArrowIds = scavengerClueArrowIds,
            twinArrowIds = twinArrowIds,
            lifeArrowId = effectiveLifeArrowId,
            specials = specials,
            arrowVariation = arrowVariation,
            cellVariation = cellVariation,
            extraArrowVariation = extraArrowVariation,
            extraCellVariation = extraCellVariation,
            difficulty = difficulty
        )
    }

    /**
     * Minimal JSON subset parser: objects, arrays, strings, integer numbers,
     * booleans, null. Handles only what this asset format needs.
     */
    private class MiniJsonParser(private val s: String) {
        /**
         * One cursor is shared by every parse method, and each method leaves it just past what it
         * consumed, so an instance parses one document from the start.
         */
        private var pos = 0

        private fun skipWs() {
            while (pos < s.length && s[pos].isWhitespace()) pos++
        }

        fun parseValue(): Any? {
            skipWs()
            if (pos >= s.length) error("Unexpected EOF in JSON")
            // Dispatch is on the first character only. The literals true, false and null are
            // skipped by their fixed lengths.
            return when (val ch = s[pos]) {
                '{' -> parseObject()
                '[' -> parseArray()
                '"' -> parseString()
                't' -> { pos += 4; true }    // "true"
                'f' -> { pos += 5; false }   // "false"
                'n' -> { pos += 4; null }    // "null"
                '-', in '0'..'9' -> parseNumber()
                else -> error("Unexpected char '$ch' at $pos")
            }
        }

        fun parseObject(): Map<String, Any?> {
            skipWs()
            // parseObject is public so the caller can start at the root, which must therefore be
            // an object.
            require(s[pos] == '{') { "Expected '{' at $pos" }
            pos++
            val map = LinkedHashMap<String, Any?>()
            skipWs()
            // An empty object returns at once, so the loop below can assume at least one key-value
            // pair.
            if (pos < s.length && s[pos] == '}') { pos++; return map }
            while (true) {
                skipWs()
                val key = parseString()
                skipWs()
                require(s[pos] == ':') { "Expected ':' at $pos" }
                pos++
                val value = parseValue()
                map[key] = value
                skipWs()
                // After each pair, only ',' or '}' is accepted. Anything else ends the parse with
                // an error.
                when (s[pos]) {
                    ',' -> { pos++; continue }
                    '}' -> { pos++; break }
                    else -> error("Expected ',' or '}' at $pos")
                }
            }
            return map
        }

        private fun parseArray(): List<Any?> {
            skipWs()
            require(s[pos] == '[') { "Expected '[' at $pos" }
            pos++
            val list = ArrayList<Any?>()
            skipWs()
            // An empty array returns at once, before any call to parseValue.
            if (pos < s.length && s[pos] == ']') { pos++; return list }
            while (true) {
                list.add(parseValue())
                skipWs()
                // After each element, only ',' or ']' is accepted.
                when (s[pos]) {
                    ',' -> { pos++; continue }
                    ']' -> { pos++; break }
                    else -> error("Expected ',' or ']' at $pos")
                }
            }
            return list
        }

        private fun parseString(): String {
            skipWs()
            require(s[pos] == '"') { "Expected '\"' at $pos" }
            pos++
            val sb = StringBuilder()
            while (true) {
                if (pos >= s.length) error("Unterminated JSON string")
                val c = s[pos++]
                if (c == '"') break
                if (c == '\\') {
                    // The character after a backslash is decoded for the listed escapes. Any other
                    // character is appended as it is.
                    when (val e = s[pos++]) {
                        'n' -> sb.append('\n')
                        'r' -> sb.append('\r')
                        't' -> sb.append('\t')
                        '"' -> sb.append('"')
                        '\\' -> sb.append('\\')
                        '/' -> sb.append('/')
                        else -> sb.append(e)
                    }
                } else {
                    sb.append(c)
                }
            }
            return sb.toString()
        }

        private fun parseNumber(): Number {
            skipWs()
            val start = pos
            // Only an optional minus sign and digits are read, with no fraction or exponent. For
            // "-42," this yields -42 and leaves the cursor on the comma.
            if (s[pos] == '-') pos++
            while (pos < s.length && s[pos] in '0'..'9') pos++
            val str = s.substring(start, pos)
            return str.toLong()  // Seeds need the full Long range
        }
    }
}
