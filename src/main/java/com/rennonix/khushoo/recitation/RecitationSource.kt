/*
 * Checks download URLs for per-surah recitation audio. isAllowed requires a valid reciter id, a
 * surah from 1 to 114, https on a listed host, and no credentials, query, fragment or non-443
 * port. The path must end in reciter/NNN.mp3.
 */
package com.rennonix.khushoo.recitation

import java.net.URI
import java.util.Locale

object RecitationSource {

    val hosts = listOf("downloads.app.example")

    fun isReciterId(s: String): Boolean =
        s.length in 1..24 && s.all { it in 'a'..'z' || it in '0'..'9' || it == '-' }

    /**
     * Zero-pads to three digits, so surah 7 gives 007.mp3.
     */
    fun fileName(surah: Int): String = String.format(Locale.ROOT, "%03d.mp3", surah)

    fun isAllowed(url: String, reciter: String, surah: Int): Boolean {
        if (!isReciterId(reciter) || surah !in 1..114) return false
        val u = try {
            URI(url)
        } catch (e: Exception) {
            return false
        }
        if (u.scheme?.lowercase() != "https") return false
        if (u.rawUserInfo != null || u.rawQuery != null || u.rawFragment != null) return false
        if (u.port != -1 && u.port != 443) return false
        val host = u.host?.lowercase() ?: return false
        if (host !in hosts) return false
        val segs = (u.rawPath ?: return false).split("/")
        if (segs.any { it == "." || it == ".." }) return false
        return segs.size >= 3 && segs[segs.size - 2] == reciter && segs[segs.size - 1] == fileName(surah)
    }
}
