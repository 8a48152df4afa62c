/*
 * Result callback with non-null JSON, the raw Response and a message on success, or an error.
 */
package com.talriria.enterprise.apiservices

import com.google.gson.JsonObject

import retrofit2.Response

interface session_outweblistener {
    fun responseSucess(
        response: JsonObject,
        responsedata: Response<JsonObject>,
        message: String
    )

    fun responsefailure(error: String)
}
