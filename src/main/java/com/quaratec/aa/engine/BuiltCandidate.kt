/*
 * Holds a candidate's cell path, its ray and its blocker ids.
 */
package com.quaratec.aa.engine

import com.quaratec.aa.model.Cell
import com.quaratec.aa.model.Ray

data class BuiltCandidate(val path: List<Cell>, val ray: Ray, val blockers: Set<Int>)
