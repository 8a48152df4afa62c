/*
 * Login screen that checks the typed email and password, sends them to the "login" service through
 * WebManager and, on success, saves the returned token and profile into appref before opening
 * DashboardActivity. A click on loginButton runs validation, then loginServiceApiFunction, whose
 * listener either fills appref and moves on or shows the failure message. If appref.isUserLogin is
 * already true, the screen goes straight to the dashboard. The remaining buttons toggle password
 * visibility, open password recovery, or open a web view of the terms or policy page.
 */
package com.talriria.enterprise.activities

import android.content.Intent
import android.os.Bundle
import android.text.method.PasswordTransformationMethod
import android.util.Log
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import com.google.gson.JsonObject
import com.heapanalytics.android.Heap
import com.talriria.enterprise.R
import com.talriria.enterprise.apiservices.Apiclient
import com.talriria.enterprise.apiservices.WebManager
import com.talriria.enterprise.apiservices.webservicelistener
import com.talriria.enterprise.base.BaseActivity
import com.talriria.enterprise.utils.Constants
import retrofit2.Response

class LoginActivity : BaseActivity() {

    /**
     * One instance serves every login request made from this screen.
     */
    internal var webmanager = WebManager()
    /**
     * The view fields are null until onCreate assigns them, and the listeners read them with !!,
     * so none may be used before onCreate runs.
     */
    var emailEditText : EditText? = null
    var passwordEditText : EditText? = null
    var loginButton : Button? = null
    var forgotbutton : Button? = null
    var privacyPolicyButton : Button? = null
    var termsConditionsButtom : Button? = null
    var showpwdbutton : ImageView? = null
    /**
     * 1 means the password is masked, which is the starting state, and 0 means it is shown as
     * plain text; only showpwdbutton flips it.
     */
    var passwordMasked:Int = 1

    override fun onCreate(savedInstanceState: Bundle?){
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)


        // If an id is missing from activity_login, the lookup gives null and the first !! below
        // throws.
        loginButton = findViewById<Button>(R.id.loginButton)
        forgotbutton = findViewById<Button>(R.id.forgotbutton)
        emailEditText = findViewById<EditText>(R.id.emailEditText)
        passwordEditText = findViewById<EditText>(R.id.passwordEditText)
        showpwdbutton = findViewById<ImageView>(R.id.showpwdbutton)
        termsConditionsButtom = findViewById<Button>(R.id.termsConditionsButtom)
        privacyPolicyButton = findViewById<Button>(R.id.privacyPolicyButton)


        loginButton!!.setOnClickListener {
            // Checks run in order: empty email, then email format, then empty password, and the
            // first failure shows its toast and stops. The email is trimmed but the password is
            // not, so a password of spaces passes. For example, an email of "  " trims to empty
            // and shows "Please enter email.".
            if(emailEditText!!.text.toString().trim().isEmpty()) {
                showToastFailure("Please enter email.")
            } else if(!Constants.isValidEmail(emailEditText!!.text.toString().trim())){
                showToastFailure("Please enter valid email.")
            } else if(passwordEditText!!.text.toString().isEmpty()) {
                showToastFailure("Please enter password.")
            } else {
                appref.userEmailId = emailEditText!!.text.toString().trim().toLowerCase()
                appref.userPassword = passwordEditText!!.text.toString()
                loginServiceApiFunction()
            }
        }

        forgotbutton!!.setOnClickListener {
            var intent =Intent(applicationContext, ForgotPasswordEmail::class.java)
            startActivity(intent)
        }

        // This runs after the layout is inflated. Calling finish removes this screen from the back
        // stack, so Back from the dashboard does not return here.
        if(appref.isUserLogin) {
            startActivity(Intent(applicationContext, DashboardActivity::class.java))
            finish()
        }

        showpwdbutton!!.setOnClickListener {
            if(passwordMasked == 1){
                // A null transformation shows the text in plain form. Setting the selection to the
                // text length afterwards keeps the cursor at the end.
                passwordEditText!!.transformationMethod = null
                showpwdbutton!!.setImageResource(R.drawable.ic_visibility_off);
                passwordEditText!!.setSelection(passwordEditText!!.text.length)
                passwordMasked=0
            }else{
                passwordEditText!!.transformationMethod = PasswordTransformationMethod()
                showpwdbutton!!.setImageResource(R.drawable.ic_visibility_on);
                passwordEditText!!.setSelection(passwordEditText!!.text.length)
                passwordMasked=1
            }
        }

        termsConditionsButtom!!.setOnClickListener {
            // The full page address is Apiclient.BASE_URL plus a relative path, and
            // ICAboutCommonWebview receives it with a title under the keys "webURL" and
            // "pageTitle".
            var webURL = Apiclient.BASE_URL+"static/terms.php"
            var intent = Intent(applicationContext, ICAboutCommonWebview::class.java)
            intent.putExtra("webURL", ""+webURL)
            intent.putExtra("pageTitle", "Terms and Conditions")
            startActivity(intent)
        }

