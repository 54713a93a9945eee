/*
 * Decides whether an https or mailto URL may leave the app. A web URL needs https, the default
 * port or 443, no user info, and a host equal to a listed domain or a subdomain of one. A mailto
 * link is accepted only when every recipient passes isOurAddress, counting both the path and any
 * to, cc or bcc parameters.
 */
package com.rennonix.khushoo.web

import android.net.Uri

/**
 * The only non-app URLs the web app may hand to the system browser.
 */
object ExternalLinks {
    const val MAIL_DOMAIN = "app-vendor.example"

    val domains = listOf(
        MAIL_DOMAIN, "apple.com", "tanzil.net", "quranenc.com",
        "openstreetmap.org", "mp3quran.net", "hisnmuslim.com",
    )

    fun isAllowedWeb(scheme: String?, host: String?, port: Int, userInfo: String?): Boolean {
        if (!scheme.equals("https", true)
            || userInfo != null
            || (port != -1 && port != 443)
            || host == null
        ) return false
        val h = host.lowercase()
        return h.isNotEmpty() && domains.any { h == it || h.endsWith(".$it") }
    }

    fun isAllowedMail(raw: String): Boolean {
        if (!raw.startsWith("mailto:", ignoreCase = true)) return false
        val rest = raw.substring(7)
        val addrPart = rest.substringBefore('?')
        var addrs = Uri.decode(addrPart).split(",").toMutableList()
        val query = rest.substringAfter('?', "")
        if (query.isNotEmpty()) {
            for (pair in query.split("&")) {
                val key = pair.substringBefore('=').lowercase()
                if (key in setOf("to", "cc", "bcc"))
                    // For example, "mailto:a@x?cc=b@y" yields the addresses a@x and b@y; other
                    // query keys, such as subject, are not checked.
                    addrs.addAll(Uri.decode(pair.substringAfter('=', "")).split(","))
            }
        }
        addrs = addrs.map { it.trim() }.toMutableList()
        // An empty entry, such as one left by a trailing comma, rejects the whole link.
        if (addrs.isEmpty() || addrs.any { it.isEmpty() }) return false
        return addrs.all { isOurAddress(it) }
    }

    fun isOurAddress(a: String): Boolean {
        val parts = a.lowercase().split("@")
        // Requires exactly one '@', a domain equal to MAIL_DOMAIN, and a local part of 1 to 64
        // characters drawn from a-z, digits and ".-_+", all checked after lowercasing.
        return parts.size == 2 && parts[1] == MAIL_DOMAIN &&
            parts[0].length in 1..64 &&
            parts[0].all { it in 'a'..'z' || it in '0'..'9' || it in ".-_+" }
    }
}
