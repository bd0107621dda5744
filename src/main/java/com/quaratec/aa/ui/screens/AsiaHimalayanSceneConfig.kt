/*
 * Prebuilds the Himalayan scene's colours for each time of day. Every config comes from
 * timeConfig, which takes the sky, star, cloud and celestial values from
 * WelcomeSceneConfig.configFor. It runs each daytime terrain and plant colour through one blend
 * toward that time's light. No field varies by time of day beyond those two sources. The four
 * configs exist once, made when the object initialises, and configFor hands them out.
 */
package com.quaratec.aa.ui.screens

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.lerp

/**
 * Colours of the Himalayan campsite scene for each time of day. The scene draws in the same
 * proportional world as WelcomeSceneConfig, and its sky, stars, clouds and sun or moon are the
 * welcome scene's. The terrain colours are the daytime ones, shaded toward the light of the
 * other times of day.
 */
object AsiaHimalayanSceneConfig : LayeredSceneConfig {
    /**
     * Reused from WelcomeSceneConfig, so the stage backdrop and arch fill change whenever that
     * scene's values do.
     */
    override val stageEarlyBackdropColor = WelcomeSceneConfig.stageEarlyBackdropColor
    override val archFillColor = WelcomeSceneConfig.archFillColor

    /**
     * Fields from skyStops through cloudColor carry the welcome scene's values unchanged. Every
     * field from snowLit on is a shaded daytime colour, including the rhodo and bamboo ones.
     */
    data class TimeOfDayAsiaConfig(
        val timeOfDay: WelcomeTimeOfDay,
        // Gradient stops over world y 0..1.
        val skyStops: List<Pair<Float, Color>>,
        val starAlpha: Float,
        val starColor: Color,
        val celestialCenterYFrac: Float,
        val celestialDiscRadiusFrac: Float,
        val celestialGlowRadiusFrac: Float,
        val celestialDiscColor: Color,
        val celestialInnerGlowColor: Color,
        val celestialMidGlowColor: Color,
        val celestialOuterGlowColor: Color,
        val isMoon: Boolean,
        val cloudAlpha: Float,
        val cloudColor: Color,
        val snowLit: Color,
        val snowShadow: Color,
        val peakRockLit: Color,
        val peakRockShadow: Color,
        val farHazeRidge: Color,
        val midHazeRidge: Color,
        val nearHazeRidge: Color,
        val valleyHaze: Color,
        val groundTop: Color,
        val groundBottom: Color,
        val coniferLit: Color,
        val coniferShadow: Color,
        val woodTrunk: Color,
        val rhodoLeafLit: Color,
        val rhodoLeafShadow: Color,
        val rhodoFlowerBright: Color,
        val rhodoFlowerDeep: Color,
        val bambooCulmLit: Color,
        val bambooCulmShadow: Color,
        val bambooNode: Color,
        val bambooLeafLit: Color,
        val bambooLeafShadow: Color,
    )

    // The daytime terrain colours.
    private val snowLit = Color(0xFFF4F6FA)
    private val snowShadow = Color(0xFFB9C4D6)
    private val peakRockLit = Color(0xFF9A9EA8)
    private val peakRockShadow = Color(0xFF5C6270)
    private val farHazeRidge = Color(0xFFA9B4C2)
    private val midHazeRidge = Color(0xFF8593A6)
    private val nearHazeRidge = Color(0xFF5F6F83)
    private val valleyHaze = Color(0xFFDDE4EC)
    private val groundTop = Color(0xFF6E8E55)
    private val groundBottom = Color(0xFF4E6B3E)
    private val coniferLit = Color(0xFF3E6048)
    private val coniferShadow = Color(0xFF223A2C)
    private val woodTrunk = Color(0xFF4A3626)
    private val rhodoLeafLit = Color(0xFF5C7E46)
    private val rhodoLeafShadow = Color(0xFF34502C)
    private val rhodoFlowerBright = Color(0xFFE2557A)
    private val rhodoFlowerDeep = Color(0xFFA8344F)
    private val bambooCulmLit = Color(0xFF9DB86A)
    private val bambooCulmShadow = Color(0xFF5E7A3E)
    private val bambooNode = Color(0xFF4F5E2E)
    private val bambooLeafLit = Color(0xFF8CB45C)
    private val bambooLeafShadow = Color(0xFF4A6B34)

