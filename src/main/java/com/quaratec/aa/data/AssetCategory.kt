/*
 * Groups manifest entries by the kind of art or sound asset they expect.
 */
package com.quaratec.aa.data

enum class AssetCategory {
    PORTRAIT,
    HUB_SPRITE,
    TAP_CUE,
    BOSS_MASK,
    HUB_SCENE_LAYER,
    MILESTONE_PROP,
    JOURNAL_UI,
    VICTORY_ASSET,
}
