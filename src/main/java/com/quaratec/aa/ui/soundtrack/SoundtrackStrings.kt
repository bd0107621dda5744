/*
 * Holds every piece of text the soundtrack screen shows or announces. Each value has a default, so
 * a caller can override just one label or accessibility description by name. Status text and
 * switch announcements each come as separate on and off pairs.
 */
package com.quaratec.aa.ui.soundtrack

/**
 * As a data class, instances with equal texts compare equal, and copy() can replace single
 * strings.
 */
data class SoundtrackStrings(
    val title: String = "Soundtrack",
    val closeContentDescription: String = "Close",
    val statusOn: String = "Soundtrack is on",
    val statusOff: String = "Soundtrack is off",
    val switchLabel: String = "Soundtrack",
    val switchContentDescription: String = "Soundtrack",
    val switchOnAnnouncement: String = "Soundtrack on",
    val switchOffAnnouncement: String = "Soundtrack off",
    val selectorLabel: String = "Soundscape",
    val selectorContentDescriptionPrefix: String = "Soundscape selector",
    val sourceLinkLabel: String = "NPS Ambient Soundscapes (OSS)",
    val sourceLinkContentDescription: String =
        "Open National Park Service open-source ambient soundscapes source page"
)
