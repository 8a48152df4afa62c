/*
 * Retrofit service for JSON POSTs to relative paths, multipart uploads and streamed downloads from
 * absolute URLs.
 */
package com.talriria.enterprise.apiservices

import com.google.gson.JsonObject

import okhttp3.MultipartBody
import okhttp3.RequestBody
import okhttp3.ResponseBody

import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Headers
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Path
import retrofit2.http.Streaming
import retrofit2.http.Url

interface ICwebserviceApi {

    @Headers(
        "Content-Type: application/json;charset=UTF-8",
        "Accept: application/json"
    )
    /**
     * With encoded set to true, slashes in urlEndString are kept unescaped, so "a/b" becomes two
     * path segments under the base URL.
     */
    @POST("{urlEndString}")
    fun getResponse(@Path("urlEndString", encoded = true) urlEndString: String,
                    @Body parameters: JsonObject): Call<JsonObject>


    /**
     * filePart has no part name, so it must already carry its own headers, while the Gson
     * converter serialises the JsonObject parts.
     */
    @Multipart
    @POST("{urlMpString}")
    fun uploadFile(
        @Path("urlMpString", encoded = true) urlEndString: String?,
        @Part filePart: MultipartBody.Part?,
        @Part("file") description: RequestBody?,
        @Part(value = "apiInfo") apiInfoJson: JsonObject?,
        @Part(value = "parameters") parameters: JsonObject?,
    ): Call<JsonObject>


    @Streaming
    @GET
    fun downloadFileByUrl(@Url fileUrl: String?): Call<ResponseBody>
}
