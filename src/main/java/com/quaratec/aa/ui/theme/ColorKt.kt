/*
 * Defines the app's colour constants as top-level Compose Color values. It starts with a base
 * forest palette, then adds groups for board tiles and effects, and ends with a dark-mode set.
 * Many names are aliases that point at an earlier constant rather than holding a new value, so
 * changing a base colour changes every alias that refers to it. ThemeKt builds its Material light
 * and dark schemes from these values, and the JvmName annotation fixes the generated Java class
 * name as ColorKt.
 */
@file:JvmName("ColorKt")

package com.quaratec.aa.ui.theme

import androidx.compose.ui.graphics.Color

// Forest palette
val SunriseBirch = Color(0xFFE9DCC2)
val PineBoardWood = Color(0xFFD7BF99)
val BirchCard = Color(0xFFF7F0E0)
val ForestMoss = Color(0xFF52775A)
val MeadowClearingGreen = Color(0xFF6E8E5D)
val CampfireAmber = Color(0xFFC25B14)
val ForestGreen = Color(0xFF25473A)

// Aliases of the palette above
val CreamBackground = SunriseBirch
val CreamSurface = PineBoardWood
val CreamCard = BirchCard
val HeartRed = CampfireAmber
/**
 * New values start here despite the alias heading; the three ink shades are the normal, muted and
 * light text colours used by the light and dark schemes.
 */
val EspressoInk = Color(0xFF3D2619)
val EspressoInkMuted = Color(0xFF8D7B68)
val EspressoInkLight = Color(0xFFC7B7A3)
val TerracottaSelection = Color(0xFFE07A5F)
val CrimsonAlert = Color(0xFFC0392B)
val SageSuccess = Color(0xFF4A7C59)
val AmberGold = Color(0xFFF4A261)
val SequenceGreen = Color(0xFF2E7D32)
val SequenceGrey = Color(0xFF9E9E9E)
val SequenceRed = Color(0xFFD32F2F)
val CardAccentGreen = SequenceGreen
/**
 * The card tints keep SequenceGreen's hue and change only alpha: 0.18 for the number background,
 * 0.45 for the border and 0.65 for the number border, so they grow more solid in that order.
 */
val CardBorderGreen = SequenceGreen.copy(alpha = 0.45f)
val CardNumberBgGreen = SequenceGreen.copy(alpha = 0.18f)
val CardNumberBorderGreen = SequenceGreen.copy(alpha = 0.65f)
val CardTitleGreen = ForestGreen

// Scavenger — teal
val ScavengerTeal = Color(0xFF00897B)
val ScavengerLightTeal = Color(0xFF80CBC4)

// Aliases to teal
val ScavengerMaroon = ScavengerTeal
val ScavengerLightMaroon = ScavengerLightTeal

// Blue — aliases to teal
val ScavengerBlue = ScavengerTeal
val ScavengerLightBlue = ScavengerLightTeal

// Key — orange
val KeyOrange = Color(0xFFE65100)
/**
 * KeyDarkOrange is the same value as KeyOrange, so the two look identical when drawn.
 */
val KeyDarkOrange = KeyOrange

// Lock greys
val LockLightGrey = Color(0xFF9E9E9E)

val LockLightGreyOutline = Color(0xFF757575)

// Lock orange aliases
val LockLightOrange = LockLightGrey
val LockLightOrangeMuted = Color(0xFFBDBDBD)

// Twin Jumper — purple
val TwinPurple = Color(0xFF8E24AA)
val TwinLightPurple = Color(0xFFE1BEE7)

// Campfire wood trail
val CampfireWoodDeep = Color(0xFF9C5A25)
val CampfireWoodHeartwood = Color(0xFFF0D8B4)
val CampfireWoodMid = Color(0xFFB57238)
val CampfireWoodLight = Color(0xFFE0C298)
val CampfireWoodCore = Color(0xFF5A3114)
val CampfireWoodVortex = Color(0xFF3E200C)
val CampfireWoodGlint = Color(0xFFFFFAF2)

// Playable board cells
val BoardPlayableWhite = Color(0xFFFFFFFF)

// Prism
val PrismCyan = Color(0xFF00ACC1)
val PrismCrystal = Color(0xFFE0F7FA)

// Block tile — blue-grey
val BlockSlate = Color(0xFF455A64)
val BlockSlateRim = Color(0xFF37474F)

// Drain chamber — aliases to wood
val DrainSlate = CampfireWoodVortex
val DrainRim = CampfireWoodDeep

// Two Headed Arrow — yellow
val TwoHeadedYellow = Color(0xFFD4A000)
val TwoHeadedYellowDark = Color(0xFFB28704)

// Life Arrow — pink
val LifeArrowPink = Color(0xFFE91E63)
val LifeArrowPinkGlow = Color(0xFFF48FB1)

// Frost tiles — ice blue with light crack lines
val FrostIceBlue = Color(0xFF0288D1)
val FrostIceSheath = Color(0xFFB3E5FC)
val FrostCrackedBlue = Color(0xFF01579B)
val FrostCrackLine = Color(0xFFE1F5FE)

// Morning fog
val MorningFogFill = Color(0xFFEFE6D8)
val MorningFogSwirl = Color(0xFF8B674B)
val MorningFogShimmer = Color(0xFFD7C4AD)

// Stump — aliases to campfire wood
val StumpBarkBrown = CampfireWoodDeep
val StumpHeartwood = CampfireWoodHeartwood
val StumpRingBrown = CampfireWoodMid
val StumpCarvedArrow = CampfireWoodCore

// Dark mode
val DarkSlateBackground = Color(0xFF1E1B18)
val DarkSlateSurface    = Color(0xFF2B2623)
val DarkSlateCard       = Color(0xFF36312D)
val DarkSlateInk        = Color(0xFFEDE0D4)  // dark-mode text colour
val BoardVoidDark       = SunriseBirch      // the board void uses the light background in both themes
/**
 * BoardVoidDeeper is also SunriseBirch, so both void shades are the same colour.
 */
val BoardVoidDeeper     = SunriseBirch