    private fun timeConfig(timeOfDay: WelcomeTimeOfDay, light: Color, shade: Float): TimeOfDayAsiaConfig {
        // The welcome scene's config for the same time of day supplies all the sky-side fields
        // below.
        val sky = WelcomeSceneConfig.configFor(timeOfDay)
        // Moves a colour the fraction shade of the way toward light, using Compose's Oklab blend.
        // Shade 0.3 at dusk takes each terrain colour 30% of the way to the dusk light, and 0
        // returns it unchanged.
        fun shaded(color: Color) = lerp(color, light, shade)
        return TimeOfDayAsiaConfig(
            timeOfDay = timeOfDay,
            skyStops = sky.skyStops.map { it.worldYFrac to it.color },
            starAlpha = sky.starAlpha,
            starColor = sky.starColor,
            celestialCenterYFrac = sky.celestialCenterYFrac,
            celestialDiscRadiusFrac = sky.celestialDiscRadiusFrac,
            celestialGlowRadiusFrac = sky.celestialGlowRadiusFrac,
            celestialDiscColor = sky.celestialDiscColor,
            celestialInnerGlowColor = sky.celestialInnerGlowColor,
            celestialMidGlowColor = sky.celestialMidGlowColor,
            celestialOuterGlowColor = sky.celestialOuterGlowColor,
            isMoon = sky.isMoon,
            cloudAlpha = sky.cloudAlpha,
            cloudColor = sky.cloudColor,
            snowLit = shaded(snowLit),
            snowShadow = shaded(snowShadow),
            peakRockLit = shaded(peakRockLit),
            peakRockShadow = shaded(peakRockShadow),
            farHazeRidge = shaded(farHazeRidge),
            midHazeRidge = shaded(midHazeRidge),
            nearHazeRidge = shaded(nearHazeRidge),
            valleyHaze = shaded(valleyHaze),
            groundTop = shaded(groundTop),
            groundBottom = shaded(groundBottom),
            coniferLit = shaded(coniferLit),
            coniferShadow = shaded(coniferShadow),
            woodTrunk = shaded(woodTrunk),
            rhodoLeafLit = shaded(rhodoLeafLit),
            rhodoLeafShadow = shaded(rhodoLeafShadow),
            rhodoFlowerBright = shaded(rhodoFlowerBright),
            rhodoFlowerDeep = shaded(rhodoFlowerDeep),
            bambooCulmLit = shaded(bambooCulmLit),
            bambooCulmShadow = shaded(bambooCulmShadow),
            bambooNode = shaded(bambooNode),
            bambooLeafLit = shaded(bambooLeafLit),
            bambooLeafShadow = shaded(bambooLeafShadow),
        )
    }

    /**
     * These calls read the private colours above, and object properties initialise in declaration
     * order, so those colours must stay above. Dawn and dusk blend by 0.18 and 0.3, night by 0.6,
     * and day by 0, which leaves the daytime colours as they are.
     */
    val DawnConfig = timeConfig(WelcomeTimeOfDay.DAWN, Color(0xFFE8A07A), 0.18f)
    val DayConfig = timeConfig(WelcomeTimeOfDay.DAY, Color(0xFFFFFFFF), 0f)
    val DuskConfig = timeConfig(WelcomeTimeOfDay.DUSK, Color(0xFF6D547E), 0.3f)
    val NightConfig = timeConfig(WelcomeTimeOfDay.NIGHT, Color(0xFF0E1529), 0.6f)

    /**
     * A plain lookup of the prebuilt configs. With no else branch, the when stops compiling if
     * WelcomeTimeOfDay gains a value not listed here.
     */
    fun configFor(timeOfDay: WelcomeTimeOfDay): TimeOfDayAsiaConfig = when (timeOfDay) {
        WelcomeTimeOfDay.DAWN -> DawnConfig
        WelcomeTimeOfDay.DAY -> DayConfig
        WelcomeTimeOfDay.DUSK -> DuskConfig
        WelcomeTimeOfDay.NIGHT -> NightConfig
    }
}
