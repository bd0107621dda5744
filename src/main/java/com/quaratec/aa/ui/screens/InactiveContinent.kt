/*
 * Holds a continent's name, subtitle, latitude, longitude and tag identifier.
 */
package com.quaratec.aa.ui.screens

data class InactiveContinent(
    val name: String,
    val subtitle: String,
    val lat: Double,
    val lon: Double,
    val tagId: String,
)
