/*
 * Prebuilds one colour set per time of day for the savanna scene. timeConfig copies the sky, star,
 * cloud and sun or moon values from WelcomeSceneConfig.configFor for that time. It then blends
 * each daytime terrain colour toward a given light by a given fraction and adds the Milky Way
 * flag. The four results are created once, when the object initialises, and configFor only returns
 * one of them.
 */
package com.quaratec.aa.ui.screens

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.lerp

/**
 * Colours of the African savanna campsite scene for each time of day. The scene draws in the same
 * proportional world as WelcomeSceneConfig, and its sky, stars, clouds and sun or moon are the
 * welcome scene's. The terrain colours are the daytime ones, shaded toward the light of the
 * other times of day.
 */
object AfricaSavannaSceneConfig : LayeredSceneConfig {
    /**
     * Both values are read from WelcomeSceneConfig, so changing them there changes this scene too.
     */
    override val stageEarlyBackdropColor = WelcomeSceneConfig.stageEarlyBackdropColor
    override val archFillColor = WelcomeSceneConfig.archFillColor

    /**
     * Every field from skyStops to cloudColor is copied from the welcome scene. The dune, hill,
     * ground and tree fields are the shaded ones.
     */
    data class TimeOfDayAfricaConfig(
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
        val showMilkyWay: Boolean,
        val farDuneLit: Color,
        val farDuneShadow: Color,
        val midDuneLit: Color,
        val midDuneShadow: Color,
        val hills: Color,
        val horizon: Color,
        val groundTop: Color,
        val groundBottom: Color,
        val treeBarkColor: Color,
        val treeBarkHighlight: Color,
        val treeFoliageDeep: Color,
        val treeFoliageMain: Color,
        val treeFoliageHighlight: Color,
    )

    // The daytime terrain colours.
    private val farDuneLit = Color(0xFFE3B778)
    private val farDuneShadow = Color(0xFFC08A55)
    private val midDuneLit = Color(0xFFD9A25E)
    private val midDuneShadow = Color(0xFFAE7440)
    private val hills = Color(0xFF9C7A4E)
    private val horizon = Color(0xFFF2C98A)
    private val groundTop = Color(0xFFB89A52)
    private val groundBottom = Color(0xFF8C7138)
    private val treeBarkColor = Color(0xFF5E4430)
    private val treeBarkHighlight = Color(0xFF8A6A4C)
    private val treeFoliageDeep = Color(0xFF3F5A2C)
    private val treeFoliageMain = Color(0xFF5F7B3A)
    private val treeFoliageHighlight = Color(0xFF8AA352)

    private fun timeConfig(timeOfDay: WelcomeTimeOfDay, light: Color, shade: Float): TimeOfDayAfricaConfig {
        val sky = WelcomeSceneConfig.configFor(timeOfDay)
        // lerp moves a colour the fraction shade of the way toward light: 0 keeps the daytime
        // colour, and 0.6 goes more than halfway. Compose's lerp blends in the Oklab space, so the
        // result is not a per-channel RGB average.
        fun shaded(color: Color) = lerp(color, light, shade)
        return TimeOfDayAfricaConfig(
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
            showMilkyWay = when (timeOfDay) {
                // Only NIGHT turns the Milky Way on.
                WelcomeTimeOfDay.DAWN -> false
                WelcomeTimeOfDay.DAY -> false
                WelcomeTimeOfDay.DUSK -> false
                WelcomeTimeOfDay.NIGHT -> true
            },
            farDuneLit = shaded(farDuneLit),
            farDuneShadow = shaded(farDuneShadow),
            midDuneLit = shaded(midDuneLit),
            midDuneShadow = shaded(midDuneShadow),
            hills = shaded(hills),
            horizon = shaded(horizon),
            groundTop = shaded(groundTop),
            groundBottom = shaded(groundBottom),
            treeBarkColor = shaded(treeBarkColor),
            treeBarkHighlight = shaded(treeBarkHighlight),
            treeFoliageDeep = shaded(treeFoliageDeep),
            treeFoliageMain = shaded(treeFoliageMain),
            treeFoliageHighlight = shaded(treeFoliageHighlight),
        )
    }

    /**
     * Object properties initialise top to bottom, so the daytime colours above must stay declared
     * before these four calls. DAY uses fraction 0, so its light colour has no effect and the
     * terrain keeps its daytime values. NIGHT's 0.6 shades furthest.
     */
    val DawnConfig = timeConfig(WelcomeTimeOfDay.DAWN, Color(0xFFE8A07A), 0.18f)
    val DayConfig = timeConfig(WelcomeTimeOfDay.DAY, Color(0xFFFFFFFF), 0f)
    val DuskConfig = timeConfig(WelcomeTimeOfDay.DUSK, Color(0xFF6D547E), 0.3f)
    val NightConfig = timeConfig(WelcomeTimeOfDay.NIGHT, Color(0xFF0E1529), 0.6f)

    /**
     * Returns the prebuilt instance, so each call is just a lookup. The when has no else branch,
     * so a new WelcomeTimeOfDay value will not compile until it is mapped here.
     */
    fun configFor(timeOfDay: WelcomeTimeOfDay): TimeOfDayAfricaConfig = when (timeOfDay) {
        WelcomeTimeOfDay.DAWN -> DawnConfig
        WelcomeTimeOfDay.DAY -> DayConfig
        WelcomeTimeOfDay.DUSK -> DuskConfig
        WelcomeTimeOfDay.NIGHT -> NightConfig
    }
}
