package com.talriria.enterprise

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import com.google.gson.JsonParser
import org.junit.Assert.assertEquals
import org.robolectric.Shadows.shadowOf

/** Steps shared by the sign-in, dashboard, settings and app-lock tests. */
abstract class SignInSupport : AppTest() {
    val pinBoxes = listOf(R.id.editText1, R.id.editText2, R.id.editText3, R.id.editText4)

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Waits for the next activity the app starts. */
    fun started(): Intent {
        var intent: Intent? = null
        waitUntil { intent = nextStarted(); intent != null }
        return intent!!
    }

    fun drain() {
        idle()
        while (nextStarted() != null) continue
    }

    /** Opens the screen the app just asked for, with the intent (and extras) the app built. */
    inline fun <reified T : Activity> open(): T {
        val intent = started()
        assertEquals(T::class.java.name, intent.component!!.className)
        return launch<T>(intent)
    }

    fun Activity.click(id: Int) {
        findViewById<View>(id).performClick()
        idle()
    }

    fun Activity.type(id: Int, s: String) = findViewById<EditText>(id).setText(s)

    /** The loader has put the downloaded photo in place of the profile placeholder. */
    fun Activity.photoShown(id: Int) = findViewById<ImageView>(id).drawable.let {
        it is BitmapDrawable && shadowOf(it).createdFromResId != R.drawable.ic_profile
    }

    fun Activity.enterPin(pin: String) {
        pinBoxes.forEachIndexed { i, id -> type(id, pin.getOrNull(i)?.toString() ?: "") }
        click(R.id.submitNumberButton)
    }

    fun Activity.pinTyped() = pinBoxes.joinToString("") { text(it) }

    /** The stand-in's status for [path] asked with [token], as another client would ask. */
    fun statusFor(path: String, token: String?): String {
        val body = """{"apiInfo":{"accesstoken":"$token"},"parameters":{}}"""
        val request = Request.Builder().url(backend.baseUrl() + path)
            .post(RequestBody.create(MediaType.parse("application/json"), body)).build()
        OkHttpClient().newCall(request).execute().use { return JsonParser.parseString(it.body()!!.string()).asJsonObject["status"].asString }
    }
}
