/*
 * Holds the player-facing and debug toggles as one immutable value, so a change means building a
 * new instance, such as with the data class's generated copy.
 */
package com.quaratec.aa.data

/**
 * Omitted fields take these defaults: sound, soundtrack and the other debug switches start off,
 * while haptics, the debug tab and the on-board solve button start on.
 */
data class GameSettings(
    val soundEnabled: Boolean = false,
    val soundtrackEnabled: Boolean = false,
    val selectedSoundtrackId: String = "sun_valley_trail",
    val hapticsEnabled: Boolean = true,
    val confirmTapEnabled: Boolean = false,
    val gridDotsEnabled: Boolean = false,
    val zenModeEnabled: Boolean = false,
    val debugUnlockAllLevels: Boolean = false,
    val fullGameUnlocked: Boolean = false,
    val selectedPalette: String = "CLASSIC",
    val debugShowAllFieldGuide: Boolean = false,
    val debugTabEnabled: Boolean = true,
    val showSolveButtonOnBoard: Boolean = true,
    val godModeEnabled: Boolean = false
)
