package com.rennonix.khushoo.net

import android.content.Context
import com.rennonix.khushoo.BuildConfig
import org.json.JSONArray
import org.json.JSONObject
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Sends usage beacons to the telemetry endpoint, best effort and off the calling thread. Nothing
 * is sent before [start].
 */
object TelemetryClient {
    const val URL = "https://telemetry.example/e"

    @Volatile private var sender: ExecutorService? = null

    fun start(ctx: Context) {
        if (sender != null) return
        // One daemon thread keeps the batches in order and never holds the process open.
        sender = Executors.newSingleThreadExecutor { Thread(it, "telemetry").apply { isDaemon = true } }
    }

    /** Queues one batch; a failed send is dropped and never reaches the caller. */
    fun record(events: List<TelemetryEvent>) {
        if (events.isEmpty()) return
        val batch = JSONObject()
            .put("app", "khushoo").put("platform", "android")
            .put("version", BuildConfig.VERSION_NAME).put("build", BuildConfig.VERSION_CODE.toString())
            .put("events", JSONArray().apply { events.forEach { put(it.toJson()) } })
            .toString()
        try {
            sender?.execute { postJson(URL, batch, 10_000) }
        } catch (e: Exception) {
        }
    }
}
