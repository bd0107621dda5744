/*
 * Synthesizes short bird-chirp phrases as 16-bit mono PCM from a seeded random source.
 * buildBirdPhrase chooses a voice and motif, lays out primary notes, derives detuned echo copies
 * and an optional faint distant bird, and sums them into one double buffer. That buffer then gets
 * an air-noise layer, a high-frequency roll-off, short reflection taps, and level normalization
 * before quantizing. Every random draw comes from one Random built from the seed, so the same
 * arguments reproduce the same samples. PhrasePool lazily caches POOL_SIZE phrases under a lock,
 * hands them out while avoiding back-to-back repeats of slot and voice, and regenerates single
 * slots on request.
 */
package com.quaratec.aa.audio

import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.exp
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt
import kotlin.random.Random

/**
 * Synthesizes short bird chirp phrases with simple phrase structure tools:
 * motif patterns, rhythm changes, pitch contour shapes, and layered repeats.
 */
object BirdChirpSynthesizer {
    /**
     * Default rate in Hz for every sample-count and filter calculation.
     */
    const val SAMPLE_RATE = 44_100
    /**
     * Number of cached phrases that PhrasePool builds on first use.
     */
    const val POOL_SIZE = 8

    // Lowest fundamental frequency any synthesized note may reach.
    const val MIN_FUNDAMENTAL_HZ = 1_520.0

    /**
     * Selects the note count, the per-note pitch shape, and the duration and gap rules applied in
     * createPhraseNotes.
     */
    enum class PhraseMotif {
        REPEAT_WITH_SHIFT,
        RISE_GRADUALLY,
        FALL_GRADUALLY,
        ACCELERANDO_STOP,
        CALL_AND_ANSWER,
        TRILL_CADENCE,
        DOUBLE_CHIP_GLIDE,
        STEP_ARCH
    }

    /**
     * Steers note durations, jump ratios, tail slides and motif choice for a voice.
     */
    enum class NoteStyle {
        SHORT_CHIP,
        LONGER_GLIDE,
        MIXED_GLIDE,
        QUICK_TRILL
    }

    /**
     * centerHz is the pitch before the motif shape; h2Weight and h3Weight are the 2nd and 3rd
     * harmonic amplitudes relative to the fundamental; breathAmount scales the noise in notes and
     * in the air layer.
     */
    enum class BirdVoiceProfile(
        val centerHz: Double,
        val h2Weight: Double,
        val h3Weight: Double,
        val breathAmount: Double,
        val style: NoteStyle
    ) {
        WOODLAND_FLUTE(centerHz = 2_050.0, h2Weight = 0.03, h3Weight = 0.00, breathAmount = 0.025, style = NoteStyle.LONGER_GLIDE),
        MEADOW_REED(centerHz = 2_850.0, h2Weight = 0.23, h3Weight = 0.10, breathAmount = 0.030, style = NoteStyle.SHORT_CHIP),
        PINE_NASAL(centerHz = 2_450.0, h2Weight = 0.29, h3Weight = 0.04, breathAmount = 0.030, style = NoteStyle.MIXED_GLIDE),
        BREEZE_SPARROW(centerHz = 2_250.0, h2Weight = 0.08, h3Weight = 0.02, breathAmount = 0.095, style = NoteStyle.LONGER_GLIDE),
        CANOPY_TRILLER(centerHz = 3_350.0, h2Weight = 0.14, h3Weight = 0.05, breathAmount = 0.035, style = NoteStyle.QUICK_TRILL),
        TIMBER_WREN(centerHz = 3_080.0, h2Weight = 0.16, h3Weight = 0.06, breathAmount = 0.040, style = NoteStyle.SHORT_CHIP)
    }

    /**
     * Times are milliseconds from phrase start; jumpRatio and tailSlideRatio shape the pitch
     * contour in renderVoiceNotes, and gain multiplies the note's output.
     */
    data class NoteSpec(
        val startMs: Double,
        val durationMs: Double,
        val baseFreqHz: Double,
        val jumpRatio: Double,
        val tailSlideRatio: Double,
        val gain: Double
    )

