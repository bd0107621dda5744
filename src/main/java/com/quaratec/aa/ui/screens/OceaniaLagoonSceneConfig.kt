/*
 * Builds one flat bundle of colours and sky settings for each time of day when the object first
 * initialises, and hands these out through configFor. timeConfig is the only builder. It looks up
 * the welcome scene's settings for the same time and copies the sky, star, cloud and sun or moon
 * values across unchanged. It then runs every terrain colour through one lerp toward a tint colour
 * by a fixed fraction. Callers get a finished TimeOfDayOceaniaConfig and never see the tint or the
 * fraction.
 */
package com.quaratec.aa.ui.screens

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.lerp

/**
 * Colours of the Oceania lagoon campsite scene for each time of day. The scene draws in the same
 * proportional world as WelcomeSceneConfig, and its sky, stars, clouds and sun or moon are the
 * welcome scene's. The terrain colours are the daytime ones, shaded toward the light of the
 * other times of day.
 */
object OceaniaLagoonSceneConfig : LayeredSceneConfig {
    /**
     * Both values are read from WelcomeSceneConfig when this object initialises, so the two scenes
     * share the same backdrop and arch colours.
     */
    override val stageEarlyBackdropColor = WelcomeSceneConfig.stageEarlyBackdropColor
    override val archFillColor = WelcomeSceneConfig.archFillColor

    /**
     * One time of day's values in a single object. The fields down to cloudColor are copied from
     * the welcome scene, and the rest are shaded terrain colours, so a reader needs only this one
     * object.
     */
    data class TimeOfDayOceaniaConfig(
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
        val farIslandGreen: Color,
        val volcanoRockLit: Color,
        val volcanoRockShadow: Color,
        val volcanoCraterShadow: Color,
        val volcanoSlopeGreenLit: Color,
        val volcanoSlopeGreenShadow: Color,
        val lagoonHorizon: Color,
        val lagoonMid: Color,
        val lagoonFront: Color,
        val lagoonRipple: Color,
        val lagoonSheen: Color,
        val isletRockLit: Color,
        val isletRockShadow: Color,
        val nearIslandGreenLit: Color,
        val nearIslandGreenShadow: Color,
        val sandLit: Color,
        val sandShadow: Color,
        val palmLit: Color,
        val palmShadow: Color,
        val palmTrunk: Color,
        val palmTrunkRing: Color,
        val broadleafLit: Color,
        val broadleafMid: Color,
        val broadleafShadow: Color,
        val broadleafTrunk: Color,
    )

    // The daytime terrain colours.
    private val farIslandGreen = Color(0xFF5E8C6A)
    private val volcanoRockLit = Color(0xFF7A6A5E)
    private val volcanoRockShadow = Color(0xFF4A3E38)
    private val volcanoCraterShadow = Color(0xFF3E3430)
    private val volcanoSlopeGreenLit = Color(0xFF6E9E58)
    private val volcanoSlopeGreenShadow = Color(0xFF436E3C)
    private val lagoonHorizon = Color(0xFF7FD0D8)
    private val lagoonMid = Color(0xFF3FB0BC)
    private val lagoonFront = Color(0xFF1F8A9A)
    private val lagoonRipple = Color(0xFFBDEDF0)
    private val lagoonSheen = Color(0xFFE6FAFA)
    private val isletRockLit = Color(0xFF8C8478)
    private val isletRockShadow = Color(0xFF55504A)
    private val nearIslandGreenLit = Color(0xFF5FA04E)
    private val nearIslandGreenShadow = Color(0xFF3A6E36)
    private val sandLit = Color(0xFFF2DFB0)
    private val sandShadow = Color(0xFFD2B784)
    private val palmLit = Color(0xFF7DB850)
    private val palmShadow = Color(0xFF3F7434)
    private val palmTrunk = Color(0xFF8A6A48)
    private val palmTrunkRing = Color(0xFF5E4530)
    private val broadleafLit = Color(0xFF7FB85A)
    private val broadleafMid = Color(0xFF4F8A3E)
    private val broadleafShadow = Color(0xFF2E5A2C)
    private val broadleafTrunk = Color(0xFF5A4330)

