package com.telvovel.ezshrink.core

/** Why a video can't be compressed sensibly, or the plan to do it. */
sealed interface PlanResult {
    data class Ok(val plan: EncodePlan) : PlanResult
    /**
     * reason is a full sentence, sometimes suggesting a minimum size.
     */
    data class Rejected(val reason: String) : PlanResult
}
