// Stand-in for the host's file picker and camera storage (a document provider and MediaStore), which Robolectric
// lacks: a content provider serving files the test made, with their display name and MIME type.
package com.talriria.enterprise

import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.MatrixCursor
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import android.provider.OpenableColumns
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.io.ByteArrayInputStream
import java.net.URLConnection

class HostFiles : ContentProvider() {
    override fun onCreate() = true
    override fun insert(uri: Uri, values: ContentValues?): Uri = Uri.withAppendedPath(uri, "${names.size}").also { names[it] = "IMG_${names.size}.jpg" }
    override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) =
        MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME)).apply { addRow(arrayOf(names[uri])) }
    override fun getType(uri: Uri): String? = URLConnection.guessContentTypeFromName(names[uri])
    override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
    override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0

    /** Answers the picker the activity started last with a file of that name and content. */
    fun pick(activity: Activity, name: String, data: ByteArray) {
        val uri = Uri.parse("content://host.files/${names.size}").also { names[it] = name }
        answer(activity, uri, data, Intent().setData(uri))
    }

    /**
     * Answers the camera the activity started last: the photo goes into the MediaStore row the app made. The answer goes
     * to the activity that [into] gives (e.g. the one recreated while the camera was open).
     */
    fun shoot(activity: Activity, data: ByteArray, into: () -> Activity = { activity }) = answer(activity, null, data, Intent(), into)

    private fun answer(activity: Activity, uri: Uri?, data: ByteArray, result: Intent, into: () -> Activity = { activity }) {
        shadowOf(Looper.getMainLooper()).idle()
        val request = shadowOf(activity).nextStartedActivityForResult.intent
        val file = uri ?: request.getParcelableExtra(MediaStore.EXTRA_OUTPUT)!!
        val target = into()
        shadowOf(target.contentResolver).registerInputStreamSupplier(file) { ByteArrayInputStream(data) }
        shadowOf(target).receiveResult(request, Activity.RESULT_OK, result)
    }

    companion object {
        private val names = HashMap<Uri, String>()

        fun install(): HostFiles {
            names.clear()
            Robolectric.setupContentProvider(HostFiles::class.java, MediaStore.AUTHORITY)
            return Robolectric.setupContentProvider(HostFiles::class.java, "host.files")
        }
    }
}
