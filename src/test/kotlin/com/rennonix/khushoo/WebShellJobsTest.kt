/*
 * Tests MainActivity's WebView shell through its WebViewClient with hand-built requests:
 * app-origin paths are served from packaged assets with the CSP header, saved recitations are
 * served with byte ranges, and navigations are split into pages kept in the WebView, links handed
 * to the system and requests cancelled. Other tests check the user agent, the update dialog and
 * its snooze, and what the app sets up on start: notification channels and the crash handler,
 * whose saved crash is sent and removed on the next CrashReports.start.
 */
package com.rennonix.khushoo

import android.app.AlertDialog
import android.app.NotificationManager
import android.content.Intent
import android.net.Uri
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import com.rennonix.khushoo.adhan.AdhanCenter
import com.rennonix.khushoo.net.CrashReports
import com.rennonix.khushoo.net.UpdateCheck
import com.rennonix.khushoo.web.WebAssets
import com.rennonix.khushoo.web.WebOrigin
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import java.io.File

/** The web shell: MainActivity's WebViewClient, its user agent, the update offer and the app's start. */
@RunWith(RobolectricTestRunner::class)
class WebShellJobsTest : AppDriver() {

    private fun request(path: String, range: String? = null, tapped: Boolean = false) = object : WebResourceRequest {
        // Paths starting with "/" are resolved against the app origin; anything else is used as a
        // full URL.
        override fun getUrl() = Uri.parse(if (path.startsWith("/")) WebOrigin.ORIGIN + path else path)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        // Link tests pass tapped = true so that the request looks user-initiated.
        override fun hasGesture() = tapped
        override fun getMethod() = "GET"
        // Adds a Range header only when one is given.
        override fun getRequestHeaders() = range?.let { mapOf("Range" to it) } ?: emptyMap()
    }

    private fun get(path: String, range: String? = null): WebResourceResponse =
        activity.webView.webViewClient.shouldInterceptRequest(activity.webView, request(path, range))!!

    /**
     * true means the WebView must not load the URL itself.
     */
    private fun open(url: String) = activity.webView.webViewClient.shouldOverrideUrlLoading(activity.webView, request(url, tapped = true))

    @Test fun appOriginServesThePageWithItsBridgeAndSavedRecitations() {
        assertEquals(WebOrigin.START, shadowOf(activity.webView).lastLoadedUrl)
        val page = get("/")
        assertEquals(WebAssets.CSP, page.responseHeaders["Content-Security-Policy"])
        val html = page.data.readBytes().toString(Charsets.UTF_8)
        assertTrue(html.substringAfter("<head>").startsWith("<script>"))
        // The injected script carries a JSON array of the bridge's features, beginning with adhan
        // and share.
        assertTrue("[\"adhan\",\"share\"" in html)
        assertEquals(200, get("/index.html").statusCode)
        assertEquals(404, get("/missing.js").statusCode)
        File(activity.filesDir, "Recitation/reciter-a").mkdirs()
        File(activity.filesDir, "Recitation/reciter-a/001.mp3").writeBytes(ByteArray(2000) { it.toByte() })
        // "bytes=1000-" on a 2000-byte file selects 1000..1999, so the reply is 206 with 1000
        // bytes.
        val part = get("/_recitation/reciter-a/001.mp3", "bytes=1000-")
        assertEquals(206, part.statusCode)
        assertEquals("bytes 1000-1999/2000", part.responseHeaders["Content-Range"])
        // Media replies carry no CSP header; only pages do.
        assertNull(part.responseHeaders["Content-Security-Policy"])
        assertEquals(1000, part.data.readBytes().size)
    }

    @Test fun appPagesStayAllowedLinksOpenOutsideTheRestIsCancelled() {
        // App-origin pages return false and load inside the WebView.
        assertFalse(open(WebOrigin.ORIGIN + "/qibla.html"))
        assertTrue(open("https://tanzil.net/#1:1"))
        val view = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals("https://tanzil.net/#1:1", view.dataString)
        assertTrue(open("mailto:help@app-vendor.example"))
        assertEquals(Intent.ACTION_SENDTO, shadowOf(app).nextStartedActivity.action)
        // This outside https host is refused: true is returned and no activity is started.
        assertTrue(open("https://tracker.example/"))
        assertNull(shadowOf(app).nextStartedActivity)
    }

    @Test fun userAgentNamesOnlyTheReleaseAndTheApp() {
        val ua = activity.webView.settings.userAgentString
        // The device model is replaced by "K" in the user agent, while the Android release is
        // kept.
        assertTrue(ua, "(Linux; Android 15; K; wv)" in ua)
        assertTrue(ua, ua.endsWith(" Khushoo/1.0.5"))
    }

    @Test fun newerBuildIsOfferedAndLaterSnoozesIt() {
        // Touching the lazy activity launches the app, which starts the update check.
        activity
        val dialog = waitFor("the update offer") { ShadowAlertDialog.getLatestAlertDialog() as AlertDialog? }
        assertEquals("1.0.6", shadowOf(dialog).title)
        assertEquals("Bug fixes.", shadowOf(dialog).message)
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        // Later stores the offered build code, 3, so that build is not offered again.
        waitFor("the snooze") { app.getSharedPreferences("khushoo.update", 0).getInt("snoozeCode", 0).takeIf { it == 3 } }
    }

    @Test fun theInstalledBuildIsNotOfferedAgain() {
        // With the installed versionCode equal to the offered one, the forced check returns null.
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).versionCode = 3
        assertNull(UpdateCheck.check(app, force = true))
    }

    @Test fun startMakesTheChannelsAndReportsTheLastCrash() {
        val channels = app.getSystemService(NotificationManager::class.java).notificationChannels.associate { it.id to it.name }
        assertEquals(mapOf(AdhanCenter.CHANNEL_ADHAN to "Adhan", AdhanCenter.CHANNEL_QUIET to "Reminders"), channels)
        val mark = "crash-${System.nanoTime()}"
        // Calling the default handler directly stands in for a crash; it writes crash.txt.
        Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread.currentThread(), IllegalStateException(mark))
        assertTrue(mark in File(app.filesDir, "crash.txt").readText())
        // Running start again behaves like the next launch: the saved crash is sent and the file
        // deleted.
        CrashReports.start(app) // the next start
        val batches = File("target/stubs/telemetry.jsonl")
        waitFor("the crash report") { batches.takeIf { it.exists() }?.readText()?.takeIf { mark in it } }
        assertFalse(File(app.filesDir, "crash.txt").exists())
    }
}
