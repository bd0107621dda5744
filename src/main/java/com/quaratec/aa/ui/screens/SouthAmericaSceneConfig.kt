/*
 * Builds one colour set for each time of day and hands it out through configFor. Each set takes
 * its sky, stars, clouds and sun or moon straight from WelcomeSceneConfig.configFor for the same
 * time of day. Its terrain colours come from the private daytime colours below, each blended
 * toward a tint by a fixed fraction in timeConfig. All four sets are built once, when the object
 * first initialises, so every call to configFor returns a shared, already built instance.
 */
package com.quaratec.aa.ui.screens

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.lerp

/**
 * Colours of the South American campsite scene for each time of day. The scene draws in the same
 * proportional world as WelcomeSceneConfig, and its sky, stars, clouds and sun or moon are the
 * welcome scene's. The terrain colours are the daytime ones, shaded toward the light of the
 * other times of day.
 */
object SouthAmericaSceneConfig : LayeredSceneConfig {
    /**
     * Both scene-level colours come from the welcome scene, so the two scenes share the same
     * backdrop and arch tone.
     */
    override val stageEarlyBackdropColor = WelcomeSceneConfig.stageEarlyBackdropColor
    override val archFillColor = WelcomeSceneConfig.archFillColor

    /**
     * Holds the welcome scene's sky fields followed by one entry for each daytime terrain colour
     * below. Every terrain field is filled by shaded() in timeConfig.
     */
    data class TimeOfDaySouthAmericaConfig(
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
        val showSouthernCross: Boolean,
        val showFireflies: Boolean,
        val snowcapLit: Color,
        val snowcapShadow: Color,
        val peakLitFace: Color,
        val peakShadow: Color,
        val rockLit: Color,
        val rockShadow: Color,
        val rockRidgeAccent: Color,
        val midRidge: Color,
        val midRidgeDeep: Color,
        val mountainCanopyHighlight: Color,
        val mountainCanopyDeep: Color,
        val mist: Color,
        val horizon: Color,
        val groundTop: Color,
        val groundBottom: Color,
        val highlandGrassLit: Color,
        val highlandGrassShadow: Color,
        val gnarledLit: Color,
        val gnarledShadow: Color,
        val palmLit: Color,
        val palmShadow: Color,
        val rainforestTrunk: Color,
        val heliconiaBright: Color,
        val heliconiaDeep: Color,
    )

    // The daytime terrain colours.
    private val snowcapLit = Color(0xFFF5F7FA)
    /**
     * Kotlin runs an object's property initialisers in the order they are written. These colours
     * must stay above DawnConfig through NightConfig, or timeConfig would read them before they
     * are set.
     */
    private val snowcapShadow = Color(0xFFBAC6D6)
    private val peakLitFace = Color(0xFF9AA0A8)
    private val peakShadow = Color(0xFF5E6470)
    private val rockLit = Color(0xFF8E8676)
    private val rockShadow = Color(0xFF5A5446)
    private val rockRidgeAccent = Color(0xFFB0A690)
    private val midRidge = Color(0xFF3E6E4A)
    private val midRidgeDeep = Color(0xFF264A34)
    private val mountainCanopyHighlight = Color(0xFF5E9A4E)
    private val mountainCanopyDeep = Color(0xFF1F4A2C)
    private val mist = Color(0xFFE6EEF0)
    private val horizon = Color(0xFFD8E2D0)
    private val groundTop = Color(0xFF4F8040)
    private val groundBottom = Color(0xFF2F5A2E)
    private val highlandGrassLit = Color(0xFFB8B060)
    private val highlandGrassShadow = Color(0xFF7E7A3E)
    private val gnarledLit = Color(0xFF7A6A4E)
    private val gnarledShadow = Color(0xFF4A3E2C)
    private val palmLit = Color(0xFF6EA84A)
    private val palmShadow = Color(0xFF2F5E2A)
    private val rainforestTrunk = Color(0xFF4E3C2A)
    private val heliconiaBright = Color(0xFFE8503A)
    private val heliconiaDeep = Color(0xFFB02E28)

