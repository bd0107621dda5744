/*
 * Lists the two mirror orientations, each tied to its diagonal symbol character.
 */
package com.quaratec.aa.model

enum class MirrorOrientation(val symbol: Char) { FORWARD_SLASH('/'), BACK_SLASH('\\') }