    /**
     * Returns the bundle for one time of day. shade is the fraction of the way each terrain colour
     * moves toward light, so 0 leaves the daytime colours as they are and 1 would replace every
     * one of them with light. The sky stops are rebuilt as plain (worldYFrac, color) pairs in the
     * welcome scene's order.
     */
    private fun timeConfig(timeOfDay: WelcomeTimeOfDay, light: Color, shade: Float): TimeOfDayOceaniaConfig {
        val sky = WelcomeSceneConfig.configFor(timeOfDay)
        // Compose's colour lerp. With the night shade of 0.6, every terrain colour ends up 60
        // percent of the way to the night tint, so a lit colour and its shadow move closer
        // together but keep their relative order.
        fun shaded(color: Color) = lerp(color, light, shade)
        return TimeOfDayOceaniaConfig(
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
            farIslandGreen = shaded(farIslandGreen),
            volcanoRockLit = shaded(volcanoRockLit),
            volcanoRockShadow = shaded(volcanoRockShadow),
            volcanoCraterShadow = shaded(volcanoCraterShadow),
            volcanoSlopeGreenLit = shaded(volcanoSlopeGreenLit),
            volcanoSlopeGreenShadow = shaded(volcanoSlopeGreenShadow),
            lagoonHorizon = shaded(lagoonHorizon),
            lagoonMid = shaded(lagoonMid),
            lagoonFront = shaded(lagoonFront),
            lagoonRipple = shaded(lagoonRipple),
            lagoonSheen = shaded(lagoonSheen),
            isletRockLit = shaded(isletRockLit),
            isletRockShadow = shaded(isletRockShadow),
            nearIslandGreenLit = shaded(nearIslandGreenLit),
            nearIslandGreenShadow = shaded(nearIslandGreenShadow),
            sandLit = shaded(sandLit),
            sandShadow = shaded(sandShadow),
            palmLit = shaded(palmLit),
            palmShadow = shaded(palmShadow),
            palmTrunk = shaded(palmTrunk),
            palmTrunkRing = shaded(palmTrunkRing),
            broadleafLit = shaded(broadleafLit),
            broadleafMid = shaded(broadleafMid),
            broadleafShadow = shaded(broadleafShadow),
            broadleafTrunk = shaded(broadleafTrunk),
        )
    }

    /**
     * These depend on the colour vals above already being set. Object properties initialise in
     * declaration order, so moving these lines above the colours would shade values that are not
     * yet assigned. The shade rises from 0.18 at dawn to 0.3 at dusk and 0.6 at night, so the
     * terrain moves further from its daytime colours toward night.
     */
    val DawnConfig = timeConfig(WelcomeTimeOfDay.DAWN, Color(0xFFE8A07A), 0.18f)
    /**
     * A shade of 0 makes lerp return each colour unchanged, so the day config is exactly the
     * daytime terrain, and its light colour has no effect.
     */
    val DayConfig = timeConfig(WelcomeTimeOfDay.DAY, Color(0xFFFFFFFF), 0f)
    val DuskConfig = timeConfig(WelcomeTimeOfDay.DUSK, Color(0xFF6D547E), 0.3f)
    val NightConfig = timeConfig(WelcomeTimeOfDay.NIGHT, Color(0xFF0E1529), 0.6f)

    /**
     * Returns a prebuilt instance, so each call is only a lookup. The when has no else branch, so
     * a new WelcomeTimeOfDay entry will not compile until it gets a config here.
     */
    fun configFor(timeOfDay: WelcomeTimeOfDay): TimeOfDayOceaniaConfig = when (timeOfDay) {
        WelcomeTimeOfDay.DAWN -> DawnConfig
        WelcomeTimeOfDay.DAY -> DayConfig
        WelcomeTimeOfDay.DUSK -> DuskConfig
        WelcomeTimeOfDay.NIGHT -> NightConfig
    }
}
