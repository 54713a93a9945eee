/*
 * Bundles prayer minutes for a run of days with the time zone, language and adhan settings they
 * were computed for, and writes them as JSON. fromJson hands parsing to BridgeRequest.horizon and
 * turns any exception into null.
 */
package com.rennonix.khushoo.adhan

import com.rennonix.khushoo.bridge.BridgeRequest
import org.json.JSONArray
import org.json.JSONObject

/**
 * Prayer minutes for a range of days, plus the settings, language and time
 * zone they were computed for.
 */
data class PrayerHorizon(
    val timeZone: String,
    val language: AppLanguage,
    val settings: AdhanSettings,
    val days: List<PrayerDay>
) {
    fun toJson(): JSONObject = JSONObject().apply {
        put("tz", timeZone)
        put("lang", language.name)
        put("settings", JSONObject().apply {
            put("voice", settings.voice)
            put("modes", JSONObject().apply {
                for ((p, m) in settings.modes) put(p.name, m.name)
            })
            // Stores the reminder lead time under "pre" as its minute count.
            put("pre", settings.before.minutes)
        })
        put("days", JSONArray().apply {
            for (d in days) {
                put(JSONObject().apply {
                    // Dates use LocalDay.text, "YYYY-MM-DD", and each day's times are keyed by
                    // prayer name.
                    put("date", d.day.text)
                    put("times", JSONObject().apply {
                        for ((p, m) in d.minutes) put(p.name, m)
                    })
                })
            }
        })
    }

    companion object {
        /** Tolerant loader; null on any error. */
        fun fromJson(o: JSONObject): PrayerHorizon? = try {
            BridgeRequest.horizon(o)
        } catch (_: Exception) {
            null
        }
    }
}