    /**
     * noteCount counts only the primary notes, not echo or distant-bird notes.
     */
    data class RenderedBirdPhrase(
        val samples: ShortArray,
        val primaryVoice: BirdVoiceProfile,
        val motif: PhraseMotif,
        val noteCount: Int,
        val includedDistantBird: Boolean
    )

    /**
     * All mutable fields are read and written only inside synchronized(lock); phrase building and
     * rng draws in buildInitialPool and refreshSlot run outside it.
     */
    class PhrasePool(private val rng: Random = Random.Default) {
        /**
         * Stays null until the first build finishes.
         */
        private var phrases: MutableList<RenderedBirdPhrase>? = null
        private val lock = Any()
        /**
         * -1 means nothing has been played yet.
         */
        private var lastPlayedIndex: Int = -1
        private var lastVoice: BirdVoiceProfile? = null
        private var lastMotif: PhraseMotif? = null

        /**
         * Builds outside the lock so slow synthesis does not block readers; two concurrent first
         * callers may both build, but only the first to reach the second block installs its list
         * and the other result is dropped.
         */
        fun ensureInitialized() {
            synchronized(lock) {
                if (phrases != null) return
            }
            val built = buildInitialPool()
            synchronized(lock) {
                if (phrases == null) {
                    phrases = built.toMutableList()
                }
            }
        }

        /**
         * Each voice is chosen from the list minus the previous one, so adjacent slots differ: i=0
         * picks WOODLAND_FLUTE; i=1 indexes 1 % 5 into the five remaining voices, giving
         * PINE_NASAL. The motif index steps by 3 plus a random offset, modulo the motif count.
         */
        private fun buildInitialPool(): List<RenderedBirdPhrase> {
            val voices = BirdVoiceProfile.values().toList()
            val motifs = PhraseMotif.values().toList()
            var prevVoice: BirdVoiceProfile? = null

            return (0 until POOL_SIZE).map { i ->
                val voice = voices
                    .filter { it != prevVoice }
                    .let { filtered -> filtered[i % filtered.size] }
                val motif = motifs[(i * 3 + rng.nextInt(motifs.size)) % motifs.size]
                prevVoice = voice
                buildBirdPhrase(
                    seed = rng.nextLong(),
                    forcedVoice = voice,
                    forcedMotif = motif
                )
            }
        }

        /**
         * Prefers slots that are neither the last one played nor share its voice, then falls back
         * to any slot except the last one, then to slot 0 for a one-item pool. The index is
         * returned so the caller can later pass it to refreshSlot.
         */
        fun nextPhrase(): Pair<Int, RenderedBirdPhrase> {
            ensureInitialized()
            return synchronized(lock) {
                val current = phrases!!
                val candidates = current.indices.filter {
                    it != lastPlayedIndex && current[it].primaryVoice != lastVoice
                }
                val pool = if (candidates.isNotEmpty()) {
                    candidates
                } else {
                    current.indices.filter { it != lastPlayedIndex }.ifEmpty { listOf(0) }
                }
                val index = pool[rng.nextInt(pool.size)]
                val phrase = current[index]
                lastPlayedIndex = index
                lastVoice = phrase.primaryVoice
                lastMotif = phrase.motif
                index to phrase
            }
        }

        /**
         * Picks a voice and motif different from the last played ones and builds the phrase
         * outside the lock. The swap does nothing if the pool was never built or slotIndex is out
         * of range.
         */
        fun refreshSlot(slotIndex: Int) {
            val (avoidVoice, avoidMotif) = synchronized(lock) {
                lastVoice to lastMotif
            }

            val voiceChoices = BirdVoiceProfile.values().filterNot { it == avoidVoice }
            val motifChoices = PhraseMotif.values().filterNot { it == avoidMotif }
            val nextVoice = voiceChoices[rng.nextInt(voiceChoices.size)]
            val nextMotif = motifChoices[rng.nextInt(motifChoices.size)]

            val fresh = buildBirdPhrase(
                seed = rng.nextLong(),
                forcedVoice = nextVoice,
                forcedMotif = nextMotif
            )
            synchronized(lock) {
                val current = phrases ?: return
                if (slotIndex in current.indices) current[slotIndex] = fresh
            }
        }
    }

