/*
 * Immutable record linking an asset id to its category, expected path and status.
 */
package com.quaratec.aa.data

data class ManifestAssetEntry(
    val id: String,
    val category: AssetCategory,
    val expectedAssetPath: String,
    val status: AssetStatus
)
