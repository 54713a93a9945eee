/*
 * Turns JSON messages from a web page's JavaScript bridge into typed BridgeRequest values, and
 * throws Invalid naming the field that fails a check. parse reads a string "type" and an optional
 * "payload" object, then dispatches on the type. Each branch checks its fields against fixed sets,
 * size caps or shared validators before it builds a request. The helpers isVoiceId, wholeNumber,
 * safeFileName and horizon back several branches, and horizon assembles a PrayerHorizon from the
 * language, zone, settings and at most MAX_DAYS days. The companion holds only constants, so calls
 * share no changing state.
 */
package com.rennonix.khushoo.bridge

import com.rennonix.khushoo.adhan.AdhanMode
import com.rennonix.khushoo.adhan.AdhanSettings
import com.rennonix.khushoo.adhan.AppLanguage
import com.rennonix.khushoo.adhan.BeforePrayer
import com.rennonix.khushoo.adhan.LocalDay
import com.rennonix.khushoo.adhan.Prayer
import com.rennonix.khushoo.adhan.PrayerDay
import com.rennonix.khushoo.adhan.PrayerHorizon
import com.rennonix.khushoo.net.TelemetryEvent
import com.rennonix.khushoo.recitation.RecitationSource
import java.time.ZoneId
import java.util.Base64
import org.json.JSONObject

/**
 * A command from the page's JavaScript bridge. Every request is parsed and
 * validated in one place before the app acts on it.
 */
sealed class BridgeRequest {
    /**
     * Commands without a payload are singletons, so parse returns the same object every time its
     * type string arrives.
     */
    object Ready : BridgeRequest()
    object GeoStatus : BridgeRequest()
    object GeoCurrent : BridgeRequest()
    object AdhanPermission : BridgeRequest()
    object AdhanStatus : BridgeRequest()
    object AdhanStop : BridgeRequest()
    object OpenSettings : BridgeRequest()
    /**
     * dark is true only for mode "dark". "light" gives false, and any other value is refused.
     */
    data class Theme(val dark: Boolean) : BridgeRequest()
    /**
     * path is one of FEEDBACK_PATHS. body is the payload's body object turned back into JSON text
     * and is at most MAX_FEEDBACK_BYTES long.
     */
    data class Feedback(val path: String, val body: String) : BridgeRequest()
    /**
     * Holds at least one decoded event and never more than MAX_TELEMETRY_EVENTS.
     */
    data class Telemetry(val events: List<TelemetryEvent>) : BridgeRequest()

    data class AdhanTest(
        val voice: String,
        val mode: AdhanMode,
        val language: AppLanguage,
    ) : BridgeRequest()

    /** A short preview of a sound the page chose. */
    data class AdhanPreview(val voice: String, val sound: PreviewSound) : BridgeRequest()

    /** Hand the app an adhan timetable as a prayer horizon. */
    data class AdhanSchedule(val horizon: PrayerHorizon) : BridgeRequest()

    object RecitationRoom : BridgeRequest()
    data class RecitationDrop(val reciter: String) : BridgeRequest()

    /**
     * data holds 1 to MAX_SHARE_BYTES decoded bytes. name has already been passed through
     * safeFileName.
     */
    class ShareImage(val data: ByteArray, val mime: String, val name: String) : BridgeRequest()
    object CompassStart : BridgeRequest()
    object CompassStop : BridgeRequest()

    /** Haptics: the page names the style from a fixed set. */
    data class Haptic(val style: String) : BridgeRequest()

    data class RecitationList(val reciter: String) : BridgeRequest()
    /**
     * surah is in 1..114, and url is at most 512 UTF-8 bytes and accepted by
     * RecitationSource.isAllowed for this reciter and surah.
     */
    data class RecitationSave(val reciter: String, val surah: Int, val url: String) : BridgeRequest()

    /**
     * The constants are lowercase so the page's "sound" string can be compared with name directly.
     */
    enum class PreviewSound { adhan, fajr, takbir, tone }

    /**
     * The message is the name of the field that failed, or "unknown" for an unrecognised type.
     */
    class Invalid(what: String) : Exception(what)