    /**
     * The default seed is fixed, so calls without arguments give identical output.
     */
    fun buildBirdPhrase(
        seed: Long = 101L,
        forcedVoice: BirdVoiceProfile? = null,
        forcedMotif: PhraseMotif? = null,
        forceDistantBird: Boolean? = null,
        sampleRate: Int = SAMPLE_RATE
    ): RenderedBirdPhrase {
        // Draws below are consumed in a fixed order, so adding or reordering a draw changes every
        // later value for a given seed; a forced voice or motif skips its draw.
        val rng = Random(seed)
        val primaryVoice = forcedVoice ?: BirdVoiceProfile.values()[rng.nextInt(BirdVoiceProfile.values().size)]
        // The echo copies are rendered with this voice, which always differs from the primary.
        val secondaryVoice = BirdVoiceProfile.values()
            .filterNot { it == primaryVoice }
            .let { options -> options[rng.nextInt(options.size)] }

        val motif = forcedMotif ?: pickMotifForVoice(primaryVoice, rng)
        val pitchSign = if (rng.nextBoolean()) 1.0 else -1.0
        // The factor falls in 1.03–1.06 or 0.94–0.97, so every phrase is shifted by at least 3%
        // from the voice's centre pitch.
        val overallPitchFactor = 1.0 + ((rng.nextDouble() * 0.03) + 0.03) * pitchSign
        val overallVolumeFactor = 0.9 + (rng.nextDouble() * 0.2) // +/- 10%

        val notes = createPhraseNotes(
            voice = primaryVoice,
            motif = motif,
            overallPitchFactor = overallPitchFactor,
            rng = rng
        )
        // End of the last primary note, used for length, air layer span and distant-bird
        // placement.
        val callEndMs = notes.maxOf { it.startMs + it.durationMs }

        val echoDelayMs = 5.0 + (rng.nextDouble() * 10.0)
        val echoGain = 0.15 + (rng.nextDouble() * 0.10)
        val echoPitchShift = if (rng.nextBoolean()) 1.0 else -1.0
        val echoPitchFactor = 1.0 + echoPitchShift * (0.025 + rng.nextDouble() * 0.03)
        // Each copy gets ±2 ms start jitter and a 94–106% duration, clamped to 36–160 ms, and is
        // kept above the pitch floor.
        val echoNotes = notes.map { source ->
            source.copy(
                startMs = source.startMs + echoDelayMs + (rng.nextDouble() * 4.0 - 2.0),
                durationMs = (source.durationMs * (0.94 + rng.nextDouble() * 0.12)).coerceIn(36.0, 160.0),
                baseFreqHz = (source.baseFreqHz * echoPitchFactor).coerceAtLeast(MIN_FUNDAMENTAL_HZ),
                gain = source.gain * echoGain
            )
        }

        // Roughly a 22% chance unless forced.
        val includeDistantBird = forceDistantBird ?: (rng.nextDouble() < 0.22)
        // Drawn even when no distant bird is used, which keeps the later rng sequence the same
        // whether or not it is used.
        val distantVoice = BirdVoiceProfile.values().filterNot { it == primaryVoice }.let { pool ->
            pool[rng.nextInt(pool.size)]
        }
        val distantNotes = if (includeDistantBird) {
            createDistantBirdNotes(
                voice = distantVoice,
                primaryCallEndMs = callEndMs,
                rng = rng
            )
        } else emptyList()

        // Example: callEnd 400 ms and echo 10 ms give 422 ms; a later distant-bird end replaces
        // it. Adding 95 ms gives 517 ms, which is 22799 samples at 44100 Hz.
        val baseLengthMs = (callEndMs + echoDelayMs + 12.0)
            .coerceAtLeast((distantNotes.maxOfOrNull { it.startMs + it.durationMs }) ?: 0.0)
        // Brief quiet tail after the voiced chirp.
        val durationMs = baseLengthMs + 95.0
        val totalSamples = ((sampleRate * durationMs) / 1000.0).toInt().coerceAtLeast(1)
        val mixed = DoubleArray(totalSamples)

        // Primary and echo notes both add into the same buffer.
        renderVoiceNotes(
            out = mixed,
            notes = notes,
            voice = primaryVoice,
            sampleRate = sampleRate,
            rng = rng
        )
        renderVoiceNotes(
            out = mixed,
            notes = echoNotes,
            voice = secondaryVoice,
            sampleRate = sampleRate,
            rng = rng
        )

        // Keep breathy transitions soft and avoid "sandpaper" artifacts.
        addSoftAirLayer(mixed, callEndMs, primaryVoice.breathAmount, sampleRate, rng)

        // Rendered into its own buffer so the 2.5 kHz low-pass dulls only the distant bird before
        // it is mixed in at 0.14.
        if (includeDistantBird && distantNotes.isNotEmpty()) {
            val distantLayer = DoubleArray(totalSamples)
            renderVoiceNotes(
                out = distantLayer,
                notes = distantNotes,
                voice = distantVoice,
                sampleRate = sampleRate,
                rng = rng
            )
            applyOnePoleLowPass(distantLayer, cutoffHz = 2_500.0, sampleRate = sampleRate)
            for (i in mixed.indices) {
                mixed[i] += distantLayer[i] * 0.14
            }
        }

        // The roll-off works in place, ambience returns a new array, and normalization scales that
        // array in place.
        applyGentleHighFreqRollOff(mixed, sampleRate)
        val ambienced = applyOutdoorAmbience(mixed, sampleRate)
        normalizeModestConsistentLevel(ambienced, overallVolumeFactor)

        val pcm16 = ShortArray(ambienced.size)
        for (i in ambienced.indices) {
            // Normalization already limits values to ±0.95, so the clamp only guards the
            // conversion.
            val s = (ambienced[i] * Short.MAX_VALUE.toDouble()).toInt().coerceIn(
                Short.MIN_VALUE.toInt(),
                Short.MAX_VALUE.toInt()
            )
            pcm16[i] = s.toShort()
        }

        return RenderedBirdPhrase(
            samples = pcm16,
            primaryVoice = primaryVoice,
            motif = motif,
            noteCount = notes.size,
            includedDistantBird = includeDistantBird
        )
    }

