package com.rennonix.khushoo.adhan

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.rennonix.khushoo.AppEvents
import org.json.JSONObject

/**
 * Re-plans alarms from the persisted store on system broadcasts, and tells
 * the app to refresh after a time or time zone change.
 */
class SystemEventsReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // goAsync keeps the broadcast alive while work runs off the main thread. finish must
        // always run, hence the finally.
        val pending = goAsync()
        Thread {
            try {
                AdhanCenter.replanFromStore(context)
                // Every broadcast re-plans. Only time or zone changes also ask the app to refresh.
                if (intent.action == Intent.ACTION_TIME_CHANGED ||
                    intent.action == Intent.ACTION_TIMEZONE_CHANGED
                ) {
                    AppEvents.emit("adhan.refresh", JSONObject())
                }
            } finally {
                pending.finish()
            }
        }.start()
    }
}
