package com.quaratec.aa.ui

import com.quaratec.aa.engine.LevelGenerator

/**
 * Starts boss pre-generation for the level that follows [targetId].
 */
internal fun pregenerateNextBoss(targetId: Int) {
    // Passes the id one past targetId, so the following level is prepared.
    LevelGenerator.pregenerateBoss(targetId + 1)
}
