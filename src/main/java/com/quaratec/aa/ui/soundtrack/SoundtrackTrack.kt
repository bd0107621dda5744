/*
 * Describes one selectable soundtrack by its id, display titles and Int raw resource id.
 */
package com.quaratec.aa.ui.soundtrack

data class SoundtrackTrack(
    val id: String,
    val title: String,
    val subtitle: String = "",
    val rawResId: Int
)
