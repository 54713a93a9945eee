/*
 * Checks the app's network rules: parsing and gating of the update feed, how postJson and
 * FeedbackClient answer failures, which recitation addresses are allowed, how page telemetry
 * events are validated, and RecitationStore's keep, list, drop and save. The store tests work in a
 * JUnit TemporaryFolder, and temp writes files of a chosen size with chosen first bytes, so the
 * file-type checks run without real audio. One save case downloads a recitation and expects at
 * least MIN_BYTES, so that test needs the recitation server to be reachable.
 */
package com.rennonix.khushoo.net

import com.rennonix.khushoo.recitation.RecitationSource
import com.rennonix.khushoo.recitation.RecitationStore
import java.io.File
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class NetRulesTest {
    @get:Rule val tmp = TemporaryFolder()

    private val apk = "https://downloads.app.example/khushoo/app.apk"
    private val mp3 = "https://downloads.app.example/recitations/reciter-a/001.mp3"

    @Test fun updateFeed() {
        // Fields that are left out come back as "", as the fourth value shows. notesEn of 301
        // characters is cut to 300 rather than refused.
        val l = UpdateCheck.parse("{versionCode:3,versionName:'1.2',url:'$apk',notesEn:'${"n".repeat(301)}'}")!!
        assertEquals(UpdateCheck.Latest(3, "1.2", apk, "", "n".repeat(300)), l)
        // parse gives null without a versionCode, with a versionCode of 0, or with an address that
        // has a fragment.
        assertNull(UpdateCheck.parse("{url:'$apk'}"))
        assertNull(UpdateCheck.parse("{versionCode:0,url:'$apk'}"))
        assertNull(UpdateCheck.parse("{versionCode:3,url:'$apk#x'}"))
        // isOurApk refuses http, another host, any explicit port (443 included), a query, a
        // non-.apk path and user info.
        for (bad in listOf("http://downloads.app.example/a.apk", "https://other.example/a.apk",
            "https://downloads.app.example:443/a.apk", "$apk?v=3", "https://downloads.app.example/a.zip",
            "https://u@downloads.app.example/a.apk")) assertFalse(bad, UpdateCheck.isOurApk(bad))

        // now is an arbitrary time in epoch milliseconds, and hour is 3,600,000 ms.
        val now = 1_000_000_000_000L
        val hour = 3_600_000L
        // There is no offer when the installed code equals the latest. When the third argument
        // equals the latest code (3), the offer waits 72 hours from the fourth: 71 hours gives
        // false and 72 gives true. When it is another code, the offer comes at once.
        assertFalse(UpdateCheck.shouldOffer(l, 3, 0, 0, now))
        assertFalse(UpdateCheck.shouldOffer(l, 2, 3, now - 71 * hour, now))
        assertTrue(UpdateCheck.shouldOffer(l, 2, 3, now - 72 * hour, now))
        assertTrue(UpdateCheck.shouldOffer(l, 2, 2, now, now))
        // A last check of 0 is due, as is one at least 12 hours old. A last check later than now
        // also counts as due.
        assertTrue(UpdateCheck.due(0, now))
        assertFalse(UpdateCheck.due(now - 11 * hour, now))
        assertTrue(UpdateCheck.due(now - 12 * hour, now))
        assertTrue(UpdateCheck.due(now + hour, now))
    }

    @Test fun clientsAnswerFailuresWithoutThrowing() {
        // An unknown host fails before any request; postJson still answers.
        assertEquals(-1 to "", postJson("https://nowhere.example/x", "{}", 2_000))
        // A refusal is answered as a JSON object with status and body rather than an exception:
        // '[1]' is not an object and gets 400 with error "bad json".
        val refused = FeedbackClient.post("/ticket", "[1]")
        assertEquals(400, refused.getInt("status"))
        assertEquals("bad json", refused.getJSONObject("body").getString("error"))
    }

    @Test fun recitationSource() {
        // isAllowed ties an address to one reciter and one three-digit, zero-padded surah.
        assertTrue(RecitationSource.isAllowed(mp3, "reciter-a", 1))
        // An explicit :443 passes here, unlike in isOurApk.
        assertTrue(RecitationSource.isAllowed(mp3.replace(".example/", ".example:443/"), "reciter-a", 1))
        // Refused, in order: another reciter, an unpadded number, http, another port, a query, a
        // dot-segment path and another host.
        for (bad in listOf(mp3.replace("a/", "b/"), mp3.replace("001", "1"), mp3.replace("https", "http"),
            mp3.replace(".example/", ".example:8443/"), "$mp3?x=1", mp3.replace("/reciter-a", "/x/../reciter-a"),
            mp3.replace("downloads.app", "evil"))) assertFalse(bad, RecitationSource.isAllowed(bad, "reciter-a", 1))
    }

    private fun event(json: String) = TelemetryEvent.fromPage(JSONObject(json))

    @Test fun telemetryEvents() {
        // The String overload gives null for this single-quoted text, while the same message as a
        // JSONObject is accepted further down.
        assertNull(TelemetryEvent.fromPage("{name:'a'}"))
        // A capitalised name gives null. Missing props become an empty map.
        assertNull(event("{name:'Open'}"))
        assertEquals(TelemetryEvent("app.open", emptyMap()), event("{name:'app.open'}"))
        // Prop values may be strings, numbers or booleans. A nested object, more than 20 keys or a
        // string over 200 characters makes the whole event null.
        assertEquals(mapOf("s" to "x", "n" to 1, "b" to true), event("{name:'a',props:{s:'x',n:1,b:true}}")!!.props)
        assertNull(event("{name:'a',props:{n:{}}}"))
        assertNull(event("{name:'a',props:{${(1..21).joinToString(",") { "k$it:1" }}}}"))
        assertNull(event("{name:'a',props:{s:'${"x".repeat(201)}'}}"))
        // NaN can't be written as JSON text, so this case is built from maps, and a NaN prop is
        // refused.
        val nan = JSONObject(mapOf("name" to "a", "props" to JSONObject(mapOf("n" to Double.NaN))))
        assertNull(TelemetryEvent.fromPage(nan))
    }

    /**
     * Writes size zero bytes with head over the start, each Int cut to one byte, so 0xFF is stored
     * as -1.
     */
    private fun temp(vararg head: Int, size: Int = 2000) =
        tmp.newFile().apply { writeBytes(ByteArray(size).also { head.forEachIndexed { i, b -> it[i] = b.toByte() } }) }

    @Test fun recitationStoreKeepListDrop() {
        val store = RecitationStore(tmp.newFolder())
        val id3 = intArrayOf('I'.code, 'D'.code, '3'.code)
        // keep throws on an ID3-tagged file of only 1023 bytes and on a file that starts with
        // zeros, and deletes the refused file both times.
        for (refused in listOf(temp(*id3, size = 1023), temp(0, 0, 0))) {
            assertThrows(IllegalStateException::class.java) { store.keep(refused, "reciter-a", 1) }
            assertFalse(refused.exists())
        }
        // keep returns the stored size. A file starting with "ID3" or with the bytes FF FB is
        // accepted, the usual openings of an MP3 file.
        assertEquals(2000L, store.keep(temp(*id3), "reciter-a", 1))
        assertEquals(1500L, store.keep(temp(0xFF, 0xFB, size = 1500), "reciter-a", 114))
        val dir = File(store.root, "reciter-a")
        // list skips names that aren't a three-digit surah in range, and returns the surahs in
        // order with their total size, 2000 + 1500 = 3500.
        for (stray in listOf("1.mp3", "abc.mp3", "115.mp3")) File(dir, stray).writeText("x")
        assertEquals(listOf(1, 114) to 3500L, store.list("reciter-a"))
        store.drop("reciter-a")
        assertFalse(dir.exists())
    }

    @Test fun recitationStoreSave() {
        val store = RecitationStore(tmp.newFolder())
        val part = File(tmp.root, "dl/part")
        // The address is checked against the reciter and surah first, so a mismatch throws
        // IllegalArgumentException.
        assertThrows(IllegalArgumentException::class.java) { store.save("reciter-a", 1, mp3.replace("001", "002"), part) }
        // The stand-in has no 099.mp3.
        val missing = mp3.replace("001", "099")
        // A failed download throws IllegalStateException and leaves no part file.
        assertThrows(IllegalStateException::class.java) { store.save("reciter-a", 99, missing, part) }
        assertFalse(part.exists())
        // Kept already: 0, without asking the server (which would 404).
        store.keep(temp('I'.code, 'D'.code, '3'.code), "reciter-a", 99)
        assertEquals(0L, store.save("reciter-a", 99, missing, part))

        // A completed save returns the size of the file it kept. list then adds it to the 2000
        // bytes kept for surah 99, and the part file no longer exists.
        val kept = store.save("reciter-a", 1, mp3, part)
        assertTrue(kept >= RecitationStore.MIN_BYTES)
        assertEquals(listOf(1, 99) to kept + 2000L, store.list("reciter-a"))
        assertFalse(part.exists())
    }
}
