/*
 * Decodes image assets into downsampled bitmaps and keeps them in a byte-bounded LRU cache keyed
 * by asset path and bucketed target size. loadBitmapOrNull checks a set of paths that failed
 * before, then the cache, then reads only the image bounds, picks a power-of-two sample size and
 * decodes. Decoded bitmaps are cached, while failures mark the path so later calls return null at
 * once.
 */
package com.quaratec.aa.ui.components

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.LruCache
import java.util.Collections

object BossBitmapCache {
  private const val MAX_CACHE_BYTES: Int = 40 * 1024 * 1024 // 40 MB

  /**
   * Entries are weighed by allocationByteCount, so the limit caps total bitmap memory rather than
   * entry count.
   */
  private val cache = object : LruCache<String, Bitmap>(MAX_CACHE_BYTES) {
    override fun sizeOf(key: String, value: Bitmap): Int {
      return value.allocationByteCount
    }
  }

  // Assets that failed to load once are not retried.
  private val missingAssets: MutableSet<String> =
    Collections.synchronizedSet(HashSet())

  fun loadBitmapOrNull(
    context: Context,
    assetPath: String,
    targetWidthPx: Int,
    targetHeightPx: Int,
  ): Bitmap? {
    if (targetWidthPx <= 0 || targetHeightPx <= 0) return null
    if (missingAssets.contains(assetPath)) return null

    // Round target sizes up to multiples of 64 so nearby sizes share a cache entry.
    val bucketW = ((targetWidthPx + 63) / 64) * 64
    val bucketH = ((targetHeightPx + 63) / 64) * 64
    // Example: a 100x130 request yields bucket 128x192, since (130+63)/64 = 3 and 3*64 = 192.
    val key = "$assetPath@${bucketW}x${bucketH}"

    // A hit skips asset access entirely.
    cache.get(key)?.let { return it }

    // Step 1: read bounds only.
    val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
    try {
      context.assets.open(assetPath).use { input ->
        BitmapFactory.decodeStream(input, null, bounds)
      }
    } catch (e: Exception) {
      missingAssets.add(assetPath)
      return null
    }

    val srcW = bounds.outWidth
    val srcH = bounds.outHeight
    // A bounds-only decode of an unreadable image reports non-positive dimensions, which is
    // treated like a missing asset.
    if (srcW <= 0 || srcH <= 0) {
      missingAssets.add(assetPath)
      return null
    }

    // Step 2: decode sampled using bucketed target sizes.
    val sampleSize = computeInSampleSize(
      srcWidth = srcW,
      srcHeight = srcH,
      reqWidth = bucketW,
      reqHeight = bucketH,
    )

    val decodeOpts = BitmapFactory.Options().apply {
      inSampleSize = sampleSize
      inPreferredConfig = Bitmap.Config.ARGB_8888
    }

    return try {
      context.assets.open(assetPath).use { input ->
        val decoded = BitmapFactory.decodeStream(input, null, decodeOpts)
        // A null decode is not cached and does not mark the path, so a later call tries again.
        if (decoded != null) cache.put(key, decoded)
        decoded
      }
    } catch (e: Exception) {
      missingAssets.add(assetPath)
      null
    }
  }

  fun currentCacheBytes(): Int = cache.size()

  private fun computeInSampleSize(
    srcWidth: Int,
    srcHeight: Int,
    reqWidth: Int,
    reqHeight: Int,
  ): Int {
    var inSampleSize = 1
    // Doubles the sample size while half the source, divided by it, still meets both requested
    // sizes. Example: a 1000x800 source with a 128x128 request gives 1→2→4, because 1000/2/4 = 125
    // < 128, and it decodes at 250x200.
    if (srcHeight > reqHeight || srcWidth > reqWidth) {
      val halfH = srcHeight / 2
      val halfW = srcWidth / 2
      while ((halfH / inSampleSize) >= reqHeight && (halfW / inSampleSize) >= reqWidth) {
        inSampleSize = inSampleSize shl 1
      }
    }
    return inSampleSize.coerceAtLeast(1)
  }
}
