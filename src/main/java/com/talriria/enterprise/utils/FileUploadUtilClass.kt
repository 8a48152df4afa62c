package com.talriria.enterprise.utils

import android.content.Context
import android.net.Uri
import android.os.Handler
import android.os.Looper
import okhttp3.MediaType
import okhttp3.RequestBody

/**
 * Reads uri on a background thread into a RequestBody typed with the resolver's MIME type, then
 * calls exactly one of the callbacks on the main thread.
 */
class FileUploadUtilClass(private val context: Context, private val uri: Uri, private val callback: OnRequestBodyCallBack) {

    interface OnRequestBodyCallBack {
        fun onGettingRequestBody(requestBody: RequestBody)
        fun onError(error: String)
    }

    fun createRequestBody() {
        val mainHandler = Handler(Looper.getMainLooper())
        Thread {
            try {
                val resolver = context.contentResolver
                val bytes = resolver.openInputStream(uri)?.use { it.readBytes() }
                    ?: throw java.io.IOException("Cannot open $uri")
                val type = resolver.getType(uri)
                val requestBody = RequestBody.create(if (type != null) MediaType.parse(type) else null, bytes)
                mainHandler.post { callback.onGettingRequestBody(requestBody) }
            } catch (e: Exception) {
                mainHandler.post { callback.onError(e.message ?: e.toString()) }
            }
        }.start()
    }
}
