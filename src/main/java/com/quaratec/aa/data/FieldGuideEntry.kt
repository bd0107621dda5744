package com.quaratec.aa.data

import com.quaratec.aa.model.GameSeason

/**
 * One row in the field guide.
 */
data class FieldGuideEntry(
    val level: Int,
    val rank: Int,
    val animalName: String,
    val species: String,
    val fieldGuideText: String,
    val bossHike: String,
    val parkArea: String,
    val stateProvince: String,
    val country: String,
    val latitude: Double,
    val longitude: Double,
    val lowResIcon: Int,          // drawable res
    val medResIcon: Int,          // drawable res
    val highResHero: Int,         // drawable res
    val season: GameSeason = GameSeason.NORTH_AMERICA
)
