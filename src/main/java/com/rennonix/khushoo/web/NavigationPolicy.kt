/*
 * Turns a WebView navigation target into one of three outcomes: load it in place, block it, or
 * pass it to the system. The checks run in order: app origins are allowed first, subframes may
 * also load blob, data and about URLs, and the main frame may load only about:blank. Allowlisted
 * https and mailto links open externally, but only on user action.
 */
package com.rennonix.khushoo.web

import android.net.Uri

sealed class NavigationPolicy {
    object Allow : NavigationPolicy()

    object Cancel : NavigationPolicy()

    /** An allowlisted https or mailto: URL to hand to the system. */
    data class OpenExternally(val url: String) : NavigationPolicy()

    companion object {
        /**
         * Deny-by-default. External links are only honored when [userInitiated].
         */
        fun decide(
            u: Uri?,
            isMainFrame: Boolean,
            userInitiated: Boolean,
        ): NavigationPolicy {
            u ?: return Cancel
            val scheme = u.scheme?.lowercase() ?: return Cancel
            if (WebOrigin.isApp(u)) return Allow
            if (!isMainFrame && (scheme == "blob" || scheme == "data" || scheme == "about"))
                return Allow
            // Any other about: URL in the main frame falls through to Cancel below.
            if (scheme == "about" && u.toString() == "about:blank") return Allow
            return when (scheme) {
                "https" ->
                    if (userInitiated && ExternalLinks.isAllowedWeb(u.scheme, u.host, u.port, u.userInfo))
                        OpenExternally(u.toString())
                    else Cancel
                "mailto" ->
                    if (userInitiated && ExternalLinks.isAllowedMail(u.toString()))
                        OpenExternally(u.toString())
                    else Cancel
                else -> Cancel
            }
        }
    }
}
