package com.quaratec.aa.ui.soundtrack

import kotlin.math.abs
import kotlin.math.pow

/**
 * Deterministic record-player toggle engine.
 *
 * Four independent channels are tweened toward targets on a shared clock:
 *
 *   SPIN      — disc rotation rate (deg/sec)
 *   ARM       — tonearm rotation in degrees (100° rest → 134° play)
 *   SPEAKERS  — speaker cone push 0..1, with a brief overshoot on enable
 *   BOUNCE    — bass-kick intensity 0..1 that scales the periodic pulse
 *               reported by [state].
 *
 * Each channel can have its own delayed start so the choreography reads as:
 *
 *   t=0       (enable):  SPIN starts spinning up.
 *   t=150 ms  (enable):  ARM starts swinging onto the disc.
 *   t=750 ms  (enable):  SPEAKERS start pushing out.
 *   t=1050 ms (enable):  ARM lands → onNeedleDown.
 *   t=1300 ms (enable):  BOUNCE ramps in.
 *
 * The same hook surface ([Hooks]) fires from both animated and reduced-
 * motion paths.
 */
class RecordPlayerEngine(
    private val hooks: Hooks = Hooks()
) {

    /** Event callbacks. Each defaults to a no-op so callers opt in only to
     *  the events they care about. */
    data class Hooks(
        val onEnabledChanged: (Boolean) -> Unit = {},
        val onNeedleDown: () -> Unit = {},
        val onNeedleUp: () -> Unit = {}
    )

    data class Snapshot(
        val enabled: Boolean,
        val spinDegPerSec: Double,
        val armDeg: Double,
        val speakersP: Double,
        val bounce: Double,
        val recordAngleDeg: Double,
        val bouncePulse: Double,
        val clockMs: Double,
        val needleDown: Boolean,
        val isBusy: Boolean
    )

    enum class Channel { SPIN, ARM, SPEAKERS, BOUNCE }

    /**
     * Per-channel motion envelope. Each channel has its own VALUE range
     * and its own enable/disable DELAY + DURATION, so the choreography
     * reads as staged motion rather than as a single monolithic tween.
     */
    private data class ChannelSpec(
        val restValue: Double,
        val onValue: Double,
        val exitValue: Double = restValue,     // value the disable tween heads toward
        val enableDelayMs: Double,
        val enableDurationMs: Double,
        val enableEasing: Easing,
        val enableOvershoot: Double = 0.0,
        val disableDelayMs: Double,
        val disableDurationMs: Double,
        val disableEasing: Easing
    ) {
        /**
         * Divisor for duration scaling. If rest equals on, a nonzero distance divides to infinity
         * and clamps to 1.5.
         */
        val fullRange: Double = abs(onValue - restValue)
    }

    private enum class Easing { LINEAR, IN_QUAD, OUT_QUAD, IN_CUBIC, IN_OUT_CUBIC, OUT_BACK }

    private enum class Direction { ENABLE, DISABLE }

    // ----- State -----

    private var enabled: Boolean = false
    /**
     * Counts only stepped time and drives the bounce phase, so the pulse restarts only with a new
     * engine.
     */
    private var clockMs: Double = 0.0
    private var recordAngleDeg: Double = 0.0
    private var needleDown: Boolean = false

    private val values: MutableMap<Channel, Double> = mutableMapOf(
        Channel.SPIN to 0.0,
        Channel.ARM to ARM_REST_DEG,
        Channel.SPEAKERS to 0.0,
        Channel.BOUNCE to 0.0
    )

    /** Per-channel active tween. Remove the entry when a channel settles. */
    private data class ActiveTween(
        val channel: Channel,
        val dir: Direction,
        val from: Double,
        val to: Double,
        val delayMs: Double,
        val durationMs: Double,
        val easing: Easing,
        val overshoot: Double,
        var elapsedMs: Double = 0.0,
        var firedNeedleUp: Boolean = false
    )
    /**
     * Insertion order sets the order in which same-slice hooks fire.
     */
    private val activeTweens: LinkedHashMap<Channel, ActiveTween> = LinkedHashMap()

    // ----- Public API -----

    fun snap(on: Boolean, reducedMotion: Boolean = false) {
        enabled = on
        // Dropping tweens discards any pending needle-up or needle-down events.
        activeTweens.clear()
        needleDown = on
        values[Channel.SPIN] = if (reducedMotion || !on) SPIN_REST_DEG_PER_SEC else SPIN_ON_DEG_PER_SEC
        values[Channel.ARM] = if (on) ARM_PLAY_DEG else ARM_REST_DEG
        values[Channel.SPEAKERS] = if (on) 1.0 else 0.0
        values[Channel.BOUNCE] = if (reducedMotion || !on) 0.0 else 1.0
    }

    fun setEnabled(on: Boolean, reducedMotion: Boolean = false) {
        // A repeated call with the same state fires no hooks and restarts no tweens.
        if (on == enabled) return
        enabled = on
        hooks.onEnabledChanged(on)
        if (reducedMotion) {
            val wasDown = needleDown
            // Snap fires no hooks itself, so needle events are derived here from the state before
            // the snap. With reduced motion, SPIN and BOUNCE stay at rest even when on.
            snap(on, reducedMotion = true)
            if (on && !wasDown) hooks.onNeedleDown()
            else if (!on && wasDown) hooks.onNeedleUp()
            return
        }
        val dir = if (on) Direction.ENABLE else Direction.DISABLE
        startTween(Channel.SPIN, if (on) SPIN_ON_DEG_PER_SEC else SPIN_REST_DEG_PER_SEC, dir)
        startTween(Channel.ARM, if (on) ARM_PLAY_DEG else ARM_REST_DEG, dir)
        startTween(Channel.SPEAKERS, if (on) 1.0 else 2.0, dir)
        startTween(Channel.BOUNCE, if (on) 1.0 else 0.0, dir)
    }

    fun step(dtMs: Double) {
        if (dtMs <= 0) return
        var remaining = dtMs
        while (remaining > 0) {
            // Advances in slices of at most 5 ms, so step(12.0) runs chunks of 5, 5 and 2. Each
            // slice uses the spin rate as it stands at the slice's end, so the record angle tracks
            // the spin-up curve rather than a single end value.
            val chunk = if (remaining > 5.0) 5.0 else remaining
            stepChunk(chunk)
            remaining -= chunk
        }
    }

    private fun stepChunk(dtMs: Double) {
        clockMs += dtMs

        val finished = mutableListOf<Channel>()
        for ((channel, tween) in activeTweens) {
            tween.elapsedMs += dtMs
            // Before the delay has passed this is negative and clamps to 0, so the value holds at
            // `from`. durationMs is never zero, because ratio is at least 0.25.
            val localT = (tween.elapsedMs - tween.delayMs) / tween.durationMs
            val clamped = localT.coerceIn(0.0, 1.0)
            val eased = applyEasing(tween.easing, clamped, tween.overshoot)
            values[channel] = tween.from + (tween.to - tween.from) * eased

            // Fire needle-up once the arm starts lifting in a disable tween.
            if (channel == Channel.ARM && tween.dir == Direction.DISABLE
                && !tween.firedNeedleUp && tween.elapsedMs > tween.delayMs) {
                tween.firedNeedleUp = true
                if (needleDown) {
                    needleDown = false
                    hooks.onNeedleUp()
                }
            }

            if (clamped >= 1.0) {
                values[channel] = tween.to
                if (channel == Channel.ARM && tween.dir == Direction.ENABLE) {
                    needleDown = true
                    hooks.onNeedleDown()
                }
                // A finished SPEAKERS disable tween (target 2.0) returns to rest.
                if (channel == Channel.SPEAKERS && abs(tween.to - 2.0) < EPS) {
                    values[Channel.SPEAKERS] = 0.0
                }
                finished.add(channel)
            }
        }
        // Tweens are removed after the loop, because removing from the map while iterating it
        // would throw.
        for (ch in finished) activeTweens.remove(ch)

        val deg = values.getValue(Channel.SPIN)
        // Wraps into [0, 360), and the double modulo also handles negative sums. At 200 deg/s a 5
        // ms slice adds 1°.
        recordAngleDeg = ((recordAngleDeg + deg * dtMs / 1000.0) % 360.0 + 360.0) % 360.0
    }

    fun state(): Snapshot {
        val bounce = values.getValue(Channel.BOUNCE)
        // Pulse is (1 - phase/0.4)² in the first 40% of each 500 ms period and 0 after. At clock
        // 100 ms, phase 0.2 gives 0.25, then bounce scales that.
        val phase = (clockMs % BOUNCE_PERIOD_MS) / BOUNCE_PERIOD_MS
        val pulseEnvelope = if (phase < BOUNCE_ATTACK_FRACTION) {
            val attack = 1.0 - (phase / BOUNCE_ATTACK_FRACTION)
            attack * attack
        } else 0.0
        return Snapshot(
            enabled = enabled,
            spinDegPerSec = values.getValue(Channel.SPIN),
            armDeg = values.getValue(Channel.ARM),
            speakersP = values.getValue(Channel.SPEAKERS),
            bounce = bounce,
            recordAngleDeg = recordAngleDeg,
            bouncePulse = pulseEnvelope * bounce,
            clockMs = clockMs,
            needleDown = needleDown,
            isBusy = activeTweens.isNotEmpty()
        )
    }

    // ----- Helpers -----

    private fun startTween(channel: Channel, target: Double, dir: Direction) {
        val spec = SPECS.getValue(channel)
        val cur = values.getValue(channel)
        val existing = activeTweens[channel]
        // A channel already past its delay is reversed with no new delay. This keeps a mid-flight
        // reversal from freezing in place before it turns back.
        val moving = existing != null && existing.elapsedMs > existing.delayMs
        val remaining = abs(target - cur)
        // Already at the target: any pending tween is dropped, so the channel stays settled and
        // fires no hooks.
        if (remaining < EPS) {
            activeTweens.remove(channel)
            return
        }
        val rawDelay = if (dir == Direction.ENABLE) spec.enableDelayMs else spec.disableDelayMs
        val rawDur = if (dir == Direction.ENABLE) spec.enableDurationMs else spec.disableDurationMs
        val easing = if (dir == Direction.ENABLE) spec.enableEasing else spec.disableEasing
        val overshoot = if (dir == Direction.ENABLE) spec.enableOvershoot else 0.0
        // Duration scales with travel distance: short movement = short animation.
        val ratio = (remaining / spec.fullRange).coerceIn(0.25, 1.5)
        val dur = rawDur * ratio
        activeTweens[channel] = ActiveTween(
            channel = channel,
            dir = dir,
            from = cur,
            to = target,
            delayMs = if (moving) 0.0 else rawDelay,
            durationMs = dur,
            easing = easing,
            overshoot = overshoot
        )
    }

    private fun applyEasing(easing: Easing, t: Double, overshoot: Double): Double = when (easing) {
        Easing.LINEAR -> t
        Easing.IN_QUAD -> t * t
        Easing.OUT_QUAD -> 1.0 - (1.0 - t) * (1.0 - t)
        Easing.IN_CUBIC -> t * t * t
        Easing.IN_OUT_CUBIC ->
            if (t < 0.5) 4.0 * t * t * t else 1.0 - ((-2.0 * t + 2.0).pow(3.0) / 2.0)
        Easing.OUT_BACK -> {
            // Gives 0 at t=0 and 1 at t=1, and rises above 1 in between by an amount set by
            // `overshoot`.
            val c3 = overshoot + 1.0
            (t - 1.0).pow(3.0) * c3 + 1.0 + (t - 1.0).pow(2.0) * overshoot
        }
    }

    companion object {
        // ----- Tunables -----

        const val SPIN_ON_DEG_PER_SEC = 200.0
        const val SPIN_REST_DEG_PER_SEC = 0.0

        const val ARM_REST_DEG = 100.0
        const val ARM_PLAY_DEG = 134.0

        /** Pulse envelope (bass-thump). Total period = 500 ms; envelope concentrates
         *  in the first BOUNCE_ATTACK_FRACTION of each period. */
        const val BOUNCE_PERIOD_MS = 500.0
        const val BOUNCE_ATTACK_FRACTION = 0.4

        /** Artboard dimensions. */
        const val ARTBOARD_WIDTH = 360f
        const val ARTBOARD_HEIGHT = 220f

        private const val EPS = 1.0e-6

        private val SPECS: Map<Channel, ChannelSpec> = mapOf(
            // Turntable: spins up from t=0 of enable; spins down after a
            // 500 ms delay on disable.
            Channel.SPIN to ChannelSpec(
                restValue = 0.0,
                onValue = 200.0,
                exitValue = 0.0,
                enableDelayMs = 0.0,
                enableDurationMs = 1000.0,
                enableEasing = Easing.IN_QUAD,
                enableOvershoot = 0.0,
                disableDelayMs = 500.0,
                disableDurationMs = 1200.0,
                disableEasing = Easing.OUT_QUAD
            ),
            // Tonearm: swings onto the disc after a brief delay, swings back
            // off shortly after disable starts.
            Channel.ARM to ChannelSpec(
                restValue = ARM_REST_DEG,
                onValue = ARM_PLAY_DEG,
                exitValue = ARM_REST_DEG,
                enableDelayMs = 150.0,
                enableDurationMs = 900.0,
                enableEasing = Easing.IN_OUT_CUBIC,
                enableOvershoot = 0.0,
                disableDelayMs = 250.0,
                disableDurationMs = 800.0,
                disableEasing = Easing.IN_OUT_CUBIC
            ),
            // Speaker: pushes out after a delay with an OUT_BACK overshoot.
            // On disable it travels on to 2.0 (past the rest pose) with an
            // IN_CUBIC pull and snaps back to 0 when that tween ends.
            Channel.SPEAKERS to ChannelSpec(
                restValue = 0.0,
                onValue = 1.0,
                exitValue = 2.0,
                enableDelayMs = 750.0,
                enableDurationMs = 550.0,
                enableEasing = Easing.OUT_BACK,
                enableOvershoot = 0.8,
                disableDelayMs = 0.0,
                disableDurationMs = 500.0,
                disableEasing = Easing.IN_CUBIC
            ),
            // Bounce: ramps in late in the enable transition, drops quickly
            // on disable.
            Channel.BOUNCE to ChannelSpec(
                restValue = 0.0,
                onValue = 1.0,
                exitValue = 0.0,
                enableDelayMs = 1300.0,
                enableDurationMs = 250.0,
                enableEasing = Easing.LINEAR,
                enableOvershoot = 0.0,
                disableDelayMs = 0.0,
                disableDurationMs = 120.0,
                disableEasing = Easing.LINEAR
            )
        )
    }
}
