package com.quaratec.aa.model

/** What a ray meets on one cell of its trace. */
enum class RayStepKind { NORMAL, DRAIN, PRISM, PORTAL_IN, PORTAL_OUT, MIRROR, ROTATOR_STUMP, BLOCK }