    /**
     * Combines the welcome sky for timeOfDay with every daytime terrain colour, each moved toward
     * light by the fraction shade. The two star-field flags are chosen per time of day.
     */
    private fun timeConfig(timeOfDay: WelcomeTimeOfDay, light: Color, shade: Float): TimeOfDaySouthAmericaConfig {
        val sky = WelcomeSceneConfig.configFor(timeOfDay)
        // The blend is linear for each channel: shade 0 returns the colour unchanged, and 0.6
        // moves it 60% of the way toward light.
        fun shaded(color: Color) = lerp(color, light, shade)
        // The sky stops are turned into plain (world y, colour) pairs. This keeps the welcome
        // scene's own stop type out of this config.
        return TimeOfDaySouthAmericaConfig(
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
            showSouthernCross = when (timeOfDay) {
                // The Southern Cross is drawn only at night. Each when here lists every time of
                // day without an else, so a new time of day will not compile until it is given a
                // value.
                WelcomeTimeOfDay.DAWN -> false
                WelcomeTimeOfDay.DAY -> false
                WelcomeTimeOfDay.DUSK -> false
                WelcomeTimeOfDay.NIGHT -> true
            },
            showFireflies = when (timeOfDay) {
                // Fireflies show at dusk and at night but not at dawn or during the day.
                WelcomeTimeOfDay.DAWN -> false
                WelcomeTimeOfDay.DAY -> false
                WelcomeTimeOfDay.DUSK -> true
                WelcomeTimeOfDay.NIGHT -> true
            },
            snowcapLit = shaded(snowcapLit),
            snowcapShadow = shaded(snowcapShadow),
            peakLitFace = shaded(peakLitFace),
            peakShadow = shaded(peakShadow),
            rockLit = shaded(rockLit),
            rockShadow = shaded(rockShadow),
            rockRidgeAccent = shaded(rockRidgeAccent),
            midRidge = shaded(midRidge),
            midRidgeDeep = shaded(midRidgeDeep),
            mountainCanopyHighlight = shaded(mountainCanopyHighlight),
            mountainCanopyDeep = shaded(mountainCanopyDeep),
            mist = shaded(mist),
            horizon = shaded(horizon),
            groundTop = shaded(groundTop),
            groundBottom = shaded(groundBottom),
            highlandGrassLit = shaded(highlandGrassLit),
            highlandGrassShadow = shaded(highlandGrassShadow),
            gnarledLit = shaded(gnarledLit),
            gnarledShadow = shaded(gnarledShadow),
            palmLit = shaded(palmLit),
            palmShadow = shaded(palmShadow),
            rainforestTrunk = shaded(rainforestTrunk),
            heliconiaBright = shaded(heliconiaBright),
            heliconiaDeep = shaded(heliconiaDeep),
        )
    }

    /**
     * Day uses shade 0, so its terrain keeps the exact daytime colours and its white tint is never
     * mixed in. Night moves furthest toward its tint, at 0.6, then dusk at 0.3 and dawn at 0.18.
     */
    val DawnConfig = timeConfig(WelcomeTimeOfDay.DAWN, Color(0xFFE8A07A), 0.18f)
    val DayConfig = timeConfig(WelcomeTimeOfDay.DAY, Color(0xFFFFFFFF), 0f)
    val DuskConfig = timeConfig(WelcomeTimeOfDay.DUSK, Color(0xFF6D547E), 0.3f)
    val NightConfig = timeConfig(WelcomeTimeOfDay.NIGHT, Color(0xFF0E1529), 0.6f)

    /**
     * Returns one of the four instances built above, so repeated calls allocate nothing and always
     * yield the same object for a given time of day.
     */
    fun configFor(timeOfDay: WelcomeTimeOfDay): TimeOfDaySouthAmericaConfig = when (timeOfDay) {
        WelcomeTimeOfDay.DAWN -> DawnConfig
        WelcomeTimeOfDay.DAY -> DayConfig
        WelcomeTimeOfDay.DUSK -> DuskConfig
        WelcomeTimeOfDay.NIGHT -> NightConfig
    }
}
