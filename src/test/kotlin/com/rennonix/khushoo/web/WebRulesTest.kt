/*
 * Checks the WebView rules: mapping request paths to bundled assets and stored recitations,
 * parsing Range headers against a file length, deciding what a navigation does, and rewriting the
 * user agent. NavigationPolicy.decide gets the parsed URI, a main-frame flag and a gesture flag,
 * and go sets both flags to true unless a case overrides them.
 */
package com.rennonix.khushoo.web

import android.net.Uri
import com.rennonix.khushoo.web.NavigationPolicy.*
import com.rennonix.khushoo.web.WebAssets.Companion.assetPath
import com.rennonix.khushoo.web.WebAssets.Companion.byteRange
import com.rennonix.khushoo.web.WebAssets.Companion.recitationPath
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class WebRulesTest {
    @Test fun assetAndRecitationPaths() {
        // An empty path and '/' both serve web/index.html, and other paths map under web/. A dot
        // segment, a dot-file, an empty segment or a backslash gives null.
        assertEquals("web/index.html", assetPath("/"))
        assertEquals("web/index.html", assetPath(""))
        assertEquals("web/css/app.css", assetPath("/css/app.css"))
        assertNull(assetPath("/css/../secret"))
        assertNull(assetPath("/.env"))
        assertNull(assetPath("/css//app.css"))
        assertNull(assetPath("/css\\app.css"))

        // The result pairs the reciter with the surah number. The path needs the _recitation
        // prefix, a lower-case reciter and three unsigned digits, and 115 is refused.
        assertEquals("reciter-a" to 7, recitationPath("/_recitation/reciter-a/007.mp3"))
        assertNull(recitationPath("/recitation/reciter-a/007.mp3"))
        assertNull(recitationPath("/_recitation/reciter-a/7.mp3"))
        assertNull(recitationPath("/_recitation/reciter-a/+07.mp3"))
        assertNull(recitationPath("/_recitation/reciter-a/115.mp3"))
        assertNull(recitationPath("/_recitation/Reciter/007.mp3"))
    }

    @Test fun byteRanges() {
        // With no header the result is null. Each header below gives a range, which is empty when
        // it can't be served.
        assertNull(byteRange(null, 1000))
        // An open end runs to length minus one, and an end past the file is clamped, so 900-2000
        // gives 900..999. The unit matches in any case.
        assertEquals(500L..999L, byteRange("bytes=500-", 1000))
        assertEquals(900L..999L, byteRange("Bytes=900-2000", 1000))
        // A suffix counts back from the end: -200 of 1000 gives 800..999, and a suffix longer than
        // the file gives the whole file.
        assertEquals(800L..999L, byteRange("bytes=-200", 1000))
        assertEquals(0L..999L, byteRange("bytes=-2000", 1000))
        // A start at the length, several ranges, another unit, reversed bounds, a zero suffix and
        // a bare '-' all give an empty range.
        for (unsatisfiable in listOf("bytes=1000-", "bytes=0-1,5-6", "items=0-1", "bytes=5-3", "bytes=-0", "bytes=-")) {
            assertTrue(unsatisfiable, byteRange(unsatisfiable, 1000)!!.isEmpty())
        }
        // A file of length 0 can satisfy no range.
        assertTrue(byteRange("bytes=0-", 0)!!.isEmpty())
    }

    private fun go(url: String, main: Boolean = true, gesture: Boolean = true) =
        NavigationPolicy.decide(Uri.parse(url), main, gesture)

    @Test fun navigation() {
        // The app's own asset origin loads even without a gesture.
        assertEquals(Allow, go("https://appassets.androidplatform.net/index.html", gesture = false))
        assertEquals(Allow, go("about:blank"))
        // data: URLs are cancelled in the main frame but allowed elsewhere.
        assertEquals(Cancel, go("data:text/html,x"))
        assertEquals(Allow, go("data:text/html,x", main = false))
        // The allowed external host opens outside the app only after a gesture. Its www form
        // matches in any case and is returned as written.
        assertEquals(OpenExternally("https://tanzil.net/x"), go("https://tanzil.net/x"))
        assertEquals(OpenExternally("https://www.Tanzil.net/"), go("https://www.Tanzil.net/"))
        assertEquals(Cancel, go("https://tanzil.net/x", gesture = false))
        // The host must match exactly, so a look-alike prefix, an added suffix domain, a port,
        // user info or http are all cancelled.
        assertEquals(Cancel, go("https://eviltanzil.net/"))
        assertEquals(Cancel, go("https://tanzil.net.evil.example/"))
        assertEquals(Cancel, go("https://tanzil.net:8443/"))
        assertEquals(Cancel, go("https://me@tanzil.net/"))
        assertEquals(Cancel, go("http://tanzil.net/"))
        val mail = "mailto:help@app-vendor.example?subject=Hi"
        // mailto with a subject opens externally, but a CC parameter gets it cancelled.
        assertEquals(OpenExternally(mail), go(mail))
        assertEquals(Cancel, go("mailto:help@app-vendor.example?CC=x%40evil.example"))
    }

    @Test fun userAgent() {
        val base = "Mozilla/5.0 (Linux; Android 14; Pixel 8 Build/AP1A; wv) AppleWebKit/537.36 Chrome/120"
        // The device segment becomes K, the engine tokens stay, and the app token with its version
        // is appended. Cleaning a cleaned string changes nothing.
        val clean = WebUserAgent.clean(base, "14", "1.0")
        assertEquals("Mozilla/5.0 (Linux; Android 14; K; wv) AppleWebKit/537.36 Chrome/120 Khushoo/1.0", clean)
        assertEquals(clean, WebUserAgent.clean(clean, "14", "1.0"))
        val minimal = "Mozilla/5.0 (Linux; Android 14; K; wv) Khushoo/1.0"
        // With no base, or one without the Android form, a minimal string is built from the
        // Android and app versions.
        assertEquals(minimal, WebUserAgent.clean(null, "14", "1.0"))
        assertEquals(minimal, WebUserAgent.clean("Foo/1 (X11; Linux)", "14", "1.0"))
    }
}
