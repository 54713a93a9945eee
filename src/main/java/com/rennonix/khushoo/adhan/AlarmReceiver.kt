/*
 * Routes the two alarm actions to `AdhanCenter` and ignores every other action.
 */
package com.rennonix.khushoo.adhan

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * Receives the scheduled alarms and hands them to [AdhanCenter].
 */
class AlarmReceiver : BroadcastReceiver() {

    companion object {
        /** A scheduled alarm is due. */
        const val ACTION_NEXT = "com.rennonix.khushoo.adhan.NEXT"

        /** Test alarm. */
        const val ACTION_TEST = "com.rennonix.khushoo.adhan.TEST"
    }

    override fun onReceive(context: Context, intent: Intent) {
        // Each action maps to one `AdhanCenter` call. Any other or null action does nothing.
        when (intent.action) {
            ACTION_NEXT -> AdhanCenter.fireDue(context)
            ACTION_TEST -> AdhanCenter.fireTest(context)
        }
    }
}
