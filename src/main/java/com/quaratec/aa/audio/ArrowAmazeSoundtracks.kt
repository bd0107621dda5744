/*
 * Holds the fixed list of ambient soundtrack tracks, each tied to a raw audio resource, and
 * resolves a stored track id to one of them.
 */
package com.quaratec.aa.audio

import com.quaratec.aa.R
import com.quaratec.aa.ui.soundtrack.SoundtrackTrack

/**
 * NPS Rocky Mountain ambient recordings.
 * Source: https://www.nps.gov/romo/learn/photosmultimedia/sounds-ambient-soundscapes.htm#temporal
 */
object ArrowAmazeSoundtracks {

    /**
     * Matches the id of the first entry in tracks, so it names the same track that findById falls
     * back to.
     */
    const val DEFAULT_TRACK_ID = "sun_valley_trail"

    val tracks = listOf(
        SoundtrackTrack(
            id = "sun_valley_trail",
            title = "Sun Valley Trail",
            subtitle = "Dawn · 4:00 loop",
            rawResId = R.raw.soundtrack_sun_valley_trail,
        ),
        SoundtrackTrack(
            id = "big_meadows",
            title = "Big Meadows",
            subtitle = "Dawn · 4:00 loop",
            rawResId = R.raw.soundtrack_big_meadows,
        ),
        SoundtrackTrack(
            id = "moraine_park",
            title = "Moraine Park",
            subtitle = "Ambient · 4:00 loop",
            rawResId = R.raw.soundtrack_moraine_park,
        ),
    )

    const val NPS_SOURCE_URL = "https://www.nps.gov/romo/learn/photosmultimedia/sounds-ambient-soundscapes.htm#temporal"

    /**
     * Searches the list by id; an unknown or stale id yields the first track, so callers always
     * get a track.
     */
    fun findById(id: String): SoundtrackTrack =
        tracks.find { it.id == id } ?: tracks.first()
}
