/*
 * Scores each arrow and sorts the highest score first: its immediate-rammer count plus 100, or the
 * sum of its dependents and tail dependents if it has no rammers.
 */
package com.quaratec.aa.engine

import com.quaratec.aa.model.Arrow

class AttemptGenerationSortedByDescending3(private val immediateRammersByTarget: HashMap<Int, MutableList<Arrow>>) : Comparator<Arrow> {
    // Arrows with immediate rammers first, then by number of dependents
    override fun compare(a1: Arrow, a2: Arrow): Int {
        // An id missing from the map counts as zero rammers; for example, two rammers score 102,
        // which beats an arrow without rammers that has 40 dependents.
        val s2 = (immediateRammersByTarget[a2.id]?.size ?: 0).let {
            if (it > 0) it + 100 else a2.dependents.size + a2.tailDependents.size }
        val s1 = (immediateRammersByTarget[a1.id]?.size ?: 0).let {
            if (it > 0) it + 100 else a1.dependents.size + a1.tailDependents.size }
        return compareValues(s2, s1)
    }
}
