package com.quaratec.aa.data

import com.quaratec.aa.model.GameSeason

/**
 * One row in the field guide.
 */
data class FieldGuideEntry(
    val id: Int,
    val level: Int,
    val animalName: String,
    val subspecies: String,
    val fieldNotes: String,
    val trailName: String,
    val parkName: String,
    val stateOrProvince: String,
    val countryCode: String,
    val latitude: Double,
    val longitude: Double,
    val emblemDrawableRes: Int,   // drawable res
    val emblemRes56Px: Int,       // drawable res
    val emblemRes1024Px: Int,     // drawable res
    val season: GameSeason = GameSeason.NORTH_AMERICA
)
