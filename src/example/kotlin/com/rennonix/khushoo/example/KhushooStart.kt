/*
 * Runs MainActivity inside Robolectric and drives it from standard input, one command per line,
 * printing each change it sees on the phone. start() sets up the phone, launches the activity and
 * then loops: every 50 ms, or after each command, step() advances the main looper by the real time
 * that has passed, runs any services the app asked for, and report() prints what changed. Commands
 * act through the public surfaces the app already uses: bridge messages, WebViewClient calls,
 * broadcasts, sensor and location events, permission results, alarms, and taps on dialog buttons
 * and notifications. The shown* fields hold the last printed state, so each change is printed only
 * once.
 */
package com.rennonix.khushoo.example

import android.app.Activity
import android.app.AlarmManager
import android.app.AlertDialog
import android.app.Notification
import android.app.NotificationManager
import android.app.Service
import android.content.ComponentName
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.hardware.Sensor
import android.hardware.SensorManager
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.os.VibratorManager
import android.webkit.WebResourceRequest
import android.widget.Button
import androidx.core.view.WindowCompat
import androidx.webkit.JavaScriptReplyProxy
import androidx.webkit.WebMessageCompat
import com.rennonix.khushoo.MainActivity
import com.rennonix.khushoo.adhan.AdhanPlaybackService
import com.rennonix.khushoo.web.WebOrigin
import java.io.FileDescriptor
import java.io.FileInputStream
import java.nio.ByteBuffer
import java.nio.channels.FileChannel
import java.time.Duration
import java.time.Instant
import java.time.ZoneId
import java.util.TimeZone
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import kotlin.math.cos
import kotlin.math.sin
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.SensorBuilder
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowActivity
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowStatFs
import org.robolectric.shadows.ShadowVibrator
import org.robolectric.shadows.util.DataSource
import org.robolectric.util.ReflectionHelpers

// The app's start: MainActivity on a Robolectric phone, driven line by line from standard input.
// It does only what Android, the WebView and the user would do; see run-app for the commands.
@RunWith(RobolectricTestRunner::class)
class KhushooStart {

    /**
     * Shared with the app under test: every system service below is the one the app itself gets
     * from this context.
     */
    private val app = RuntimeEnvironment.getApplication()
    private val notifications = app.getSystemService(NotificationManager::class.java)!!
    private val alarms = app.getSystemService(AlarmManager::class.java)!!
    private val sensors = app.getSystemService(SensorManager::class.java)!!
    /**
     * The same Sensor instance is registered in start() and used as the source of every heading()
     * event, so the app's listener on the rotation vector receives them.
     */
    private val rotation = SensorBuilder.newBuilder().setType(Sensor.TYPE_ROTATION_VECTOR).build()
    private val vibrator = app.getSystemService(VibratorManager::class.java)!!.defaultVibrator
    private lateinit var activity: MainActivity
    /**
     * Keyed by component, so a second start intent for a running service reaches the existing
     * controller instead of creating another one.
     */
    private val services = mutableMapOf<ComponentName, ServiceController<out Service>>()
    /**
     * Shared by all services and increased on every start, so each onStartCommand gets a new id,
     * as on a device.
     */
    private var startId = 0

    /** The page's side of the bridge: every reply and pushed event, one JSON line each. */
    private val page = object : JavaScriptReplyProxy() {
        // A reply or event from the bridge arrives here as text and is printed whole on one line.
        override fun postMessage(message: String) = println(message)
        override fun postMessage(arrayBuffer: ByteArray) = println("<${arrayBuffer.size} bytes>")
    }

