/*
 * Keeps one long-lived WebSocket open to the backend while started. Once the socket opens, it
 * sends an auth frame holding the Firebase ID token and the hardware id, and it passes incoming
 * JSON to handleMessage. start reads the endpoint and creates a coroutine scope, and
 * scheduleConnect launches connect inside it. A failed or abnormally closed socket calls
 * scheduleReconnect, whose delay doubles from the minimum up to the maximum and resets on a
 * successful open. stop closes the socket and drops the scope, after which no further connects can
 * be scheduled.
 */
package com.core.mdm.ws

import android.content.Context
import android.util.Log

import com.core.mdm.R
import com.core.mdm.firebase.EnrollmentManager
import com.core.mdm.installer.SelfUpdateService
import com.google.firebase.auth.ktx.auth
import com.google.firebase.ktx.Firebase

import java.util.concurrent.TimeUnit

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await

import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

import org.json.JSONObject

/**
 * WebSocket command channel.
 *
 * Connects to the backend's WS server, authenticates with the device's
 * existing Firebase ID token, and listens for admin-triggered actions.
 * The only action handled today is `force_update`; new action types
 * should be added to `handleMessage`.
 */
object WsCommandClient {

    private const val TAG = "WsCommandClient"
    /**
     * Backoff runs 2 000, 4 000, 8 000, 16 000, 32 000, then stays at 64 000 ms.
     */
    private const val RECONNECT_MIN_MS = 2_000L
    private const val RECONNECT_MAX_MS = 64_000L
    /** The `endpoint` setting (prefs `mdm_ws`, default the `ws_endpoint` string resource), read at [start]; blank = off. */
    private var endpoint = ""

    /**
     * Non-null exactly while started; start and scheduleConnect both use it as the on/off flag.
     */
    private var scope: CoroutineScope? = null
    private var connectJob: Job? = null
    private var ws: WebSocket? = null
    private var appContext: Context? = null
    /**
     * Delay for the next reconnect, doubled after each scheduled reconnect and reset by onOpen and
     * stop.
     */
    private var backoffMs = RECONNECT_MIN_MS

    private val http = OkHttpClient.Builder()
        .pingInterval(30, TimeUnit.SECONDS)
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(0, TimeUnit.SECONDS) // 0 = no read timeout (long-lived push channel)
        .build()

    fun start(context: Context) {
        // A saved endpoint preference wins over the built-in string resource, and trimming makes
        // whitespace-only values count as blank.
        endpoint = (context.getSharedPreferences("mdm_ws", Context.MODE_PRIVATE).getString("endpoint", null)
            ?: context.getString(R.string.ws_endpoint)).trim()
        if (endpoint.isBlank()) return // backend not configured yet
        // The endpoint is re-read before this check, so calling start again while running changes
        // the URL for the next reconnect without touching the current socket.
        if (scope != null) return // already started
        appContext = context.applicationContext

        scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
        scheduleConnect(delayMs = 0L)
    }

    fun stop() {
        connectJob?.cancel()
        // Code 1000 is normal closure, which onClosed treats as intentional and does not reconnect
        // on.
        ws?.close(1000, "Service stopped")
        ws = null
        // Once the scope is cancelled, a late onClosed or onFailure reaches scheduleConnect with a
        // null scope and schedules nothing.
        scope?.cancel()
        scope = null
        backoffMs = RECONNECT_MIN_MS
    }

    private fun scheduleConnect(delayMs: Long) {
        val s = scope ?: return
        connectJob = s.launch {
            if (delayMs > 0) delay(delayMs)
            // isActive skips the connect when a cancel lands while the delay is ending.
            if (isActive) connect()
        }
    }

    private suspend fun connect() {
        val ctx = appContext ?: return
        // getIdToken(false) reuses the cached token unless it has expired, and no signed-in user
        // or any exception ends up as null.
        val idToken = runCatching {
            Firebase.auth.currentUser?.getIdToken(false)?.await()?.token
        }.getOrNull()
        if (idToken == null) {
            // Not signed in yet or no token available — retry shortly.
            scheduleConnect(delayMs = RECONNECT_MIN_MS)
            return
        }

        val hardwareId = EnrollmentManager.getHardwareId(ctx)
        val request = Request.Builder()
            .url(endpoint.trimEnd('/'))
            .build()

        // Held from the start of the handshake, so a stop() before it completes closes it too.
        ws = http.newWebSocket(request, object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                ws = webSocket
                backoffMs = RECONNECT_MIN_MS
                // Auth is the first frame sent after open, and an auth_ok reply is only logged by
                // handleMessage.
                webSocket.send(
                    JSONObject().apply {
                        put("type", "auth")
                        put("idToken", idToken)
                        put("role", "device")
                        put("deviceId", hardwareId)
                    }.toString()
                )
                Log.i(TAG, "WS connected to backend")
            }

            override fun onMessage(webSocket: WebSocket, text: String) {
                // Non-JSON text or a throwing handler is logged and dropped, so one bad message
                // never closes the socket.
                runCatching { handleMessage(JSONObject(text)) }
                    .onFailure { Log.w(TAG, "Bad WS message: ${it.message}") }
            }

            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                // Answers the peer's close with 1000 to complete the closing handshake.
                webSocket.close(1000, null)
            }

            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                ws = null
                Log.i(TAG, "WS closed (code=$code)")
                // Any code other than 1000 triggers a reconnect with the current backoff.
                if (code != 1000) scheduleReconnect()
            }

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                ws = null
                Log.w(TAG, "WS failure: ${t.message}")
                scheduleReconnect()
            }
        })
    }

    private fun handleMessage(msg: JSONObject) {
        val ctx = appContext ?: return
        // A missing type reads as an empty string from optString, and it falls through with
        // unknown types without any action.
        when (msg.optString("type")) {
            "auth_ok" -> Log.i(TAG, "WS authenticated (session=${msg.optString("sessionId")})")

            "force_update" -> {
                val url = msg.optString("url")
                val version = msg.optString("version")
                // A force_update without a url is ignored, while an empty version is passed
                // through as is.
                if (url.isNotEmpty()) {
                    Log.i(TAG, "force_update: v$version → $url")
                    SelfUpdateService.start(ctx, url, version)
                }
            }

            "error" -> Log.w(TAG, "Server error: ${msg.optString("message")}")
        }
    }

    private fun scheduleReconnect() {
        Log.i(TAG, "Reconnecting in ${backoffMs}ms")
        scheduleConnect(backoffMs)
        // The current delay is used first and doubled afterwards, so after an open the reconnects
        // wait 2 s, 4 s, 8 s and so on, capped at 64 s.
        backoffMs = (backoffMs * 2).coerceAtMost(RECONNECT_MAX_MS)
    }
}
