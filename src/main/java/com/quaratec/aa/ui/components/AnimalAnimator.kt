/*
 * Defines how a boss animal's visual pose is computed from time, arrival progress, tap timing,
 * reduce-motion and pause.
 */
package com.quaratec.aa.ui.components

import com.quaratec.aa.model.BossDefinition

interface AnimalAnimator {
    fun evaluatePose(
        boss: BossDefinition,
        timeMs: Long,
        arrivalProgress: Float?,
        tapElapsedMs: Long?,
        reduceMotion: Boolean,
        isPaused: Boolean,
    ): AnimalVisualPose
}
