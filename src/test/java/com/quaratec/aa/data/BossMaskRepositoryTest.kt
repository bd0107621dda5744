/*
 * Checks the boss masks in two ways. Each catalog boss's shipped text file must equal
 * BossMaskRepository.loadMask rendered back by BossMaskTool.toAscii, and it must pass validate.
 * parseOrFallback must return the 30 by 40 ellipse for text that has the right size but is not one
 * region, and for text that is too small.
 */
package com.quaratec.aa.data

import com.quaratec.aa.engine.BossMaskTool
import com.quaratec.aa.model.BoardMask
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class BossMaskRepositoryTest {
    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun everyCatalogBossHasAShippedValidMask() {
        for (boss in BossCatalogRepository.allBosses()) {
            // The raw asset is compared with toAscii of the loaded mask, so loadMask must hand the
            // file back unchanged and not reshape or replace it.
            val shipped = context.assets.open(boss.maskAssetPath).bufferedReader().readText()
            val mask = BossMaskRepository.loadMask(boss.level)
            assertEquals(boss.maskAssetPath, shipped, BossMaskTool.toAscii(mask))
            assertTrue(boss.maskAssetPath, BossMaskTool.validate(mask).isValid)
        }
    }

    @Test
    fun anInvalidMaskFallsBackToTheEllipse() {
        val ellipse = BossMaskTool.toAscii(BoardMask.ellipse(30, 40))
        // Right size, but two separate blocks: not one connected region.
        val split = List(40) { r -> if (r in 5..14 || r in 25..34) "#".repeat(12) + ".".repeat(6) + "#".repeat(12) else ".".repeat(30) }
        // The filled cells form blocks that share no edge: rows 15..24 are empty and each band has
        // a 6-cell gap in the middle, so validation fails even at 30 by 40.
        assertEquals(ellipse, BossMaskTool.toAscii(BossMaskRepository.parseOrFallback(split.joinToString("\n"))))
        // A 3 by 2 grid of all playable cells is also rejected and gives the same ellipse.
        assertEquals(ellipse, BossMaskTool.toAscii(BossMaskRepository.parseOrFallback("###\n###")))
    }
}
