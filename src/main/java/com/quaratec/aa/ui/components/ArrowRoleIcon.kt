package com.quaratec.aa.ui.components

/**
 * Optional vector overlay shown on top of the arrow-head sprite for role-archetype
 * arrows. Each variant maps to a single signature icon.
 */
sealed interface ArrowRoleIcon {
    data object Heart : ArrowRoleIcon
    data object TwoHeadedBadge : ArrowRoleIcon
    data object Snowflake : ArrowRoleIcon
    data object CrackedIce : ArrowRoleIcon
    data object Key : ArrowRoleIcon
    /**
     * A data class, unlike its siblings, so two steps are equal only when their stepNumber
     * matches.
     */
    data class SequenceStep(val stepNumber: Int) : ArrowRoleIcon   // numbered order
    data object MagnifyingGlass : ArrowRoleIcon
    data object LockClosed : ArrowRoleIcon
    data object LockOpen : ArrowRoleIcon
    data object Flag : ArrowRoleIcon
    data object ChainLink : ArrowRoleIcon
}