    /**
     * Trill and chip styles draw from fixed short lists; MIXED_GLIDE may get any motif.
     */
    private fun pickMotifForVoice(voice: BirdVoiceProfile, rng: Random): PhraseMotif {
        return when (voice.style) {
            NoteStyle.QUICK_TRILL -> {
                listOf(
                    PhraseMotif.TRILL_CADENCE,
                    PhraseMotif.ACCELERANDO_STOP,
                    PhraseMotif.RISE_GRADUALLY
                )[rng.nextInt(3)]
            }
            NoteStyle.SHORT_CHIP -> {
                listOf(
                    PhraseMotif.REPEAT_WITH_SHIFT,
                    PhraseMotif.DOUBLE_CHIP_GLIDE,
                    PhraseMotif.ACCELERANDO_STOP,
                    PhraseMotif.STEP_ARCH
                )[rng.nextInt(4)]
            }
            NoteStyle.LONGER_GLIDE -> {
                listOf(
                    PhraseMotif.CALL_AND_ANSWER,
                    PhraseMotif.FALL_GRADUALLY,
                    PhraseMotif.RISE_GRADUALLY,
                    PhraseMotif.STEP_ARCH
                )[rng.nextInt(4)]
            }
            NoteStyle.MIXED_GLIDE -> PhraseMotif.values()[rng.nextInt(PhraseMotif.values().size)]
        }
    }

