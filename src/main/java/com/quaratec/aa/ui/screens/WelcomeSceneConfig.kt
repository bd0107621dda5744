/*
 * Holds the fixed layout and palette of the welcome campsite scene as fractions of a world whose
 * height is 0.575 of its width. It also provides two lookups that turn a level into a reveal
 * stage, and one that picks a time-of-day palette. Everything lives as immutable data on one
 * object. The anchors and the star, cloud, ridge, catchlight and prop lists are shared by every
 * time of day. The four TimeOfDaySceneConfig values supply only the sky, the celestial body, the
 * range tints and the cloud look, and implementing LayeredSceneConfig lets the layered-scene
 * helpers accept this object.
 */
package com.quaratec.aa.ui.screens

import androidx.compose.ui.graphics.Color
import com.quaratec.aa.R
import com.quaratec.aa.ui.theme.SunriseBirch

/**
 * What every layered campsite scene reads from its config besides its time-of-day colours: the
 * backdrop shown before the first stage and the fill of the cream arch. The scenes' world-to-canvas
 * helpers take any of these configs.
 */
interface LayeredSceneConfig {
    val stageEarlyBackdropColor: Color
    /**
     * WelcomeSceneConfig fills this from the theme colour SunriseBirch rather than a local
     * literal, so changing the theme changes the arch too.
     */
    val archFillColor: Color
}

/**
 * Canonical layout for the Welcome Atypical Alpaca scene.
 *
 * All anchors are fractions of the proportional world. Runtime code may scale/crop the
 * proportional world, but it must use these normalized anchors rather than inventing coordinates.
 */
object WelcomeSceneConfig : LayeredSceneConfig {
    // World proportions: the height is 0.575 of the width.
    const val WORLD_ASPECT_RATIO: Float = 1.7391304f
    /**
     * Reciprocal of WORLD_ASPECT_RATIO: 1 / 1.7391304 ≈ 0.575. The two are separate literals, so
     * editing one means editing the other; a world 1000 wide is 575 tall.
     */
    const val WORLD_HEIGHT_TO_WIDTH_RATIO: Float = 0.575f

    /**
     * Equals VIEWPORT_BOTTOM_Y_FRAC minus VIEWPORT_TOP_Y_FRAC: 0.85 − 0.17934783 = 0.67065217.
     * Keep all three consistent when moving either edge.
     */
    const val VIEWPORT_HEIGHT_FRAC: Float = 0.6706522f
    const val VIEWPORT_TOP_Y_FRAC: Float = 0.17934783f
    const val VIEWPORT_BOTTOM_Y_FRAC: Float = 0.85f

    const val SIDE_OVERSCAN_FRAC: Float = 1f
    const val MIN_VISIBLE_WORLD_WIDTH_FRAC: Float = 0.45f

    /**
     * Equal to MAX_REVEAL_STAGE, so the default shows the last stage. Both mapping functions below
     * return values inside MIN_REVEAL_STAGE..MAX_REVEAL_STAGE for any Int input.
     */
    const val DEFAULT_REVEAL_STAGE: Int = 5
    const val MIN_REVEAL_STAGE: Int = 0
    const val MAX_REVEAL_STAGE: Int = 5
    const val REVEAL_FADE_DURATION_MS: Int = 400

    // Maps a boss level to a reveal stage (0..5).
    fun stageForBossLevel(bossLevel: Int): Int = when {
        // Zero and every negative boss level fall to stage 0.
        bossLevel <= 0 -> 0
        // Branches are tested top to bottom against strict upper bounds, so 19 gives 1 and 20
        // gives 2, 49 gives 4, and anything from 50 up gives 5.
        bossLevel < 20 -> 1
        bossLevel < 30 -> 2
        bossLevel < 40 -> 3
        bossLevel < 50 -> 4
        else -> 5
    }

