/*
 * Splits the level sequence into six seasons of 250 levels, each with display titles, a boss
 * count, and a default map centre and zoom.
 */
package com.quaratec.aa.model

enum class GameSeason(
    val id: String,
    val title: String,
    val subtitle: String,
    val seasonNumber: Int,
    val startLevel: Int,
    val endLevel: Int,
    val bossCount: Int,
    val defaultCenterLat: Double,
    val defaultCenterLon: Double,
    val defaultZoom: Float,
    val shortTitle: String
) {
    NORTH_AMERICA("NORTH_AMERICA", "North America", "Season 1", 1, 1, 250, 25, 44.0, -98.0, 2.6f, "N. AMERICA"),
    EUROPE("EUROPE", "Europe", "Season 2", 2, 251, 500, 25, 49.5, 13.0, 3.6f, "EUROPE"),
    SOUTH_AMERICA("SOUTH_AMERICA", "South America", "Season 3", 3, 501, 750, 25, -15.0, -60.0, 2.5f, "S. AMERICA"),
    AFRICA("AFRICA", "Africa", "Season 4", 4, 751, 1000, 25, 2.0, 20.0, 2.3f, "AFRICA"),
    ASIA("ASIA", "Asia", "Season 5", 5, 1001, 1250, 25, 34.0, 100.0, 2.4f, "ASIA"),
    OCEANIA("OCEANIA", "Oceania", "Season 6", 6, 1251, 1500, 25, -24.0, 148.0, 2.4f, "OCEANIA");

    fun getShortLabel(): String = shortTitle

    companion object {
        /**
         * Matching ignores case, and a null or unknown id falls back to NORTH_AMERICA rather than
         * failing.
         */
        fun fromId(id: String?): GameSeason {
            return entries.find { it.id.equals(id, ignoreCase = true) } ?: NORTH_AMERICA
        }

        fun findById(id: String?): GameSeason = fromId(id)

        /**
         * Uses its own thresholds, which agree with each entry's endLevel. Level 0 or below lands
         * in NORTH_AMERICA, and anything above 1250, even past 1500, lands in OCEANIA; for
         * example, 251 gives EUROPE.
         */
        fun forLevel(level: Int): GameSeason {
            return when {
                level <= 250 -> NORTH_AMERICA
                level <= 500 -> EUROPE
                level <= 750 -> SOUTH_AMERICA
                level <= 1000 -> AFRICA
                level <= 1250 -> ASIA
                else -> OCEANIA
            }
        }
    }
}
