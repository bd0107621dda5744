/*
 * Lists the four destinations that ArrowAmazeApp switches between.
 */
package com.quaratec.aa

enum class Screen {
    HOME,
    GAME,
    LEVEL_SELECT,
    FIELD_GUIDE,
}
