/*
 * Fetches a small JSON release feed, validates it, and decides whether to offer the newer version
 * to the user. check enforces a 12-hour interval stored in shared preferences and reads at most 16
 * KiB through getText. It then records the check time and passes the text to parse, which drops
 * feeds whose url fails isOurApk. Finally shouldOffer compares the result against the installed
 * version code and any snooze that snooze has saved.
 */
package com.rennonix.khushoo.net

import android.content.Context
import androidx.core.content.pm.PackageInfoCompat
import com.rennonix.khushoo.BuildConfig
import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

object UpdateCheck {

    const val URL_LATEST = "https://downloads.app.example/khushoo/android/latest.json"
    val HOSTS = setOf("downloads.app.example")

    /**
     * Twelve hours, since 3,600,000 ms is one hour.
     */
    const val CHECK_EVERY_MS = 12L * 3_600_000L
    const val SNOOZE_MS = 72L * 3_600_000L

    private const val PREFS = "khushoo.update"

    data class Latest(
        val versionCode: Int,
        val versionName: String,
        val url: String,
        val notesAr: String,
        val notesEn: String,
    )

    fun parse(text: String): Latest? {
        return try {
            val o = JSONObject(text)
            val code = o.optInt("versionCode", -1)
            val url = o.optString("url", "")
            // A missing or non-numeric versionCode becomes -1 and a missing url becomes empty, so
            // both cases give null.
            if (code > 0 && isOurApk(url)) {
                Latest(
                    versionCode = code,
                    versionName = o.optString("versionName", "").take(20),
                    url = url,
                    notesAr = o.optString("notesAr", "").take(300),
                    notesEn = o.optString("notesEn", "").take(300),
                )
            } else {
                null
            }
        } catch (e: Exception) {
            // Malformed JSON, or a root that is not an object, ends here as null.
            null
        }
    }

    /** https, our host, never credentials, a port spelled out, or a query or fragment, and path must end .apk. */
    fun isOurApk(url: String): Boolean {
        return try {
            val u = java.net.URI(url)
            // Port -1 means no port was written, so even an explicit :443 is refused.
            u.scheme == "https"
                && u.host in HOSTS
                && u.userInfo == null
                && u.query == null
                && u.fragment == null
                && u.port == -1
                && (u.path ?: "").endsWith(".apk")
        } catch (e: Exception) {
            false
        }
    }

    fun shouldOffer(l: Latest, current: Int, snoozedCode: Int, snoozedAt: Long, now: Long): Boolean {
        if (l.versionCode <= current) return false
        // Example: code 42 snoozed at time T, with the feed still at 42, is hidden at T+71h and
        // offered at T+72h; code 43 ignores the snooze.
        if (snoozedCode == l.versionCode && now - snoozedAt < SNOOZE_MS) return false
        return true
    }

    /**
     * Also due when nothing was stored (0), or when the clock reads earlier than the stored time,
     * so a clock set backwards cannot postpone checks.
     */
    fun due(lastCheck: Long, now: Long): Boolean =
        lastCheck <= 0 || now - lastCheck >= CHECK_EVERY_MS || now < lastCheck

    /** Null on every failure (no network, bad feed, nothing newer) or when no check is due. */
    fun check(ctx: Context, source: String? = null, force: Boolean = false): Latest? {
        val p = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val now = System.currentTimeMillis()
        if (!force && !due(p.getLong("last", 0), now)) return null
        val text = if (URL_LATEST.startsWith("file:")) {
            readLocal(URL_LATEST.removePrefix("file:"))
        } else {
            getText(URL_LATEST, connectMs = 8_000)
        }
        if (text == null) return null
        // Stored only after text arrives, so a network failure lets the next call retry at once,
        // while a fetched but invalid feed still counts as a check.
        p.edit().putLong("last", now).apply()
        val l = parse(text) ?: return null
        return if (shouldOffer(
                l, PackageInfoCompat.getLongVersionCode(ctx.packageManager.getPackageInfo(ctx.packageName, 0)).toInt(),
                p.getInt("snoozeCode", 0), p.getLong("snoozeAt", 0), now
            )
        ) l else null
    }

    fun snooze(ctx: Context, l: Latest) {
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putInt("snoozeCode", l.versionCode)
            .putLong("snoozeAt", System.currentTimeMillis())
            .apply()
    }

    private fun getText(url: String, connectMs: Int): String? {
        val c = URL(url).openConnection() as HttpURLConnection
        return try {
            c.requestMethod = "GET"
            c.connectTimeout = connectMs
            c.readTimeout = connectMs
            c.useCaches = false
            // Redirects are not followed, so a 3xx answer fails the 200 test and returns null.
            c.instanceFollowRedirects = false
            c.setRequestProperty("Accept", "application/json")
            c.setRequestProperty("User-Agent", "Khushoo-Android/${BuildConfig.VERSION_NAME}")
            if (c.responseCode != 200) return null
            c.inputStream.use { s ->
                val out = ByteArrayOutputStream()
                val buf = ByteArray(4096)
                // Each read is capped at the remaining room, so a longer body is cut at 16,384
                // bytes rather than rejected, and parse may then fail on the cut JSON.
                while (out.size() < 16_384) {
                    val n = s.read(buf, 0, minOf(buf.size, 16_384 - out.size()))
                    if (n < 0) break
                    out.write(buf, 0, n)
                }
                out.toString("UTF-8")
            }
        } catch (e: Exception) {
            null
        } finally {
            c.disconnect()
        }
    }

    private fun readLocal(path: String): String? = null
}