        privacyPolicyButton!!.setOnClickListener {
            var webURL = Apiclient.BASE_URL+"static/policy.php"
            var intent = Intent(applicationContext, ICAboutCommonWebview::class.java)
            intent.putExtra("webURL", ""+webURL)
            intent.putExtra("pageTitle", "Privacy Policy")
            startActivity(intent)
        }

    }

    /**
     * The email and password are read from the fields again, trimmed and lowercased the same way
     * as in the click handler, and sent as a JSON body under the "login" request name; the
     * progress dialog stays up until one of the two callbacks hides it.
     */
    fun loginServiceApiFunction()
    {
        // An exception thrown while building or sending the request only hides the dialog and
        // logs; the user sees no message.
        try {
            showProgressDialog("")
            val request = JsonObject()
            request.addProperty("email", emailEditText!!.text.toString().trim().toLowerCase())
            request.addProperty("password", passwordEditText!!.text.toString())
            webmanager.Sessionrequestforuser(request, "login", object : webservicelistener {
                override fun responseSucess(response: JsonObject, responsedata: Response<JsonObject>, sucessmessage: String) {
                    // The response carries the access token, so it is not logged
                    Log.e("LOGIN_S", "login success")
                    appref.userLoginType  = "email"
                    appref.userEmailId = emailEditText!!.text.toString().trim().toLowerCase()
                    appref.userPassword = passwordEditText!!.text.toString()
                    // Each .asString call expects the key to be present and non-null, so the
                    // response must carry accesstoken and a userInfo object with firstname,
                    // lastname, orguserkey, orguserid and organizationname.
                    appref.accessToken = response.get("accesstoken").asString
                    appref.userFirstName = response.get("userInfo").asJsonObject.get("firstname").asString
                    appref.userLastName = response.get("userInfo").asJsonObject.get("lastname").asString
                    appref.userKey = response.get("userInfo").asJsonObject.get("orguserkey").asString
                    appref.userId = response.get("userInfo").asJsonObject.get("orguserid").asString
                    appref.userOrgName = response.get("userInfo").asJsonObject.get("organizationname").asString
                    appref.isFirstLogin = true
                    // Once isUserLogin is set, the next onCreate of this screen skips straight to
                    // the dashboard.
                    appref.isUserLogin = true

                    // If enablenumberlock is present and non-empty, a value of "1" makes
                    // numberLock true and any other value makes it false, and in both cases
                    // userNumberLock is copied from numberlock. If the key is absent or empty,
                    // numberLock is false and userNumberLock is "0".
                    if(response.get("userInfo").asJsonObject.has("enablenumberlock")){
                        var lockStatus = response.get("userInfo").asJsonObject.get("enablenumberlock").asString
                        if(lockStatus.length > 0){
                            if(response.get("userInfo").asJsonObject.get("enablenumberlock").asString.equals("1")){
                                appref.numberLock = true
                                appref.userNumberLock = response.get("userInfo").asJsonObject.get("numberlock").asString
                            } else {
                                appref.numberLock = false
                                appref.userNumberLock = response.get("userInfo").asJsonObject.get("numberlock").asString
                            }
                        } else {
                            appref.numberLock = false
                            appref.userNumberLock = "0"
                        }
                    } else {
                        appref.numberLock = false
                        appref.userNumberLock = "0"
                    }

                    //ANALYTICS
                    if(response.has("analytics")){
                        // An analytics value that is not a JSON object is ignored. For example,
                        // {"plan":"pro","seats":5,"meta":{}} becomes {plan=pro, seats=5}, because
                        // the nested meta object is dropped.
                        if(response.get("analytics").isJsonObject){
                            var analyticsObject = response.get("analytics")
                            val set = analyticsObject.asJsonObject.entrySet()
                            val aMap = HashMap<String, String>()
                            // Only plain values become user properties; null and nested ones are left out.
                            for ((key, value) in set) {
                                if (value.isJsonPrimitive) aMap.put(key+"", value.asString+"")
                            }
                            Log.e("Analytics_data_keys", ""+aMap)
                            // The user is identified by userKey before the properties are attached
                            // to that user.
                            Heap.identify(""+appref.userKey)
                            Heap.addUserProperties(aMap)
                        }
                    }
                    // The dashboard is started before the dialog is hidden and this activity
                    // finishes.
                    var intent =Intent(applicationContext, DashboardActivity::class.java)
                    startActivity(intent)
                    hideProgressDialog()
                    finish()
                }
                // On failure, appref keeps the email and password stored by the click handler, and
                // the server's message is shown as a toast.
                override fun responsefailure(failuremessage: String) {
                    Log.e("LOGIN_F", ""+failuremessage)
                    hideProgressDialog()
                    showToastFailure(failuremessage)
                }
            })
        } catch (e: Exception) {
            Log.e("LoginApiResp_Exc", ""+e)
            hideProgressDialog()
        }
    }

}
