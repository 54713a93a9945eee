/*
 * Checks that BridgeRequest.parse turns a page message (a JSONObject with a type and, usually, a
 * payload) into a typed request value, and that each rejected field raises Invalid with the failed
 * check's name as its message. The parse and req helpers fold both outcomes into one Any, so each
 * assertion compares either a request value or a short name such as "mode" or "url". The last test
 * calls horizon directly through hz, which builds a full horizon message from defaults and swaps
 * one field per case.
 */
package com.rennonix.khushoo.bridge

import com.rennonix.khushoo.adhan.*
import com.rennonix.khushoo.bridge.BridgeRequest.*
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BridgeRequestTest {
    /**
     * The !! assumes every Invalid thrown here carries a message; one without a message would fail
     * the test with a NullPointerException.
     */
    private fun parse(json: String): Any =
        try { BridgeRequest.parse(JSONObject(json)) } catch (e: Invalid) { e.message!! }

    /** The parsed request, or the name of the failed check. */
    private fun req(type: String, payload: String = "{}") = parse("{type:'$type',payload:$payload}")

    /**
     * A recitation address for reciter-a and surah 1. The save cases show that it passes only when
     * the request names that same reciter and surah.
     */
    private val url = "https://downloads.app.example/recitations/reciter-a/001.mp3"

    @Test fun typeAndSimplePayloads() {
        // A missing type is reported as "type" and an unrecognised one as "unknown", so the two
        // failures stay distinct.
        assertEquals("type", parse("{payload:{}}"))
        assertEquals("unknown", req("app.nope"))
        // app.ready has no payload key at all and still parses to the Ready object.
        assertEquals(Ready, parse("{type:'app.ready'}"))
        // Choice fields are case-sensitive: 'dark' gives Theme(true) but 'Dark' fails on mode, and
        // 'Fajr' fails on sound the same way.
        assertEquals(Theme(true), req("ui.theme", "{mode:'dark'}"))
        assertEquals("mode", req("ui.theme", "{mode:'Dark'}"))
        // 'rigid' passes and 'heavy' fails, so a style must come from a fixed set.
        assertEquals(Haptic("rigid"), req("haptic", "{style:'rigid'}"))
        assertEquals("style", req("haptic", "{style:'heavy'}"))
        assertEquals(AdhanPreview("v-1", PreviewSound.fajr), req("adhan.preview", "{voice:'v-1',sound:'fajr'}"))
        assertEquals("sound", req("adhan.preview", "{voice:'v-1',sound:'Fajr'}"))
        // adhan.test accepts an empty voice id, but adhan.preview refuses one, and 'V!' is refused
        // as well.
        assertEquals("voice", req("adhan.preview", "{voice:'',sound:'tone'}"))
        assertEquals(AdhanTest("", AdhanMode.tone, AppLanguage.ar), req("adhan.test", "{voice:'',mode:'tone',lang:'ar'}"))
        assertEquals("voice", req("adhan.test", "{voice:'V!',mode:'tone',lang:'ar'}"))
    }

    @Test fun feedbackAndTelemetry() {
        // The body object comes back as compact JSON text with quoted keys, so {a:1} becomes
        // {"a":1}.
        assertEquals(Feedback("/ticket", """{"a":1}"""), req("feedback.post", "{path:'/ticket',body:{a:1}}"))
        assertEquals("path", req("feedback.post", "{path:'/admin',body:{}}"))
        // '/tickets' is a path this case lets through, but a body that is a string rather than an
        // object fails on body.
        assertEquals("body", req("feedback.post", "{path:'/tickets',body:'text'}"))
        // 8,190 "é" are under 16 KiB as characters but over it as UTF-8 bytes.
        assertEquals("body", req("feedback.post", "{path:'/ticket',body:{t:'${"é".repeat(8190)}'}}"))

        // A report needs at least one event and at most 20; an empty list and a list of 21 both
        // fail.
        assertEquals("events", req("tel.report", "{events:[]}"))
        assertEquals("events", req("tel.report", "{events:[${List(21) { "{name:'a'}" }.joinToString(",")}]}"))
        // A non-object entry fails the whole report, but an object with a bad name is dropped, so
        // only 'ok' survives in the next case.
        assertEquals("events", req("tel.report", "{events:[1,{name:'Bad'}]}"))
        val t = req("tel.report", "{events:[{name:'Bad'},{name:'ok'}]}") as Telemetry
        assertEquals(listOf("ok"), t.events.map { it.name })
    }

    @Test fun shareImage() {
        // data is base64, and 'AQID' decodes to the bytes 1, 2, 3. The name loses '/', the space
        // and 'é' and gains the extension of the MIME type, which gives ab_c.png.
        val s = req("share.image", "{mime:'image/png',data:'AQID',name:'a/b é_c'}") as ShareImage
        assertArrayEquals(byteArrayOf(1, 2, 3), s.data)
        assertEquals("ab_c.png", s.name)
        // A GIF is refused even though it is an image type.
        assertEquals("mime", req("share.image", "{mime:'image/gif',data:'AQID'}"))
        // '*' is outside the base64 alphabet, and empty data is refused too.
        assertEquals("data", req("share.image", "{mime:'image/png',data:'AQ*D'}"))
        assertEquals("data", req("share.image", "{mime:'image/png',data:''}"))
        // 'é..' leaves no usable stem, so the default stem khushoo is used with the .jpg
        // extension.
        assertEquals("khushoo.jpg", BridgeRequest.safeFileName("é..", "image/jpeg"))
        // The stem is cut to 64 characters before the extension is added, so 70 a's become 64 a's
        // plus .jpg.
        assertEquals("a".repeat(64) + ".jpg", BridgeRequest.safeFileName("a".repeat(70), "image/jpeg"))
    }

    @Test fun recitationSaveAndWholeNumbers() {
        // JSON gives surah 1.0 as a Double, which is accepted as the whole number 1.
        assertEquals(RecitationSave("reciter-a", 1, url), req("recitation.save", "{reciter:'reciter-a',surah:1.0,url:'$url'}"))
        // Surah 115 is refused, one past the 114 that the store tests accept.
        assertEquals("surah", req("recitation.save", "{reciter:'reciter-a',surah:115,url:'$url'}"))
        assertEquals("surah", req("recitation.save", "{reciter:'reciter-a',surah:1.5,url:'$url'}"))
        // Surah 2 with the address for 001 fails on url, so the address must match the surah.
        assertEquals("url", req("recitation.save", "{reciter:'reciter-a',surah:2,url:'$url'}"))
        // Allowed by RecitationSource, but over the 512-byte cap.
        val long = url.replace("/recitations/", "/" + "x/".repeat(250))
        assertEquals("url", req("recitation.save", "{reciter:'reciter-a',surah:1,url:'$long'}"))

        // Only a number with no fractional part gives an Int. A numeric string, NaN and 1e10 all
        // give null; 1e10 is above Int.MAX_VALUE, which is 2,147,483,647.
        assertEquals(3, BridgeRequest.wholeNumber(3.0))
        assertNull(BridgeRequest.wholeNumber("3"))
        assertNull(BridgeRequest.wholeNumber(Double.NaN))
        assertNull(BridgeRequest.wholeNumber(1e10))
    }

    /**
     * Each argument is a raw JSON fragment, hence the quotes inside the strings. A case changes
     * one argument and keeps the valid defaults for the rest.
     */
    private fun hz(
        lang: String = "'en'", tz: String = "'Asia/Riyadh'", voice: String = "'v1'",
        modes: String = "{fajr:'adhan'}", pre: String = "5",
        days: String = "[{date:'2024-03-10',times:{fajr:300,isha:null,sunrise:400}}]",
    ): Any = try {
        BridgeRequest.horizon(JSONObject("{lang:$lang,tz:$tz,settings:{voice:$voice,modes:$modes,pre:$pre},days:$days}"))
    } catch (e: Invalid) { e.message!! }

    @Test fun horizonChecks() {
        // The default day lists fajr 300, isha null and sunrise 400, yet the expected day holds
        // fajr alone, so null times and sunrise are dropped.
        val day = PrayerDay(LocalDay(2024, 3, 10), mapOf(Prayer.fajr to 300))
        // pre 5 maps to BeforePrayer.FIVE, while 20 fails on pre.
        val settings = AdhanSettings("v1", mapOf(Prayer.fajr to AdhanMode.adhan), BeforePrayer.FIVE)
        assertEquals(PrayerHorizon("Asia/Riyadh", AppLanguage.en, settings, listOf(day)), hz())
        // A fixed offset is accepted as well as a region id, and it is kept exactly as written.
        assertEquals("+03:00", (hz(tz = "'+03:00'") as PrayerHorizon).timeZone)
        assertEquals("lang", hz(lang = "'EN'"))
        assertEquals("tz", hz(tz = "'Mars/Olympus'"))
        assertEquals("voice", hz(voice = "'V 1'"))
        // sunrise can't take a mode, and an unknown value such as 'loud' fails the same check.
        assertEquals("modes", hz(modes = "{sunrise:'adhan'}"))
        assertEquals("modes", hz(modes = "{fajr:'loud'}"))
        assertEquals("pre", hz(pre = "20"))
        val d = "{date:'2024-03-10',times:{}}"
        // 40 days are accepted and 41 fail, and an empty times object is valid.
        assertEquals(40, (hz(days = "[${List(40) { d }.joinToString(",")}]") as PrayerHorizon).days.size)
        assertEquals("days", hz(days = "[${List(41) { d }.joinToString(",")}]"))
        // 2023 is not a leap year, so 29 February fails as "day".
        assertEquals("day", hz(days = "[{date:'2023-02-29',times:{}}]"))
        assertEquals("time", hz(days = "[{date:'2024-03-10',times:{fajr:1440}}]"))
    }
}
