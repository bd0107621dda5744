package com.quaratec.aa.ui.screens

import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateMapOf
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test

/** The rules that place the hub's scene and step the Home scene's reveal. */
class HomeHubRulesTest {

    @Test
    fun hubSceneFillsTheWidthOfATallContainerAndTheHeightOfAShortOne() {
        val tall = computeHubSceneFrame(400f, 1000f)
        assertEquals(0f, tall.sceneLeftPx, 0.01f)
        assertEquals(400f, tall.sceneWidthPx, 0.01f)
        assertEquals(55.56f, tall.sceneTopPx, 0.01f)

        val short = computeHubSceneFrame(400f, 600f)
        assertEquals(0f, short.sceneTopPx, 0.01f)
        assertEquals(600f, short.sceneHeightPx, 0.01f)
        assertEquals(318.6f, short.sceneWidthPx, 0.01f)
        assertEquals(40.7f, short.sceneLeftPx, 0.01f)
    }

    @Test
    fun arrivalsStepTheSceneForwardOnlyAndAreEachMarkedSeen() = runBlocking {
        val stage = mutableIntStateOf(5)
        val revealed = mutableStateMapOf<Int, Boolean>()
        val seen = mutableListOf<Int>()
        // The boss of level 30 opens stage 3; the later one of level 10 (stage 1) must not take it back.
        revealArrivingAnimals(listOf(30, 10), 4, 0, revealed, { seen += it }, stage)
        assertEquals(listOf(30, 10), seen)
        assertEquals(3, stage.intValue)
        assertEquals(mapOf(30 to true, 10 to true), revealed.toMap())

        // With nothing pending the scene goes straight to its settled stage.
        revealArrivingAnimals(emptyList(), 4, 0, revealed, { seen += it }, stage)
        assertEquals(4, stage.intValue)
    }
}