    // Maps a campaign level to a reveal stage (0..5).
    fun stageForCampaignLevel(level: Int): Int = when {
        // Unlike stageForBossLevel these bounds are inclusive, so level 20 gives 1 here but 2
        // there. Levels 10 and below, negatives included, all give 0.
        level <= 10 -> 0
        level <= 20 -> 1
        level <= 30 -> 2
        level <= 40 -> 3
        // Levels 41 to 50 give 4; 51 and above reach the maximum stage 5.
        level <= 50 -> 4
        else -> 5
    }

    // Fraction-of-world anchors.
    const val ARCH_CREST_X_FRAC = 0.5f
    const val ARCH_CREST_RISE_OF_WIDTH_FRAC = 0.104356f
    const val ARCH_MAX_MEADOW_RISE_FRAC = 0.78f
    const val ARCH_MIN_RISE_OF_HEIGHT_FRAC = 0.04f
    /**
     * At 0.974 the arch edges sit near the bottom of the world, well below GRASS_HORIZON_Y_FRAC at
     * 0.636.
     */
    const val ARCH_EDGE_Y_FRAC = 0.974f
    const val GRASS_HORIZON_Y_FRAC = 0.63586956f
    /**
     * About 0.103 further down than GRASS_HORIZON_Y_FRAC, so the mountain ranges extend below the
     * horizon line rather than ending on it.
     */
    const val MOUNTAIN_BOTTOM_Y_FRAC = 0.73913044f
    /**
     * Equals celestialDiscRadiusFrac in the dawn, day and dusk configs; the night config uses a
     * slightly smaller 0.027173912.
     */
    const val SUN_DISC_RADIUS_FRAC = 0.02826087f
    /**
     * None of the four time-of-day configs uses this value; each sets its own glow radius, from
     * 0.1043 at night to 0.1217 at dawn.
     */
    const val SUN_GLOW_RADIUS_FRAC = 0.11304348f
    /**
     * Same x as the backMountainRidge vertex (0.503125, 0.4326087), where the ridge dips between
     * two peaks, and as every config's celestialCenterXFrac. Changing any one of these alone
     * separates them.
     */
    const val SUN_NOTCH_X_FRAC = 0.503125f
    /**
     * Matches only the dusk config's celestialCenterYFrac; dawn uses 0.4196, day 0.3848 and night
     * 0.3913.
     */
    const val SUN_NOTCH_Y_FRAC = 0.4152174f
    /**
     * The fire shares its horizontal centre, 0.5, with ARCH_CREST_X_FRAC.
     */
    const val FIRE_CENTER_X_FRAC = 0.5f
    const val FIRE_BOTTOM_BELOW_CREST_FRAC = 0.25f
    const val FIRE_HEIGHT_OF_VIEWPORT_FRAC = 0.32090762f

    // Shared scene colors.
    val grassTopColor = Color(0xFF4A6752)
    /**
     * The grass end colours differ only slightly from each other.
     */
    val grassBottomColor = Color(0xFF49684A)
    override val archFillColor = SunriseBirch
    override val stageEarlyBackdropColor = Color(0xFF171D2B)

    // Neutral grays for the mountain ranges and their catchlights.
    val NEUTRAL_BACK_RANGE_GRAY = Color(0xFFC2C2C2)
    /**
     * Every facet in backMountainCatchlights uses this white. Its first and fourth facets start on
     * back-ridge vertices (0.38875, 0.28586957) and (0.6125, 0.3054348), so moving those ridge
     * points means moving the facets as well.
     */
    val NEUTRAL_BACK_HIGHLIGHT_GRAY = Color(0xFFFFFFFF)
    val NEUTRAL_FRONT_RANGE_GRAY = Color(0xFF808080)

    /**
     * In propAnchorsBackToFront every cactus has x at or below 0.38875 and every pine x at or
     * above 0.615625. That list is drawn in list order, which is not sorted by x: sprite_cactus_3
     * at 0.30125 comes after sprite_cactus_5 at 0.38875.
     */
    enum class PropKind { PINE, CACTUS }

