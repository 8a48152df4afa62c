/*
 * Covers sign-in from the login form through to the stored profile, and the field checks made
 * before any request. Also covers the splash redirect for a signed-in user, the password eye
 * toggle, password reset, the terms and privacy pages, and the session handling under WebManager.
 * Most tests drive LoginActivity and then assert the values kept on app, plus the server's answer
 * for the new token. Two tests swap the server for withReplies, which points Apiclient at a local
 * HttpServer that returns canned bodies in order. The last test ends the session on the server and
 * checks that the next screen recovers with a fresh token and no toast.
 */
package com.talriria.enterprise

import android.content.Intent
import android.text.method.PasswordTransformationMethod
import android.webkit.WebView
import android.widget.EditText
import android.widget.ImageView
import com.google.gson.JsonObject
import com.sun.net.httpserver.HttpServer
import com.talriria.enterprise.activities.AboutPeltaRa
import com.talriria.enterprise.activities.AppLockMain
import com.talriria.enterprise.activities.DashboardActivity
import com.talriria.enterprise.activities.ForgotPasswordEmail
import com.talriria.enterprise.activities.ICAboutCommonWebview
import com.talriria.enterprise.activities.LoginActivity
import com.talriria.enterprise.activities.Splash
import com.talriria.enterprise.apiservices.Apiclient
import com.talriria.enterprise.apiservices.WebManager
import com.talriria.enterprise.apiservices.webservicelistener
import okhttp3.OkHttpClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import retrofit2.Response
import java.net.InetSocketAddress
import java.time.Duration

class SignInTest : SignInSupport() {
    @Test
    fun signInStoresTheReplyAndOpensTheDashboard() {
        val login = launch<LoginActivity>()
        // Spaces and capitals are typed on purpose: the stored email is expected trimmed and in
        // lower case.
        login.type(R.id.emailEditText, " Doctor@Example.org ")
        login.type(R.id.passwordEditText, "Heal2025!")
        login.click(R.id.loginButton)
        started<DashboardActivity>()
        assertTrue(app.isUserLogin)
        assertEquals("doctor@example.org", app.userEmailId)
        assertEquals(listOf("Omar", "Reid", "ou-1002", "1002", "Riverside Care", "email"),
            listOf(app.userFirstName, app.userLastName, app.userKey, app.userId, app.userOrgName, app.userLoginType))
        // The dashboard answers status 1 for the stored token, which shows that the token from the
        // reply is the one kept.
        assertEquals("1", post("dashboard", app.accessToken)["status"].asString)
        assertTrue(app.numberLock)
        assertEquals("1234", app.userNumberLock)
        // Heap is inert without its Gradle plugin; the app logs the map it hands to Heap.addUserProperties.
        val logs = ShadowLog.getLogs()
        // single fails if the analytics map is logged zero times or more than once during this
        // sign-in.
        val analytics = logs.single { it.tag == "Analytics_data_keys" }.msg
        // The logged text is the assertion message, so a failure shows what was actually logged.
        assertTrue(analytics, analytics.contains("orguserkey=ou-1002") && analytics.contains("organization=Riverside Care"))
        assertTrue(logs.any { it.msg.contains("Heap.addUserProperties") })
    }

    @Test
    fun signInChecksEmailThenPasswordAndShowsTheServersRefusal() {
        val login = launch<LoginActivity>()
        // attempt fills both fields, clicks, and returns the toast shown after the click, so each
        // call checks one message.
        fun attempt(email: String, password: String): String? {
            login.type(R.id.emailEditText, email)
            login.type(R.id.passwordEditText, password)
            login.click(R.id.loginButton)
            return toast()
        }
        // The checks run in this order: email present, email valid, password present. A blank
        // email is reported even with the password filled, and an invalid email is reported ahead
        // of the empty password.
        assertEquals("Please enter email.", attempt("  ", "Care2025!"))
        assertEquals("Please enter valid email.", attempt("nurse@", ""))
        assertEquals("Please enter password.", attempt("nurse@example.org", ""))
        // After the three rejected forms, no email has been stored and no dialog has appeared.
        assertEquals("", app.userEmailId)
        assertNull(ShadowDialog.getLatestDialog())
        attempt("nurse@example.org", "wrong")
        // The refusal comes back from the server, so the toast is awaited rather than read at
        // once. No screen may be started afterwards.
        waitUntil { toast() == "Invalid email or password." }
        assertFalse(app.isUserLogin)
        assertNull(nextStarted())
    }

