package com.rennonix.khushoo.adhan

import org.json.JSONObject

// On/off switches for adhan sounds; unknown names count as on.
data class AdhanFlags(val values: Map<String, Boolean>) {

    fun isOn(name: String): Boolean = values[name] ?: true

    // Only keys already known are updated; remote keys that are not known
    // are ignored.
    fun merging(remote: JSONObject?): AdhanFlags {
        if (remote == null) return this
        val merged = values.toMutableMap()
        // A non-Boolean remote value, such as the string "false", leaves the local value
        // unchanged.
        values.keys.forEach { key ->
            val v = remote.opt(key)
            if (v is Boolean) merged[key] = v
        }
        return AdhanFlags(merged)
    }

    companion object {
        /**
         * Flags missing from this map still read as on through isOn.
         */
        val defaults = AdhanFlags(mapOf("adhan_voice_madinah" to true))
    }
}
