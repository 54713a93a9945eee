package com.rennonix.khushoo.adhan

enum class AdhanMode {
    adhan, takbir, tone, silent, off;

    val notifies get() = this != off
    /**
     * silent notifies but plays no sound. Matching in of is case-sensitive.
     */
    val hasSound get() = this == adhan || this == takbir || this == tone

    companion object {
        // Null when the name matches no mode.
        fun of(s: String?) = entries.firstOrNull { it.name == s }
    }
}
