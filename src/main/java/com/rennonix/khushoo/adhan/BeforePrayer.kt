/*
 * Fixed lead times, where OFF means no lead entry.
 */
package com.rennonix.khushoo.adhan

/** Before-prayer reminder lead time in minutes. */
enum class BeforePrayer(val minutes: Int) {
    OFF(0), FIVE(5), TEN(10), FIFTEEN(15);
    companion object {
        /**
         * Only 0, 5, 10 and 15 map to a value. For example, 20 gives null.
         */
        fun of(n: Int): BeforePrayer? = entries.find { it.minutes == n }
    }
}
