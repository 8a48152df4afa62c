package com.talriria.enterprise

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import com.talriria.enterprise.apiservices.Apiclient
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import standin.BackendStandIn
import java.time.Duration

/**
 * Starts the app as Android would (application class, then the manifest's launcher activity) against the
 * backend stand-in, and prints each screen it reaches with the texts on it. Run by the README's start
 * command; it is not one of the tests.
 */
@RunWith(RobolectricTestRunner::class)
class AppStart {
    @Test
    fun start() {
        val backend = BackendStandIn.start(Integer.getInteger("backend.port", 0))
        Apiclient.BASE_URL = backend.baseUrl()
        Apiclient.retrofit = null
        val app = RuntimeEnvironment.getApplication()
        var intent: Intent? = app.packageManager.getLaunchIntentForPackage(app.packageName)
        while (intent != null) {
            val activity = Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<Activity>, intent).setup().get()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
            println("Screen: " + activity.javaClass.simpleName)
            printTexts(activity.window.decorView)
            intent = shadowOf(app).nextStartedActivity
        }
        backend.stop()
    }

    private fun printTexts(view: View) {
        if (view.visibility != View.VISIBLE) return
        if (view is EditText) println("  [" + view.hint + "] " + view.text)
        else if (view is TextView && view.text.isNotBlank()) println("  " + view.text)
        if (view is ViewGroup) for (i in 0 until view.childCount) printTexts(view.getChildAt(i))
    }
}