    /**
     * A point in the world given as fractions; every point listed in this object has x and y
     * within 0..1.
     */
    data class FractionalPoint(
        val xFrac: Float,
        val yFrac: Float,
    )

    /**
     * Each time-of-day config lists its stops in increasing worldYFrac, starting at 0.00 and
     * ending at 1.00.
     */
    data class SkyGradientStop(
        val worldYFrac: Float,
        val color: Color,
    )

    /**
     * Position and size are all world fractions; the four clouds below sit between y 0.25 and 0.28
     * and are 0.065 to 0.0875 wide.
     */
    data class CloudSpec(
        val worldXFrac: Float,
        val worldYFrac: Float,
        val worldWidthFrac: Float,
        val worldHeightFrac: Float,
    )

    /**
     * radiusFrac is about 0.004 for sparkle stars and 0.00196 for plain ones. Every sparkle star
     * keeps the default alpha of 0.9, while plain stars set 0.72 to 0.80. This per-star alpha is a
     * separate field from each config's starAlpha.
     */
    data class StarSpec(
        val worldXFrac: Float,
        val worldYFrac: Float,
        val radiusFrac: Float,
        val isSparkle: Boolean,
        val alpha: Float = 0.9f,
    )

    /**
     * A vertex list plus one neutral gray; each catchlight defined here has four or five points.
     */
    data class NeutralFacet(
        val points: List<FractionalPoint>,
        val neutralGray: Color,
    )

    /**
     * drawableRes is an Android drawable resource id. The sprite is anchored by its horizontal
     * centre and its bottom edge, with width and height as world fractions.
     */
    data class PropAnchorSpec(
        val drawableRes: Int,
        val kind: PropKind,
        val worldCenterXFrac: Float,
        val worldBottomYFrac: Float,
        val worldWidthFrac: Float,
        val worldHeightFrac: Float,
    )

    /**
     * Groups every value that varies with the time of day, while the layout lists are shared.
     * isMoon is true only in NightSceneConfig, and all four outer glow colours have alpha 0x00.
     */
    data class TimeOfDaySceneConfig(
        val timeOfDay: WelcomeTimeOfDay,
        val skyStops: List<SkyGradientStop>,
        val starAlpha: Float,
        val starColor: Color,
        val celestialCenterXFrac: Float,
        val celestialCenterYFrac: Float,
        val celestialDiscRadiusFrac: Float,
        val celestialGlowRadiusFrac: Float,
        val celestialDiscColor: Color,
        val celestialInnerGlowColor: Color,
        val celestialMidGlowColor: Color,
        val celestialOuterGlowColor: Color,
        val isMoon: Boolean,
        val backRangeTint: Color,
        val backHighlightTint: Color,
        val frontRangeTint: Color,
        val cloudAlpha: Float,
        val cloudColor: Color,
    )