    private fun createPhraseNotes(
        voice: BirdVoiceProfile,
        motif: PhraseMotif,
        overallPitchFactor: Double,
        rng: Random
    ): List<NoteSpec> {
        // Ranges: trill 4–5, accelerando 3–5, call-and-answer 2–3, double chip 3, others 2–4.
        val noteCount = when (motif) {
            PhraseMotif.TRILL_CADENCE -> 4 + rng.nextInt(2)
            PhraseMotif.ACCELERANDO_STOP -> 3 + rng.nextInt(3)
            PhraseMotif.CALL_AND_ANSWER -> 2 + rng.nextInt(2)
            PhraseMotif.DOUBLE_CHIP_GLIDE -> 3
            else -> 2 + rng.nextInt(3)
        }.coerceIn(2, 5)

        val centerHz = voice.centerHz * overallPitchFactor
        val noteList = ArrayList<NoteSpec>(noteCount)
        // The first note starts 2 ms into the buffer.
        var cursorMs = 2.0

        for (i in 0 until noteCount) {
            // Runs from 0 for the first note to 1 for the last and drives the contours below.
            val progress = if (noteCount > 1) i.toDouble() / (noteCount - 1) else 0.0
            // Branch order matters: a QUICK_TRILL voice or TRILL_CADENCE motif takes the trill
            // duration even for other motifs.
            val baseDuration = when {
                motif == PhraseMotif.TRILL_CADENCE || voice.style == NoteStyle.QUICK_TRILL ->
                    40.0 + rng.nextDouble() * 14.0
                motif == PhraseMotif.ACCELERANDO_STOP ->
                    110.0 - progress * 58.0 + rng.nextDouble() * 12.0
                voice.style == NoteStyle.LONGER_GLIDE ->
                    85.0 + rng.nextDouble() * 55.0
                voice.style == NoteStyle.SHORT_CHIP ->
                    44.0 + rng.nextDouble() * 34.0
                else ->
                    58.0 + rng.nextDouble() * 62.0
            }
            // Random scale of ±(10–15%).
            val slightJitter = 1.0 + ((rng.nextDouble() * 2.0 - 1.0) * (0.10 + rng.nextDouble() * 0.05))
            // Example: a 100 ms base with jitter 1.12 gives 112 ms; a 40 ms base at 0.9 gives 36,
            // raised to 38.
            val duration = (baseDuration * slightJitter).coerceIn(38.0, 155.0)

            // Pitch multipliers: the rises and falls span 0.88–1.10 or 1.12–0.90, and STEP_ARCH
            // peaks at 1.08 mid-phrase.
            val motifShape = when (motif) {
                PhraseMotif.REPEAT_WITH_SHIFT -> 1.0 + ((rng.nextDouble() * 0.08) - 0.04)
                PhraseMotif.RISE_GRADUALLY -> 0.88 + progress * 0.22 + ((rng.nextDouble() * 0.03) - 0.015)
                PhraseMotif.FALL_GRADUALLY -> 1.12 - progress * 0.22 + ((rng.nextDouble() * 0.03) - 0.015)
                PhraseMotif.ACCELERANDO_STOP -> 0.94 + progress * 0.14
                PhraseMotif.CALL_AND_ANSWER -> if (i % 2 == 0) 0.92 else 1.08
                PhraseMotif.TRILL_CADENCE -> 0.96 + (kotlin.math.sin(progress * PI) * 0.08)
                PhraseMotif.DOUBLE_CHIP_GLIDE -> if (i < 2) 0.95 + i * 0.04 else 1.10
                PhraseMotif.STEP_ARCH -> 0.91 + kotlin.math.sin(progress * PI) * 0.17
            }

            // Example: WOODLAND_FLUTE 2050 Hz × 0.94 × 0.88 at the start of a rise gives about
            // 1696 Hz, above the 1520 Hz floor.
            val frequencyHz = (centerHz * motifShape).coerceIn(
                MIN_FUNDAMENTAL_HZ,
                3_850.0
            )
            // Chip and trill styles jump 14–26% into the note, others 10–20%.
            val jumpRatio = when (voice.style) {
                NoteStyle.QUICK_TRILL, NoteStyle.SHORT_CHIP -> 0.14 + rng.nextDouble() * 0.12
                else -> 0.10 + rng.nextDouble() * 0.10
            }
            // Every branch is negative, so notes always sag toward their end; falling motifs and
            // the answer note sag most.
            val tailSlideRatio = if (motif == PhraseMotif.FALL_GRADUALLY ||
                (motif == PhraseMotif.CALL_AND_ANSWER && i == noteCount - 1)
            ) {
                -(0.08 + rng.nextDouble() * 0.07)
            } else if (voice.style == NoteStyle.LONGER_GLIDE) {
                -(0.04 + rng.nextDouble() * 0.06)
            } else {
                -(0.01 + rng.nextDouble() * 0.04)
            }

            // Gentle amplitude arc across the phrase.
            val envelopeMacro = 0.82 + 0.18 * kotlin.math.sin((0.2 + 0.7 * progress) * PI)
            // Example: the macro arc is about 0.93 at the first note, 1.0 near progress 0.43, and
            // 0.88 at the last note.
            val level = (0.93 + rng.nextDouble() * 0.14) * envelopeMacro

            noteList.add(
                NoteSpec(
                    startMs = cursorMs,
                    durationMs = duration,
                    baseFreqHz = frequencyHz,
                    jumpRatio = jumpRatio,
                    tailSlideRatio = tailSlideRatio,
                    gain = level
                )
            )

            // Gaps are only added between notes, so the cursor ends at the last note's start.
            if (i < noteCount - 1) {
                val baseGap = when {
                    motif == PhraseMotif.TRILL_CADENCE || voice.style == NoteStyle.QUICK_TRILL ->
                        30.0 + rng.nextDouble() * 18.0
                    motif == PhraseMotif.ACCELERANDO_STOP -> {
                        // Gaps shrink as accelerando accelerates.
                        95.0 - progress * 58.0 + rng.nextDouble() * 14.0
                    }
                    else -> 38.0 + rng.nextDouble() * 76.0
                }.coerceIn(30.0, 120.0)
                // Notes are laid out one after another without overlap, since each gap is at least
                // 30 ms.
                cursorMs += duration + baseGap
            }
        }

        return noteList
    }

