package com.quaratec.aa.audio

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioTrack
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import android.util.Log
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import kotlin.math.PI
import kotlin.math.exp
import kotlin.math.min
import kotlin.math.sin
import kotlin.random.Random

/**
 * The game's sound effects and haptics. Every sound is synthesised on the spot as a short 16-bit
 * mono PCM clip and played through a static [AudioTrack]; haptics go to the device [Vibrator].
 * The animals' cues are bird phrases from [BirdChirpSynthesizer].
 *
 * The caller decides whether a cue plays: sounds only while the sound setting is on, haptics only
 * while the haptics setting is on (see GameSettings).
 */
class SoundSynthesizer(context: Context) {

    private val appContext = context.applicationContext

    private val vibrator: Vibrator? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        appContext.getSystemService(VibratorManager::class.java)?.defaultVibrator
    } else {
        @Suppress("DEPRECATION")
        appContext.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator
    }

    // Rendering and playback run in order on one background thread, off the UI thread.
    private val audioExecutor: ScheduledExecutorService =
        Executors.newSingleThreadScheduledExecutor { r -> Thread(r, "SoundSynthesizer").apply { isDaemon = true } }

    private val birdPhrasePool = BirdChirpSynthesizer.PhrasePool()

    // Each animal keeps its own phrase, built once from its boss level.
    private val animalPhrases = HashMap<Int, ShortArray>()

    // Tracks not yet released; guarded by itself.
    private val liveTracks = HashSet<AudioTrack>()

    /** One voice of a clip: a tone gliding from [freqHz] to [endFreqHz], or a noise burst. */
    private data class Voice(
        val freqHz: Double,
        val startMs: Double,
        val durationMs: Double,
        val gain: Double,
        val endFreqHz: Double = freqHz,
        // Weight of the second harmonic; 0 gives a pure sine.
        val overtone: Double = 0.0,
        // Decay rate of the envelope per second; higher is shorter and drier.
        val decay: Double = 12.0,
        // Weight of white noise mixed into the voice.
        val noise: Double = 0.0,
    )

    // ─── Sounds ────────────────────────────────────────────────────────────────

    /** A low, dull double knock for a rejected tap. */
    fun playErrorSound() = playVoices(
        Voice(196.0, 0.0, 110.0, 0.55, endFreqHz = 150.0, overtone = 0.35, decay = 22.0),
        Voice(147.0, 70.0, 130.0, 0.45, endFreqHz = 120.0, overtone = 0.35, decay = 20.0),
    )

    /**
     * A bright pluck for an arrow that leaves the board. Each step of the combo climbs one note of
     * a pentatonic scale, up to two octaves.
     */
    fun playComboClearSound(combo: Int) {
        val step = (combo - 1).coerceIn(0, PENTATONIC.size * 2 - 1)
        val freq = 523.25 * PENTATONIC[step % PENTATONIC.size] * (if (step >= PENTATONIC.size) 2.0 else 1.0)
        playVoices(
            Voice(freq, 0.0, 170.0, 0.5, overtone = 0.25, decay = 18.0),
            Voice(freq * 1.5, 20.0, 120.0, 0.18, decay = 24.0),
        )
    }

    /** A rising two-note chime for a life arrow. */
    fun playLifeRestoredSound() = playVoices(
        Voice(659.25, 0.0, 180.0, 0.45, overtone = 0.2, decay = 10.0),
        Voice(987.77, 110.0, 320.0, 0.45, overtone = 0.2, decay = 7.0),
    )

    /** A rolled major chord for the auto-clear cascade. */
    fun playCascadeChordSound() = playVoices(
        Voice(523.25, 0.0, 520.0, 0.32, overtone = 0.2, decay = 5.0),
        Voice(659.25, 45.0, 500.0, 0.3, overtone = 0.2, decay = 5.0),
        Voice(783.99, 90.0, 480.0, 0.3, overtone = 0.2, decay = 5.0),
        Voice(1046.5, 135.0, 460.0, 0.28, overtone = 0.1, decay = 5.0),
    )

    /** A thin, glassy shiver for a tap on an iced arrow. */
    fun playIceShiverSound() = playVoices(
        Voice(2637.0, 0.0, 180.0, 0.18, endFreqHz = 2489.0, decay = 14.0),
        Voice(3136.0, 30.0, 150.0, 0.14, endFreqHz = 2960.0, decay = 16.0),
        Voice(0.0, 0.0, 60.0, 0.0, noise = 0.12, decay = 40.0),
    )

    /** A short crack for a ram that cracks the ice. */
    fun playIceCrackSound() = playVoices(
        Voice(0.0, 0.0, 90.0, 0.0, noise = 0.5, decay = 45.0),
        Voice(1800.0, 0.0, 70.0, 0.3, endFreqHz = 1400.0, decay = 35.0),
    )

    /** A burst of noise and falling glass tinkles for a ram that shatters the ice. */
    fun playIceShatterSound() {
        val rng = Random(SHATTER_SEED)
        val tinkles = (0 until 6).map { i ->
            Voice(2200.0 + rng.nextDouble() * 2200.0, 30.0 + i * 45.0, 160.0, 0.16, decay = 18.0)
        }
        playVoices(
            Voice(0.0, 0.0, 220.0, 0.0, noise = 0.6, decay = 14.0),
            Voice(900.0, 0.0, 120.0, 0.3, endFreqHz = 500.0, decay = 25.0),
            *tinkles.toTypedArray(),
        )
    }

    /** A soft, breathy swell for a blocker hidden in the mist. */
    fun playFogMistSound() = playVoices(
        Voice(0.0, 0.0, 380.0, 0.0, noise = 0.16, decay = 6.0),
        Voice(330.0, 0.0, 380.0, 0.12, endFreqHz = 294.0, decay = 6.0),
    )

    /** Two wooden knocks for a rotator stump that turns. */
    fun playWoodTurnSound() = playVoices(
        Voice(420.0, 0.0, 70.0, 0.5, overtone = 0.5, decay = 45.0, noise = 0.05),
        Voice(520.0, 50.0, 80.0, 0.45, overtone = 0.5, decay = 40.0, noise = 0.05),
    )

    /** A woodblock knock followed by a bell, for the discovery stamp. */
    fun playWoodblockChime() = playVoices(
        Voice(800.0, 0.0, 80.0, 0.5, overtone = 0.4, decay = 50.0, noise = 0.05),
        Voice(1046.5, 90.0, 700.0, 0.35, overtone = 0.3, decay = 4.5),
        Voice(1568.0, 90.0, 600.0, 0.15, decay = 5.0),
    )

    /** A bird phrase from the shared pool, for an animal arriving at the camp. */
    fun playArrivalChime() = play {
        val (slot, phrase) = birdPhrasePool.nextPhrase()
        // The played slot gets a fresh phrase once this one is taken, so arrivals keep varying.
        audioExecutor.execute { birdPhrasePool.refreshSlot(slot) }
        phrase.samples
    }

    /** The call of the animal of [bossLevel]: the same bird phrase each time for one animal. */
    fun playAnimalTapCue(bossLevel: Int) = play {
        animalPhrases.getOrPut(bossLevel) {
            BirdChirpSynthesizer.buildBirdPhrase(seed = ANIMAL_SEED_BASE + bossLevel).samples
        }
    }

    // ─── Haptics ───────────────────────────────────────────────────────────────

    /** Two firm pulses for a rejected tap. */
    fun playRejectionHaptic() = vibrate(longArrayOf(0, 30, 40, 30), intArrayOf(0, 200, 0, 200))

    /** A tick for a cleared arrow that grows a little with the combo. */
    fun playComboMicroHaptic(combo: Int) {
        val step = combo.coerceIn(1, 6)
        vibrate(longArrayOf(0, 8L + step * 2), intArrayOf(0, 60 + step * 25))
    }

    /** A short, hard click for a rotator stump that turns. */
    fun playWoodClickHaptic() = vibrate(longArrayOf(0, 12), intArrayOf(0, 255))

    /** A crackle of three quick pulses for a ram on the ice. */
    fun playIceCrackHaptic() = vibrate(longArrayOf(0, 15, 25, 15, 25, 25), intArrayOf(0, 180, 0, 140, 0, 220))

    /** A faint touch for a blocker hidden in the mist. */
    fun playSoftMistHaptic() = vibrate(longArrayOf(0, 20), intArrayOf(0, 40))

    /** Three rising pulses for a newly discovered boss. */
    fun playBossDiscoveryHaptic() = vibrate(longArrayOf(0, 40, 60, 50, 60, 80), intArrayOf(0, 90, 0, 160, 0, 255))

    /** Stops the playback thread and frees any tracks still held; later calls are ignored. */
    fun release() {
        audioExecutor.shutdownNow()
        synchronized(liveTracks) {
            liveTracks.forEach { it.release() }
            liveTracks.clear()
        }
    }

    // ─── Output ────────────────────────────────────────────────────────────────

    private fun vibrate(timings: LongArray, amplitudes: IntArray) {
        val v = vibrator ?: return
        if (!v.hasVibrator()) return
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val effect = if (v.hasAmplitudeControl()) {
                VibrationEffect.createWaveform(timings, amplitudes, -1)
            } else {
                VibrationEffect.createWaveform(timings, -1)
            }
            v.vibrate(effect)
        } else {
            @Suppress("DEPRECATION")
            v.vibrate(timings, -1)
        }
    }

    private fun playVoices(vararg voices: Voice) = play { render(voices.toList()) }

    /** Renders the clip on the playback thread and plays it there. */
    private fun play(samples: () -> ShortArray) {
        if (audioExecutor.isShutdown) return
        audioExecutor.execute {
            try {
                val clip = samples()
                if (clip.isNotEmpty()) playClip(clip)
            } catch (e: RuntimeException) {
                // A device without a usable audio output plays nothing; the game goes on.
                Log.w(TAG, "sound effect not played", e)
            }
        }
    }

    private fun playClip(clip: ShortArray) {
        val bytes = ByteArray(clip.size * 2)
        for (i in clip.indices) {
            val s = clip[i].toInt()
            bytes[2 * i] = (s and 0xFF).toByte()
            bytes[2 * i + 1] = (s shr 8 and 0xFF).toByte()
        }
        val track = AudioTrack.Builder()
            .setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_GAME)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build()
            )
            .setAudioFormat(
                AudioFormat.Builder()
                    .setSampleRate(SAMPLE_RATE)
                    .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                    .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                    .build()
            )
            .setTransferMode(AudioTrack.MODE_STATIC)
            .setBufferSizeInBytes(bytes.size)
            .build()
        synchronized(liveTracks) {
            if (audioExecutor.isShutdown) {
                track.release()
                return
            }
            liveTracks.add(track)
        }
        track.write(bytes, 0, bytes.size)
        track.play()
        // A static track is released once its clip has played out.
        val clipMs = clip.size * 1000L / SAMPLE_RATE
        audioExecutor.schedule({
            synchronized(liveTracks) { liveTracks.remove(track) }
            track.release()
        }, clipMs + RELEASE_MARGIN_MS, TimeUnit.MILLISECONDS)
    }

    private fun render(voices: List<Voice>): ShortArray {
        val totalMs = voices.maxOf { it.startMs + it.durationMs }
        val out = DoubleArray((totalMs * SAMPLE_RATE / 1000.0).toInt() + 1)
        val noiseRng = Random(NOISE_SEED)
        for (voice in voices) {
            val start = (voice.startMs * SAMPLE_RATE / 1000.0).toInt()
            val length = (voice.durationMs * SAMPLE_RATE / 1000.0).toInt()
            val attack = min(length, ATTACK_SAMPLES)
            var phase = 0.0
            for (i in 0 until length) {
                val idx = start + i
                if (idx >= out.size) break
                val t = i.toDouble() / SAMPLE_RATE
                val progress = i.toDouble() / length
                // A short linear attack, then exponential decay, then a fade over the last 10%.
                val env = (if (i < attack) i.toDouble() / attack else 1.0) *
                    exp(-voice.decay * t) *
                    (if (progress > 0.9) (1.0 - progress) / 0.1 else 1.0)
                val freq = voice.freqHz + (voice.endFreqHz - voice.freqHz) * progress
                phase += 2.0 * PI * freq / SAMPLE_RATE
                var sample = 0.0
                if (voice.gain > 0.0) {
                    sample += voice.gain * (sin(phase) + voice.overtone * sin(2.0 * phase)) / (1.0 + voice.overtone)
                }
                if (voice.noise > 0.0) sample += voice.noise * (noiseRng.nextDouble() * 2.0 - 1.0)
                out[idx] += sample * env
            }
        }
        return ShortArray(out.size) { i -> (out[i].coerceIn(-1.0, 1.0) * MASTER_GAIN * Short.MAX_VALUE).toInt().toShort() }
    }

    private companion object {
        const val TAG = "SoundSynthesizer"
        const val SAMPLE_RATE = BirdChirpSynthesizer.SAMPLE_RATE
        const val ATTACK_SAMPLES = SAMPLE_RATE / 200 // 5 ms
        const val MASTER_GAIN = 0.7
        const val RELEASE_MARGIN_MS = 200L
        const val NOISE_SEED = 7L
        const val SHATTER_SEED = 41L
        const val ANIMAL_SEED_BASE = 1_000L

        // Major pentatonic ratios: do, re, mi, sol, la.
        val PENTATONIC = doubleArrayOf(1.0, 9.0 / 8.0, 5.0 / 4.0, 3.0 / 2.0, 5.0 / 3.0)
    }
}