    /**
     * 23 stars, 10 of them sparkles: 12 in the upper field with y up to 0.157, and 11 in the lower
     * field from about 0.19 to 0.29.
     */
    val stars: List<StarSpec> = listOf(
        // Upper field.
        StarSpec(0.5984375f, 0.04076087f, 0.004347826f, true),
        StarSpec(0.338125f, 0.045108695f, 0.0041304347f, true),
        StarSpec(0.440625f, 0.054347824f, 0.0038043477f, true),
        StarSpec(0.0559375f, 0.09184783f, 0.0039130435f, true),
        StarSpec(0.9528125f, 0.10271739f, 0.0041304347f, true),
        StarSpec(0.1309375f, 0.15706521f, 0.0039130435f, true),
        StarSpec(0.3828125f, 0.032608695f, 0.0019565218f, false, alpha = 0.78f),
        StarSpec(0.6653125f, 0.041847825f, 0.0019565218f, false, alpha = 0.78f),
        StarSpec(0.4659375f, 0.061413042f, 0.0019565218f, false, alpha = 0.78f),
        StarSpec(0.1965625f, 0.064673916f, 0.0019565218f, false, alpha = 0.78f),
        StarSpec(0.6453125f, 0.06358696f, 0.0019565218f, false, alpha = 0.78f),
        StarSpec(0.8090625f, 0.07554348f, 0.0019565218f, false, alpha = 0.78f),
        // Lower field.
        StarSpec(0.8934375f, 0.18967392f, 0.0041304347f, true),
        StarSpec(0.5971875f, 0.23206522f, 0.004347826f, true),
        StarSpec(0.3359375f, 0.23586957f, 0.0041304347f, true),
        StarSpec(0.4403125f, 0.2451087f, 0.0038043477f, true),
        StarSpec(0.3809375f, 0.22336957f, 0.0019565218f, false, alpha = 0.80f),
        StarSpec(0.0871875f, 0.23315218f, 0.0019565218f, false, alpha = 0.80f),
        StarSpec(0.6653125f, 0.23206522f, 0.0019565218f, false, alpha = 0.80f),
        StarSpec(0.8559375f, 0.24402174f, 0.0019565218f, false, alpha = 0.80f),
        StarSpec(0.46625f, 0.25326088f, 0.0019565218f, false, alpha = 0.80f),
        StarSpec(0.6453125f, 0.25597826f, 0.0019565218f, false, alpha = 0.80f),
        StarSpec(0.5521875f, 0.29076087f, 0.0019565218f, false, alpha = 0.72f),
    )

    /**
     * NightSceneConfig sets cloudAlpha to 0 and cloudColor to Color.Transparent, so at night these
     * four clouds get zero alpha.
     */
    val clouds: List<CloudSpec> = listOf(
        CloudSpec(0.13125f, 0.2521739f, 0.08625f, 0.036956523f),
        CloudSpec(0.30625f, 0.25652173f, 0.065f, 0.02826087f),
        CloudSpec(0.7f, 0.25f, 0.07625f, 0.032608695f),
        CloudSpec(0.865625f, 0.2804348f, 0.0875f, 0.036956523f),
    )

    // Ridge polylines, left to right.
    val backMountainRidge: List<FractionalPoint> = listOf(
        FractionalPoint(0.0f, 0.41956523f),
        FractionalPoint(0.0875f, 0.4f),
        FractionalPoint(0.175f, 0.42608696f),
        FractionalPoint(0.25f, 0.4173913f),
        FractionalPoint(0.2875f, 0.42608696f),
        FractionalPoint(0.31875f, 0.37391305f),
        FractionalPoint(0.340625f, 0.34130436f),
        FractionalPoint(0.35125f, 0.34130436f),
        FractionalPoint(0.38875f, 0.28586957f),
        FractionalPoint(0.4175f, 0.32826087f),
        FractionalPoint(0.44375f, 0.35217392f),
        FractionalPoint(0.4675f, 0.37826088f),
        FractionalPoint(0.503125f, 0.4326087f),
        FractionalPoint(0.53f, 0.4f),
        FractionalPoint(0.565625f, 0.35434783f),
        FractionalPoint(0.59375f, 0.32391304f),
        FractionalPoint(0.6125f, 0.3054348f),
        FractionalPoint(0.653125f, 0.33913043f),
        FractionalPoint(0.690625f, 0.36739132f),
        FractionalPoint(0.740625f, 0.37608695f),
        FractionalPoint(0.803125f, 0.36739132f),
        FractionalPoint(0.9f, 0.40434784f),
        FractionalPoint(0.9625f, 0.38586956f),
        FractionalPoint(1.0f, 0.39565217f),
    )

