/*
 * Buckets a device clock reading into one of four parts of the day by minutes since midnight, and
 * looks a bucket up by id ignoring case.
 */
package com.quaratec.aa.ui.screens

enum class WelcomeTimeOfDay(val id: String, val label: String) {
    DAWN("DAWN", "Dawn"),
    DAY("DAY", "Day"),
    DUSK("DUSK", "Dusk"),
    NIGHT("NIGHT", "Night");

    companion object {
        fun fromDeviceTime(hour24: Int, minute: Int): WelcomeTimeOfDay {
            val clampedHour = hour24.coerceIn(0, 23)
            val clampedMinute = minute.coerceIn(0, 59)
            val totalMinutes = (clampedHour * 60) + clampedMinute
            // For example 19:30 gives 1170, just past dusk, so NIGHT.
            return when (totalMinutes) {
                in 300..479 -> DAWN
                in 480..1019 -> DAY
                in 1020..1169 -> DUSK
                else -> NIGHT
            }
        }

        fun findById(id: String?): WelcomeTimeOfDay? = values().firstOrNull { it.id.equals(id, ignoreCase = true) }
    }
}
