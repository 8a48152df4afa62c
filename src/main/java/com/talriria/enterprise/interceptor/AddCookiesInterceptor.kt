/*
 * Adds the cookies saved by ReceivedCookiesInterceptor to each outgoing request as a single
 * header, joined by "; ". For example, the stored set {"a=1", "b=2"} becomes "Cookie: a=1; b=2",
 * with the order set by the set's iteration. With no context or no stored cookies, the request
 * passes through unchanged.
 */
package com.talriria.enterprise.interceptor

import android.content.Context
import okhttp3.Interceptor
import okhttp3.Response

/**
 * Sends the cookies stored by ReceivedCookiesInterceptor in one Cookie header.
 */
class AddCookiesInterceptor(private val context: Context?) : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        if (context == null) {
            return chain.proceed(chain.request())
        }
        val cookies = context.getSharedPreferences(ReceivedCookiesInterceptor.PREF_COOKIES, Context.MODE_PRIVATE)
            .getStringSet(ReceivedCookiesInterceptor.KEY_COOKIES, emptySet())!!
        // An empty set adds no header at all rather than an empty Cookie header.
        if (cookies.isEmpty()) {
            return chain.proceed(chain.request())
        }
        val request = chain.request().newBuilder()
            .addHeader("Cookie", cookies.joinToString("; "))
            .build()
        return chain.proceed(request)
    }
}