    // Thin catchlight facets on the back-mountain ridge.
    val backMountainCatchlights: List<NeutralFacet> = listOf(
        NeutralFacet(
            listOf(
                FractionalPoint(0.38875f, 0.28586957f),
                FractionalPoint(0.4175f, 0.32826087f),
                FractionalPoint(0.42875f, 0.37391305f),
                FractionalPoint(0.40125f, 0.33913043f),
            ),
            NEUTRAL_BACK_HIGHLIGHT_GRAY,
        ),
        NeutralFacet(
            listOf(
                FractionalPoint(0.44125f, 0.35f),
                FractionalPoint(0.46625f, 0.37608695f),
                FractionalPoint(0.47f, 0.40652174f),
                FractionalPoint(0.44625f, 0.3869565f),
            ),
            NEUTRAL_BACK_HIGHLIGHT_GRAY,
        ),
        NeutralFacet(
            listOf(
                FractionalPoint(0.40375f, 0.41086957f),
                FractionalPoint(0.42125f, 0.44347826f),
                FractionalPoint(0.41125f, 0.45434782f),
                FractionalPoint(0.395f, 0.42391303f),
            ),
            NEUTRAL_BACK_HIGHLIGHT_GRAY,
        ),
        NeutralFacet(
            listOf(
                FractionalPoint(0.6125f, 0.3054348f),
                FractionalPoint(0.59125f, 0.33043477f),
                FractionalPoint(0.5575f, 0.37391305f),
                FractionalPoint(0.57f, 0.38260868f),
                FractionalPoint(0.6f, 0.34565216f),
            ),
            NEUTRAL_BACK_HIGHLIGHT_GRAY,
        ),
        NeutralFacet(
            listOf(
                FractionalPoint(0.6f, 0.38260868f),
                FractionalPoint(0.55625f, 0.43913043f),
                FractionalPoint(0.5675f, 0.4478261f),
                FractionalPoint(0.60875f, 0.39565217f),
            ),
            NEUTRAL_BACK_HIGHLIGHT_GRAY,
        ),
    )

    /**
     * Points run left to right from x 0 to x 1, like the back ridge. Its y values run from 0.361
     * to 0.552, against the back ridge's 0.286 to 0.433, so this range sits lower in the world.
     */
    val frontMountainRidge: List<FractionalPoint> = listOf(
        FractionalPoint(0.0f, 0.5217391f),
        FractionalPoint(0.1125f, 0.49673912f),
        FractionalPoint(0.2125f, 0.54347825f),
        FractionalPoint(0.278125f, 0.5521739f),
        FractionalPoint(0.3375f, 0.50326085f),
        FractionalPoint(0.403125f, 0.43695652f),
        FractionalPoint(0.434375f, 0.46521738f),
        FractionalPoint(0.471875f, 0.49565217f),
        FractionalPoint(0.509375f, 0.4478261f),
        FractionalPoint(0.553125f, 0.38913044f),
        FractionalPoint(0.58625f, 0.36086956f),
        FractionalPoint(0.609375f, 0.4173913f),
        FractionalPoint(0.671875f, 0.38586956f),
        FractionalPoint(0.725f, 0.45869565f),
        FractionalPoint(0.775f, 0.46195653f),
        FractionalPoint(0.825f, 0.45543477f),
        FractionalPoint(0.925f, 0.49891305f),
        FractionalPoint(1.0f, 0.48913044f),
    )

