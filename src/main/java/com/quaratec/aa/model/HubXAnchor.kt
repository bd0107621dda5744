/*
 * Fixed horizontal positions from 0.16 to 0.84, mirrored about 0.50.
 */
package com.quaratec.aa.model

enum class HubXAnchor(val x: Float) {
    LEFT(0.16f),
    CENTER_LEFT(0.34f),
    CENTER(0.50f),
    CENTER_RIGHT(0.66f),
    RIGHT(0.84f)
}
