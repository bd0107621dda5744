package com.quaratec.aa.ui

import com.quaratec.aa.engine.LevelGenerator
import com.quaratec.aa.model.Level

/**
 * Generates the level with the given id.
 */
internal fun generateTargetLevel(targetId: Int): Level? {
    // A null level is returned as is; nothing is retried here.
    return LevelGenerator.generate(targetId)
}