    /**
     * Two fixed-shape notes start 35–70% of the way through the primary call, no earlier than 25
     * ms; the second note is pitched at 1.04 against 0.92 for the first.
     */
    private fun createDistantBirdNotes(
        voice: BirdVoiceProfile,
        primaryCallEndMs: Double,
        rng: Random
    ): List<NoteSpec> {
        val noteCount = 2
        val startOffset = max(25.0, primaryCallEndMs * (0.35 + rng.nextDouble() * 0.35))
        val list = ArrayList<NoteSpec>(noteCount)
        var cursor = startOffset

        for (i in 0 until noteCount) {
            val duration = 50.0 + rng.nextDouble() * 40.0
            val frequency = (voice.centerHz * (0.92 + i * 0.12)).coerceIn(
                MIN_FUNDAMENTAL_HZ,
                3_600.0
            )
            list.add(
                NoteSpec(
                    startMs = cursor,
                    durationMs = duration,
                    baseFreqHz = frequency,
                    jumpRatio = 0.12,
                    tailSlideRatio = -0.06,
                    gain = 0.85
                )
            )
            cursor += duration + 45.0 + rng.nextDouble() * 45.0
        }
        return list
    }

    /**
     * Adds each note into out with a phase-accumulating oscillator, so notes may overlap existing
     * content, and advances rng for every sample.
     */
    private fun renderVoiceNotes(
        out: DoubleArray,
        notes: List<NoteSpec>,
        voice: BirdVoiceProfile,
        sampleRate: Int,
        rng: Random
    ) {
        // 19404 Hz at 44100; harmonics that would exceed it are left out.
        val nyquistLimit = sampleRate * 0.44

        for (note in notes) {
            val startIndex = ((note.startMs * sampleRate) / 1_000.0).toInt().coerceIn(0, out.size - 1)
            // Each note is at least 16 samples long, and it is cut off at the buffer end.
            val noteSamples = ((note.durationMs * sampleRate) / 1_000.0).toInt().coerceAtLeast(16)
            val endExclusive = min(out.size, startIndex + noteSamples)
            val actual = endExclusive - startIndex
            if (actual <= 0) continue

            val phaseOffsetA = rng.nextDouble() * 2.0 * PI
            val phaseOffsetB = rng.nextDouble() * 2.0 * PI
            val wobbleRateA = 19.0 + rng.nextDouble() * 9.0
            val wobbleRateB = 33.0 + rng.nextDouble() * 14.0
            var microDrift = 0.0
            var breathLowPass = 0.0
            var wavePhase = rng.nextDouble() * 2.0 * PI

            // The attack lasts 4 ms (176.4 samples at 44100 Hz), limited to at most a quarter of
            // the note.
            val attackSamples = ((4.0 * sampleRate) / 1_000.0).coerceIn(8.0, actual * 0.25)
            val decayStartFraction = 0.72

            for (k in 0 until actual) {
                val u = k.toDouble() / actual
                val t = k.toDouble() / sampleRate

                // Fast jump at start followed by smooth slide, then soft settle.
                val jumpPhase = 1.0 - exp(-8.5 * u)
                val settle = note.tailSlideRatio * (u.pow(1.65))
                val contour = 1.0 - note.jumpRatio * 0.65 + note.jumpRatio * jumpPhase + settle

                // Organic micro wobble (non-vibrato style).
                microDrift = microDrift * 0.985 + ((rng.nextDouble() * 2.0) - 1.0) * 0.015
                val organicWobble = 1.0 +
                    0.0065 * sin((2.0 * PI * wobbleRateA * t) + phaseOffsetA) +
                    0.0045 * sin((2.0 * PI * wobbleRateB * t) + phaseOffsetB) +
                    0.014 * microDrift

                val freqNow = (note.baseFreqHz * contour * organicWobble).coerceAtLeast(MIN_FUNDAMENTAL_HZ)
                // Accumulating phase keeps the waveform continuous while the frequency changes
                // each sample.
                wavePhase += (2.0 * PI * freqNow) / sampleRate

                var voiced = sin(wavePhase)
                if (voice.h2Weight > 0.0 && freqNow * 2.0 < nyquistLimit) {
                    voiced += voice.h2Weight * sin(wavePhase * 2.0)
                }
                if (voice.h3Weight > 0.0 && freqNow * 3.0 < nyquistLimit) {
                    voiced += voice.h3Weight * sin(wavePhase * 3.0)
                }

                // Normalize harmonic stack so timbre stays stable.
                val harmonicNorm = 1.0 + voice.h2Weight + voice.h3Weight
                voiced /= harmonicNorm

                // A quarter-sine ramp from 0 to 1.
                val attack = if (k < attackSamples) {
                    sin((k / attackSamples) * (PI * 0.5))
                } else 1.0
                // Over the last 28% of the note the gain falls along a cosine curve raised to the
                // power 1.35, reaching 0 at the end.
                val decay = if (u > decayStartFraction) {
                    val downward = (u - decayStartFraction) / (1.0 - decayStartFraction)
                    (cos(downward * (PI * 0.5))).pow(1.35)
                } else 1.0
                val envelope = attack * decay

                // Breath texture: very short attack burst + subtle ongoing noise, with low-pass filtering.
                val whiteNoise = (rng.nextDouble() * 2.0) - 1.0
                // Smooths the white noise with a one-pole filter before it is used as breath.
                breathLowPass += (whiteNoise - breathLowPass) * 0.24
                // Decays with a 6.5 ms time constant from the note start.
                val startBurst = exp(-t / 0.0065)
                val breath = (0.14 * startBurst + voice.breathAmount * 0.55) * breathLowPass

                out[startIndex + k] += (voiced + breath) * envelope * note.gain
            }
        }
    }

