/*
 * Holds one boss's hub placement and brief texts, and derives its mask, portrait, hub sprite and
 * tap sound asset names from the zero-padded level and the id.
 */
package com.quaratec.aa.model

data class BossDefinition(
    val level: Int,
    val index: Int,
    val id: String,
    val name: String,
    val chapter: BossChapter,
    val zone: HubZone,
    val xAnchor: HubXAnchor,
    val yBias: HubYBias,
    val slot: NormalizedSlot,
    val poseBrief: String,
    val idleBrief: String,
    val tapBrief: String,
    val maskVersion: Int = 1,
) {
    /**
     * Level 7 gives "007"; levels of four or more digits are kept whole.
     */
    val paddedLevel: String
        get() = level.toString().padStart(3, '0')

    val maskAssetPath: String
        get() = "masks/boss_${paddedLevel}_$id.txt"

    val portraitAssetName: String
        get() = "portrait_${paddedLevel}_$id.webp"

    val hubSpriteAssetName: String
        get() = "hub_${paddedLevel}_$id.webp"

    val tapCueAssetName: String
        get() = "sfx_tap_${paddedLevel}_$id.ogg"

    /**
     * Tries the level lookup first; if that returns null, it uses the 1-based index, clamped into
     * the list's range.
     */
    fun woodlandBoss(): WoodlandBoss {
        return getBossForLevel(level)
            ?: WOODLAND_BOSSES[(index - 1).coerceIn(0, WOODLAND_BOSSES.lastIndex)]
    }

    val resolvedName: String
        get() = woodlandBoss().name
}