    // Props in back-to-front draw order.
    val propAnchorsBackToFront: List<PropAnchorSpec> = listOf(
        PropAnchorSpec(R.drawable.sprite_cactus_1, PropKind.CACTUS, 0.085625f, 0.7304348f, 0.03375f, 0.11521739f),
        PropAnchorSpec(R.drawable.sprite_cactus_2, PropKind.CACTUS, 0.1825f, 0.7054348f, 0.02625f, 0.08695652f),
        PropAnchorSpec(R.drawable.sprite_cactus_4, PropKind.CACTUS, 0.34625f, 0.6913043f, 0.0275f, 0.09565217f),
        PropAnchorSpec(R.drawable.sprite_cactus_5, PropKind.CACTUS, 0.38875f, 0.6847826f, 0.0325f, 0.11304348f),
        PropAnchorSpec(R.drawable.sprite_cactus_3, PropKind.CACTUS, 0.30125f, 0.73695654f, 0.06f, 0.22173913f),
        PropAnchorSpec(R.drawable.sprite_pine_1, PropKind.PINE, 0.615625f, 0.6869565f, 0.06f, 0.20869565f),
        PropAnchorSpec(R.drawable.sprite_pine_2, PropKind.PINE, 0.66625f, 0.6847826f, 0.0575f, 0.24347825f),
        PropAnchorSpec(R.drawable.sprite_pine_4, PropKind.PINE, 0.84f, 0.7119565f, 0.06f, 0.18043478f),
        PropAnchorSpec(R.drawable.sprite_pine_3, PropKind.PINE, 0.7225f, 0.71304345f, 0.07875f, 0.23043478f),
        PropAnchorSpec(R.drawable.sprite_pine_5, PropKind.PINE, 0.934375f, 0.7282609f, 0.07f, 0.20869565f),
    )

    /**
     * Dawn has five sky stops, keeps stars at alpha 0.25, and gives the sun the largest glow
     * radius of the four configs, 0.1217.
     */
    val DawnSceneConfig = TimeOfDaySceneConfig(
        timeOfDay = WelcomeTimeOfDay.DAWN,
        skyStops = listOf(
            SkyGradientStop(0.00f, Color(0xFF44568B)),
            SkyGradientStop(0.24f, Color(0xFF6B6A94)),
            SkyGradientStop(0.37f, Color(0xFFC27A78)),
            SkyGradientStop(0.51f, Color(0xFFEDA370)),
            SkyGradientStop(1.00f, Color(0xFFF4BC82)),
        ),
        starAlpha = 0.25f,
        starColor = Color(0xFFFFF3E0),
        celestialCenterXFrac = 0.503125f,
        celestialCenterYFrac = 0.41956523f,
        celestialDiscRadiusFrac = 0.02826087f,
        celestialGlowRadiusFrac = 0.12173913f,
        celestialDiscColor = Color(0xFFFFE599),
        celestialInnerGlowColor = Color(0xFFFF9E4A),
        celestialMidGlowColor = Color(0xFFE8725A),
        celestialOuterGlowColor = Color(0x00D86C68),
        isMoon = false,
        backRangeTint = Color(0xFF565F80),
        backHighlightTint = Color(0xFFD08C7E),
        frontRangeTint = Color(0xFF485E7A),
        cloudAlpha = 0.45f,
        cloudColor = Color(0xFFFFDFC8),
    )

    /**
     * Day sets starAlpha to 0 and has the highest cloudAlpha, 0.86. It uses four sky stops where
     * dawn and dusk use five.
     */
    val DaySceneConfig = TimeOfDaySceneConfig(
        timeOfDay = WelcomeTimeOfDay.DAY,
        skyStops = listOf(
            SkyGradientStop(0.00f, Color(0xFF4288C8)),
            SkyGradientStop(0.29f, Color(0xFF6BAEE0)),
            SkyGradientStop(0.49f, Color(0xFFA0D2ED)),
            SkyGradientStop(1.00f, Color(0xFFC4E5F5)),
        ),
        starAlpha = 0.0f,
        starColor = Color(0xFFFFFFFF),
        celestialCenterXFrac = 0.503125f,
        celestialCenterYFrac = 0.3847826f,
        celestialDiscRadiusFrac = 0.02826087f,
        celestialGlowRadiusFrac = 0.10869565f,
        celestialDiscColor = Color(0xFFFFF3B0),
        celestialInnerGlowColor = Color(0xFFFFDC6A),
        celestialMidGlowColor = Color(0xFFFFE79E),
        celestialOuterGlowColor = Color(0x00BEE5FA),
        isMoon = false,
        backRangeTint = Color(0xFF6C92B0),
        backHighlightTint = Color(0xFFA8CCE6),
        frontRangeTint = Color(0xFF4E7896),
        cloudAlpha = 0.86f,
        cloudColor = Color(0xFFFFFDF9),
    )

