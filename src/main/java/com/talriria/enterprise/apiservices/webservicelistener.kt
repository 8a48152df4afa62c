/*
 * Web-service result callback: success gives non-null JSON, Response and message, and failure
 * gives an error string.
 */
package com.talriria.enterprise.apiservices

import com.google.gson.JsonObject

import retrofit2.Response

interface webservicelistener {
    fun responseSucess(
        response: JsonObject,
        responsedata: Response<JsonObject>,
        message: String)

    fun responsefailure(error: String)
}
