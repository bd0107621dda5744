package com.quaratec.aa.ui.components

import com.quaratec.aa.model.BossDefinition
import com.quaratec.aa.model.HubZone
import kotlin.math.PI
import kotlin.math.sin

/**
 * Default, dependency-free [AnimalAnimator].
 *
 * Combines an optional arrival progress value, an optional tap event and an idle breath cycle
 * into an [AnimalVisualPose]. Every continuous behavior gates on [reduceMotion] and collapses
 * to a single stable non-animated pose.
 */
object ProceduralAnimalAnimator : AnimalAnimator {

    // ─── Constants ───────────────────────────────────────────────────────────────

    /** Duration of a single idle breath cycle, in milliseconds. */
    private const val IDLE_CYCLE_MS: Long = 3000L

    /** Duration of the one-shot arrival motion, in milliseconds. */
    const val ARRIVAL_DURATION_MS: Long = 700L

    /** Duration of the tap-hop arc, in milliseconds. */
    const val TAP_DURATION_MS: Long = 350L

    /** Minimum gap between accepted taps, in milliseconds. */
    const val TAP_DEBOUNCE_WINDOW_MS: Long = 1200L

    // ─── evaluatePose ──────────────────────────────────────────────────────────

    override fun evaluatePose(
        boss: BossDefinition,
        timeMs: Long,
        arrivalProgress: Float?,
        tapElapsedMs: Long?,
        reduceMotion: Boolean,
        isPaused: Boolean,
    ): AnimalVisualPose {
        val idleAlpha = 1f
        // Null progress means fully visible; out-of-range progress is clamped to 0..1.
        val effectiveAlpha: Float = arrivalProgress?.coerceIn(0f, 1f) ?: idleAlpha

        // ── Reduce-motion fast path: single stable pose ─────────────────────
        if (reduceMotion) {
            // Arrival still fades alpha here; only the scale and offset motion are dropped.
            return AnimalVisualPose(scaleX = 1f, scaleY = 1f, offsetYDp = 0f, alpha = effectiveAlpha)
        }

        // ── Arrival motion ────────────────────────────────────────────────────
        var arrivalOffset = 0f

        // Non-canopy bosses hop in with an arc: sin(p * π) peaks at p=0.5 and returns to 0 at p=1.
        // Canopy bosses get no vertical arc.
        if (arrivalProgress != null && arrivalProgress < 1f && boss.zone != HubZone.CANOPY) {
            arrivalOffset = -(6f * sin(arrivalProgress * PI)).toFloat()
        }

        // ── Tap-hop ──────────────────────────────────────────────────────────
        var tapOffset = 0f
        // Negative or over-duration elapsed times add no hop; 175 ms gives t = 0.5 and offset -6.
        if (tapElapsedMs != null && tapElapsedMs in 0L..TAP_DURATION_MS) {
            val t = tapElapsedMs.toFloat() / TAP_DURATION_MS.toFloat()
            // Decaying arc: sin(t * π) peaks at t=0.5, decays to 0 at t=1
            tapOffset = -(6f * sin(t * PI)).toFloat()
        }

        // ── Idle breath ──────────────────────────────────────────────────────
        var idleScaleX = 1f
        var idleScaleY = 1f
        var idleOffsetY = 0f
        // When paused the pose drops to neutral rather than freezing mid-breath; arrival and tap
        // offsets still apply.
        if (!isPaused) {
            // Stagger phase per boss via index so the visible animals don't breathe in sync
            val phaseMs = (timeMs + boss.index * 230L) % IDLE_CYCLE_MS
            val phase = (phaseMs.toDouble() / IDLE_CYCLE_MS.toDouble()) * (2.0 * PI)
            val breath = (0.5 + 0.5 * sin(phase)).toFloat()
            // Breath spans 0..1; at 1 the animal is 2% taller, 0.8% narrower and raised by 1.2.
            idleScaleY = 1f + 0.020f * breath
            idleScaleX = 1f - 0.008f * breath
            idleOffsetY = -1.2f * breath
        }

        return AnimalVisualPose(
            scaleX = idleScaleX,
            scaleY = idleScaleY,
            offsetYDp = arrivalOffset + tapOffset + idleOffsetY,
            alpha = effectiveAlpha,
        )
    }
}
