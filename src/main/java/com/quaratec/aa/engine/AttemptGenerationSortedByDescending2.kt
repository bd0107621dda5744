/*
 * Orders arrows by path size, largest first, by swapping the operands; equal sizes compare as
 * zero.
 */
package com.quaratec.aa.engine

import com.quaratec.aa.model.Arrow

class AttemptGenerationSortedByDescending2 : Comparator<Arrow> {
    // Longest paths first
    override fun compare(a1: Arrow, a2: Arrow) =
        compareValues(a2.path.size, a1.path.size)
}