    companion object {
        /** Most days a prayer horizon may carry. */
        const val MAX_DAYS = 40

        /** Largest decoded image accepted for sharing (15 MB). */
        const val MAX_SHARE_BYTES = 15 * 1024 * 1024

        /** Largest feedback body, in UTF-8 bytes. */
        const val MAX_FEEDBACK_BYTES = 16 * 1024
        val FEEDBACK_PATHS = setOf("/ticket", "/tickets")
        val HAPTIC_STYLES = setOf("light", "medium", "rigid", "selection", "success", "warning")

        /** Most events accepted in one telemetry report. */
        const val MAX_TELEMETRY_EVENTS = 20

        fun parse(o: JSONObject): BridgeRequest {
            // The cast refuses a non-string type, such as the number 5, instead of converting it.
            val type = o.opt("type") as? String ?: throw Invalid("type")
            // A missing or non-object payload becomes an empty object. Commands without a payload
            // then still parse, and the other commands fail on their first required field.
            val p = o.optJSONObject("payload") ?: JSONObject()

            return when (type) {
                "ui.theme" -> Theme(when (p.opt("mode") as? String) {
                    "dark" -> true
                    "light" -> false
                    else -> throw Invalid("mode")
                })

                "feedback.post" -> {
                    val path = (p.opt("path") as? String)
                        ?.takeIf { it in FEEDBACK_PATHS } ?: throw Invalid("path")
                    val body = p.optJSONObject("body") ?: throw Invalid("body")
                    val text = body.toString()
                    // Kotlin's toByteArray encodes UTF-8. A body of 16,384 ASCII bytes passes, but
                    // 5,462 three-byte characters (16,386 bytes) are refused.
                    if (text.toByteArray().size > MAX_FEEDBACK_BYTES) throw Invalid("body")
                    Feedback(path, text)
                }

                "tel.report" -> {
                    val events = p.optJSONArray("events") ?: throw Invalid("events")
                    // An empty array is refused before any decoding, and so is an array of 21
                    // entries.
                    if (events.length() !in 1..MAX_TELEMETRY_EVENTS) throw Invalid("events")
                    // Events the decoder rejects are dropped; the rest of the
                    // batch stays.
                    val decoded = (0 until events.length())
                        .mapNotNull { TelemetryEvent.fromPage(events.opt(it)) }
                    // If the decoder rejects every event, the whole report is refused.
                    if (decoded.isEmpty()) throw Invalid("events")
                    Telemetry(decoded)
                }

                "app.ready" -> Ready
                "geo.status" -> GeoStatus
                "geo.current" -> GeoCurrent
                "adhan.permission" -> AdhanPermission
                "adhan.status" -> AdhanStatus
                "adhan.stop" -> AdhanStop
                "open.settings" -> OpenSettings

                "adhan.test" -> {
                    // A missing voice is refused; an empty one is allowed.
                    val voice = p.opt("voice") as? String ?: throw Invalid("voice")
                    // "azan-2" passes, and "Azan" fails because of the capital letter.
                    if (voice.isNotEmpty() && !isVoiceId(voice)) throw Invalid("voice")
                    AdhanTest(
                        voice,
                        AdhanMode.of(p.opt("mode") as? String) ?: throw Invalid("mode"),
                        AppLanguage.of(p.opt("lang") as? String) ?: throw Invalid("lang"),
                    )
                }

                "adhan.preview" -> {
                    val voice = (p.opt("voice") as? String)
                        ?.takeIf(::isVoiceId) ?: throw Invalid("voice")
                    // The name is compared with the raw value, so a non-string sound never matches
                    // and is refused.
                    val sound = PreviewSound.entries.find { it.name == p.opt("sound") }
                        ?: throw Invalid("sound")
                    AdhanPreview(voice, sound)
                }

                "adhan.schedule" -> AdhanSchedule(horizon(p))

                "recitation.room" -> RecitationRoom

                "share.image" -> {
                    val mime = (p.opt("mime") as? String)
                        ?.takeIf { it == "image/jpeg" || it == "image/png" } ?: throw Invalid("mime")
                    val b64 = p.opt("data") as? String ?: throw Invalid("data")
                    // Cheap bound before the decoder allocates: base64 is the
                    // larger form, so a string past the cap cannot decode under it.
                    if (b64.length > MAX_SHARE_BYTES * 4 / 3 + 4) throw Invalid("data")
                    val data = try {
                        // The basic decoder throws IllegalArgumentException for characters outside
                        // its alphabet or for bad padding. The catch turns that into null, which
                        // the next check refuses.
                        Base64.getDecoder().decode(b64)
                    } catch (e: IllegalArgumentException) {
                        null
                    }
                    if (data == null || data.isEmpty() || data.size > MAX_SHARE_BYTES) throw Invalid("data")
                    ShareImage(data, mime, safeFileName(p.opt("name") as? String, mime))
                }

                "compass.start" -> CompassStart
                "compass.stop" -> CompassStop

                "haptic" -> {
                    val style = (p.opt("style") as? String)
                        ?.takeIf { it in HAPTIC_STYLES } ?: throw Invalid("style")
                    Haptic(style)
                }

                // Reciter ids are checked against the known list before use.
                "recitation.drop" -> {
                    val reciter = (p.opt("reciter") as? String)
                        ?.takeIf(RecitationSource::isReciterId) ?: throw Invalid("reciter")
                    RecitationDrop(reciter)
                }

                "recitation.list" -> {
                    val reciter = (p.opt("reciter") as? String)
                        ?.takeIf(RecitationSource::isReciterId) ?: throw Invalid("reciter")
                    RecitationList(reciter)
                }

                "recitation.save" -> {
                    val reciter = (p.opt("reciter") as? String)
                        ?.takeIf(RecitationSource::isReciterId) ?: throw Invalid("reciter")
                    // 2.0 is accepted as 2, but 2.5 and the string "2" are refused.
                    val surah = wholeNumber(p.opt("surah")) ?: throw Invalid("surah")
                    if (surah !in 1..114) throw Invalid("surah")
                    val url = p.opt("url") as? String
                    if (url == null ||
                        url.toByteArray().size > 512 ||
                        !RecitationSource.isAllowed(url, reciter, surah)
                    ) throw Invalid("url")
                    RecitationSave(reciter, surah, url)
                }

                else -> throw Invalid("unknown")
            }
        }

        /** A voice id: 1 to 32 lowercase letters, digits or dashes. */
        fun isVoiceId(s: String): Boolean =
            s.length in 1..32 && s.all { it in 'a'..'z' || it in '0'..'9' || it == '-' }

        /** A whole number within Int range, or null. */
        fun wholeNumber(v: Any?): Int? {
            val n = v as? Number ?: return null
            val d = n.toDouble()
            // The rint comparison refuses fractions. The range check stops toInt from clamping, so
            // 3e9 is refused instead of becoming Int.MAX_VALUE.
            if (!d.isFinite() || d != Math.rint(d) || d < Int.MIN_VALUE || d > Int.MAX_VALUE) return null
            return d.toInt()
        }

        /**
         * A file name for a shared image: only safe characters, and an
         * extension that matches the MIME type.
         */
        fun safeFileName(raw: String?, mime: String): String {
            // Any MIME type other than png gets "jpg". parse only ever passes image/jpeg or
            // image/png.
            val ext = if (mime == "image/png") "png" else "jpg"
            // ASCII-only on purpose: isLetterOrDigit alone would also let
            // accented and other non-ASCII letters through.
            val stem = (raw ?: "").take(64).filter {
                it.code < 128 && (it.isLetterOrDigit() || it == '-' || it == '_')
            }
            // A name that is missing or loses every character to the filter falls back to
            // "khushoo".
            return (stem.ifEmpty { "khushoo" }) + "." + ext
        }

        /** Validates the page's payload and builds a prayer horizon from it. */
        fun horizon(p: JSONObject): PrayerHorizon {
            val language = AppLanguage.of(p.opt("lang") as? String) ?: throw Invalid("lang")
            // The length cap runs before ZoneId.of, so very long strings never reach the zone
            // parser.
            val tz = (p.opt("tz") as? String)?.takeIf { it.length <= 64 && validZone(it) }
                ?: throw Invalid("tz")

            val settings = p.optJSONObject("settings") ?: throw Invalid("settings")
            val voice = settings.opt("voice") as? String
                ?: throw Invalid("voice")
            if (voice.isNotEmpty() && !isVoiceId(voice)) throw Invalid("voice")
            val modesObj = settings.optJSONObject("modes") ?: throw Invalid("modes")
            // A prayer that is absent from "modes" is simply absent from the map. The map is not
            // filled in.
            val modes = mutableMapOf<Prayer, AdhanMode>()
            modesObj.keys().forEach { key ->
                // Unknown prayer or mode names are malformed.
                val prayer = Prayer.of(key) ?: throw Invalid("modes")
                modes[prayer] = AdhanMode.of(modesObj.opt(key) as? String) ?: throw Invalid("modes")
            }
            // pre must be a whole number that BeforePrayer.of accepts. A fraction and an
            // unsupported count are both reported as "pre".
            val pre = wholeNumber(settings.opt("pre")) ?: throw Invalid("pre")
            val before = BeforePrayer.of(pre) ?: throw Invalid("pre")

            val daysArr = p.optJSONArray("days") ?: throw Invalid("days")
            // An empty days array is allowed and gives a horizon with no days.
            if (daysArr.length() > MAX_DAYS) throw Invalid("days")
            val days = ArrayList<PrayerDay>()
            for (i in 0 until daysArr.length()) {
                val d = daysArr.optJSONObject(i) ?: throw Invalid("days")
                val date = (d.opt("date") as? String)?.let(LocalDay::parse) ?: throw Invalid("day")
                val t = d.optJSONObject("times") ?: throw Invalid("day")
                val times = mutableMapOf<Prayer, Int>()
                t.keys().forEach { key ->
                    val prayer = Prayer.of(key) ?: return@forEach // extra fields are not ours to reject
                    // Missing or null times are skipped.
                    if (t.opt(key) == null || t.opt(key) == JSONObject.NULL) return@forEach
                    val minute = wholeNumber(t.opt(key)) ?: throw Invalid("time")
                    // A single value outside 0..1439, such as 1440 or -1, refuses the whole
                    // horizon, not just that day.
                    if (minute !in 0..1439) throw Invalid("time")
                    times[prayer] = minute
                }
                // Days keep the order of the array. Their dates are not checked here for order or
                // duplicates.
                days.add(PrayerDay(date, times))
            }
            return PrayerHorizon(tz, language, AdhanSettings(voice, modes, before), days)
        }

        /**
         * ZoneId.of throws for malformed or unknown ids, and any exception here counts as invalid.
         * "Europe/London" passes, and "Mars/Base" fails.
         */
        private fun validZone(tz: String): Boolean = try {
            ZoneId.of(tz); true
        } catch (e: Exception) {
            false
        }
    }
}
