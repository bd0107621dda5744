/*
 * Loads the shipped frozen-level file and expects exactly levels 1 to 40, each keyed by its own
 * id. Serializing those levels again must give the raw JSON text unchanged.
 */
package com.quaratec.aa.data

import com.quaratec.aa.engine.FrozenLevelsRepository
import org.junit.Assert.assertEquals
import org.junit.Test

class FrozenLevelsFileTest {
    @Test
    fun theShippedFileLoadsLevels1To40AndWritesBackTheSame() {
        val levels = FrozenLevelsRepository.loadAllFrozenLevels()
        assertEquals((1..40).toSet(), levels.keys)
        assertEquals(17, FrozenLevelsRepository.getFrozenLevel(17)!!.id)
        assertEquals(FrozenLevelsRepository.loadRawJson(), FrozenLevelsRepository.serializeLevels(levels.values.toList()))
    }
}
