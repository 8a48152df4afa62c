/*
 * After each response, merges the response's Set-Cookie headers into a string set in shared
 * preferences, keyed by cookie name. Only "name=value" is kept, so attributes such as Path,
 * Expires or Max-Age are dropped and expiry is never applied. The stored set is read back by
 * AddCookiesInterceptor on later requests.
 */
package com.talriria.enterprise.interceptor

import android.content.Context
import okhttp3.Interceptor
import okhttp3.Response

/**
 * Keeps the "name=value" part of every Set-Cookie the server sends, replacing older cookies of the
 * same name. AddCookiesInterceptor sends them back.
 */
class ReceivedCookiesInterceptor(private val context: Context?) : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        // The request proceeds first, and cookies are read from its response.
        val response = chain.proceed(chain.request())
        val received = response.headers("Set-Cookie")
        if (context != null && received.isNotEmpty()) {
            val prefs = context.getSharedPreferences(PREF_COOKIES, Context.MODE_PRIVATE)
            // Keyed by name, so a new cookie replaces a stored one with the same name.
            val cookies = LinkedHashMap<String, String>()
            for (cookie in prefs.getStringSet(KEY_COOKIES, emptySet())!!) {
                cookies[cookie.substringBefore("=")] = cookie
            }
            for (header in received) {
                // For example, "sid=abc; Path=/; HttpOnly" becomes "sid=abc" with the key "sid".
                val cookie = header.substringBefore(";").trim()
                cookies[cookie.substringBefore("=")] = cookie
            }
            // A new set is written, and apply saves it without blocking this network thread.
            prefs.edit().putStringSet(KEY_COOKIES, HashSet(cookies.values)).apply()
        }
        return response
    }

    companion object {
        const val PREF_COOKIES = "PREF_COOKIES"
        const val KEY_COOKIES = "cookies"
    }
}
