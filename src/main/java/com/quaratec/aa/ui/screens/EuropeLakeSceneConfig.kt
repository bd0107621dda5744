/*
 * Prebuilds the European lake scene's colours per time of day. timeConfig copies the sky-side
 * values from WelcomeSceneConfig.configFor and sets valleyLightsAlpha from the time of day alone.
 * It blends every daytime mountain, lake, ground and tree colour toward that time's light. The
 * four results are built once at object initialisation, and configFor returns them.
 */
package com.quaratec.aa.ui.screens

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.lerp

/**
 * Colours of the European lake campsite scene for each time of day. The scene draws in the same
 * proportional world as WelcomeSceneConfig, and its sky, stars, clouds and sun or moon are the
 * welcome scene's. The terrain colours are the daytime ones, shaded toward the light of the
 * other times of day.
 */
object EuropeLakeSceneConfig : LayeredSceneConfig {
    /**
     * Taken from WelcomeSceneConfig rather than set here, so edits there apply to this scene as
     * well.
     */
    override val stageEarlyBackdropColor = WelcomeSceneConfig.stageEarlyBackdropColor
    override val archFillColor = WelcomeSceneConfig.archFillColor

    /**
     * skyStops through cloudColor are copied from the welcome scene, and valleyLightsAlpha is set
     * per time of day. Every field from snowcapLit on is a shaded daytime colour.
     */
    data class TimeOfDayEuropeConfig(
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
        val valleyLightsAlpha: Float,
        val snowcapLit: Color,
        val snowcapShadow: Color,
        val peakLitFace: Color,
        val peakShadow: Color,
        val peakFissure: Color,
        val midRidge: Color,
        val midRidgeDeep: Color,
        val horizon: Color,
        val lakeTop: Color,
        val lakeBottom: Color,
        val groundTop: Color,
        val groundBottom: Color,
        val spruceLit: Color,
        val spruceShadow: Color,
        val larchLit: Color,
        val larchShadow: Color,
        val cypressLit: Color,
        val cypressShadow: Color,
        val oliveLit: Color,
        val oliveShadow: Color,
        val trunkColor: Color,
    )

    // The daytime terrain colours.
    private val snowcapLit = Color(0xFFF6F8FB)
    private val snowcapShadow = Color(0xFFBCC8D8)
    private val peakLitFace = Color(0xFFA8B0BE)
    private val peakShadow = Color(0xFF6E7788)
    private val peakFissure = Color(0xFF5A6272)
    private val midRidge = Color(0xFF5A7A6A)
    private val midRidgeDeep = Color(0xFF3E5A4E)
    private val horizon = Color(0xFFCFDDE6)
    private val lakeTop = Color(0xFF6FA3C0)
    private val lakeBottom = Color(0xFF2F5F7A)
    private val groundTop = Color(0xFF78994F)
    private val groundBottom = Color(0xFF4F6F3E)
    private val spruceLit = Color(0xFF3C5E44)
    private val spruceShadow = Color(0xFF223A2A)
    private val larchLit = Color(0xFFA8B55A)
    private val larchShadow = Color(0xFF6C7A38)
    private val cypressLit = Color(0xFF4C6E46)
    private val cypressShadow = Color(0xFF2C4530)
    private val oliveLit = Color(0xFF9AA878)
    private val oliveShadow = Color(0xFF66744E)
    private val trunkColor = Color(0xFF4E3A2A)

    private fun timeConfig(timeOfDay: WelcomeTimeOfDay, light: Color, shade: Float): TimeOfDayEuropeConfig {
        // One welcome-scene lookup per time of day supplies the sky, stars, clouds and sun or
        // moon.
        val sky = WelcomeSceneConfig.configFor(timeOfDay)
        // Compose's lerp blends in Oklab space by the fraction shade. At night, 0.6 takes each
        // colour 60% of the way to the night light, while day's 0 keeps it as declared.
        fun shaded(color: Color) = lerp(color, light, shade)
        return TimeOfDayEuropeConfig(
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
            valleyLightsAlpha = when (timeOfDay) {
                // Not shaded: the valley lights alpha rises from 0 by day, through 0.2 at dawn and
                // 0.6 at dusk, to 0.9 at night. It is set apart from the shade fractions used
                // below.
                WelcomeTimeOfDay.DAWN -> 0.2f
                WelcomeTimeOfDay.DAY -> 0f
                WelcomeTimeOfDay.DUSK -> 0.6f
                WelcomeTimeOfDay.NIGHT -> 0.9f
            },
            snowcapLit = shaded(snowcapLit),
            snowcapShadow = shaded(snowcapShadow),
            peakLitFace = shaded(peakLitFace),
            peakShadow = shaded(peakShadow),
            peakFissure = shaded(peakFissure),
            midRidge = shaded(midRidge),
            midRidgeDeep = shaded(midRidgeDeep),
            horizon = shaded(horizon),
            lakeTop = shaded(lakeTop),
            lakeBottom = shaded(lakeBottom),
            groundTop = shaded(groundTop),
            groundBottom = shaded(groundBottom),
            spruceLit = shaded(spruceLit),
            spruceShadow = shaded(spruceShadow),
            larchLit = shaded(larchLit),
            larchShadow = shaded(larchShadow),
            cypressLit = shaded(cypressLit),
            cypressShadow = shaded(cypressShadow),
            oliveLit = shaded(oliveLit),
            oliveShadow = shaded(oliveShadow),
            trunkColor = shaded(trunkColor),
        )
    }

    /**
     * Declaration order matters here: object properties initialise top to bottom, and these calls
     * read the private daytime colours, which are therefore declared first. Each call fixes one
     * time's light colour and fraction, and day's fraction 0 makes its light irrelevant.
     */
    val DawnConfig = timeConfig(WelcomeTimeOfDay.DAWN, Color(0xFFE8A07A), 0.18f)
    val DayConfig = timeConfig(WelcomeTimeOfDay.DAY, Color(0xFFFFFFFF), 0f)
    val DuskConfig = timeConfig(WelcomeTimeOfDay.DUSK, Color(0xFF6D547E), 0.3f)
    val NightConfig = timeConfig(WelcomeTimeOfDay.NIGHT, Color(0xFF0E1529), 0.6f)

    /**
     * Maps each time of day to its prebuilt config without building anything. The when has no else
     * branch, so a new WelcomeTimeOfDay value is a compile error here until it is mapped.
     */
    fun configFor(timeOfDay: WelcomeTimeOfDay): TimeOfDayEuropeConfig = when (timeOfDay) {
        WelcomeTimeOfDay.DAWN -> DawnConfig
        WelcomeTimeOfDay.DAY -> DayConfig
        WelcomeTimeOfDay.DUSK -> DuskConfig
        WelcomeTimeOfDay.NIGHT -> NightConfig
    }
}
