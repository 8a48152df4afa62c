package com.talriria.enterprise.utils

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import android.util.Log
import android.webkit.MimeTypeMap
import java.io.File
import java.io.FileOutputStream

object FileUtils {

    /**
     * Copies the content behind uri into cacheDir under its display name, with an extension from
     * the MIME type when the name has none. A stream that cannot be read leaves the file empty;
     * FileUploadUtilClass then reports the same failure through onError.
     */
    fun from(context: Context, uri: Uri): File {
        val resolver = context.contentResolver
        var name: String? = null
        resolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use { cursor ->
            if (cursor.moveToFirst() && !cursor.isNull(0)) {
                name = cursor.getString(0)
            }
        }
        var fileName = name ?: uri.lastPathSegment ?: "file"
        if (File(fileName).extension.isEmpty()) {
            val ext = MimeTypeMap.getSingleton().getExtensionFromMimeType(resolver.getType(uri))
            if (ext != null) {
                fileName = "$fileName.$ext"
            }
        }
        val file = File(context.cacheDir, fileName)
        try {
            resolver.openInputStream(uri)?.use { input ->
                FileOutputStream(file).use { output -> input.copyTo(output) }
            }
        } catch (e: Exception) {
            Log.e("FileUtils", "" + e)
        }
        return file
    }
}
