/*
 * The five daily prayers; of matches a name exactly, else null.
 */
package com.rennonix.khushoo.adhan

/**
 * The five daily prayers.
 */
enum class Prayer {
    fajr, dhuhr, asr, maghrib, isha;

    companion object {
        fun of(s: String?): Prayer? = entries.firstOrNull { it.name == s }
    }
}
