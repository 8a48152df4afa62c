/*
 * Upload result callback: success gives JSON, the raw Response and a message, all nullable.
 */
package com.talriria.enterprise.apiservices

import com.google.gson.JsonObject

import retrofit2.Response

interface UploadFileListener {
    fun responseSucess(response: JsonObject?, responsedata: Response<JsonObject>?, message: String?)
    fun responsefailure(error: String?)
}