    /**
     * The single test runs the whole interactive session, so it lasts until "quit" or the end of
     * standard input.
     */
    @Test
    fun start() {
        // The phone: a rotation-vector sensor and 2 GB free of 4 GB of storage (4 KiB blocks).
        shadowOf(sensors).addSensor(rotation)
        ShadowStatFs.registerStats(app.filesDir, 1_000_000, 500_000, 500_000)
        // The media player reports each sound's real length, read from the file it is given.
        DataSource.setFileDescriptorTransform { fd, offset ->
            val ms = soundLength(fd, offset) ?: 0L
            "sound@$offset:${ms}ms".also { ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(it), ShadowMediaPlayer.MediaInfo(ms.toInt(), 0)) }
        }
        // Android's part of an uncaught exception: the app's own handler (CrashReports) still runs.
        val appHandler = Thread.getDefaultUncaughtExceptionHandler()
        // Wraps the handler installed at this moment, so a crash is printed first and then still
        // passes to it.
        Thread.setDefaultUncaughtExceptionHandler { t, e -> println("crash: $e"); appHandler?.uncaughtException(t, e) }
        // setup() takes the activity through create, start and resume, so onResume's update check
        // has already been launched.
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        activity = controller.get()
        // Seeds the last printed bars, so report() prints bar colours only once the page changes
        // them.
        shownBars = bars()
        println()
        // Printed once at start; later changes appear only through report().
        println("page: " + shadowOf(activity.webView).lastLoadedUrl)
        println("ua: " + activity.webView.settings.userAgentString)
        println("channels: " + notifications.notificationChannels.joinToString { "${it.id} (importance ${it.importance})" })

