package com.rennonix.khushoo.web

import android.net.Uri

/** The fixed origin the web app's assets are served from. */
object WebOrigin {
    const val HOST = "appassets.androidplatform.net"
    const val ORIGIN = "https://$HOST"
    const val START = "$ORIGIN/index.html"

    /** Only HTTPS on the exact app host belongs to the trusted app origin. */
    fun isApp(scheme: String?, host: String?, port: Int): Boolean =
        scheme.equals("https", ignoreCase = true) &&
            host.equals(HOST, ignoreCase = true) &&
            (port == -1 || port == 443)

    /**
     * A null Uri is never the app origin.
     */
    fun isApp(u: Uri?): Boolean = u != null && isApp(u.scheme, u.host, u.port)
}
