/*
 * Sets up each Robolectric screen test. A fresh server is started before every test, with the
 * app's API base pointed at it, and stopped after the test. Helpers sign in and store the session,
 * launch activities through their full lifecycle, read the latest toast and the next started
 * intent, and run the main looper until a condition holds.
 */
package top.tormelor.kuaidui

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.widget.TextView
import java.time.Duration
import org.junit.After
import org.junit.Assert.fail
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import top.tormelor.kuaidui.net.ApiClient
import top.tormelor.kuaidui.net.AppPrefs
import top.tormelor.kuaidui.net.SessionStore
import top.tormelor.kuaidui.stub.StubServer

/** Base of the screen tests: the stand-in server on 127.0.0.1, reached through the app's own setting. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    lateinit var server: StubServer
    /**
     * The Robolectric application, which the tests use as the Context for prefs, intents and
     * shadows.
     */
    val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun startServer() {
        server = StubServer.start()
        // Set through AppPrefs, so the code under test reaches this server by its normal setting.
        AppPrefs.setApiBase(app, server.baseUrl())
    }

    @After
    fun stopServer() = server.stop()

    /** Runs the main looper (its clock too) until [cond] holds; network calls finish on their own threads meanwhile. */
    fun waitUntil(what: String = "condition", timeoutMs: Long = 8000, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < end) {
            // Each round advances the main looper's clock by 20 ms, running due posts and
            // coroutine resumptions, then sleeps 15 ms of real time; the default 8000 ms allows at
            // most about 230 rounds.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            if (cond()) return
            Thread.sleep(15)
        }
        // At the deadline the test fails with the given description.
        fail("timed out waiting for $what")
    }

    /** Signs in through the stand-in (a first login creates the account) and keeps the session as the app does. */
    fun login(name: String = "alice", password: String = "secret1"): String {
        val r = ApiClient.login(name, password)
        SessionStore.saveLogin(app, r.token, r.user)
        return r.token
    }

    /**
     * setup drives the activity through create, start, resume and visible before it is returned.
     */
    fun <T : Activity> launch(cls: Class<T>, intent: Intent = Intent(app, cls)): T =
        Robolectric.buildActivity(cls, intent).setup().get()

    fun toast(): String? = ShadowToast.getTextOfLatestToast()?.toString()

    /**
     * Each call takes the next intent the application started, so repeated calls give later
     * intents and then null.
     */
    fun nextStarted(): Intent? = shadowOf(app).nextStartedActivity

    fun Activity.text(id: Int): String = findViewById<TextView>(id).text.toString()
}
