package com.quaratec.aa.model

/**
 * How the current level was opened: from the campaign, which records progress, or as a replay of
 * a discovered boss, which leaves campaign progress untouched.
 */
enum class SessionMode {
    CAMPAIGN,
    REPLAY
}
