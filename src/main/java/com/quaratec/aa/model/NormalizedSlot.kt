package com.quaratec.aa.model

/** A position in the hub scene as fractions of its width ([x]) and height ([y]), 0..1. */
data class NormalizedSlot(val x: Float, val y: Float)
