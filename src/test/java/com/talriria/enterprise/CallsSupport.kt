package com.talriria.enterprise

import android.app.NotificationManager
import android.content.Context
import android.media.AudioManager
import android.media.RingtoneManager
import android.os.Handler
import android.os.Looper
import com.google.firebase.messaging.RemoteMessage
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.talriria.enterprise.apiservices.Apiclient
import com.talriria.enterprise.firebase.ICEFirebaseMessagingService
import okhttp3.OkHttpClient
import okio.Buffer
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import java.util.Collections

/** Call and push tests: records what the app posts, plays FCM's part, and lets the default ringtone play. */
abstract class CallsAppTest : AppTest() {
    /** Each JSON request the app sent (path and body) with the stand-in's reply. */
    class Post(val path: String, val body: JsonObject) {
        lateinit var reply: JsonObject
        val params: JsonObject get() = body.getAsJsonObject("parameters")
        val status: String get() = reply["status"].asString
        fun replied(key: String): String = reply.getAsJsonObject("data")[key].asString
    }

    val posts: MutableList<Post> = Collections.synchronizedList(mutableListOf())
    private var handled = 0
    val notificationManager get() = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    val notifications get() = shadowOf(notificationManager)

    @Before
    fun recordAndRing() {
        Apiclient.retrofit = Retrofit.Builder().baseUrl(backend.baseUrl()).addConverterFactory(GsonConverterFactory.create())
            .callbackExecutor { Handler(Looper.getMainLooper()).post { it.run(); handled++ } }
            .client(OkHttpClient.Builder().addInterceptor { chain ->
                val buffer = Buffer()
                chain.request().body()?.writeTo(buffer)
                val post = Post(chain.request().url().encodedPath().substring(1),
                    JsonParser.parseString(buffer.readUtf8()).asJsonObject)
                val reply = chain.proceed(chain.request())
                post.reply = JsonParser.parseString(reply.peekBody(1 shl 20).string()).asJsonObject
                posts += post
                reply
            }.build()).build()
        newRingtone()
    }

    /**
     * The app's ringtone as it makes it at start. Robolectric plays only media it is told of, with the ring
     * volume up, and a stopped Ringtone plays again only through the system's player, which it lacks.
     */
    fun newRingtone() {
        val ring = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, ring), ShadowMediaPlayer.MediaInfo(60000, 0))
        (app.getSystemService(Context.AUDIO_SERVICE) as AudioManager).setStreamVolume(AudioManager.STREAM_RING, 5, 0)
        app.appCallRingtone = RingtoneManager.getRingtone(app, ring)
    }

    /** The requests to paths starting with [prefix], once [count] of them were sent and the app has taken every reply. */
    fun posted(prefix: String, count: Int = 1): List<Post> {
        waitUntil { posts.count { it.path.startsWith(prefix) } >= count && handled >= posts.size }
        return posts.filter { it.path.startsWith(prefix) }
    }

    fun clearPosts() {
        waitUntil { handled >= posts.size }
        posts.clear()
        handled = 0
    }

    /** Hands FCM's message to the push service as FCM does: create, deliver, destroy. */
    fun push(data: Map<String, String>) {
        val service = Robolectric.buildService(ICEFirebaseMessagingService::class.java).create()
        service.get().onMessageReceived(RemoteMessage.Builder("x@fcm").setData(data).build())
        service.destroy()
    }

    fun push(vararg data: Pair<String, String>) = push(mapOf(*data))

    /**
     * The "video" push the server sends ou-1001 for a room it opened for ou-1002 calling ou-1001; the stand-in
     * sends no push, so the room and the callee's key are read from it.
     */
    fun videoPush(): Map<String, String> {
        val state = field(backend, "backend")!!
        val room = state.javaClass.getDeclaredMethod("createRoom", String::class.java, String::class.java, String::class.java,
            String::class.java).apply { isAccessible = true }.invoke(state, "ou-1002", "orguser", "ou-1001", "") as JsonObject
        val roomname = room.getAsJsonObject("data")["roomname"].asString
        val keys = field(((field(state, "rooms") as Map<*, *>)[roomname])!!, "participants") as Map<*, *>
        val calleeKey = keys.keys.first { it != room.getAsJsonObject("data")["participationkey"].asString } as String
        return mapOf("type" to "video", "accesstoken" to "vt-callee", "roomname" to roomname, "userkey" to "ou-1002",
            "usertype" to "orguser", "userImg" to backend.baseUrl() + "img/ou-1002.png", "name" to "Omar Reid",
            "participationkey" to calleeKey, "title" to "Omar Reid is calling")
    }

    private fun field(o: Any, name: String): Any? =
        o.javaClass.getDeclaredField(name).apply { isAccessible = true }.get(o)
}
