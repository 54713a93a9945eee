/*
 * Holds the selected voice, a per-prayer mode map and the before-prayer lead that
 * `AdhanPlanner.plan` reads.
 */
package com.rennonix.khushoo.adhan

/** The settings snapshot the planner works from. */
data class AdhanSettings(
    val voice: String,
    val modes: Map<Prayer, AdhanMode>,
    val before: BeforePrayer,
) {
    /**
     * A prayer absent from the map counts as off.
     */
    fun mode(p: Prayer): AdhanMode = modes[p] ?: AdhanMode.off
    /** True when at least one prayer's mode notifies. */
    val anyOn: Boolean get() = Prayer.entries.any { mode(it).notifies }
}
