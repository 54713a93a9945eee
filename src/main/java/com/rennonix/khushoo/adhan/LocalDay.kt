package com.rennonix.khushoo.adhan

import java.time.DateTimeException
import java.time.LocalDate
import java.util.Locale

/** A calendar date (year, month 1-12, day 1-31). */
data class LocalDay(val year: Int, val month: Int, val day: Int) : Comparable<LocalDay> {
    /** "YYYY-MM-DD". */
    val text: String
        get() = String.format(Locale.ROOT, "%04d-%02d-%02d", year, month, day)

    /** Monotonic ordinal for ordering; consistent with [compareTo]. */
    val number: Int
        get() = year * 10000 + month * 100 + day

    /**
     * The number gives calendar order because month and day stay below 100; for example,
     * 2024-03-05 becomes 20240305, which sorts before 20240410.
     */
    override fun compareTo(other: LocalDay): Int = number.compareTo(other.number)

    fun toLocalDate(): LocalDate = LocalDate.of(year, month, day)

    companion object {
        /**
         * Parse "YYYY-MM-DD" strictly. Returns null for anything that is not
         * four-two-two digits of a real calendar date in the years 2020..2100.
         */
        fun parse(text: String): LocalDay? {
            if (text.length != 10) return null
            val parts = text.split("-")
            if (parts.size != 3 || parts[0].length != 4 ||
                parts[1].length != 2 || parts[2].length != 2
            ) return null
            if (parts.any { s -> s.any { !it.isDigit() } }) return null
            val y = parts[0].toInt()
            val mo = parts[1].toInt()
            val d = parts[2].toInt()
            if (y !in 2020..2100 || mo !in 1..12 || d !in 1..31) return null
            return try {
                // Throws for dates that pass the 1..31 check but do not exist, such as 2023-02-30.
                // The catch turns that into null.
                LocalDate.of(y, mo, d)
                LocalDay(y, mo, d)
            } catch (_: DateTimeException) {
                null
            }
        }
    }
}
