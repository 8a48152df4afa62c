package com.talriria.enterprise

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.graphics.drawable.BitmapDrawable
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.talriria.enterprise.activities.LoginActivity
import com.talriria.enterprise.apiservices.Apiclient
import com.talriria.enterprise.base.PeltaRaXApplication
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import org.junit.After
import org.junit.Assert.assertEquals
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
            idle()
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

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    fun View.text(id: Int): String = findViewById<TextView>(id).text.toString()

    fun View.shown(id: Int) = findViewById<View>(id).visibility == View.VISIBLE

    fun Activity.text(id: Int) = window.decorView.text(id)

    fun Activity.shown(id: Int) = window.decorView.shown(id)

    /** The image loader has put the stand-in's picture (a bitmap not made from a resource, unlike the placeholders) into the image view [id]. */
    fun View.photoShown(id: Int) = findViewById<ImageView>(id).drawable.let { it is BitmapDrawable && shadowOf(it).createdFromResId == -1 }

    /** The next activity the app started, or null. */
    fun nextStarted(): Intent? = shadowOf(app).nextStartedActivity

    /** Lets the main looper run and forgets the activities the app started. */
    fun drain() {
        idle()
        while (nextStarted() != null) continue
    }

    /** Waits for the next activity the app starts, which must be a [T] (any one for [Activity]), with [extras] among its extras. */
    inline fun <reified T : Activity> started(vararg extras: Pair<String, String>): Intent {
        var intent: Intent? = null
        waitUntil { intent = nextStarted(); intent != null }
        if (T::class != Activity::class) assertEquals(T::class.java.name, intent!!.component?.className)
        for ((k, v) in extras) assertEquals(k, v, intent!!.getStringExtra(k))
        return intent!!
    }

    /** Posts to the stand-in as another client would, with [token] and [params]; its whole reply. */
    fun post(path: String, token: String?, vararg params: Pair<String, String>): JsonObject {
        val p = JsonObject().apply { params.forEach { addProperty(it.first, it.second) } }
        val body = JsonObject().apply { add("apiInfo", JsonObject().apply { addProperty("accesstoken", token) }); add("parameters", p) }
        val request = Request.Builder().url(backend.baseUrl() + path).post(RequestBody.create(MediaType.parse("application/json"), body.toString())).build()
        return OkHttpClient().newCall(request).execute().use { JsonParser.parseString(it.body()!!.string()).asJsonObject }
    }

    inline fun <reified T : Activity> launch(intent: Intent? = null): T =
        Robolectric.buildActivity(T::class.java, intent ?: Intent(app, T::class.java)).setup().get()
}
