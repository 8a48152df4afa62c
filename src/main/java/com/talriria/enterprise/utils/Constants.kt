package com.talriria.enterprise.utils

import android.content.Context
import android.net.ConnectivityManager
import android.os.Build
import android.util.Patterns
import com.google.gson.JsonObject
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date

object Constants {
    // Placeholder values: the server's real API token and device secret are not known here.
    const val KAPIToken = "enterprise-api-token"
    const val KTokenType = "enterprise"
    const val KDeviceSecretKey = "enterprise-device-secret"

    // Intent extra keys and actions for the incoming-call notification buttons.
    const val CALL_RESPONSE_ACTION_KEY = "CALL_RESPONSE_ACTION_KEY"
    const val FCM_DATA_KEY = "FCM_DATA_KEY"
    const val CALL_RECEIVE_ACTION = "CALL_RECEIVE_ACTION"
    const val CALL_CANCEL_ACTION = "CALL_CANCEL_ACTION"

    /**
     * Manufacturer and model, built as AppInfo.deviceModel() builds it.
     */
    val deviceName: String
        get() {
            val manufacturer = Build.MANUFACTURER
            val model = Build.MODEL
            return if (model.startsWith(manufacturer)) model else "$manufacturer $model"
        }

    @Suppress("DEPRECATION")
    fun isOnline(context: Context): Boolean {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val info = cm.activeNetworkInfo
        return info != null && info.isConnected
    }

    fun isValidEmail(s: String): Boolean {
        return Patterns.EMAIL_ADDRESS.matcher(s).matches()
    }

    /**
     * True when the key is present and holds a JSON primitive (not null, not an object or array).
     */
    fun isValidJsonStringData(obj: JsonObject, key: String): Boolean {
        return obj.has(key) && obj.get(key).isJsonPrimitive
    }

    fun isValidJsonArrayData(obj: JsonObject, key: String): Boolean {
        return obj.has(key) && obj.get(key).isJsonArray
    }

    /**
     * Epoch milliseconds of local midnight of the given day, parsed with fmt or else altFmt. A date
     * neither pattern reads gives 0.
     */
    fun convertdatetotimestamp(date: String, fmt: String, altFmt: String): Long {
        val parsed: Date = try {
            SimpleDateFormat(fmt).parse(date)!!
        } catch (e: ParseException) {
            try {
                SimpleDateFormat(altFmt).parse(date)!!
            } catch (e2: ParseException) {
                return 0L
            }
        }
        return parsed.time
    }

    fun converttimestamptoserverformat(ts: Long, fmt: String): String {
        return SimpleDateFormat(fmt).format(Date(ts))
    }

    fun roundOffDecimal(d: Double): Double? {
        return Math.round(d * 100) / 100.0
    }
}
