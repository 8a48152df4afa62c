/*
 * Collects an email address, rejects it if it is blank or fails Constants.isValidEmail, and
 * otherwise posts it trimmed and lowercased to the "forgotpassword" endpoint through WebManager. A
 * progress dialog opens before the request. It closes in whichever listener callback fires, or in
 * the catch block if building or sending the request throws. The server's success or failure
 * message is shown as a toast, and the screen stays open in both cases, so the user leaves with
 * the back arrow.
 */
package com.talriria.enterprise.activities

import android.os.Bundle
import android.util.Log
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import com.google.gson.JsonObject
import com.talriria.enterprise.R
import com.talriria.enterprise.apiservices.WebManager
import com.talriria.enterprise.apiservices.webservicelistener
import com.talriria.enterprise.base.BaseActivity
import com.talriria.enterprise.utils.Constants
import retrofit2.Response

/**
 * Takes the email of a user who forgot the password and asks the server to send a reset.
 */
class ForgotPasswordEmail : BaseActivity() {

    /**
     * Each screen holds its own WebManager. Every request from this screen goes through it.
     */
    internal var webmanager = WebManager()
    var backImageView: ImageView? = null
    var emailEditText: EditText? = null
    var submitButton: Button? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.forgot_password)

        backImageView = findViewById(R.id.backImageView)
        emailEditText = findViewById(R.id.emailEditText)
        submitButton = findViewById(R.id.submitButton)

        // The back arrow behaves like the system back button.
        backImageView!!.setOnClickListener { onBackPressed() }

        // Both checks run on the trimmed text, so an address made only of spaces counts as empty
        // rather than invalid.
        submitButton!!.setOnClickListener {
            // Checked the same way as on the sign-in screen.
            if (emailEditText!!.text.toString().trim().isEmpty()) {
                showToastFailure("Please enter email.")
            } else if (!Constants.isValidEmail(emailEditText!!.text.toString().trim())) {
                showToastFailure("Please enter valid email.")
            } else {
                forgotPasswordApi()
            }
        }
    }

    fun forgotPasswordApi() {
        try {
            showProgressDialog("")
            val request = JsonObject()
            request.addProperty("email", emailEditText!!.text.toString().trim().lowercase())
            webmanager.Sessionrequestforuser(request, "forgotpassword", object : webservicelistener {
                override fun responseSucess(response: JsonObject, responsedata: Response<JsonObject>, sucessmessage: String) {
                    Log.e("ForgotPwd_S", "" + sucessmessage)
                    hideProgressDialog()
                    showToastSuccess(sucessmessage)
                }

                override fun responsefailure(failuremessage: String) {
                    Log.e("ForgotPwd_F", "" + failuremessage)
                    hideProgressDialog()
                    showToastFailure(failuremessage)
                }
            })
        } catch (e: Exception) {
            // This path only logs and hides the dialog. No toast is shown, so the user sees the
            // dialog close with no message.
            Log.e("ForgotPwd_Exc", "" + e)
            hideProgressDialog()
        }
    }
}
