/*
 * Builds and sends authenticated JSON requests to the backend with Retrofit, and hands each
 * outcome to a listener supplied by the caller. A public entry method stores the request, the
 * endpoint name, the listener and, for uploads, the file parts in instance fields. It then checks
 * connectivity and calls a builder, which wraps the parameters in an apiInfo block of tokens,
 * device data and an MD5-derived key and enqueues the call. The async callback sends the reply to
 * checktheresponedata or checktheresponedataAuto, which map the status field to failure, success
 * or a session-out. On status -1 the code logs in again with the stored credentials and resends
 * the last request using those fields, so a new call on the same instance overwrites the state
 * that an earlier pending call will read.
 */
package com.talriria.enterprise.apiservices

import android.content.Intent
import android.util.Log

import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.NotificationManagerCompat

import com.google.gson.JsonObject
import com.talriria.enterprise.activities.DashboardActivity
import com.talriria.enterprise.base.PeltaRaXApplication
import com.talriria.enterprise.base.PeltaRaXApplication.Companion.appContext
import com.talriria.enterprise.utils.Constants
import com.talriria.enterprise.utils.UtilsJavaClass

import java.io.UnsupportedEncodingException
import java.net.Inet4Address
import java.net.NetworkInterface
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.util.Locale

import okhttp3.MultipartBody
import okhttp3.RequestBody

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Per-request state lives in the fields below: every entry method writes them before sending, and
 * every callback and retry reads them back later.
 */
class WebManager : AppCompatActivity() {
    /**
     * Parameters of the latest request. They are sent as the parameters object and reused as the
     * retry body after a session-out.
     */
    internal  var passedrequest: JsonObject? = null
    internal  var islogin: Boolean? = null
    /**
     * Endpoint name of the latest request. It selects the client and names the call, and after a
     * session-out it decides whether the retry is an upload (the name contains "upload").
     */
    internal  var apifunction = ""
    internal var issecondlogin: Boolean? = false
    /**
     * Receives outcomes from every path except the session-out login. autoLoginForSessionOut
     * captures it as the original caller before a retry replaces it.
     */
    internal var listeners: webservicelistener? = null
    /**
     * Used only by SessionrequestforuserAuto, so the re-login reply never reaches or replaces the
     * caller's listener.
     */
    internal var listeners_auto: session_outweblistener? = null
    /**
     * part and description are set only by the two upload entry methods, and they stay set
     * afterwards. The upload builders read them, and so does the upload retry after a session-out.
     */
    internal var part: MultipartBody.Part? = null
    internal var description: RequestBody? = null
    /**
     * Assigned from appContext at the start of each builder. Because it is lateinit, reading it
     * before any builder has run throws.
     */
    lateinit var appref : PeltaRaXApplication

