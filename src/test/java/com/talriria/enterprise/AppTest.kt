package com.talriria.enterprise

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.talriria.enterprise.activities.LoginActivity
import com.talriria.enterprise.apiservices.Apiclient
import com.talriria.enterprise.base.PeltaRaXApplication
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import standin.BackendStandIn

/** Runs the app under Robolectric against a fresh backend stand-in on a free port. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    lateinit var backend: BackendStandIn
    val app: PeltaRaXApplication get() = RuntimeEnvironment.getApplication() as PeltaRaXApplication

    @Before
    fun startBackend() {
        backend = BackendStandIn.start(0)
        Apiclient.BASE_URL = backend.baseUrl()
        Apiclient.retrofit = null
    }

    @After
    fun stopBackend() = backend.stop()

    /** Lets the main looper run (Retrofit replies arrive there) until [done] holds. */
    fun waitUntil(timeoutMs: Long = 10000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            assertTrue("timed out", System.currentTimeMillis() < end)
            Thread.sleep(20)
        }
    }

    /** Signs in through the sign-in screen, as a user would; biometrics are off (no sensor here). */
    fun signIn(email: String = "nurse@example.org", password: String = "Care2025!") {
        app.touchId = false
        val login = launch<LoginActivity>()
        login.findViewById<EditText>(R.id.emailEditText).setText(email)
        login.findViewById<EditText>(R.id.passwordEditText).setText(password)
        login.findViewById<View>(R.id.loginButton).performClick()
        waitUntil { app.isUserLogin }
        nextStarted()
    }

    /** The text of the app's latest toast. */
    fun toast(): String? = ShadowToast.getLatestToast()?.view?.findViewById<TextView>(R.id.toastMsg)?.text?.toString()

    fun Activity.text(id: Int): String = findViewById<TextView>(id).text.toString()

    fun Activity.shown(id: Int) = findViewById<View>(id).visibility == View.VISIBLE

    /** The next activity the app started, or null. */
    fun nextStarted(): Intent? = shadowOf(app).nextStartedActivity

    inline fun <reified T : Activity> launch(intent: Intent? = null): T =
        Robolectric.buildActivity(T::class.java, intent ?: Intent(app, T::class.java)).setup().get()
}