    /**
     * Dusk is the only config whose sun centre equals SUN_NOTCH_X_FRAC and SUN_NOTCH_Y_FRAC
     * exactly; starAlpha rises to 0.58.
     */
    val DuskSceneConfig = TimeOfDaySceneConfig(
        timeOfDay = WelcomeTimeOfDay.DUSK,
        skyStops = listOf(
            SkyGradientStop(0.00f, Color(0xFF2B3560)),
            SkyGradientStop(0.25f, Color(0xFF414976)),
            SkyGradientStop(0.40f, Color(0xFF6D547E)),
            SkyGradientStop(0.55f, Color(0xFFAD626B)),
            SkyGradientStop(1.00f, Color(0xFFBD7068)),
        ),
        starAlpha = 0.58f,
        starColor = Color(0xFFEAF0FF),
        celestialCenterXFrac = 0.503125f,
        celestialCenterYFrac = 0.4152174f,
        celestialDiscRadiusFrac = 0.02826087f,
        celestialGlowRadiusFrac = 0.1173913f,
        celestialDiscColor = Color(0xFFF3CB85),
        celestialInnerGlowColor = Color(0xFFDA784B),
        celestialMidGlowColor = Color(0xFFC26958),
        celestialOuterGlowColor = Color(0x00B06560),
        isMoon = false,
        backRangeTint = Color(0xFF39566C),
        backHighlightTint = Color(0xFF7B6578),
        frontRangeTint = Color(0xFF466C8A),
        cloudAlpha = 0.42f,
        cloudColor = Color(0xFFE4A29A),
    )

    /**
     * Night alone has isMoon true, a smaller disc radius and zero cloud alpha; its starAlpha of
     * 0.96 is the highest of the four.
     */
    val NightSceneConfig = TimeOfDaySceneConfig(
        timeOfDay = WelcomeTimeOfDay.NIGHT,
        skyStops = listOf(
            SkyGradientStop(0.00f, Color(0xFF0E1529)),
            SkyGradientStop(0.28f, Color(0xFF17223E)),
            SkyGradientStop(0.54f, Color(0xFF223357)),
            SkyGradientStop(1.00f, Color(0xFF2A3E66)),
        ),
        starAlpha = 0.96f,
        starColor = Color(0xFFF2F6FF),
        celestialCenterXFrac = 0.503125f,
        celestialCenterYFrac = 0.39130434f,
        celestialDiscRadiusFrac = 0.027173912f,
        celestialGlowRadiusFrac = 0.104347825f,
        celestialDiscColor = Color(0xFFF4F7FF),
        celestialInnerGlowColor = Color(0xFFB5CFFF),
        celestialMidGlowColor = Color(0xFF5A79B0),
        celestialOuterGlowColor = Color(0x001E2F52),
        isMoon = true,
        backRangeTint = Color(0xFF243750),
        backHighlightTint = Color(0xFF4E6B92),
        frontRangeTint = Color(0xFF263B54),
        cloudAlpha = 0f,
        cloudColor = Color.Transparent,
    )

    /**
     * The when has no else branch, so as an expression it must cover every WelcomeTimeOfDay value
     * to compile; a new value needs its own config and branch here. Each call returns the same
     * shared instance rather than building a new one.
     */
    fun configFor(timeOfDay: WelcomeTimeOfDay): TimeOfDaySceneConfig = when (timeOfDay) {
        WelcomeTimeOfDay.DAWN -> DawnSceneConfig
        WelcomeTimeOfDay.DAY -> DaySceneConfig
        WelcomeTimeOfDay.DUSK -> DuskSceneConfig
        WelcomeTimeOfDay.NIGHT -> NightSceneConfig
    }
}
