/*
 * Gates entry to the app behind a lock screen offering biometric unlock, a four-digit PIN, or
 * both, with each option shown or hidden in onCreate from appref flags. The main layer lists the
 * options, and tapping the PIN option swaps in the number layer. There, four one-digit boxes pass
 * focus along through GenericTextWatcher, and the submit button joins them into enteredCode for
 * verifyNumberLock. A successful unlock either starts LoginActivity when fromPage is "Splash" or
 * finishes the activity. Biometric callbacks arrive on a single-thread executor, are posted to the
 * main looper through mHandler, and the executor is shut down in onDestroy.
 */
package com.talriria.enterprise.activities

import android.app.Activity
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.biometric.BiometricPrompt
import com.talriria.enterprise.R
import com.talriria.enterprise.base.BaseActivity
import java.util.concurrent.Executors

class AppLockMain : BaseActivity() {
    /**
     * Only the exact value "Splash" sends a successful unlock to LoginActivity; a missing extra
     * leaves it empty.
     */
    var fromPage: String = ""

    var backImageView: ImageView? = null
    var numberlockLayer: LinearLayout? = null

    var biometricText: TextView? = null
    var numberLockText: TextView? = null
    var lockDescText: TextView? = null
    var mainLockLayer: LinearLayout? = null

    var editText1: EditText? = null
    var editText2: EditText? = null
    var editText3: EditText? = null
    var editText4: EditText? = null
    var submitNumberButton: Button? = null

    /**
     * Set only when all four boxes are non-empty, as their texts joined in order, so boxes holding
     * "1", "2", "3", "4" give "1234".
     */
    var enteredCode: String? = null

