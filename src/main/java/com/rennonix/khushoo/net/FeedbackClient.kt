package com.rennonix.khushoo.net

import org.json.JSONObject

/** Sends the page's feedback to the relay and hands its answer back to the page. */
object FeedbackClient {
    const val RELAY = "https://relay.example"

    /**
     * [path] is /ticket or /tickets, [body] the text of a JSON object. The page gets the HTTP
     * status (-1 when the relay could not be reached) and the relay's JSON answer, or JSON null
     * when the reply was not JSON.
     */
    fun post(path: String, body: String): JSONObject {
        val (status, text) = postJson(RELAY + path, body, 15_000)
        val answer: Any = try { JSONObject(text) } catch (e: Exception) { JSONObject.NULL }
        return JSONObject().put("status", status).put("body", answer)
    }
}