    /**
     * Covers the buffer from 0 to callEnd + 15 ms with a sine-shaped swell of noise passed through
     * two 2.6 kHz one-pole stages.
     */
    private fun addSoftAirLayer(
        out: DoubleArray,
        callEndMs: Double,
        breathAmount: Double,
        sampleRate: Int,
        rng: Random
    ) {
        val airSamples = (((callEndMs + 15.0) * sampleRate) / 1_000.0).toInt().coerceIn(1, out.size)
        var lowPass = 0.0
        var lowPass2 = 0.0
        val alpha = lowPassAlpha(cutoffHz = 2_600.0, sampleRate = sampleRate)
        // Example: breathAmount 0.095 gives a level of about 0.031.
        val level = 0.018 + breathAmount * 0.14

        for (i in 0 until airSamples) {
            val t = i.toDouble() / airSamples
            val env = sin(PI * t).pow(0.8)
            val white = (rng.nextDouble() * 2.0) - 1.0
            lowPass += (white - lowPass) * alpha
            lowPass2 += (lowPass - lowPass2) * alpha
            out[i] += lowPass2 * env * level
        }
    }

    /**
     * Two cascaded one-pole stages at 5.8 kHz run in place, for a steeper slope than one stage.
     */
    private fun applyGentleHighFreqRollOff(samples: DoubleArray, sampleRate: Int) {
        val alpha = lowPassAlpha(cutoffHz = 5_800.0, sampleRate = sampleRate)
        var lp1 = 0.0
        var lp2 = 0.0
        for (i in samples.indices) {
            lp1 += (samples[i] - lp1) * alpha
            lp2 += (lp1 - lp2) * alpha
            samples[i] = lp2
        }
    }

