package com.talriria.enterprise.apiservices

import android.util.Log

import com.talriria.enterprise.base.PeltaRaXApplication
import com.talriria.enterprise.interceptor.AddCookiesInterceptor
import com.talriria.enterprise.interceptor.ReceivedCookiesInterceptor

import java.util.concurrent.TimeUnit

import okhttp3.OkHttpClient

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class Apiclient {

    companion object {
        var retrofit: Retrofit? = null
        var BASE_URL: String =
            "https://api.example/"
        /**
         * Read once, when the companion object is first initialised.
         */
        val mcontext = PeltaRaXApplication.appContext

        /**
         * The Retrofit for ordinary calls is built once and cached. An upload path gets a Retrofit
         * of its own with the upload timeouts, built for that call and not cached.
         */
        fun getClient(apifunction: String): Retrofit {
            // Any path containing "upload" gets five-minute timeouts; the first test is
            // already covered by the second.
            val upload = apifunction.contains("filecabinet/file/upload") || apifunction.contains("upload")
            if (retrofit == null || upload) {


                Log.e("BASEAPI_url", "" + BASE_URL)
                val builder = OkHttpClient.Builder()
                builder.addInterceptor(AddCookiesInterceptor(mcontext))
                builder.addInterceptor(
                    ReceivedCookiesInterceptor(
                        mcontext
                    )
                )

                if (upload) {
                    builder.callTimeout(5, TimeUnit.MINUTES)
                    builder.writeTimeout(5, TimeUnit.MINUTES)
                    builder.readTimeout(5, TimeUnit.MINUTES)
                    builder.connectTimeout(5, TimeUnit.MINUTES)
                    builder.retryOnConnectionFailure(false) // Prevent retries after a failure
                } else {
                    builder.callTimeout(60, TimeUnit.SECONDS) // Overall timeout for the call
                    builder.writeTimeout(
                        60,
                        TimeUnit.SECONDS
                    ) // Timeout for data transfer (separate from call timeout)
                    builder.readTimeout(60, TimeUnit.SECONDS)
                    builder.connectTimeout(60, TimeUnit.SECONDS)
                    builder.retryOnConnectionFailure(false)
                }

                val httpClient = builder.build()
                val built = Retrofit.Builder()
                    .baseUrl(BASE_URL).client(httpClient)
                    .addConverterFactory(GsonConverterFactory.create())
                    .build()
                if (upload) return built
                retrofit = built
            }
            return retrofit!!
        }
    }


}