    /**
     * Bound to the main looper so work posted from the biometric executor thread runs on the UI
     * thread.
     */
    private var mHandler: Handler = Handler(Looper.getMainLooper())
    private val biometricExecutor = Executors.newSingleThreadExecutor()
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.app_locked_screen)


        biometricText = findViewById(R.id.biometricText)
        numberLockText = findViewById(R.id.numberLockText)
        lockDescText = findViewById(R.id.lockDescText)
        mainLockLayer = findViewById(R.id.mainLockLayer)
        // Without this check, a missing extra would become the string "null" through toString
        // rather than an empty string.
        if (intent.getStringExtra("fromPage") != null) {
            fromPage = intent.getStringExtra("fromPage").toString()
        } else {
            fromPage = ""
        }


        numberlockLayer = findViewById(R.id.numberlockLayer)
        backImageView = findViewById(R.id.backImageView)

        editText1 = findViewById(R.id.editText1)
        editText2 = findViewById(R.id.editText2)
        editText3 = findViewById(R.id.editText3)
        editText4 = findViewById(R.id.editText4)


        submitNumberButton = findViewById(R.id.submitNumberButton)


        editText1!!.addTextChangedListener(GenericTextWatcher(editText1!!))
        editText2!!.addTextChangedListener(GenericTextWatcher(editText2!!))
        editText3!!.addTextChangedListener(GenericTextWatcher(editText3!!))
        editText4!!.addTextChangedListener(GenericTextWatcher(editText4!!))

        submitNumberButton!!.setOnClickListener {

            // If any box is empty, the snackbar is shown and verifyNumberLock is not called, so
            // enteredCode keeps its previous value.
            if (editText1!!.text.toString().length == 0 || editText2!!.text.toString().length == 0 || editText3!!.text.toString().length == 0 || editText4!!.text.toString().length == 0) {
                ShowSnackbarF("Please enter the 4 digit PIN.")
            } else {

                enteredCode = editText1!!.text.toString() + editText2!!.text.toString() + editText3!!.text.toString() + editText4!!.text.toString()
                verifyNumberLock()
            }
        }


        // Hides the keyboard and returns from the PIN layer to the main option layer without
        // clearing the boxes.
        backImageView!!.setOnClickListener {
            hideSoftKeyboard(this)
            mainLockLayer!!.visibility = View.VISIBLE
            numberlockLayer!!.visibility = View.GONE
        }




        // The biometric option needs touchId on and a login type of exactly "email", compared
        // case-sensitively.
        if (appref.touchId && appref.userLoginType.equals("email", ignoreCase = false)) {
            biometricText!!.visibility = View.VISIBLE
        } else {
            biometricText!!.visibility = View.GONE
        }


        // The PIN option also requires that the stored PIN is not the string "0".
        if (appref.numberLock && appref.userLoginType.equals("email", ignoreCase = false)  && !appref.userNumberLock.equals("0", ignoreCase = false)) {
            numberLockText!!.visibility = View.VISIBLE
        } else {
            numberLockText!!.visibility = View.GONE
        }


        // Only the two flags are checked here, not the login type; when both are off, the text the
        // layout defines stays in place.
        if (appref.touchId && appref.numberLock) {
            lockDescText!!.setText("Unlock with Biometric or use PIN to open Enterprise ")
        } else if (appref.touchId) {
            lockDescText!!.setText("Unlock with Biometric to open Enterprise ")

        } else if (appref.numberLock) {
            lockDescText!!.setText("Unlock with PIN to open Enterprise ")

        }


        biometricText!!.setOnClickListener {
            initializeBioMetricServicePrompt()
        }



        numberLockText!!.setOnClickListener {
            numberlockLayer!!.visibility = View.VISIBLE
            mainLockLayer!!.visibility = View.GONE
        }


    }

    /**
     * Assigned anew on each tap of the biometric option, so every attempt gets its own prompt and
     * callback.
     */
    var biometricPrompt : BiometricPrompt? = null
    /**
     * Built at field initialisation and rebuilt with the same values in
     * initializeBioMetricServicePrompt before each authenticate call.
     */
    var promptInfo: BiometricPrompt.PromptInfo = BiometricPrompt.PromptInfo.Builder()
        .setTitle("Enterprise")
        .setSubtitle("Unlock using Biometrics.")
        .setDescription("")
        .setNegativeButtonText("Cancel")
        .build()

    fun initializeBioMetricServicePrompt() {

        biometricPrompt = BiometricPrompt(this, biometricExecutor,
            object : BiometricPrompt.AuthenticationCallback() {
                // The error and failed-attempt callbacks only call super, so a cancel or a
                // rejected biometric leaves the lock screen showing.
                override fun onAuthenticationError(
                    errorCode: Int,
                    errString: CharSequence
                ) {
                    super.onAuthenticationError(errorCode, errString)

                }

                override fun onAuthenticationSucceeded(
                    result: BiometricPrompt.AuthenticationResult
                ) {
                    super.onAuthenticationSucceeded(result)

                    // The callback runs on the executor thread; continue on the main thread.
                    mHandler.post {


                        // In the "Splash" case only finish is called after LoginActivity starts,
                        // whereas the PIN path removes the task as well.
                        if ((fromPage.length != 0) && fromPage.equals("Splash")) {

                            val intent = Intent(applicationContext, LoginActivity::class.java)
                            startActivity(intent)
                            finish()
                        } else {
                            // On API 21 and above, finishAndRemoveTask also removes the task from
                            // recents; older versions fall back to finish.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                finishAndRemoveTask()
                            } else {
                                finish()
                            }
                        }

                    }
                }

                override fun onAuthenticationFailed() {
                    super.onAuthenticationFailed()
                }
            })
        promptInfo = BiometricPrompt.PromptInfo.Builder()
            .setTitle("Enterprise")
            .setSubtitle("Unlock using Biometrics.")
            .setDescription("")
            .setNegativeButtonText("Cancel")
            .build()
        biometricPrompt!!.authenticate(promptInfo)

    }


    fun verifyNumberLock() {
        // The stored PIN is compared exactly, case-sensitively, against the joined digits; a null
        // enteredCode does not match a non-null stored PIN.
        if (appref.userNumberLock.equals(enteredCode, ignoreCase = false)) {
            hidePrfKeyboard()

            if ((fromPage.length != 0) && fromPage.equals("Splash")) {
                // Starts LoginActivity and then removes this activity's task on API 21 and above,
                // or plain finish otherwise.
                startActivity(Intent(applicationContext, LoginActivity::class.java))
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    this.finishAndRemoveTask()
                } else {
                    this.finish()
                }
            } else {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    this.finishAndRemoveTask()
                } else {
                    this.finish()
                }
            }

        } else {
            // Clearing each box fires its GenericTextWatcher, which moves focus back toward
            // earlier boxes; the requestFocus after the clears returns focus to the first box.
            editText1!!.setText("")
            editText2!!.setText("")
            editText3!!.setText("")
            editText4!!.setText("")
            editText1!!.requestFocus()
            // After the boxes are cleared, the failure toast is shown and the user stays on the
            // PIN layer.
            showToastFailure("You have entered an incorrect PIN.")
        }
    }


    override fun onStop() {
        super.onStop()
        // Hides the keyboard whenever the screen leaves view, using whichever view has focus at
        // that moment.
        hidePrfKeyboard()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Stops the executor that was given to each BiometricPrompt, so no further callbacks are
        // queued on it.
        biometricExecutor.shutdown()
    }



    /**
     * Leaving out the super call means the system back action does not close the lock screen.
     */
    override fun onBackPressed() {

    }


    /**
     * Exactly one character in a box moves focus to the next box, and emptying a box moves focus
     * to the previous one. For example, clearing box 3 focuses box 2. An empty box 1 and a filled
     * box 4 do not move focus.
     */
    inner class GenericTextWatcher(private val view: View) : TextWatcher {
        override fun afterTextChanged(editable: Editable) {
            val text = editable.toString()
            when (view.id) {
                R.id.editText1 -> if (text.length == 1) editText2!!.requestFocus()
                R.id.editText2 -> if (text.length == 1) editText3!!.requestFocus() else if (text.isEmpty()) editText1!!.requestFocus()
                R.id.editText3 -> if (text.length == 1) editText4!!.requestFocus() else if (text.isEmpty()) editText2!!.requestFocus()
                R.id.editText4 -> if (text.isEmpty()) editText3!!.requestFocus()
            }
        }

        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
    }



    /**
     * Does nothing when no view has focus; any exception from the input method service is printed
     * and not rethrown.
     */
    fun hidePrfKeyboard() {
        try {
            val view = currentFocus
            if (view != null) {
                val imm = getSystemService(Activity.INPUT_METHOD_SERVICE) as InputMethodManager
                imm.hideSoftInputFromWindow(view.windowToken, InputMethodManager.HIDE_NOT_ALWAYS)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

}
