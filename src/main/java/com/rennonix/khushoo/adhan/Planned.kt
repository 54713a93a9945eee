/*
 * Holds one scheduled alarm and converts it, or a list of alarms, to and from JSON text. toJson
 * writes a null prayer or mode as JSON null. fromJson turns any failure into null, and
 * listFromJson drops those entries, so reading back keeps only records that parse.
 */
package com.rennonix.khushoo.adhan

import org.json.JSONArray
import org.json.JSONObject

/**
 * A single scheduled alarm.
 */
data class Planned(
    val id: String,
    val kind: Kind,
    /** The prayer this is about; may be null. */
    val prayer: Prayer?,
    /** The adhan mode; may be null. */
    val mode: AdhanMode?,
    /** Unix epoch milliseconds. */
    val fireAt: Long,
    val title: String,
    val body: String,
    /** Voice id; may be empty. */
    val voice: String
) {
    enum class Kind {
        /** The prayer moment itself. */
        prayer,
        /** The pre-prayer reminder. */
        before,
        renew,
        /** One-off test. */
        test
    }

    fun toJson(): JSONObject = JSONObject().apply {
        put("id", id)
        put("kind", kind.name)
        // The key is written even when the prayer is absent. fromJson reads it with optString,
        // giving a string that no Prayer entry's name matches, so it comes back as null.
        put("prayer", prayer?.name ?: JSONObject.NULL)
        put("mode", mode?.name ?: JSONObject.NULL)
        put("fireAt", fireAt)
        put("title", title)
        put("body", body)
        put("voice", voice)
    }

    companion object {
        /**
         * getString and getLong throw on a missing key, and valueOf throws on an unknown kind
         * name. Any of these makes the result null.
         */
        fun fromJson(o: JSONObject): Planned? = try {
            Planned(
                o.getString("id"),
                Kind.valueOf(o.getString("kind")),
                Prayer.of(o.optString("prayer")),
                AdhanMode.of(o.optString("mode")),
                o.getLong("fireAt"),
                o.getString("title"),
                o.getString("body"),
                o.optString("voice")
            )
        } catch (_: Exception) {
            null
        }

        fun listToJson(list: List<Planned>): String {
            val arr = JSONArray()
            for (p in list) arr.put(p.toJson())
            return arr.toString()
        }

        fun listFromJson(text: String?): List<Planned> {
            if (text.isNullOrEmpty()) return emptyList()
            return try {
                val arr = JSONArray(text)
                val out = ArrayList<Planned>(arr.length())
                for (i in 0 until arr.length()) {
                    // One entry that fails to parse is skipped rather than emptying the whole
                    // list.
                    Planned.fromJson(arr.getJSONObject(i))?.let(out::add)
                }
                out
            } catch (_: Exception) {
                // Malformed text, or an element that is not an object, gives an empty list, the
                // same as null or empty input.
                emptyList()
            }
        }
    }
}