    /**
     * The fields are written before the connectivity check because the builder and its async
     * callback read them later. When offline, the listener gets the message at once and no request
     * is sent.
     */
    fun Sessionrequestforuser(request: JsonObject, apifunction: String, listener: webservicelistener) {
        this.listeners = listener
        this.islogin = false
        this.passedrequest = request
        this.apifunction = apifunction
        this.issecondlogin = this.islogin
        if (Constants.isOnline(appContext!!)) {
            backgroundexcecutionsessionrequests()
        } else {
            listener.responsefailure("Please check internet connection.")
        }
    }
    /**
     * Works like Sessionrequestforuser, but stores the listener in listeners_auto and leaves
     * listeners untouched. This lets the session-out login run without losing the caller who is
     * still waiting on the expired request.
     */
    fun SessionrequestforuserAuto(request: JsonObject, apifunction: String, listener: session_outweblistener) {
        this.listeners_auto = listener
        this.islogin = false
        this.passedrequest = request
        this.apifunction = apifunction
        this.issecondlogin = this.islogin
        if (Constants.isOnline(appContext!!)) {
            backgroundexcecutionsessionrequestsAuto()
        } else {
            listener.responsefailure("Please check internet connection.")
        }
    }
    /**
     * Same state handling as Sessionrequestforuser. The request goes through
     * bgExcecutionChatRequests, which builds the same envelope and routes the reply to
     * checktheresponedata and listeners.
     */
    fun SessionrequestforChat(request: JsonObject, apifunction: String, listener: webservicelistener) {
        this.listeners = listener
        this.islogin = false
        this.passedrequest = request
        this.apifunction = apifunction
        this.issecondlogin = this.islogin
        if (Constants.isOnline(appContext!!)) {
            bgExcecutionChatRequests()
        } else {
            listener.responsefailure("Please check internet connection.")
        }
    }
    /**
     * Besides the shared fields, this stores the file part and its description. They remain stored
     * after the call, which is what lets a session-out retry resend the same file.
     */
    fun SessionUploadfile(request: JsonObject, part: MultipartBody.Part, description: RequestBody, apifunction: String, listener: webservicelistener) {
        this.listeners = listener
        this.islogin = false
        this.passedrequest = request
        this.apifunction = apifunction
        this.issecondlogin = this.islogin
        this.part = part
        this.description = description
        if (Constants.isOnline(appContext!!)) {
            uploadFilesessionrequests()
        } else {
            listener.responsefailure("Please check internet connection.")
        }
    }
    /**
     * Stores the same fields as SessionUploadfile but sends through uploadChatSessionrequests. A
     * session-out retry of this call is resent through SessionUploadfile.
     */
    fun SessionUploadChatfile(request: JsonObject, part: MultipartBody.Part, description: RequestBody, apifunction: String, listener: webservicelistener) {
        this.listeners = listener
        this.islogin = false
        this.passedrequest = request
        this.apifunction = apifunction
        this.issecondlogin = this.islogin
        this.part = part
        this.description = description
        if (Constants.isOnline(appContext!!)) {
            uploadChatSessionrequests()
        } else {
            listener.responsefailure("Please check internet connection.")
        }
    }
    /**
     * The body sent is {apiInfo: {...}, parameters: passedrequest}. The IPv4 address is only
     * logged and is not part of the request.
     */
    protected fun backgroundexcecutionsessionrequests(vararg params: Any) {
        Log.e("Sys_IPv4_", "" + getIpv4HostAddress())
        appref=appContext as PeltaRaXApplication
        val apiinfojson = JsonObject()
        apiinfojson.addProperty("apitoken", Constants.KAPIToken)
        apiinfojson.addProperty("tokentype", Constants.KTokenType)
        apiinfojson.addProperty("devicetoken", appref!!.fireBase_Id)
        apiinfojson.addProperty("devicekey", "" + appref!!.deviceKey)
        apiinfojson.addProperty("buildversion", "1.7.0")
        apiinfojson.addProperty("devicetype", Constants.deviceName)
        apiinfojson.addProperty("os", "a")
        // The access token is concatenated onto an empty string, so a null token is sent as the
        // text null rather than being left out.
        apiinfojson.addProperty("accesstoken", "" + appref!!.accessToken)
        // tokenstatus tells the server whether notifications are enabled
        if (NotificationManagerCompat.from(appContext!!).areNotificationsEnabled()) {
            apiinfojson.addProperty("tokenstatus", "1")
        } else {
            apiinfojson.addProperty("tokenstatus", "0")
        }
        apiinfojson.addProperty("enckey", UtilsJavaClass.md5("" + this.appref?.userEmailId!!.lowercase(Locale.getDefault()) + this.appref!!.userPassword!! + Constants.KDeviceSecretKey))
        val baseapijson = JsonObject()
        baseapijson.add("apiInfo", apiinfojson)
        baseapijson.add("parameters", this.passedrequest)
        Log.e("BASEAPI_in", "" + this.apifunction)
        // enqueue is asynchronous, so this method returns before either callback runs. The fields
        // must not change until the reply is handled, because checktheresponedata and the
        // session-out retry read them then.
        Apiclient.getClient(this.apifunction)
                .create(ICwebserviceApi::class.java).getResponse(this.apifunction, baseapijson).enqueue(object : Callback<JsonObject> {
                    override fun onResponse(call: Call<JsonObject>, response: Response<JsonObject>) {
                        Log.e("BASEAPI_s_Res", "" + response)
                        Log.e("BASEAPI_s", "" + response.body())
                        checktheresponedata(response)
                    }

                    // Every transport failure, not just a timeout, is reported with this text. The
                    // throwable's message is appended with no space: a message of timeout gives
                    // "Socket timed out. Please try again.timeout".
                    override fun onFailure(call: Call<JsonObject>, t: Throwable) {
                        Log.e("BASEAPI_f", "test_a " + t)
                        listeners!!.responsefailure("Socket timed out. Please try again." + t.message)
                    }
                })
    }
    /**
     * Builds the same envelope as backgroundexcecutionsessionrequests. The reply goes to
     * checktheresponedataAuto and failures go to listeners_auto, which is why the session-out
     * login uses this path.
     */
    protected fun backgroundexcecutionsessionrequestsAuto(vararg params: Any) {
        Log.e("Sys_IPv4_", "" + getIpv4HostAddress())
        appref=appContext as PeltaRaXApplication
        val apiinfojson = JsonObject()
        apiinfojson.addProperty("apitoken", Constants.KAPIToken)
        apiinfojson.addProperty("tokentype", Constants.KTokenType)
        apiinfojson.addProperty("devicetoken", appref!!.fireBase_Id)
        apiinfojson.addProperty("devicekey", "" + appref!!.deviceKey)
        apiinfojson.addProperty("buildversion", "1.7.0")
        apiinfojson.addProperty("devicetype", Constants.deviceName)
        apiinfojson.addProperty("os", "a")
        apiinfojson.addProperty("accesstoken", "" + appref!!.accessToken)
        // tokenstatus tells the server whether notifications are enabled
        if (NotificationManagerCompat.from(appContext!!).areNotificationsEnabled()) {
            apiinfojson.addProperty("tokenstatus", "1")
        } else {
            apiinfojson.addProperty("tokenstatus", "0")
        }
        apiinfojson.addProperty("enckey", UtilsJavaClass.md5("" + this.appref?.userEmailId!!.lowercase(Locale.getDefault()) + this.appref!!.userPassword!! + Constants.KDeviceSecretKey))
        val baseapijson = JsonObject()
        baseapijson.add("apiInfo", apiinfojson)
        baseapijson.add("parameters", this.passedrequest)
        Log.e("BASEAPI_in", "" + this.apifunction)
        Apiclient.getClient(this.apifunction)
                .create(ICwebserviceApi::class.java).getResponse(this.apifunction, baseapijson).enqueue(object : Callback<JsonObject> {
                    override fun onResponse(call: Call<JsonObject>, response: Response<JsonObject>) {
                        Log.e("BASEAPI_s_Res", "" + response)
                        Log.e("BASEAPI_s", "" + response.body())
                        checktheresponedataAuto(response)
                    }

                    override fun onFailure(call: Call<JsonObject>, t: Throwable) {
                        Log.e("BASEAPI_f", "test_a " + t)
                        listeners_auto!!.responsefailure("Socket timed out. Please try again." + t.message)
                    }
                })
    }
    /**
     * Unlike the JSON builders, this sends no tokenstatus. uploadFile receives the part, the
     * description, apiInfo and the parameters as separate arguments. part and description are
     * force-unwrapped, so this must be reached through an upload entry method.
     */
    protected fun uploadFilesessionrequests(vararg params: Any) {
        appref=appContext as PeltaRaXApplication
        val apiinfojson = JsonObject()
        apiinfojson.addProperty("apitoken", Constants.KAPIToken)
        apiinfojson.addProperty("tokentype", Constants.KTokenType)
        apiinfojson.addProperty("devicetoken", appref!!.fireBase_Id)
        apiinfojson.addProperty("devicekey", "" + appref!!.deviceKey)
        apiinfojson.addProperty("buildversion", "1.7.0")
        apiinfojson.addProperty("devicetype", Constants.deviceName)
        apiinfojson.addProperty("os", "a")

        apiinfojson.addProperty("accesstoken", "" + appref!!.accessToken)
        apiinfojson.addProperty("enckey", UtilsJavaClass.md5("" + this.appref?.userEmailId!!.lowercase(Locale.getDefault()) + this.appref!!.userPassword!! + Constants.KDeviceSecretKey))
        val baseapijson = JsonObject()
        baseapijson.add("apiInfo", apiinfojson)
        baseapijson.add("parameters", this.passedrequest)
        Log.e("UPFileAPI_in", "{" + this.part + " ---- " + this.description + " }" + this.apifunction)
        Apiclient.getClient(this.apifunction)
                .create(ICwebserviceApi::class.java).uploadFile(this.apifunction, this.part!!, this.description!!, apiinfojson, this.passedrequest!!).enqueue(object : Callback<JsonObject> {
                    override fun onResponse(call: Call<JsonObject>, response: Response<JsonObject>) {
                        Log.e("UPFileAPI_s", "" + response.body())
                        Log.e("UPFileAPI_sR", "" + response)
                        checktheresponedata(response)
                    }

                    // Upload failures report fixed text; the throwable is only logged.
                    override fun onFailure(call: Call<JsonObject>, t: Throwable) {
                        Log.e("UPFileAPI_f", "" + t)
                        listeners!!.responsefailure("Something went wrong.")
                    }
                })
    }
    /**
     * Sends the same request as uploadFilesessionrequests. The reply is also handled by
     * checktheresponedata and listeners.
     */
    protected fun uploadChatSessionrequests(vararg params: Any) {
        appref=appContext as PeltaRaXApplication
        val apiinfojson = JsonObject()
        apiinfojson.addProperty("apitoken", Constants.KAPIToken)
        apiinfojson.addProperty("tokentype", Constants.KTokenType)
        apiinfojson.addProperty("devicetoken", appref!!.fireBase_Id)
        apiinfojson.addProperty("devicekey", "" + appref!!.deviceKey)
        apiinfojson.addProperty("buildversion", "1.7.0")
        apiinfojson.addProperty("devicetype", Constants.deviceName)
        apiinfojson.addProperty("os", "a")

        apiinfojson.addProperty("accesstoken", "" + appref!!.accessToken)
        apiinfojson.addProperty("enckey", UtilsJavaClass.md5("" + this.appref?.userEmailId!!.lowercase(Locale.getDefault()) + this.appref!!.userPassword!! + Constants.KDeviceSecretKey))
        val baseapijson = JsonObject()
        baseapijson.add("apiInfo", apiinfojson)
        baseapijson.add("parameters", this.passedrequest)
        Log.e("UPFileAPI_in", "{" + this.part + " ---- " + this.description + " }" + this.apifunction)
        Apiclient.getClient(this.apifunction)
                .create(ICwebserviceApi::class.java).uploadFile(this.apifunction, this.part!!, this.description!!, apiinfojson, this.passedrequest!!).enqueue(object : Callback<JsonObject> {
                    override fun onResponse(call: Call<JsonObject>, response: Response<JsonObject>) {
                        Log.e("UPFileAPI_s", "" + response.body())
                        Log.e("UPFileAPI_sR", "" + response)
                        checktheresponedata(response)
                    }

                    override fun onFailure(call: Call<JsonObject>, t: Throwable) {
                        Log.e("UPFileAPI_f", "" + t)
                        listeners!!.responsefailure("Something went wrong.")
                    }
                })
    }
    /**
     * Same envelope and routing as backgroundexcecutionsessionrequests. This is the path used by
     * SessionrequestforChat.
     */
    protected fun bgExcecutionChatRequests(vararg params: Any) {
        Log.e("Sys_IPv4_", "" + getIpv4HostAddress())
        appref=appContext as PeltaRaXApplication
        val apiinfojson = JsonObject()
        apiinfojson.addProperty("apitoken", Constants.KAPIToken)
        apiinfojson.addProperty("tokentype", Constants.KTokenType)
        apiinfojson.addProperty("devicetoken", appref!!.fireBase_Id)
        apiinfojson.addProperty("devicekey", "" + appref!!.deviceKey)
        apiinfojson.addProperty("buildversion", "1.7.0")
        apiinfojson.addProperty("devicetype", Constants.deviceName)
        apiinfojson.addProperty("os", "a")
        apiinfojson.addProperty("accesstoken", "" + appref!!.accessToken)
        // tokenstatus tells the server whether notifications are enabled
        if (NotificationManagerCompat.from(appContext!!).areNotificationsEnabled()) {
            apiinfojson.addProperty("tokenstatus", "1")
        } else {
            apiinfojson.addProperty("tokenstatus", "0")
        }
        apiinfojson.addProperty("enckey", UtilsJavaClass.md5("" + this.appref?.userEmailId!!.lowercase(Locale.getDefault()) + this.appref!!.userPassword!! + Constants.KDeviceSecretKey))
        val baseapijson = JsonObject()
        baseapijson.add("apiInfo", apiinfojson)
        baseapijson.add("parameters", this.passedrequest)
        Log.e("BASEAPI_in", "" + this.apifunction)
        Apiclient.getClient(this.apifunction)
                .create(ICwebserviceApi::class.java).getResponse(this.apifunction, baseapijson).enqueue(object : Callback<JsonObject> {
                    override fun onResponse(call: Call<JsonObject>, response: Response<JsonObject>) {
                        Log.e("BASEAPI_s_Res", "" + response)
                        Log.e("BASEAPI_s", "" + response.body())
                        checktheresponedata(response)
                    }

                    override fun onFailure(call: Call<JsonObject>, t: Throwable) {
                        Log.e("BASEAPI_f", "test_a " + t)
                        listeners!!.responsefailure("Socket timed out. Please try again." + t.message)
                    }
                })
    }
    fun getIpv4HostAddress(): String {
        NetworkInterface.getNetworkInterfaces()?.toList()?.map { networkInterface ->
            networkInterface.inetAddresses?.toList()?.find {
                !it.isLoopbackAddress && it is Inet4Address
            }?.let { return it.hostAddress }
        }
        return ""
    }
    /**
     * Maps the reply body to exactly one listener call in most cases. The status string is
     * compared, ignoring case, against 0, 2, -2 and -1 in that order, and any other value counts
     * as success. A status of -1 triggers the re-login instead of a listener call.
     */
    private fun checktheresponedata(response: Response<JsonObject>) {
        Log.e("Sys_IPv4_", "" + getIpv4HostAddress())
        // A null body, such as the one Retrofit gives for a non-2xx HTTP response, falls to the
        // generic failure at the end.
        if (response.body() != null) {
            if (!response.body()!!.isJsonNull) {
                // For status 0 the message is chosen from the first present key among
                // errorMessage, errorMsg and message, with fixed text when none of them is
                // present.
                if (response.body()!!.get("status").getAsString().equals("0", ignoreCase = true)) {
                    if (response.body()!!.has("errorMessage")) {
                        listeners!!.responsefailure(response.body()!!.get("errorMessage").getAsString())
                    } else if (response.body()!!.has("errorMsg")) {
                        listeners!!.responsefailure(response.body()!!.get("errorMsg").getAsString())
                    } else if (response.body()!!.has("message")) {
                        listeners!!.responsefailure(response.body()!!.get("message").getAsString())
                    } else {
                        listeners!!.responsefailure("Something went wrong.")
                    }
                } else if (response.body()!!.get("status").getAsString().equals("2", ignoreCase = true)) {
                    if (response.body()!!.has("errorMessage")) {
                        listeners!!.responsefailure(response.body()!!.get("errorMessage").getAsString())
                    } else if (response.body()!!.has("errorMsg")) {
                        listeners!!.responsefailure(response.body()!!.get("errorMsg").getAsString())
                    } else if (response.body()!!.has("message")) {
                        listeners!!.responsefailure(response.body()!!.get("message").getAsString())
                    }
                } else if (response.body()!!.get("status").getAsString().equals("-2", ignoreCase = true)) {
                    if (response.body()!!.has("errorMessage")) {
                        listeners!!.responsefailure(response.body()!!.get("errorMessage").getAsString())
                    } else if (response.body()!!.has("errorMsg")) {
                        listeners!!.responsefailure(response.body()!!.get("errorMsg").getAsString())
                    } else if (response.body()!!.has("message")) {
                        listeners!!.responsefailure(response.body()!!.get("message").getAsString())
                    }
                } else if (response.body()!!.get("status").getAsString().equals("-1", ignoreCase = true)) {
                    this.appref!!.isUserLogin = false
                    autoLoginForSessionOut(this.apifunction,this.passedrequest!!)
                } else {
                    // Any other status is treated as success
                    if (response.body()!!.has("secureURL")) {
                        // secureURL and deviceid, when present, are stored on the application
                        // object before the listener runs, so the listener already sees the
                        // updated values.
                        this.appref!!.secureLoginUrl = response.body()!!.get("secureURL").getAsString()
                    }
                    if (response.body()!!.has("deviceid")) {
                        this.appref!!.deviceID = response.body()!!.get("deviceid").getAsString()
                    }
                    // The listener receives the data object only when data is a non-null JSON
                    // object; otherwise it receives the whole body. For example,
                    // {"status":"1","data":{"id":5}} yields {"id":5}, while a data value that is
                    // an array yields the full body.
                    val data = if (response.body()!!.has("data") && !response.body()!!.get("data").isJsonNull && response.body()!!.get("data").isJsonObject) {
                        response.body()!!.getAsJsonObject("data")
                    } else {
                        response.body()!!.asJsonObject
                    }
                    // The success message is the server's message when present; otherwise it is
                    // "success.".
                    if (response.body()!!.has("message")) {
                        listeners!!.responseSucess(data, response, response.body()!!.get("message").asString)
                    } else {
                        listeners!!.responseSucess(data, response, "success.")
                    }
                }
            } else {
                // A body that is JSON null is reported with the same generic failure as a missing
                // body.
                listeners!!.responsefailure("Something went wrong.")
            }
        } else {
            listeners!!.responsefailure("Something went wrong.")
        }
    }
    /**
     * Mirrors checktheresponedata but reports to listeners_auto. Here statuses 2 and -2 always
     * produce a callback.
     */
    private fun checktheresponedataAuto(response: Response<JsonObject>) {
        Log.e("Sys_IPv4_", "" + getIpv4HostAddress())
        if (response.body() != null) {
            if (!response.body()!!.isJsonNull) {
                if (response.body()!!.get("status").getAsString().equals("0", ignoreCase = true)) {
                    if (response.body()!!.has("errorMessage")) {
                        listeners_auto!!.responsefailure(response.body()!!.get("errorMessage").getAsString())
                    } else if (response.body()!!.has("errorMsg")) {
                        listeners_auto!!.responsefailure(response.body()!!.get("errorMsg").getAsString())
                    } else if (response.body()!!.has("message")) {
                        listeners_auto!!.responsefailure(response.body()!!.get("message").getAsString())
                    } else {
                        listeners_auto!!.responsefailure("Something went wrong.")
                    }
                } else if (response.body()!!.get("status").getAsString().equals("2", ignoreCase = true)) {
                    // Takes the first present key among errorMessage, errorMsg and message, and
                    // falls back to fixed text. For example, {"status":"2","errorMsg":"Expired"}
                    // reports Expired.
                    listeners_auto!!.responsefailure((response.body()!!.get("errorMessage") ?: response.body()!!.get("errorMsg") ?: response.body()!!.get("message"))?.asString ?: "Something went wrong.")
                } else if (response.body()!!.get("status").getAsString().equals("-2", ignoreCase = true)) {
                    listeners_auto!!.responsefailure((response.body()!!.get("errorMessage") ?: response.body()!!.get("errorMsg") ?: response.body()!!.get("message"))?.asString ?: "Something went wrong.")
                } else if (response.body()!!.get("status").getAsString().equals("-1", ignoreCase = true)) {
                    this.appref!!.isUserLogin = false
                    // This passes the login endpoint and credentials stored by
                    // SessionrequestforuserAuto, so a -1 reply to the re-login starts another
                    // re-login.
                    autoLoginForSessionOut(this.apifunction,this.passedrequest!!)
                } else {
                    // Any other status is treated as success
                    if (response.body()!!.has("secureURL")) {
                        this.appref!!.secureLoginUrl = response.body()!!.get("secureURL").getAsString()
                    }
                    if (response.body()!!.has("deviceid")) {
                        this.appref!!.deviceID = response.body()!!.get("deviceid").getAsString()
                    }
                    val data = if (response.body()!!.has("data") && !response.body()!!.get("data").isJsonNull && response.body()!!.get("data").isJsonObject) {
                        response.body()!!.getAsJsonObject("data")
                    } else {
                        response.body()!!.asJsonObject
                    }
                    if (response.body()!!.has("message")) {
                        listeners_auto!!.responseSucess(data, response, response.body()!!.get("message").asString)
                    } else {
                        listeners_auto!!.responseSucess(data, response, "success.")
                    }
                }
            } else {
                listeners_auto!!.responsefailure("Something went wrong.")
            }
        } else {
            listeners_auto!!.responsefailure("Something went wrong.")
        }
    }
    /**
     * Holds a listener field and an MD5 helper that need no instance.
     */
    companion object {
        private var listeners: webservicelistener? = null

        /**
         * Returns the lowercase hex MD5 of the UTF-8 bytes: 16 digest bytes become 32 characters.
         */
        fun md5(string: String): String {
            val hash: ByteArray
            try {
                hash = MessageDigest.getInstance("MD5").digest(string.toByteArray(charset("UTF-8")))
            } catch (e: NoSuchAlgorithmException) {
                throw RuntimeException("Huh, MD5 should be supported?", e)
            } catch (e: UnsupportedEncodingException) {
                throw RuntimeException("Huh, UTF-8 should be supported?", e)
            }

            val hex = StringBuilder(hash.size * 2)
            for (b in hash) {
                // Each byte is masked to 0 to 255 and left-padded to two digits. For example, byte
                // 0x0A becomes 0a and byte -1 becomes ff.
                if (b.toInt() and 0xFF < 0x10) hex.append('0')
                hex.append(Integer.toHexString(b.toInt() and 0xFF))
            }
            return hex.toString()
        }
    }
    // Logs in again with the stored credentials after the session has expired
    fun autoLoginForSessionOut(lastApiFunction: String,lastApiParams:JsonObject){
        try {
            val loginRequest = JsonObject()
            loginRequest.addProperty("email",appref.userEmailId)
            loginRequest.addProperty("password",appref.userPassword)
            // Login goes through the Auto path so that listeners, which still points at the caller
            // of the expired request, stays unchanged until the retry.
            SessionrequestforuserAuto(loginRequest, "login", object : session_outweblistener {
                override fun responseSucess(response: JsonObject, responsedata: Response<JsonObject>, sucessmessage: String) {
                    Log.e("LOGIN_S", "" + sucessmessage)
                    appref!!.userLoginType = "email"
                    // The login reply must hold accesstoken and a userInfo object with firstname,
                    // lastname, orguserkey, orguserid and organizationname. A missing key throws
                    // inside this callback.
                    appref!!.accessToken = response.get("accesstoken").asString
                    appref!!.userFirstName = response.get("userInfo").asJsonObject.get("firstname").asString
                    appref!!.userLastName = response.get("userInfo").asJsonObject.get("lastname").asString
                    appref!!.userKey = response.get("userInfo").asJsonObject.get("orguserkey").asString
                    appref!!.userId = response.get("userInfo").asJsonObject.get("orguserid").asString
                    appref!!.userOrgName = response.get("userInfo").asJsonObject.get("organizationname").asString
                    appref!!.isUserLogin = true
                    val dashboardIntent = Intent(appContext, DashboardActivity::class.java)
                    // CLEAR_TASK together with NEW_TASK starts the dashboard as the only activity
                    // in a fresh task. NEW_TASK is also what starting from an application context
                    // needs.
                    dashboardIntent.flags = (Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK)
                    // The expired request is sent again with the new token; its reply goes to the screen
                    // that asked for it, and then the dashboard starts afresh.
                    val caller = listeners!!
                    // caller was read before the retry is sent, because Sessionrequestforuser and
                    // SessionUploadfile replace listeners with retry. Reading listeners inside
                    // retry would make retry call itself. Whatever the outcome, the caller is
                    // notified first and the dashboard is started afterwards.
                    val retry = object : webservicelistener {
                        override fun responseSucess(response: JsonObject, responsedata: Response<JsonObject>, sucessmessage: String) {
                            caller.responseSucess(response, responsedata, sucessmessage)
                            appContext!!.startActivity(dashboardIntent)
                        }

                        override fun responsefailure(failuremessage: String) {
                            caller.responsefailure(failuremessage)
                            appContext!!.startActivity(dashboardIntent)
                        }
                    }
                    // Any endpoint whose name contains upload is resent as a file upload, with the
                    // part and description still stored from the expired call. For example,
                    // uploadProfile is resent here, while getProfile goes to
                    // Sessionrequestforuser.
                    if (lastApiFunction.contains("upload")) {
                        SessionUploadfile(lastApiParams, part!!, description!!, lastApiFunction, retry)
                    } else {
                        Sessionrequestforuser(lastApiParams, lastApiFunction, retry)
                    }
                }

                // Login failure goes to listeners, still the original caller, and no retry or
                // dashboard launch happens.
                override fun responsefailure(failuremessage: String) {
                    Log.e("LOGIN_F", "" + failuremessage)
                    listeners!!.responsefailure(failuremessage)
                }
            })
        }catch (e : Exception){
            Log.e("LoginApiResp_Exc",""+e)
        }
    }
    /**
     * Resends an endpoint with its parameters through Sessionrequestforuser using a listener that
     * only logs. It therefore replaces listeners, and its outcome reaches no screen.
     */
    fun autoFetchLastAPI(lastApiFunction: String,lastApiParams:JsonObject){
        try {
            Log.e("LastAPI_in",""+lastApiParams)
            Sessionrequestforuser(lastApiParams!!, ""+lastApiFunction, object : webservicelistener {
                override fun responseSucess(response: JsonObject, responsedata: Response<JsonObject>, sucessmessage: String) {
                    Log.e("LastAPI_S", "" + response)
                }

                override fun responsefailure(failuremessage: String) {
                    Log.e("LastAPI_F", "" + failuremessage)
                }
            })
        }catch (e : java.lang.Exception){
            Log.e("LastAPI_Exc",""+e)
        }
    }
}
