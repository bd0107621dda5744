/*
 * Holds one level's trail details and joins its place fields into comma-separated display strings.
 */
package com.quaratec.aa.model

data class TrailInfo(
    val level: Int,
    val name: String,
    val type: String,
    val parkArea: String,
    val stateRegion: String,
    val country: String,
    val whatMakesItFamous: String,
    val googleMapsUrl: String
) {
    /**
     * Blank parts are dropped, so a blank stateRegion yields just the country with no stray comma.
     */
    val formattedLocation: String
        get() = listOf(stateRegion, country)
            .filter { it.isNotBlank() }
            .joinToString(", ")

    val topBarSubtitle: String
        get() = listOf(parkArea, stateRegion, country)
            .filter { it.isNotBlank() }
            .joinToString(", ")
}
