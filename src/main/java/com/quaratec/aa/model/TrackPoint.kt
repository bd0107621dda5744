/*
 * Holds an Offset point together with a Float value, dist.
 */
package com.quaratec.aa.model

import androidx.compose.ui.geometry.Offset

data class TrackPoint(val pt: Offset, val dist: Float)
