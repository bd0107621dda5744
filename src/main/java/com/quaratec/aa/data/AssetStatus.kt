/*
 * Marks whether a manifest entry's expected asset file was found.
 */
package com.quaratec.aa.data

enum class AssetStatus {
    REAL,
    PLACEHOLDER,
}
