/*
 * Tags boss level ids with one of four chapters, each carrying a display name, a start and end
 * level, and a theme tint colour.
 */
package com.quaratec.aa.model

import androidx.compose.ui.graphics.Color
import com.quaratec.aa.ui.theme.CampfireAmber
import com.quaratec.aa.ui.theme.CampfireWoodDeep
import com.quaratec.aa.ui.theme.ForestGreen
import com.quaratec.aa.ui.theme.ForestMoss

/**
 * Narrative chapter tag for a boss level.
 */
enum class BossChapter(val displayName: String, val startLevel: Int, val endLevel: Int, val tintColor: Color) {
    MEADOWS("Trailhead Meadows", 10, 60, ForestMoss),
    PINES("Whispering Pines", 70, 130, ForestGreen),
    RIDGE("High Ridge", 140, 200, CampfireWoodDeep),
    SUMMIT("Starlight Summit", 210, 260, CampfireAmber);

    companion object {
        /** Returns the chapter for a given boss level id. */
        fun forBossLevel(levelId: Int): BossChapter = when {
            levelId <= 60 -> MEADOWS
            levelId <= 130 -> PINES
            levelId <= 200 -> RIDGE
            else -> SUMMIT
        }
    }
}
