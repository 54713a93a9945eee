package com.rennonix.khushoo

import android.app.Activity
import android.os.Handler
import android.os.Looper
import org.json.JSONObject
import java.lang.ref.WeakReference

// Events for the running UI, delivered on the main thread. Emissions made
// before a sink attaches are queued (at most 20) and handed over on attach.
// The Activity is held weakly so it is never kept alive past its lifetime.
object AppEvents {
    private var sink: ((String, JSONObject) -> Unit)? = null
    private val main = Handler(Looper.getMainLooper())
    private val queued = mutableListOf<Pair<String, JSONObject>>()
    private var activity = WeakReference<Activity?>(null)

    fun emit(name: String, data: JSONObject) {
        // Posting to the main thread keeps the sink and the queue touched by one thread only, so
        // neither needs a lock.
        main.post {
            val s = sink
            // Once 20 events are waiting, later ones are dropped and the oldest 20 are kept.
            if (s != null) s(name, data) else if (queued.size < 20) queued.add(name to data)
        }
    }

    fun attach(s: ((String, JSONObject) -> Unit)?) {
        main.post {
            sink = s
            if (s != null) {
                // The queue is copied and cleared before delivery. attach(null) leaves it alone,
                // so later events keep queueing.
                val drained = queued.toList()
                queued.clear()
                drained.forEach { (n, d) -> s(n, d) }
            }
        }
    }

    fun setActivity(a: Activity?) { activity = WeakReference(a) }

    // Without a live Activity, asking is assumed to still be allowed.
    fun mayAskAgain(permission: String): Boolean =
        activity.get()?.shouldShowRequestPermissionRationale(permission) ?: true
}
