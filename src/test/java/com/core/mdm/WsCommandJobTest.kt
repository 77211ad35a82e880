/*
 * Runs a local WebSocket endpoint and points the app at it through the mdm_ws preferences before
 * AppStateRule signs in and MainActivity starts. The server puts every text frame into received
 * and answers each one with a force_update command; received also gets a marker when the client
 * closes. The test reads the auth frame, waits for the service start that the command triggers,
 * then signs out and expects a normal close.
 */
package com.core.mdm

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.core.mdm.firebase.EnrollmentManager
import com.core.mdm.installer.SelfUpdateService
import com.core.mdm.ws.WsCommandClient
import com.google.firebase.auth.ktx.auth
import com.google.firebase.ktx.Firebase
import java.net.InetAddress
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/** Signed in, the app starts WsCommandClient on the endpoint setting; force_update starts SelfUpdateService. */
@RunWith(AndroidJUnit4::class)
class WsCommandJobTest {
    private val server = MockWebServer()
    /**
     * Filled on the server's thread and polled from the test with a timeout, so a blocking queue.
     */
    private val received = LinkedBlockingQueue<String>()
    private val endpoint = object : ExternalResource() {
        override fun before() {
            // One upgrade response is queued, serving the client's first connection.
            server.enqueue(MockResponse().withWebSocketUpgrade(object : WebSocketListener() {
                override fun onMessage(webSocket: WebSocket, text: String) {
                    // Every frame, the first being auth, is answered with the same force_update
                    // command.
                    received += text
                    webSocket.send("""{"type":"force_update","url":"https://github.com/o/r/app.apk","version":"2.0"}""")
                }
                // When the client starts closing, its code is recorded and the close is completed
                // with 1000.
                override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                    received += "closed $code"
                    webSocket.close(1000, null)
                }
            }))
            server.start(InetAddress.getByName("127.0.0.1"), 0)
            TestSupport.app.getSharedPreferences("mdm_ws", 0).edit()
                .putString("endpoint", server.url("/ws").toString().replace("http", "ws")).commit()
        }
        // The client is stopped before the server shuts down.
        override fun after() { WsCommandClient.stop(); server.shutdown() }
    }
    private val compose = createAndroidComposeRule<MainActivity>()
    /**
     * The endpoint rule is outermost, so the preference exists before the reset and sign-in start
     * the client.
     */
    @get:Rule val chain: RuleChain = RuleChain.outerRule(endpoint).around(AppStateRule()).around(compose)

    @Test fun authThenForceUpdateStartsSelfUpdateAndSignOutCloses() {
        val app = TestSupport.app
        // The first frame, within 10 s, is the auth message.
        val auth = JSONObject(received.poll(10, TimeUnit.SECONDS)!!)
        assertEquals("auth", auth.getString("type"))
        // getIdToken(false) returns the current token, which must equal the one sent.
        assertEquals(Firebase.auth.currentUser!!.getIdToken(false).result.token, auth.getString("idToken"))
        assertEquals(EnrollmentManager.getHardwareId(app), auth.getString("deviceId"))

        var started = shadowOf(app).nextStartedService
        // The command arrives on the socket's thread, so the started service is polled for up to
        // 10 s.
        for (i in 0 until 100) { if (started != null) break; Thread.sleep(100); started = shadowOf(app).nextStartedService }
        assertEquals(SelfUpdateService::class.java.name, started!!.component!!.className)
        assertEquals("https://github.com/o/r/app.apk", started.getStringExtra("url"))
        assertEquals("2.0", started.getStringExtra("version"))

        // Signing out closes the socket with code 1000, which onClosing records.
        Firebase.auth.signOut()
        compose.waitForIdle()
        assertEquals("closed 1000", received.poll(10, TimeUnit.SECONDS))
    }
}