        // The reader thread feeds this queue, so the main thread never blocks on standard input
        // and keeps the looper moving.
        val input = LinkedBlockingQueue<String>()
        thread(isDaemon = true, name = "stdin") {
            System.`in`.bufferedReader().forEachLine(input::put)
            // The end of input becomes a "quit", so the session ends cleanly when input is piped
            // in.
            input.put("quit")
        }
        while (true) {
            // Polling waits at most 50 ms, so time keeps advancing even when no command arrives.
            val line = input.poll(50, TimeUnit.MILLISECONDS)?.trim()
            step()
            if (line.isNullOrEmpty()) continue
            if (line == "quit") break
            // A bad command, such as "location" with a missing number, prints an error and the
            // loop goes on.
            try { handle(line) } catch (e: Exception) { println("error: $e") }
            // About 300 ms of stepping lets coroutine and IO work started by the command finish
            // and print before the next line is read.
            pump(300)
        }
        // The activity goes through its teardown before the services, and a short pump afterwards
        // lets their final output print.
        controller.pause().stop().destroy()
        services.values.forEach { it.destroy() }
        pump(100)
    }

    // ── time: the main looper and its clock follow the wall clock ───────

    private var last = System.nanoTime()

    /**
     * Converts the elapsed real time into whole milliseconds for the looper's clock.
     */
    private fun step() {
        val ms = (System.nanoTime() - last) / 1_000_000
        // Only the whole milliseconds are consumed, so the remainder carries forward: 73.4 ms
        // elapsed advances the clock by 73 ms and keeps 0.4 ms for the next step.
        last += ms * 1_000_000
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
        runServices()
        report()
    }

    /**
     * Keeps stepping every 20 ms for [ms] of wall time, so work posted with delays runs at real
     * speed.
     */
    private fun pump(ms: Long) {
        val end = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < end) { Thread.sleep(20); step() }
    }

    // ── the user, the page and the system ───────────────────────────────

    private fun handle(line: String) {
        // A line starting with "{" counts as a message from the page. It is sent from the app
        // origin as the main frame, and the reply goes to [page].
        if (line.startsWith("{")) {
            activity.bridge.onPostMessage(activity.webView, WebMessageCompat(line), Uri.parse(WebOrigin.ORIGIN), true, page)
            return
        }
        // Any run of whitespace separates words. Only the commands that need it read words[1] and
        // words[2].
        val words = line.split(Regex("\\s+"))
        val arg = words.getOrNull(1)
        when (words[0]) {
            "get" -> get(arg ?: "/", words.getOrNull(2))
            "open" -> open(arg ?: return println("open: which url?"))
            "allow", "deny" -> answerPermission(words[0] == "allow")
            "location" -> locate(words[1].toDouble(), words[2].toDouble())
            "heading" -> heading(words[1].toDouble())
            "alarm" -> alarm()
            "boot" -> app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
            "update" -> app.sendBroadcast(Intent(Intent.ACTION_MY_PACKAGE_REPLACED).setPackage(app.packageName))
            "timeset" -> app.sendBroadcast(Intent(Intent.ACTION_TIME_CHANGED))
            "timezone" -> {
                // Without an id the current default zone is broadcast again unchanged.
                arg?.let { TimeZone.setDefault(TimeZone.getTimeZone(it)) }
                app.sendBroadcast(Intent(Intent.ACTION_TIMEZONE_CHANGED).putExtra("time-zone", TimeZone.getDefault().id))
            }
            "press" -> press(line.substringAfter(' ').trim())
            "wait" -> pump(((arg ?: "1").toDouble() * 1000).toLong())
            else -> println("?: {json} | get <path> [range] | open <url> | allow | deny | location <lat> <lng> | heading <deg> | " +
                "alarm | boot | update | timeset | timezone [id] | press <label>|swipe|tap | wait <s> | quit")
        }
    }

    /** The WebView asking the app origin for [path]. */
    private fun get(path: String, range: String?) {
        // Only a GET for the main frame is asked for. A Range header is added only when a range
        // was given, for example "bytes=0-99".
        val r = activity.webView.webViewClient.shouldInterceptRequest(
            activity.webView, Request(Uri.parse(WebOrigin.ORIGIN + path), false, range?.let { mapOf("Range" to it) } ?: emptyMap()),
        ) ?: return println("get: not served here (goes to the network)")
        println("get: ${r.statusCode} ${r.reasonPhrase} ${r.mimeType}")
        r.responseHeaders?.forEach { (k, v) -> println("  $k: $v") }
        // A response with no data prints as an empty body.
        val body = r.data?.use { it.readBytes() } ?: ByteArray(0)
        // Text and JSON bodies print in full; anything else, such as audio, prints only its byte
        // count.
        val text = r.mimeType.startsWith("text/") || r.mimeType.contains("json")
        println(if (text) String(body, Charsets.UTF_8) else "  <${body.size} bytes>")
    }

    /** A user's tap on a link to [url] in the page. */
    private fun open(url: String) {
        report() // so that only this tap's activity can be waiting
        val client = activity.webView.webViewClient
        val handled = client.shouldOverrideUrlLoading(activity.webView, Request(Uri.parse(url), true))
        if (!handled) client.onPageStarted(activity.webView, url, null) // the WebView navigates there
        println("open: " + when {
            !handled -> "loaded (a new document: send app.ready again)"
            // report() has just drained the started activities, so any activity found here came
            // from this tap.
            shadowOf(app).peekNextStartedActivity() != null -> "handed to the system"
            else -> "cancelled"
        })
    }

    private var answered: ShadowActivity.PermissionsRequest? = null
    private val denials = mutableMapOf<String, Int>()

    /** The user's answer to the permission dialog on screen. */
    private fun answerPermission(allow: Boolean) {
        // Robolectric keeps the last request after it is answered, so the identity check against
        // [answered] stops one dialog from being answered twice.
        val req = shadowOf(activity).lastRequestedPermission?.takeIf { it !== answered }
            ?: return println("permission: no dialog on screen")
        answered = req
        val perms = req.requestedPermissions
        if (allow) shadowOf(app).grantPermissions(*perms) else shadowOf(app).denyPermissions(*perms)
        // Android 11+: after a first denial the app may ask once more; after a second, no longer.
        if (!allow) perms.forEach { shadowOf(app.packageManager).setShouldShowRequestPermissionRationale(it, denials.merge(it, 1, Int::plus) == 1) }
        val result = if (allow) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        // The system's permission screen returns its answer as an activity result, which also ends the request.
        val answer = Intent(PackageManager.ACTION_REQUEST_PERMISSIONS)
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, perms)
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, IntArray(perms.size) { result })
        // Routes the result through the activity as the permission screen would, which ends in
        // onRequestPermissionsResult.
        shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:", req.requestCode, Activity.RESULT_OK, answer)
    }

    /** A location fix from the GPS and network providers. */
    private fun locate(lat: Double, lng: Double) {
        // Both providers are enabled and each gets the same fix, so the app gets a location
        // whichever provider it listens to.
        val lm = shadowOf(app.getSystemService(LocationManager::class.java))
        for (p in listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)) {
            lm.setProviderEnabled(p, true)
            lm.simulateLocation(Location(p).apply {
                latitude = lat; longitude = lng; accuracy = 10f
                // Both clocks carry the current time, so the fix is as fresh as a new one.
                time = System.currentTimeMillis(); elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
            })
        }
    }

    /** A rotation-vector reading: the phone turned about the vertical axis to [deg] from North. */
    private fun heading(deg: Double) {
        // The rotation vector is a unit quaternion for a turn about the vertical axis. A compass
        // heading grows clockwise, while a positive turn about z is anticlockwise, hence the
        // minus. For example, 90° gives half = -45° and values (0, 0, -0.707, 0.707).
        val half = Math.toRadians(-deg) / 2
        val values = floatArrayOf(0f, 0f, sin(half).toFloat(), cos(half).toFloat())
        shadowOf(sensors).sendSensorEventToListeners(
            SensorEventBuilder.newBuilder(rotation, values)
                .setAccuracy(SensorManager.SENSOR_STATUS_ACCURACY_HIGH)
                .setTimestamp(SystemClock.elapsedRealtimeNanos()).build(),
        )
    }

    /** Waits in real time for the next armed alarm and fires it as AlarmManager would. */
    private fun alarm() {
        // Only the earliest alarm is waited for.
        var next = shadowOf(alarms).peekNextScheduledAlarm() ?: return println("no alarm")
        println("alarm: waiting until ${time(next.triggerAtMs)}")
        while (System.currentTimeMillis() < next.triggerAtMs) {
            Thread.sleep(20); step()
            // The app may reschedule or cancel the alarm while we wait, so the target is read
            // again on every 20 ms step.
            next = shadowOf(alarms).peekNextScheduledAlarm() ?: return println("alarm: cancelled")
        }
        shadowOf(alarms).fireAlarm(next)
        println("alarm: fired")
    }

    /** Presses a button of the dialog on screen, or an action of a notification (swipe, tap). */
    private fun press(label: String) {
        // Buttons of a showing dialog come first and match the label ignoring case. Only when none
        // matches is a notification tried.
        val button = buttons(ShadowAlertDialog.getLatestAlertDialog()).firstOrNull { it.text.toString().equals(label, true) }
        if (button != null) { button.performClick(); return println("press: dialog $label") }
        // Searched in reverse of the order activeNotifications lists them.
        val shown = notifications.activeNotifications.reversed()
        when (label) {
            "swipe" -> shown.firstOrNull { it.notification.deleteIntent != null }?.let {
                // The notification is removed before its delete intent is sent, as the system
                // does.
                notifications.cancel(it.tag, it.id) // the system removes what the user swiped away
                it.notification.deleteIntent.send()
                return println("press: swiped #${it.id}")
            }
            "tap" -> shown.firstOrNull { it.notification.contentIntent != null }?.let {
                // The notification is removed on a tap only when it carries FLAG_AUTO_CANCEL.
                if (it.notification.flags and Notification.FLAG_AUTO_CANCEL != 0) notifications.cancel(it.tag, it.id)
                it.notification.contentIntent.send()
                return println("press: tapped #${it.id}")
            }
            else -> shown.firstNotNullOfOrNull { s -> s.notification.actions?.firstOrNull { it.title.toString().equals(label, true) } }?.let {
                it.actionIntent.send()
                return println("press: $label")
            }
        }
        println("press: nothing labelled '$label' on screen")
    }

    // ── the services the app asks Android to start ──────────────────────

    private fun runServices() {
        while (true) {
            // Drains every service start that has been queued. An intent without a component is
            // skipped.
            val intent = shadowOf(app).nextStartedService ?: break
            val name = intent.component ?: continue
            if (name.className != AdhanPlaybackService::class.java.name) { println("service: $name not run here"); continue }
            // One instance per running service: a later intent (STOP) reaches the same one.
            val running = services[name]
            // A running service gets the new intent through onStartCommand on the same instance.
            if (running != null) running.get().onStartCommand(intent, 0, ++startId)
            else services[name] = Robolectric.buildService(AdhanPlaybackService::class.java, intent).create().startCommand(0, ++startId)
        }
        // A service that called stopSelf is destroyed and forgotten, so its next start builds a
        // new instance.
        val stopped = services.filterValues { shadowOf(it.get()).isStoppedBySelf }
        stopped.forEach { (name, c) -> c.destroy(); services.remove(name) }
    }

    // ── what changed on the phone ───────────────────────────────────────

    private var shownNotifications = mapOf<Int, String>()
    private var shownAlarm: Long? = null
    private var shownDialog: Any? = null
    private var shownPermission: Any? = null
    private var shownVibration: Any? = null
    private var shownBars = ""

    private fun report() {
        // Compares by notification id. A notification whose description changed is printed again.
        val now = notifications.activeNotifications.associate { it.id to describe(it.notification) }
        now.forEach { (id, d) -> if (shownNotifications[id] != d) println("notification: #$id $d") }
        (shownNotifications.keys - now.keys).forEach { println("notification: #$it gone") }
        shownNotifications = now

        // Reads started activities until none are left, so each one is printed once.
        generateSequence { shadowOf(app).nextStartedActivity }
            .filter { it.action != PackageManager.ACTION_REQUEST_PERMISSIONS } // shown as a dialog below
            .forEach { println("activity: " + describe(it)) }

        val alarm = shadowOf(alarms).peekNextScheduledAlarm()?.triggerAtMs
        // Printed whenever the earliest trigger time changes, including when it becomes "none".
        if (alarm != shownAlarm) println("alarm: " + (alarm?.let(::time) ?: "none"))
        shownAlarm = alarm

        val dialog = ShadowAlertDialog.getLatestAlertDialog()?.takeIf { it.isShowing }
        val permission = shadowOf(activity).lastRequestedPermission?.takeIf { it !== answered }
        // A dialog is printed only when a different one is showing, judged by identity.
        if (dialog != null && dialog !== shownDialog) {
            println("dialog: ${shadowOf(dialog).title} | ${shadowOf(dialog).message} | buttons: ${buttons(dialog).joinToString { it.text }}")
        }
        if (permission != null && permission !== shownPermission) {
            println("dialog: permission ${permission.requestedPermissions.joinToString { it.substringAfterLast('.') }} (allow/deny)")
        }
        shownDialog = dialog
        shownPermission = permission

        val v = shadowOf(vibrator)
        // A new vibration is detected by the identity of its attributes object.
        val vibration = v.vibrationAttributesFromLastVibration
        if (vibration != null && vibration !== shownVibration) {
            // API 33+ records the effect as segments (e.g. Prebaked{effect=EFFECT_CLICK, ...}), not as an effect id.
            val segments = ReflectionHelpers.getStaticField<List<Any>>(ShadowVibrator::class.java, "vibrationEffectSegments")
            println("vibration: " + (segments.joinToString().ifEmpty { "effect ${v.effectId}, ${v.milliseconds} ms" }))
        }
        shownVibration = vibration

        // A destroyed activity's window is not read again, so the last printed bars are kept.
        val bars = if (activity.isDestroyed) shownBars else bars()
        if (bars != shownBars) println(bars)
        shownBars = bars
    }

    /** The system bars' colours and icon shade, read back from the activity's window. */
    private fun bars(): String {
        val w = activity.window
        val light = WindowCompat.getInsetsController(w, w.decorView).isAppearanceLightStatusBars
        // The navigation colour appears only when it differs from the status bar. Colours print as
        // ARGB, for example 0xFF1E1E1E becomes #FF1E1E1E.
        val nav = if (w.navigationBarColor != w.statusBarColor) ", navigation #%08X".format(w.navigationBarColor) else ""
        return "bars: #%08X%s, light icons: %s".format(w.statusBarColor, nav, light)
    }

    /** The buttons of [dialog] while it is on screen. */
    private fun buttons(dialog: AlertDialog?): List<Button> =
        if (dialog?.isShowing != true) emptyList()
        else listOf(DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_NEUTRAL)
            .mapNotNull { dialog.getButton(it)?.takeIf { b -> b.text.isNotEmpty() } }

    /**
     * Gives a single line, e.g. "[channel] title — text | actions: A, B". This value is compared
     * in report().
     */
    private fun describe(n: Notification): String {
        val actions = n.actions?.joinToString { it.title } ?: ""
        return "[${n.channelId}] ${n.extras.getCharSequence(Notification.EXTRA_TITLE)} — ${n.extras.getCharSequence(Notification.EXTRA_TEXT)}" +
            (if (actions.isNotEmpty()) " | actions: $actions" else "")
    }

    private fun describe(i: Intent): String {
        // For a chooser, the wrapped intent's action, type and shared stream are shown after an
        // arrow.
        val inner = if (i.action == Intent.ACTION_CHOOSER) i.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java) else null
        return listOfNotNull(i.action, i.data, i.type, i.component?.className).joinToString(" ") +
            (inner?.let { " → " + listOfNotNull(it.action, it.type, it.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)).joinToString(" ") } ?: "")
    }

    private fun time(ms: Long): String {
        val t = Instant.ofEpochMilli(ms).atZone(ZoneId.systemDefault()).toLocalDateTime().withNano(0)
        // Adding 999 before dividing rounds the remaining seconds up: 1500 ms shows as 2 s, and 1
        // ms shows as 1 s.
        return "$t (in ${(ms - System.currentTimeMillis() + 999) / 1000} s)"
    }

    /** The WebView's request for [url]: a main-frame GET, with [gesture] when the user tapped. */
    private class Request(private val url: Uri, private val gesture: Boolean, private val headers: Map<String, String> = emptyMap()) :
        WebResourceRequest {
        /**
         * Reports a main-frame, non-redirected GET, which is the only kind of request this session
         * sends.
         */
        override fun getUrl() = url
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = gesture
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = headers
    }

    companion object {
        /** A sound's length in ms, from the MP4 'mvhd' box of the file at [offset] in [fd]; the fd stays open. */
        fun soundLength(fd: FileDescriptor, offset: Long): Long? {
            // The channel reads at explicit positions, so the descriptor's own position is never
            // moved.
            val ch: FileChannel = FileInputStream(fd).channel
            fun read(at: Long, n: Int): ByteBuffer? {
                val b = ByteBuffer.allocate(n)
                // A read that returns nothing, such as at end of file, gives null instead of a
                // partial buffer.
                while (b.hasRemaining()) if (ch.read(b, at + b.position()) <= 0) return null
                return b.flip()
            }
            // Walks the boxes from [from] to [to], returning the start and size of the one named [type].
            fun find(from: Long, to: Long, type: String): Pair<Long, Long>? {
                var at = from
                // A box header needs 8 bytes: a 4-byte big-endian size and a 4-byte type.
                while (at + 8 <= to) {
                    val h = read(at, 8) ?: return null
                    var size = h.int.toLong() and 0xFFFFFFFFL
                    val name = String(ByteArray(4).also { h.get(it) }, Charsets.ISO_8859_1)
                    // A size of 1 means a 64-bit size follows the type.
                    if (size == 1L) size = read(at + 8, 8)?.long ?: return null
                    // A size below 8, including 0, cannot be walked past, so the search gives up.
                    if (size < 8) return null
                    if (name == type) return at to size
                    at += size
                }
                return null
            }
            // The top-level search is unbounded. It ends at the end of the file, when read returns
            // null.
            val (moov, moovSize) = find(offset, Long.MAX_VALUE, "moov") ?: return null
            // The child boxes of moov start after its own 8-byte header.
            val (mvhd, _) = find(moov + 8, moov + moovSize, "mvhd") ?: return null
            // Skips mvhd's header. 32 bytes cover the fields up to the end of a version 1 duration
            // (8-byte times).
            val b = read(mvhd + 8, 32) ?: return null
            val v1 = b.get(0).toInt() == 1
            // The timescale sits at 12 in version 0 and at 20 in version 1. A zero timescale gives
            // null, so the division below is never by zero.
            val scale = (b.getInt(if (v1) 20 else 12).toLong() and 0xFFFFFFFFL).takeIf { it > 0 } ?: return null
            val duration = if (v1) b.getLong(24) else b.getInt(16).toLong() and 0xFFFFFFFFL
            // The duration is in timescale units, e.g. 441000 at a timescale of 44100 gives 10000
            // ms.
            return duration * 1000 / scale
        }
    }
}
