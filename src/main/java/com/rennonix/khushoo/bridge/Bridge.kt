/*
 * Receives JSON request messages posted by the web page, decodes them into BridgeRequest variants,
 * runs each in its own coroutine on the given scope, and answers with an object that echoes the
 * numeric id plus either "result" or "error". The Ready handshake stores the caller's reply proxy
 * and hooks AppEvents and compass headings so they can push unsolicited event messages.
 * pageWillLoad clears that state, so nothing is pushed until the next Ready. Blocking work such as
 * adhan scheduling, recitation storage and feedback posting is moved to the IO dispatcher through
 * io. The companion fills placeholder tokens in the injected page script.
 */
package com.rennonix.khushoo.bridge

import android.Manifest
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import android.webkit.WebView
import androidx.webkit.JavaScriptReplyProxy
import androidx.webkit.WebMessageCompat
import androidx.webkit.WebViewCompat
import com.rennonix.khushoo.AppEvents
import com.rennonix.khushoo.BuildConfig
import com.rennonix.khushoo.MainActivity
import com.rennonix.khushoo.adhan.AdhanCenter
import com.rennonix.khushoo.device.CompassService
import com.rennonix.khushoo.device.Haptics
import com.rennonix.khushoo.device.LocationService
import com.rennonix.khushoo.device.ShareService
import com.rennonix.khushoo.net.FeedbackClient
import com.rennonix.khushoo.net.TelemetryClient
import com.rennonix.khushoo.recitation.RecitationStore
import com.rennonix.khushoo.web.WebOrigin
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import java.io.File

