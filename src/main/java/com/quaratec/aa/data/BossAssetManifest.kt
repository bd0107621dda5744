/*
 * Builds a list of expected asset files for every catalog boss and for the shared hub, journal and
 * victory art, marking each entry REAL or PLACEHOLDER by whether its file is found. buildManifest
 * walks the catalog from BossCatalogRepository and fixed name lists, and routes almost every path
 * through entry, which asks the assetExists predicate. placeholderEntries filters that list, and
 * hasRealAsset checks one boss asset directly. With a context, existence is checked in the app's
 * assets; without one, it is checked on disk, so the object can run without a device.
 */
package com.quaratec.aa.data

import android.content.Context
import com.quaratec.aa.model.BossDefinition
import java.io.File

object BossAssetManifest {
    /**
     * Passing a custom assetExists lets the manifest be built without touching any files. Each
     * boss adds four entries whose ids combine a category prefix with the boss's padded level.
     */
    fun buildManifest(
        context: Context? = null,
        assetExists: (String) -> Boolean = { path -> defaultAssetExists(path, context) },
    ): List<ManifestAssetEntry> {
        val bosses = BossCatalogRepository.allBosses(context)
        val entries = mutableListOf<ManifestAssetEntry>()

        for (boss in bosses) {
            entries.add(entry("portrait_${boss.paddedLevel}", AssetCategory.PORTRAIT, "portraits/${boss.portraitAssetName}", assetExists))
            entries.add(entry("hub_${boss.paddedLevel}", AssetCategory.HUB_SPRITE, "hub_sprites/${boss.hubSpriteAssetName}", assetExists))
            entries.add(entry("tap_${boss.paddedLevel}", AssetCategory.TAP_CUE, "audio/${boss.tapCueAssetName}", assetExists))
            entries.add(entry("mask_${boss.paddedLevel}", AssetCategory.BOSS_MASK, boss.maskAssetPath, assetExists))
        }

        // Entry ids drop the extension, so hub_layer_sky.webp becomes the id hub_layer_sky.
        for (layer in listOf("hub_layer_sky.webp", "hub_layer_canopy.webp", "hub_layer_clearing.webp", "hub_layer_fireside.webp")) {
            entries.add(entry(layer.substringBefore('.'), AssetCategory.HUB_SCENE_LAYER, "hub_scene/$layer", assetExists))
        }

        for (prop in listOf("prop_kettle.webp", "prop_signpost.webp", "prop_lanterns.webp")) {
            entries.add(entry(prop.substringBefore('.'), AssetCategory.MILESTONE_PROP, "hub_props/$prop", assetExists))
        }
        // Procedural props have no file, so they are always marked REAL without calling
        // assetExists.
        entries.add(ManifestAssetEntry("prop_fireflies", AssetCategory.MILESTONE_PROP, "procedural/prop_fireflies", AssetStatus.REAL))
        entries.add(ManifestAssetEntry("prop_aurora", AssetCategory.MILESTONE_PROP, "procedural/prop_aurora", AssetStatus.REAL))

        for (uiAsset in listOf(
            "journal_card_frame.webp",
            "journal_paper_texture.webp",
            "journal_chapter_header.webp",
            "journal_master_naturalist_ribbon.webp",
        )) {
            entries.add(entry(uiAsset.substringBefore('.'), AssetCategory.JOURNAL_UI, "journal/$uiAsset", assetExists))
        }

        for (vAsset in listOf(
            "victory_discovered_stamp.webp",
            "victory_badge_bg.webp",
            "sfx_woodblock_chime.ogg",
            "sfx_arrival.ogg",
        )) {
            // Files ending in .ogg go under audio/ and the rest under victory/; for example,
            // sfx_arrival.ogg maps to audio/sfx_arrival.ogg.
            entries.add(entry(
                vAsset.substringBefore('.'),
                AssetCategory.VICTORY_ASSET,
                "${if (vAsset.endsWith(".ogg")) "audio" else "victory"}/$vAsset",
                assetExists,
            ))
        }

        return entries
    }

    fun placeholderEntries(
        context: Context? = null,
        assetExists: (String) -> Boolean = { path -> defaultAssetExists(path, context) },
    ): List<ManifestAssetEntry> =
        buildManifest(context, assetExists).filter { it.status == AssetStatus.PLACEHOLDER }

    /**
     * Paths match those buildManifest uses for the same category, and categories with no per-boss
     * file return false. This always uses defaultAssetExists, never a custom predicate.
     */
    fun hasRealAsset(boss: BossDefinition, category: AssetCategory, context: Context? = null): Boolean {
        val path = when (category) {
            AssetCategory.PORTRAIT -> "portraits/${boss.portraitAssetName}"
            AssetCategory.HUB_SPRITE -> "hub_sprites/${boss.hubSpriteAssetName}"
            AssetCategory.TAP_CUE -> "audio/${boss.tapCueAssetName}"
            AssetCategory.BOSS_MASK -> boss.maskAssetPath
            else -> return false
        }
        return defaultAssetExists(path, context)
    }

    private fun entry(
        id: String,
        category: AssetCategory,
        path: String,
        assetExists: (String) -> Boolean,
    ): ManifestAssetEntry {
        val status = if (assetExists(path)) AssetStatus.REAL else AssetStatus.PLACEHOLDER
        return ManifestAssetEntry(id = id, category = category, expectedAssetPath = path, status = status)
    }

    /**
     * With a context, opening the asset and closing it at once proves it exists, and any exception
     * counts as absent. Without a context, it looks for a file under two source-tree paths
     * relative to the current working directory.
     */
    private fun defaultAssetExists(path: String, context: Context?): Boolean {
        if (context != null) {
            return try {
                context.assets.open(path).use { true }
            } catch (_: Exception) {
                false
            }
        }
        val candidates = listOf(
            File("app/src/main/assets/$path"),
            File("src/main/assets/$path"),
        )
        return candidates.any { it.isFile }
    }
}
