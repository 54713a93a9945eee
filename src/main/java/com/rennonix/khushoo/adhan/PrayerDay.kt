package com.rennonix.khushoo.adhan

/**
 * One day's prayer times in minutes, per prayer.
 */
data class PrayerDay(val day: LocalDay, val minutes: Map<Prayer, Int>)
