/*
 * Builds the notification strings, choosing each by whether language is ar, with English for every
 * other value. name supplies the prayer label that atTime and before embed, and clock formats an
 * epoch time for display.
 */
package com.rennonix.khushoo.adhan

import java.time.Instant
import java.time.ZoneId
import java.util.Locale

// Notification copy in Arabic or English.
class AdhanCopy(val language: AppLanguage) {

    private val ar get() = language == AppLanguage.ar

    fun name(p: Prayer): String = if (ar) when (p) {
        Prayer.fajr -> "\u0627\u0644\u0641\u062c\u0631"
        Prayer.dhuhr -> "\u0627\u0644\u0638\u0647\u0631"
        Prayer.asr -> "\u0627\u0644\u0639\u0635\u0631"
        Prayer.maghrib -> "\u0627\u0644\u0645\u063a\u0631\u0628"
        Prayer.isha -> "\u0627\u0644\u0639\u0634\u0627\u0621"
    } else when (p) {
        Prayer.fajr -> "Fajr"
        Prayer.dhuhr -> "Dhuhr"
        Prayer.asr -> "Asr"
        Prayer.maghrib -> "Maghrib"
        Prayer.isha -> "Isha"
    }

    fun atTime(p: Prayer, time: String): String =
        if (ar) "حان وقت صلاة ${name(p)} — $time"
        else "It\u2019s time for ${name(p)} — $time"

    /**
     * The Arabic branch picks one unit word for FIFTEEN and another for every other value.
     */
    fun before(p: Prayer, b: BeforePrayer): String =
        if (ar) "${name(p)} بعد ${b.minutes} " + (if (b == BeforePrayer.FIFTEEN) "دقيقة" else "دقائق")
        else "${name(p)} in ${b.minutes} minutes"

    val renewTitle: String get() = if (ar) "خشوع" else "Khushoo"
    val renewBody: String get() =
        if (ar) "افتح خشوع لتجديد مواعيد الأذان" else "Open Khushoo to renew adhan times"

    val testTitle: String get() = if (ar) "تجربة تنبيه الأذان" else "Adhan alert test"
    val testBody: String get() =
        if (ar) "هكذا يصل تنبيه الأذان عند وقت الصلاة." else "This is how the adhan alert arrives at prayer time."

    // 12-hour "2:14"-style time in the given zone, without AM/PM.
    fun clock(epochMs: Long, zone: ZoneId): String {
        val t = Instant.ofEpochMilli(epochMs).atZone(zone)
        // Hours 0 and 12 both map to 12, so 00:30 gives 12:30 and 14:05 gives 2:05.
        val h = t.hour % 12; val hh = if (h == 0) 12 else h
        // Locale.ROOT keeps ASCII digits whatever the device locale is.
        return String.format(Locale.ROOT, "%d:%02d", hh, t.minute)
    }
}