// The native bridge. Requests from the app origin's main frame are answered
// through their reply proxy; the proxy handed over on `ready` also carries
// pushed events until the next page load.
class Bridge(
    private val activity: MainActivity,
    private val scope: CoroutineScope,
    private val recitations: RecitationStore,
) : WebViewCompat.WebMessageListener {

    private val ctx = activity.applicationContext
    private val location = LocationService(ctx)
    private val compass: CompassService = CompassService(ctx, location)
    /**
     * Set only by a Ready request and cleared by pageWillLoad; send pushes events through it.
     */
    private var proxy: JavaScriptReplyProxy? = null
    /**
     * Gates both send and the compass callback, so pushes stop as soon as pageWillLoad runs.
     */
    private var ready = false

    init {
        // A heading that arrives after the handshake was dropped stops the compass instead of
        // being pushed, so a sensor left running shuts down on its next reading.
        compass.onHeading = { deg, exact, acc ->
            if (ready) send("compass", JSONObject().put("deg", deg).put("exact", exact).put("acc", acc))
            else compass.stop()
        }
    }

    override fun onPostMessage(
        view: WebView,
        message: WebMessageCompat,
        sourceOrigin: Uri,
        isMainFrame: Boolean,
        replyProxy: JavaScriptReplyProxy,
    ) {
        // Subframe or foreign-origin messages are dropped without any reply.
        if (!isMainFrame || !WebOrigin.isApp(sourceOrigin)) return
        val raw = message.data ?: return
        // The cap is 24 * 1024 * 1024 = 25,165,824 characters; anything longer is dropped without
        // a reply.
        if (raw.length > 24 * 1024 * 1024) return // size-capped
        // Unparsable JSON gets no reply because there is no id to answer to.
        val json = try {
            JSONObject(raw)
        } catch (_: Exception) {
            return
        }
        // A string id such as {"id":"7"} fails the Number cast and is ignored; a numeric id is
        // echoed back as given.
        val id = json.opt("id") as? Number ?: return // messages without a numeric id are ignored
        // Once the id is known, a request that does not decode is answered with the error
        // "invalid".
        val req = try {
            BridgeRequest.parse(json)
        } catch (_: Exception) {
            reply(replyProxy, id, error = "invalid")
            return
        }
        // Each request runs in its own coroutine, so replies can arrive out of order and the page
        // must match them by id.
        scope.launch {
            val result = try {
                handle(req, replyProxy)
            } catch (_: Exception) {
                null
            }
            // A thrown exception and a null result, such as GeoCurrent finding no location, both
            // become the error "failed", and the page cannot tell them apart.
            if (result == null) reply(replyProxy, id, error = "failed")
            else reply(replyProxy, id, value = result)
        }
    }

    /**
     * If an error is given it takes precedence over value; a null value is written as JSON null so
     * "result" is always present.
     */
    private fun reply(p: JavaScriptReplyProxy, id: Number, value: Any? = null, error: String? = null) {
        val out = JSONObject().put("id", id)
        if (error != null) out.put("error", error) else out.put("result", value ?: JSONObject.NULL)
        try {
            p.postMessage(out.toString())
        } catch (_: Exception) {
            // Page already gone — the reply is dropped.
        }
    }

    /**
     * Events sent before the handshake or after pageWillLoad are discarded, not queued.
     */
    fun send(name: String, data: JSONObject) {
        val p = proxy ?: return
        if (!ready) return
        try {
            p.postMessage(JSONObject().put("event", name).put("data", data).toString())
        } catch (_: Exception) {
        }
    }

    // Main-frame navigation away: drop the handshake and the event hooks so
    // the next document re-handshakes clean.
    fun pageWillLoad() {
        ready = false
        proxy = null
        compass.stop()
        // Detaches the event hook installed on Ready.
        AppEvents.attach(null)
    }

    /**
     * Only the compass stops; the handshake stays, so the page must send a compass start request
     * again to resume headings.
     */
    fun pause() {
        compass.stop()
    }

    /**
     * Runs the blocking block on the IO dispatcher and resumes in the caller's context with its
     * result.
     */
    private suspend fun <T> io(block: () -> T): T = withContext(Dispatchers.IO) { block() }

    /**
     * Dispatches by a chain of type checks; a variant with no branch reaches the final throw,
     * which onPostMessage turns into "failed".
     */
    private suspend fun handle(r: BridgeRequest, proxy: JavaScriptReplyProxy): Any? {
        // ── Handshake ──
        if (r is BridgeRequest.Ready) {
            // A later Ready replaces the proxy, so events go only to the most recent handshake.
            this.proxy = proxy
            ready = true
            AppEvents.attach { name, data -> send(name, data) }
            // Refresh the voice flags off the main thread; replan only if
            // something changed.
            scope.launch {
                // The replan runs only when refreshFlags reports a change.
                if (io { AdhanCenter.refreshFlags(ctx) }) {
                    io { AdhanCenter.replanFromStore(ctx) }
                }
            }
            // The reply is built while the flag refresh may still be running, so voices() can
            // reflect flags from before that refresh.
            return JSONObject()
                .put("caps", JSONArray(CAPABILITIES))
                .put("version", BuildConfig.VERSION_NAME)
                .put("build", BuildConfig.VERSION_CODE.toString())
                .put("voices", voices())
                .put("credits", credits())
                .put("permission", AdhanCenter.permission(ctx))
        }
        // ── Adhan ──
        if (r is BridgeRequest.AdhanSchedule) {
            // The apply runs off the UI thread.
            val res = io { AdhanCenter.schedule(ctx, r.horizon) }
            // A missing until is sent as JSON null; a present one is converted to a double.
            return JSONObject().put("scheduled", res.scheduled).put("permission", res.permission)
                .put("until", res.until?.toDouble() ?: JSONObject.NULL)
        }
        if (r is BridgeRequest.AdhanStatus) {
            return JSONObject().put("permission", AdhanCenter.permission(ctx))
        }
        if (r is BridgeRequest.AdhanPermission) {
            val state = activity.requestNotifications()
            // On grant: arm the stored plan now, then ask once to run unrestricted.
            if (state == "granted") {
                io { AdhanCenter.replanFromStore(ctx) }
                activity.askBatteryOnce()
            }
            return JSONObject().put("permission", state)
        }
        if (r is BridgeRequest.AdhanPreview) {
            // A null duration from preview is answered as ok false rather than as an error.
            val dur = AdhanCenter.preview(ctx, r.voice, r.sound.name)
            return if (dur != null) JSONObject().put("ok", true).put("duration", dur)
            else JSONObject().put("ok", false)
        }
        if (r is BridgeRequest.AdhanStop) {
            AdhanCenter.stopAudio(ctx)
            return JSONObject().put("ok", true)
        }
        if (r is BridgeRequest.AdhanTest) {
            val res = io { AdhanCenter.scheduleTest(ctx, r.voice, r.mode, r.language) }
            return JSONObject().put("scheduled", res.scheduled)
                .put("permission", res.permission)
                .put("sound", res.sound ?: JSONObject.NULL)
        }
        // ── Share / haptics ──
        if (r is BridgeRequest.ShareImage) {
            // The share outcome is nested under "result", so the page reads it as result.result.
            return JSONObject().put("result", ShareService.share(activity, r.data, r.name, r.mime))
        }
        if (r is BridgeRequest.Haptic) {
            Haptics.play(ctx, r.style)
            return JSONObject().put("ok", true)
        }
        // ── Location ──
        if (r is BridgeRequest.GeoCurrent) {
            // The system prompt is shown only when permission is missing and the state is still
            // "prompt"; current() is attempted either way.
            if (!location.granted() && geoState() == "prompt") activity.requestLocation()
            return location.current() // null is answered as "failed"
        }
        if (r is BridgeRequest.GeoStatus) return JSONObject().put("state", geoState())
        // ── Compass ──
        if (r is BridgeRequest.CompassStart) return JSONObject().put("state", compass.start())
        if (r is BridgeRequest.CompassStop) {
            compass.stop()
            return JSONObject().put("ok", true)
        }
        // ── Theme ──
        if (r is BridgeRequest.Theme) {
            activity.applyTheme(r.dark)
            return JSONObject().put("ok", true)
        }
        // ── Settings ──
        if (r is BridgeRequest.OpenSettings) {
            // Opens the system app details screen for this package through a package: URI.
            activity.startActivity(
                Intent(
                    Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.parse("package:${ctx.packageName}"),
                )
            )
            return JSONObject().put("ok", true)
        }
        // ── Feedback ──
        if (r is BridgeRequest.Feedback) {
            // Whatever post returns becomes the result directly; a null return is answered as
            // "failed".
            return io { FeedbackClient.post(r.path, r.body) }
        }
        // ── Recitation store ──
        if (r is BridgeRequest.RecitationList) {
            // The pair's first item is the list of surahs and its second is the byte total.
            val pair = io { recitations.list(r.reciter) }
            return JSONObject()
                .put("surahs", JSONArray(pair.first))
                .put("bytes", pair.second)
        }
        if (r is BridgeRequest.RecitationSave) {
            return io {
                try {
                    // The nanoTime suffix gives concurrent saves distinct staging files.
                    val staging = File(ctx.cacheDir, "recitation-${System.nanoTime()}.part")
                    val bytes = recitations.save(r.reciter, r.surah, r.url, staging)
                    JSONObject().put("ok", true).put("bytes", bytes)
                } catch (_: Exception) {
                    JSONObject().put("ok", false)
                }
            }
        }
        if (r is BridgeRequest.RecitationDrop) {
            return io {
                recitations.drop(r.reciter)
                JSONObject().put("ok", true)
            }
        }
        if (r is BridgeRequest.RecitationRoom) {
            return io { JSONObject().put("free", recitations.freeBytes()) }
        }
        // ── Usage beacons ──
        if (r is BridgeRequest.Telemetry) {
            // Recording runs on the scope's dispatcher, not through io.
            TelemetryClient.record(r.events)
            return JSONObject().put("ok", true)
        }
        throw NoWhenBranchMatchedException()
    }

    /**
     * Combines whether location was asked for before with whether the system still allows asking
     * again.
     */
    private fun geoState(): String =
        location.state(activity.askedLocation(), AppEvents.mayAskAgain(Manifest.permission.ACCESS_FINE_LOCATION))

    private fun voices(): JSONArray {
        // Without a catalog, the page receives an empty voice list.
        val cat = AdhanCenter.catalog(ctx) ?: return JSONArray()
        val flags = AdhanCenter.flags(ctx)
        val arr = JSONArray()
        // Only voices that available() allows under the current flags are listed.
        for (v in cat.available(flags)) {
            val o = JSONObject()
                .put("id", v.id)
                .put("ar", v.name.ar)
                .put("en", v.name.en)
                .put("default", v.id == cat.defaultVoice)
                .put("adhan", v.hasAdhan)
                .put("takbir", v.hasTakbir)
                .put("fajr", v.hasFajr)
            o.put("tags", JSONArray().apply {
                for (t in v.tags) put(JSONObject().put("ar", t.ar).put("en", t.en))
            })
            // Optional sub line, sent only when it has some text.
            v.sub?.let { if (it.ar.isNotEmpty() || it.en.isNotEmpty()) {
                o.put("subAr", it.ar); o.put("subEn", it.en)
            } }
            arr.put(o)
        }
        return arr
    }

    /**
     * Falls back to an empty string when there is no catalog, no credits name, or the asset cannot
     * be read.
     */
    private fun credits(): String =
        AdhanCenter.catalog(ctx)?.credits?.let { f ->
            try {
                // The credits name is looked up under the voices/ folder in the app assets.
                ctx.assets.open("voices/$f").use { it.readBytes().toString(Charsets.UTF_8) }
            } catch (_: Exception) {
                ""
            }
        } ?: ""

    companion object {
        const val NAME = "khushooBridge"

        // Substituted into the page script (__CAPS__) and reported on ready.
        val CAPABILITIES = listOf(
            "adhan",
            "share",
            "haptics",
            "geo",
            "compass",
            "feedback",
            "recitation",
        )

        /**
         * Each placeholder is replaced at every occurrence; a version name such as 1.4.2-beta is
         * inlined as 1.4.2.
         */
        fun script(template: String) =
            template
                .replace("__CAPS__", JSONArray(CAPABILITIES).toString())
                // the version stays filtered to digits+dot so it can't break out
                // of the string literal
                .replace("__VERSION__", BuildConfig.VERSION_NAME.filter { it.isDigit() || it == '.' })
                .replace("__BUILD__", BuildConfig.VERSION_CODE.toString())
                // the telemetry URL is inlined unfiltered
                .replace("__TEL_URL__", TelemetryClient.URL)
    }
}
