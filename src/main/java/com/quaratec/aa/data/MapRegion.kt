/*
 * Immutable map region whose rings hold outlines as lists of Float pairs, next to a separate
 * center longitude and latitude.
 */
package com.quaratec.aa.data

data class MapRegion(
    val id: String,
    val name: String,
    val country: String,
    val colorIndex: Int,
    val centerLon: Float,
    val centerLat: Float,
    val rings: List<List<Pair<Float, Float>>>,
)
