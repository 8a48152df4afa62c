package com.talriria.enterprise

import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.talriria.enterprise.apiservices.Apiclient
import org.junit.Before
import org.robolectric.shadows.ShadowToast

/** Base of the chat and file-cabinet tests. */
abstract class ChatFilesBase : AppTest() {
    /** On a device Retrofit answers on the main thread; on the JVM it would answer on OkHttp's threads. */
    @Before
    fun repliesOnMainThread() {
        val main = Handler(Looper.getMainLooper())
        Apiclient.retrofit = Apiclient.getClient("").newBuilder().callbackExecutor { main.post(it) }.build()
    }
}

/** The views under root with that id. */
fun View.all(id: Int): List<View> =
    (if (this.id == id) listOf(this) else listOf()) + ((this as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { g.getChildAt(it).all(id) } } ?: listOf())

/** Texts of the shown TextViews under this view. */
fun View.texts(): List<String> = if (visibility != View.VISIBLE) listOf() else if (this is TextView) listOf(text.toString())
    else (this as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { g.getChildAt(it).texts() } } ?: listOf()

/** The innermost row (a view with id rowId) that shows this text. */
fun View.row(text: String, rowId: Int = R.id.maincontainer): View = all(rowId).last { text in it.texts() }

fun lastToast(): String? = ShadowToast.getLatestToast()?.view?.findViewById<TextView>(R.id.toastMsg)?.text?.toString()
