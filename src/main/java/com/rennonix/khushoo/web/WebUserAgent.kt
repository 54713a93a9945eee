package com.rennonix.khushoo.web

object WebUserAgent {
    /**
     * Matches the first parenthesised comment that starts with "Linux; Android", up to its closing
     * parenthesis.
     */
    private val device = Regex("""\(Linux; Android [^)]*\)""")

    /**
     * Replaces the platform comment of the WebView UA with one that names only the Android
     * release and a placeholder model `K`, and appends the app token. Everything else is kept.
     */
    fun clean(base: String?, androidRelease: String, appVersion: String): String {
        val suffix = "Khushoo/$appVersion"
        val ua = base?.trim().orEmpty()
        val platform = "(Linux; Android $androidRelease; K; wv)"
        val unified = when {
            ua.isEmpty() -> "Mozilla/5.0 $platform"
            device.containsMatchIn(ua) -> device.replaceFirst(ua, platform)
            // No platform comment to edit in place: fall back to a minimal UA.
            else -> "Mozilla/5.0 $platform"
        }
        // Skips the token when it is already present, so calling this again does not append it
        // twice.
        return if (suffix in unified) unified else "$unified $suffix"
    }
}
