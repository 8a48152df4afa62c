package com.talriria.enterprise

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.JsonParser
import com.talriria.enterprise.activities.DashboardActivity
import com.talriria.enterprise.activities.VideoChatActivity
import com.talriria.enterprise.apiservices.Apiclient
import okhttp3.OkHttpClient
import okhttp3.ResponseBody
import org.junit.Assert.assertEquals
import org.robolectric.Shadows.shadowOf
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import standin.BackendStandIn
import java.nio.file.Files
import java.nio.file.Paths

/** Helpers for the patients area's tests. */
private const val PERMISSION_NAMES = "android.content.pm.extra.REQUEST_PERMISSIONS_NAMES"
private const val PERMISSION_RESULTS = "android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS"

abstract class PatientsAppTest : AppTest() {
    /** Restarts the stand-in from the seed with another page size. */
    fun restartBackend(pageSize: Int) {
        backend.stop()
        val dir = Files.createTempDirectory("seed")
        val seed = JsonParser.parseString(Files.readString(Paths.get("stubs/backend/seed.json"))).asJsonObject
        seed.addProperty("pageSize", pageSize)
        Files.writeString(dir.resolve("seed.json"), seed.toString())
        System.setProperty("backend.seed", dir.resolve("seed.json").toString())
        try { backend = BackendStandIn.start(0) } finally { System.clearProperty("backend.seed") }
        Apiclient.BASE_URL = backend.baseUrl()
        Apiclient.retrofit = null
    }

    /** From now on the app gets the stand-in's replies without [key], as from a server that leaves it out. */
    fun repliesWithout(key: String) {
        Apiclient.retrofit = Retrofit.Builder().baseUrl(backend.baseUrl()).addConverterFactory(GsonConverterFactory.create())
            .client(OkHttpClient.Builder().addInterceptor { chain ->
                val reply = chain.proceed(chain.request())
                reply.newBuilder().body(ResponseBody.create(reply.body()!!.contentType(), reply.body()!!.string().replace("\"$key\":", "\"-$key\":"))).build()
            }.build()).build()
    }

    fun Activity.tap(id: Int) = findViewById<View>(id).performClick()

    /** The row at [pos] of a list, once the list holds more than [pos] rows. */
    fun RecyclerView.row(pos: Int): View {
        waitUntil { adapter != null && adapter!!.itemCount > pos }
        scrollToPosition(pos)
        waitUntil { findViewHolderForAdapterPosition(pos) != null }
        return findViewHolderForAdapterPosition(pos)!!.itemView
    }

    fun RecyclerView.tap(pos: Int, id: Int = R.id.maincontainer) = row(pos).findViewById<View>(id).performClick()

    fun rowTexts(list: RecyclerView, id: Int) = (0 until list.adapter!!.itemCount).map { list.row(it).text(id) }

    /** Sends a broadcast as the push service does, and lets the main looper deliver it. */
    fun broadcast(action: String) {
        app.sendBroadcast(Intent(action))
        idle()
    }

    /** Answers the screen's pending permission request, which must carry [code], as the user would on the system dialog. */
    fun answerPermissions(a: Activity, code: Int, grant: Boolean) {
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", nextStarted()!!.action)
        val request = shadowOf(a).nextStartedActivityForResult
        assertEquals(code, request.requestCode)
        val names = request.intent.getStringArrayExtra(PERMISSION_NAMES)!!
        if (grant) shadowOf(app).grantPermissions(*names)
        val results = IntArray(names.size) { if (grant) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED }
        shadowOf(a).receiveResult(request.intent, Activity.RESULT_OK, Intent().putExtra(PERMISSION_NAMES, names).putExtra(PERMISSION_RESULTS, results))
    }

    /** Taps [a]'s video tab: once camera and microphone are granted (request code 1) video starts, and at once on later taps. */
    fun videoTabStartsVideo(a: Activity, vararg extras: Pair<String, String>) {
        a.tap(R.id.videoTabLayout)
        answerPermissions(a, 1, grant = true)
        started<VideoChatActivity>(*extras)
        a.tap(R.id.videoTabLayout)
        started<VideoChatActivity>(*extras)
    }

    inline fun <reified T : Activity> open(vararg extras: Pair<String, String>): T =
        launch(Intent(app, T::class.java).apply { for ((k, v) in extras) putExtra(k, v) })

    /** Signs in and opens a patient's or org user's dashboard with [key], granting its microphone request (code 21). */
    inline fun <reified T : Activity> openDashboard(key: Pair<String, String>, loaded: Int): T {
        signIn()
        val screen = open<T>(key)
        answerPermissions(screen, 21, grant = true)
        waitUntil { screen.shown(loaded) }
        return screen
    }

    /** Signs in and taps the dashboard's menu row labelled [label]. */
    fun fromDashboard(label: String) {
        signIn()
        val menu = launch<DashboardActivity>().findViewById<RecyclerView>(R.id.modules_recyclerView)
        waitUntil { menu.adapter != null }
        menu.tap((0 until menu.adapter!!.itemCount).first { menu.row(it).text(R.id.moduleMainText) == label })
    }
}
