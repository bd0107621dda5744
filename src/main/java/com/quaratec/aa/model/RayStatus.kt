package com.quaratec.aa.model

/** How a traced ray ends: every branch leaves the board or drains, it loops, or a stump blocks it. */
enum class RayStatus { EXIT, LOOP, BLOCKED }
