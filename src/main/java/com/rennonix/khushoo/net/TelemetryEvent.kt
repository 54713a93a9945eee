package com.rennonix.khushoo.net

import org.json.JSONObject

/** One usage beacon: an event name and its flat properties. */
data class TelemetryEvent(val name: String, val props: Map<String, Any>) {

    fun toJson(): JSONObject = JSONObject().put("name", name).put("props", JSONObject(props))

    companion object {
        const val MAX_PROPS = 20
        const val MAX_TEXT = 200

        /** 1 to 64 lowercase letters, digits, dots, dashes or underscores. */
        private fun isName(s: String): Boolean =
            s.length in 1..64 && s.all { it in 'a'..'z' || it in '0'..'9' || it in "._-" }

        /**
         * The page's `{name, props}`, or null for anything that is not a well-formed beacon: a bad
         * name, more than 20 properties, a bad property key, or a value that is not a string of at
         * most 200 characters, a finite number or a boolean.
         */
        fun fromPage(v: Any?): TelemetryEvent? {
            val o = v as? JSONObject ?: return null
            val name = (o.opt("name") as? String)?.takeIf(::isName) ?: return null
            val raw = o.opt("props") ?: JSONObject.NULL
            if (raw == JSONObject.NULL) return TelemetryEvent(name, emptyMap())
            val p = raw as? JSONObject ?: return null
            if (p.length() > MAX_PROPS) return null
            val props = LinkedHashMap<String, Any>()
            for (key in p.keys()) {
                if (!isName(key)) return null
                props[key] = when (val value = p.opt(key)) {
                    is String -> value.takeIf { it.length <= MAX_TEXT } ?: return null
                    is Boolean -> value
                    is Number -> value.takeIf { it.toDouble().isFinite() } ?: return null
                    else -> return null
                }
            }
            return TelemetryEvent(name, props)
        }
    }
}
