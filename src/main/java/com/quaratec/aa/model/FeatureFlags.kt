/*
 * Holds process-wide toggles that can be flipped at run time. @Volatile makes each write visible
 * to other threads, and resetDefaults restores the starting values, where unlock-all follows the
 * debug build.
 */
package com.quaratec.aa.model

import com.quaratec.aa.BuildConfig

object FeatureFlags {
    @Volatile
    var debugUnlockAllEnabled: Boolean = BuildConfig.DEBUG

    @Volatile
    var newRampLevels1To40Enabled: Boolean = true

    @Volatile
    var freeUnlockAtLevel40Enabled: Boolean = true

    @Volatile
    var zenModeEnabled: Boolean = true

    fun resetDefaults() {
        debugUnlockAllEnabled = BuildConfig.DEBUG
        newRampLevels1To40Enabled = true
        freeUnlockAtLevel40Enabled = true
        zenModeEnabled = true
    }
}
