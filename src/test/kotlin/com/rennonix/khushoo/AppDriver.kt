package com.rennonix.khushoo

import android.net.Uri
import android.os.Looper
import androidx.webkit.JavaScriptReplyProxy
import androidx.webkit.WebMessageCompat
import com.rennonix.khushoo.web.WebOrigin
import org.json.JSONObject
import org.junit.Assert.fail
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer

/** Runs the app as its users do: MainActivity from the manifest, the page's messages through its Bridge. */
open class AppDriver {
    val app get() = RuntimeEnvironment.getApplication()
    val activity: MainActivity by lazy { Robolectric.buildActivity(MainActivity::class.java).setup().get() }
    val messages = mutableListOf<JSONObject>()
    private var lastId = 0
    private val page = object : JavaScriptReplyProxy() {
        override fun postMessage(message: String) { messages.add(JSONObject(message)) }
        override fun postMessage(message: ByteArray) {}
    }

    // Every sound reports 3 s, as the player would read from the file.
    @Before fun sounds() = ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(3000, 0) }

    /** Posts a page message and returns its id without waiting for the answer. */
    fun post(type: String, payload: String = "{}"): Int {
        val id = ++lastId
        val message = WebMessageCompat("""{"id":$id,"type":"$type","payload":$payload}""")
        activity.bridge.onPostMessage(activity.webView, message, Uri.parse(WebOrigin.ORIGIN), true, page)
        return id
    }

    fun answer(id: Int): JSONObject {
        waitFor("the answer to $id") { messages.firstOrNull { it.optInt("id", -1) == id } }.let {
            return it.optJSONObject("result") ?: fail("$id failed: $it") as Nothing
        }
    }

    fun call(type: String, payload: String = "{}") = answer(post(type, payload))

    fun event(name: String): JSONObject =
        waitFor("event $name") { messages.firstOrNull { it.optString("event") == name } }.getJSONObject("data")

    /** A one-day horizon in UTC for the madinah voice, as the page sends it. */
    fun horizon(date: String, times: String, modes: String, pre: Int = 0) =
        """{"tz":"UTC","lang":"en","settings":{"voice":"madinah","modes":$modes,"pre":$pre},""" +
            """"days":[{"date":"$date","times":$times}]}"""

    /** Runs the main looper until [found] gives a value, while other threads do their part. */
    fun <T> waitFor(what: String, found: () -> T?): T {
        repeat(1500) {
            shadowOf(Looper.getMainLooper()).idle()
            found()?.let { return it }
            Thread.sleep(10)
        }
        fail("no $what")
        throw AssertionError()
    }
}
