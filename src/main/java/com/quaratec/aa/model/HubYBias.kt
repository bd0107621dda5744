/*
 * Two vertical placement choices, upper or normal, with no attached values.
 */
package com.quaratec.aa.model

enum class HubYBias {
    UPPER,
    NORMAL
}