    private fun applyOnePoleLowPass(samples: DoubleArray, cutoffHz: Double, sampleRate: Int) {
        val alpha = lowPassAlpha(cutoffHz = cutoffHz, sampleRate = sampleRate)
        var state = 0.0
        for (i in samples.indices) {
            state += (samples[i] - state) * alpha
            samples[i] = state
        }
    }

    /**
     * Subtle outdoor reverb/echo so clips feel placed in an open-air environment.
     * Uses short, sparse delay taps plus quick high-frequency damping.
     */
    private fun applyOutdoorAmbience(dry: DoubleArray, sampleRate: Int): DoubleArray {
        // Each output sample adds four delayed, damped copies of the dry signal without feedback;
        // for example, 13 ms is 573 samples at 44100 Hz.
        val wet = DoubleArray(dry.size)
        val tapDelaysMs = doubleArrayOf(13.0, 27.0, 44.0, 68.0)
        val tapGains = doubleArrayOf(0.13, 0.09, 0.055, 0.032)
        val tapOffsets = IntArray(tapDelaysMs.size) { idx ->
            ((tapDelaysMs[idx] * sampleRate) / 1_000.0).toInt()
        }

        val dampAlpha = lowPassAlpha(cutoffHz = 2_700.0, sampleRate = sampleRate)
        var dampState = 0.0

        for (i in dry.indices) {
            var reflection = 0.0
            for (t in tapOffsets.indices) {
                val src = i - tapOffsets[t]
                if (src >= 0) {
                    reflection += dry[src] * tapGains[t]
                }
            }
            // Keep reflected energy natural and reduce metallic high ringing.
            dampState += (reflection - dampState) * dampAlpha
            wet[i] = dry[i] + dampState
        }

        // Tiny fade at the very end removes click risk and stabilizes phrase tails.
        val fadeSamples = min(wet.size / 4, ((sampleRate * 6) / 1_000).toInt())
        for (k in 0 until fadeSamples) {
            val idx = wet.size - 1 - k
            val g = k.toDouble() / fadeSamples
            wet[idx] *= g
        }

        return wet
    }

    /**
     * Measures RMS only over samples above 0.005 so silence does not lower it, targets 0.085 ×
     * volume, and caps the peak at 0.36 × volume. Example: RMS 0.02 and peak 0.2 give gain 4.25,
     * which the cap cuts to 1.8.
     */
    private fun normalizeModestConsistentLevel(samples: DoubleArray, overallVolumeFactor: Double) {
        var sumSquares = 0.0
        var activeCount = 0
        var maxAbs = 0.0
        for (s in samples) {
            val a = abs(s)
            if (a > maxAbs) maxAbs = a
            if (a > 0.005) {
                sumSquares += s * s
                activeCount += 1
            }
        }
        // Near-silent buffers are left unscaled, which also avoids dividing by zero.
        if (activeCount == 0 || maxAbs < 1e-6) return

        val rms = sqrt(sumSquares / activeCount)
        val targetRms = 0.085 * overallVolumeFactor
        var gain = targetRms / rms

        val maxTarget = 0.36 * overallVolumeFactor
        if (maxAbs * gain > maxTarget) gain = maxTarget / maxAbs

        for (i in samples.indices) {
            samples[i] = (samples[i] * gain).coerceIn(-0.95, 0.95)
        }
    }

    /**
     * RC smoothing coefficient; for example, 2500 Hz at 44100 Hz gives about 0.263.
     */
    private fun lowPassAlpha(cutoffHz: Double, sampleRate: Int): Double {
        val rc = 1.0 / (2.0 * PI * cutoffHz)
        val dt = 1.0 / sampleRate
        return dt / (rc + dt)
    }
}
