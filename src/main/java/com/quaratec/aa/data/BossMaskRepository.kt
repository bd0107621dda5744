/*
 * Resolves a 30×40 board mask and outline contour per level id, caching both for reuse. loadMask
 * asks BossCatalogRepository.bossFor for the boss, builds an asset path from its level and id,
 * reads the rows, and parses and validates them; any failure yields the ellipse. Rows come from
 * the passed context, else the one stored by init, else project asset folders on disk. loadContour
 * builds on loadMask, so clearCache empties both caches together and keeps contours in step with
 * masks.
 */
package com.quaratec.aa.data

import android.content.Context
import android.util.Log
import com.quaratec.aa.engine.BossMaskTool
import com.quaratec.aa.engine.BossSilhouetteContour
import com.quaratec.aa.model.BoardMask
import java.io.File
import java.util.concurrent.ConcurrentHashMap

/**
 * Loads boss silhouette masks from app assets and outline contours from
 * [BossMaskTool.computeSilhouetteOutline]. Mask load failures are logged via
 * [android.util.Log] and fall back to [BoardMask.ellipse] at 30×40.
 */
object BossMaskRepository {

    private const val TAG = "BossMaskRepository"

    /**
     * Volatile so a context stored by init on one thread is seen by loaders on others; it stays
     * null until init runs.
     */
    @Volatile
    private var applicationContext: Context? = null

    /**
     * Keyed by level id, not boss id, and also holds fallbacks, so a failed asset is not reread
     * until clearCache.
     */
    private val maskCache = ConcurrentHashMap<Int, BoardMask>()
    private val contourCache = ConcurrentHashMap<Int, BossSilhouetteContour>()

    fun init(context: Context) {
        applicationContext = context.applicationContext
    }

    fun clearCache() {
        maskCache.clear()
        contourCache.clear()
    }

    /** Asset path for a boss at [bossLevel] with stable slug [bossId]. */
    fun maskAssetPath(bossLevel: Int, bossId: String): String {
        // padStart only widens, so level 7 with id "owl" gives "masks/boss_007_owl.txt", while
        // level 1234 keeps all four digits.
        val lvlStr = bossLevel.toString().padStart(3, '0')
        return "masks/boss_${lvlStr}_${bossId}.txt"
    }

    /**
     * Load the board mask for [levelId]. Non-boss levels log an error and return the
     * ellipse fallback (callers should use [BossCatalogRepository.bossFor] first).
     */
    fun loadMask(levelId: Int, context: Context? = null): BoardMask {
        // A cache hit returns before the catalog lookup, so the mask stays fixed after the first
        // load.
        maskCache[levelId]?.let { return it }
        val boss = BossCatalogRepository.bossFor(levelId, context)
        if (boss == null) {
            logError("loadMask called for non-boss level $levelId; using 30x40 ellipse fallback.")
            val fallback = fallbackEllipse()
            maskCache[levelId] = fallback
            return fallback
        }

        val path = maskAssetPath(boss.level, boss.id)
        val lines = readLines(path, context)
        // Only the row count is checked before parsing; the width is checked afterwards through
        // parsed.cols.
        val mask = if (lines == null || lines.size != 40) {
            logError("Boss mask $path missing or wrong row count (${lines?.size ?: 0}); falling back to 30x40 ellipse.")
            null
        } else {
            // Any Throwable from fromAscii or validate turns into the fallback instead of reaching
            // the caller.
            try {
                val parsed = BoardMask.fromAscii(lines)
                if (parsed.cols != 30 || parsed.rows != 40 ||
                    !BossMaskTool.validate(parsed).isValid
                ) {
                    logError("Boss mask $path failed validation; falling back to 30x40 ellipse.")
                    null
                } else {
                    parsed
                }
            } catch (t: Throwable) {
                logError("Error parsing boss mask $path: ${t.message}; falling back to 30x40 ellipse.")
                null
            }
        }

        val result = mask ?: fallbackEllipse()
        maskCache[levelId] = result
        return result
    }

    /** Outline contour for the boss mask of [levelId]. */
    fun loadContour(levelId: Int, context: Context? = null): BossSilhouetteContour {
        contourCache[levelId]?.let { return it }
        val mask = loadMask(levelId, context)
        // The contour follows whatever loadMask returned, so a level with a broken asset gets the
        // ellipse outline.
        val contour = BossMaskTool.computeSilhouetteOutline(mask, 0.5f)
        contourCache[levelId] = contour
        return contour
    }

    /**
     * Parse raw ASCII text (e.g. from tests) into a [BoardMask], or ellipse fallback.
     * Validates dimensions and encoding rules like disk assets.
     */
    fun parseOrFallback(rawText: String?, sourceLabel: String = "test"): BoardMask {
        // Unlike loadMask, this neither uses the catalog nor caches, so each call parses again.
        if (rawText.isNullOrBlank()) {
            logError("Empty/null mask from $sourceLabel; falling back to 30x40 ellipse.")
            return fallbackEllipse()
        }
        // Dropping trailing newlines stops a final line break from adding an empty 41st row;
        // lines() splits on \n, \r\n and \r.
        val lines = rawText.trimEnd('\n', '\r').lines()
        if (lines.size != 40 || lines.any { it.length != 30 }) {
            logError("Corrupt mask dimensions in $sourceLabel; falling back to 30x40 ellipse.")
            return fallbackEllipse()
        }
        val mask = BoardMask.fromAscii(lines)
        if (!BossMaskTool.validate(mask).isValid) {
            logError("Invalid boss mask rules in $sourceLabel; falling back to 30x40 ellipse.")
            return fallbackEllipse()
        }
        return mask
    }

    private fun fallbackEllipse(): BoardMask =
        BoardMask.ellipse(30, 40)

    private fun logError(message: String) {
        try {
            // When android.util.Log is unavailable and throws, as in plain JVM runs, the message
            // goes to stderr.
            Log.e(TAG, message)
        } catch (_: RuntimeException) {
            System.err.println("$TAG: $message")
        }
    }

    private fun readLines(assetPath: String, context: Context?): List<String>? {
        // A context passed by the caller takes precedence over the one stored by init.
        val ctx = context?.applicationContext ?: applicationContext
        if (ctx != null) {
            try {
                return ctx.assets.open(assetPath).bufferedReader(Charsets.UTF_8).use { reader ->
                    reader.readLines()
                }
            } catch (_: Throwable) {
            }
        }
        // Fallback to the project's asset files on disk.
        val localFiles = listOf(
            File("src/main/assets/$assetPath"),
            File("app/src/main/assets/$assetPath"),
        )
        // Paths are relative to the working directory; the first existing file wins and is read as
        // UTF-8.
        for (file in localFiles) {
            if (file.isFile) return file.readLines()
        }
        return null
    }
}
