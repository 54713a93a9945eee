/*
 * Language codes the notification text is built for.
 */
package com.rennonix.khushoo.adhan

/** App language, looked up by its exact name `"ar"` / `"en"`. */
enum class AppLanguage {
    ar, en;
    companion object {
        /**
         * Matching is exact and case-sensitive. Anything else, including null, gives null.
         */
        fun of(s: String?): AppLanguage? = entries.find { it.name == s }
    }
}
