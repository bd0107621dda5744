/*
 * Two kinds of burst shape, named SHARD and EMBER.
 */
package com.quaratec.aa.ui.components

internal enum class BurstShape { SHARD, EMBER }