    @Test
    fun aSignedInUserSkipsTheSignInScreen() {
        app.isUserLogin = true
        app.touchId = false
        launch<Splash>()
        // Moving the main looper 2000 ms ahead lets the splash's delayed start run.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(2000))
        // For a signed-in user the login screen finishes itself at once and starts the dashboard.
        val login = open<LoginActivity>()
        assertTrue(login.isFinishing)
        started<DashboardActivity>()
        // Biometrics alone also lock a signed-in user's start.
        app.touchId = true
        // With touchId on, Splash starts AppLockMain instead. It passes fromPage Splash and the
        // NEW_TASK and SINGLE_TOP flags.
        launch<Splash>()
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(2000))
        val lock = started<AppLockMain>()
        assertEquals("Splash", lock.getStringExtra("fromPage"))
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP, lock.flags)
    }

    @Test
    fun theEyeButtonShowsAndHidesThePassword() {
        val login = launch<LoginActivity>()
        val password = login.findViewById<EditText>(R.id.passwordEditText)
        val eye = login.findViewById<ImageView>(R.id.showpwdbutton)
        password.setText("Care2025!")
        login.click(R.id.showpwdbutton)
        // A null transformation method shows the text plainly. The cursor is expected at 9, the
        // length of the typed password, that is, at its end.
        assertNull(password.transformationMethod)
        assertEquals(R.drawable.ic_visibility_off, shadowOf(eye.drawable).createdFromResId)
        assertEquals(9, password.selectionStart)
        login.click(R.id.showpwdbutton)
        // The second click restores the password transformation and the visibility-on icon.
        assertTrue(password.transformationMethod is PasswordTransformationMethod)
        assertEquals(R.drawable.ic_visibility_on, shadowOf(eye.drawable).createdFromResId)
    }

    @Test
    fun forgotPasswordChecksTheEmailAndShowsTheServersAnswer() {
        launch<LoginActivity>().click(R.id.forgotbutton)
        val forgot = open<ForgotPasswordEmail>()
        // submit returns the toast after each click. The first two come from local checks; the
        // later ones come from the server and are awaited.
        fun submit(email: String): String? {
            forgot.type(R.id.emailEditText, email)
            forgot.click(R.id.submitButton)
            return toast()
        }
        assertEquals("Please enter email.", submit(" "))
        assertEquals("Please enter valid email.", submit("nurse"))
        submit("nobody@example.org")
        waitUntil { toast() == "No account was found for this email address." }
        // The expected reply names the address trimmed and in lower case, although it was typed
        // with spaces and capitals.
        submit(" Nurse@Example.org ")
        waitUntil { toast() == "A link to reset your password has been sent to nurse@example.org." }
        forgot.click(R.id.backImageView)
        assertTrue(forgot.isFinishing)
    }

    @Test
    fun termsAndPrivacyOpenInTheAppsWebView() {
        launch<LoginActivity>().click(R.id.termsConditionsButtom)
        val page = open<ICAboutCommonWebview>()
        assertEquals("Terms and Conditions", page.text(R.id.pageTitleText))
        val web = page.findViewById<WebView>(R.id.webview)
        // The page URL is the server base URL followed by static/terms.php.
        assertEquals(backend.baseUrl() + "static/terms.php", shadowOf(web).lastLoadedUrl)
        // A dialog shows while the page loads. It closes once onPageFinished is called by hand
        // through the shadow's client.
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
        shadowOf(web).webViewClient.onPageFinished(web, backend.baseUrl() + "static/terms.php")
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
        page.click(R.id.backImageView)
        assertTrue(page.isFinishing)
        // The privacy link on the about screen starts the same web view screen, passing the policy
        // URL and title as extras.
        launch<AboutPeltaRa>().click(R.id.privacy)
        val privacy = started<ICAboutCommonWebview>()
        assertEquals(backend.baseUrl() + "static/policy.php", privacy.getStringExtra("webURL"))
        assertEquals("Privacy Policy", privacy.getStringExtra("pageTitle"))
    }

    @Test
    fun signInTakesAnalyticsOfAnyShape() {
        // info is the shared part of both replies. The replies differ only in analytics: null in
        // the first, and in the second an object mixing null, nested and string values.
        val info = """"accesstoken":"t","userInfo":{"firstname":"A","lastname":"B","orguserkey":"k","orguserid":"1","organizationname":"O"}"""
        val replies = ArrayDeque(listOf("""{"status":"1","data":{$info,"analytics":null}}""",
            """{"status":"1","data":{$info,"analytics":{"a":null,"b":{"c":"d"},"e":"f"}}}"""))
        withReplies(replies) {
            repeat(2) {
                app.isUserLogin = false
                val login = launch<LoginActivity>()
                login.type(R.id.emailEditText, "nurse@example.org")
                login.type(R.id.passwordEditText, "Care2025!")
                login.click(R.id.loginButton)
                started<DashboardActivity>()
                // No dialog may still be showing after either sign-in, including the one with null
                // analytics.
                assertFalse(ShadowDialog.getLatestDialog().isShowing)
            }
            // Only e=f is left in the last logged map: the null value a and the nested object b
            // are dropped.
            assertEquals("{e=f}", ShadowLog.getLogs().last { it.tag == "Analytics_data_keys" }.msg)
        }
    }

    /** Runs [block] against a server that answers each request with the next of [replies], and 500 once none is left. */
    private fun withReplies(replies: ArrayDeque<String>, block: () -> Unit) {
        // Port 0 lets the system choose a free port, which is read back from server.address to
        // build the base URL.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { ex ->
            val body = (if (replies.isEmpty()) "" else replies.removeFirst()).toByteArray()
            // Each request takes the next reply. Once the queue is empty the body is empty, and
            // the answer is then status 500 with length -1, meaning no body is sent.
            ex.sendResponseHeaders(if (body.isEmpty()) 500 else 200, if (body.isEmpty()) -1 else body.size.toLong())
            ex.responseBody.use { it.write(body) }
        }
        server.start()
        Apiclient.BASE_URL = "http://127.0.0.1:${server.address.port}/"
        // The cached retrofit is dropped so that the clients built inside block use the new
        // BASE_URL.
        Apiclient.retrofit = null
        try {
            block()
        } finally {
            // Runs in finally, so the server stops even when block throws.
            server.stop(0)
        }
    }

    @Test
    fun webManagerSortsRepliesByStatus() {
        val replies = ArrayDeque(listOf(
            """{"status":"1","data":{"a":"b"},"message":"Saved."}""",
            """{"status":"1","a":"b"}""",
            """{"status":"0","errorMessage":"E1","errorMsg":"E2","message":"M"}""",
            """{"status":"2","errorMsg":"E2","message":"M"}""",
            """{"status":"-2","message":"M"}"""))
        withReplies(replies) {
            // There are six requests but only five replies, so the sixth gets the empty 500
            // answer.
            val results = (1..6).map {
                var result: String? = null
                WebManager().Sessionrequestforuser(JsonObject(), "any", object : webservicelistener {
                    override fun responseSucess(response: JsonObject, responsedata: Response<JsonObject>, sucessmessage: String) {
                        result = "$response $sucessmessage"
                    }
                    override fun responsefailure(failuremessage: String) { result = failuremessage }
                })
                waitUntil { result != null }
                result
            }
            // Status 1 with data gives the data and its message. Status 1 without data gives the
            // whole object and the text success. A failure takes errorMessage first, then
            // errorMsg, then message. The 500 gives a generic message.
            assertEquals(listOf("""{"a":"b"} Saved.""", """{"status":"1","a":"b"} success.""", "E1", "E2", "M",
                "Something went wrong."), results)
            // An expired session whose silent sign-in is refused without errorMessage: the caller hears why.
            replies.addAll(listOf("""{"status":"-1"}""", """{"status":"2","errorMsg":"Locked."}"""))
            // The -1 reply starts a silent sign-in, which gets status 2 with only errorMsg. That
            // text is what the listener receives.
            var result: String? = null
            WebManager().Sessionrequestforuser(JsonObject(), "any", object : webservicelistener {
                override fun responseSucess(response: JsonObject, responsedata: Response<JsonObject>, sucessmessage: String) {}
                override fun responsefailure(failuremessage: String) { result = failuremessage }
            })
            waitUntil { result != null }
            assertEquals("Locked.", result)
            // An upload after ordinary calls still gets the upload timeouts.
            assertEquals(300000, (Apiclient.getClient("filecabinet/file/upload/k").callFactory() as OkHttpClient).readTimeoutMillis())
        }
    }

    @Test
    fun anExpiredSessionSignsInAgainSilently() {
        signIn()
        val oldToken = app.accessToken
        var loggedOut = false
        // Another client ends the session on the server (the app's own logout request).
        WebManager().Sessionrequestforuser(JsonObject(), "logout", object : webservicelistener {
            override fun responseSucess(response: JsonObject, responsedata: Response<JsonObject>, sucessmessage: String) { loggedOut = true }
            override fun responsefailure(failuremessage: String) {}
        })
        // Once the logout answer arrives, the server has dropped the token while app still holds
        // it. The dashboard's first request therefore meets an ended session.
        waitUntil { loggedOut }
        drain()
        val dash = launch<DashboardActivity>()
        // After the silent sign-in, the dashboard restarts itself with CLEAR_TASK and NEW_TASK.
        val restart = started<DashboardActivity>()
        // The expired request went again: the screen that sent it got its reply.
        assertTrue(dash.shown(R.id.topLayer))
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK, restart.flags)
        assertTrue(app.isUserLogin)
        // The new token differs from the old one and is accepted, and no toast reported the
        // expiry.
        assertNotEquals(oldToken, app.accessToken)
        assertEquals("1", post("dashboard", app.accessToken)["status"].asString)
        assertNull(toast())
    }
}
