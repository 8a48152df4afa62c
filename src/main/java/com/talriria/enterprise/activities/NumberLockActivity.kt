/*
 * Collects a PIN typed one character per field across four fields and either sets a new PIN or
 * changes the current one through server calls. The "type" intent extra picks the mode. In
 * "initial" mode the first submit is stored in initialCode, and the update endpoint is called only
 * when a second submit matches it. In any other mode the entry is first sent to the verify
 * endpoint; after that succeeds, the next submit sends the new PIN to the update endpoint. A
 * successful update writes the PIN to appref and closes the activity.
 */
package com.talriria.enterprise.activities

import android.os.Build
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import com.google.gson.JsonObject
import com.talriria.enterprise.R
import com.talriria.enterprise.apiservices.WebManager
import com.talriria.enterprise.apiservices.webservicelistener
import com.talriria.enterprise.base.BaseActivity
import retrofit2.Response

class NumberLockActivity : BaseActivity() {

    /**
     * These views are assigned in onCreate and stay null until then; every later use dereferences
     * them with !!.
     */
    var backImageView : ImageView? = null
    var editText1 : EditText? = null
    var editText2 : EditText? = null
    var editText3 : EditText? = null
    var editText4 : EditText? = null
    var numberdescriptionText : TextView? = null
    var submitNumberButton : Button? = null
    var pageTitleText : TextView? = null

    /**
     * Rebuilt on each complete submit and sent as the "numberlock" property; a successful update
     * also stores it in appref.userNumberLock.
     */
    var enteredCode : String? = null
    /**
     * Only a verify success sets this to true. In change mode it switches the next submit from
     * verifying the current PIN to sending the new one.
     */
    var isVerified = false
    var isApiWorking = false

    /**
     * Stays "update" when no extra is passed; only the value "initial" is ever tested.
     */
    var type = "update"

    internal var webmanager = WebManager()
    /**
     * "0" marks that no first entry exists yet. A submit always joins four non-empty texts, so
     * enteredCode has at least four characters and can never equal this marker.
     */
    var initialCode = "0"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.number_lock)

        backImageView = findViewById(R.id.backImageView)
        editText1 = findViewById(R.id.editText1)
        editText2 = findViewById(R.id.editText2)
        editText3 = findViewById(R.id.editText3)
        editText4 = findViewById(R.id.editText4)
        numberdescriptionText = findViewById(R.id.numberdescriptionText)
        submitNumberButton  = findViewById(R.id.submitNumberButton)
        pageTitleText  = findViewById(R.id.pageTitleText)

        // Each watcher moves focus between the fields as text is typed or deleted, so the fields
        // behave like one PIN box.
        editText1!!.addTextChangedListener(GenericTextWatcher(editText1!!))
        editText2!!.addTextChangedListener(GenericTextWatcher(editText2!!))
        editText3!!.addTextChangedListener(GenericTextWatcher(editText3!!))
        editText4!!.addTextChangedListener(GenericTextWatcher(editText4!!))

        // Without the extra, the title and description keep their layout values and the change-PIN
        // path is used.
        if(intent.getStringExtra("type") != null){
            type = intent.getStringExtra("type")!!

            if(type.equals("initial")){
                numberdescriptionText!!.setText("Enter your new PIN")
                pageTitleText!!.setText("Number Lock")

            } else {
                numberdescriptionText!!.setText("Enter your current PIN")
                pageTitleText!!.setText("Change PIN")
            }
        }

        backImageView!!.setOnClickListener {
            onBackPressed()
        }

        submitNumberButton!!.setOnClickListener {
            // The nested checks only require that no field is empty; whichever field is empty, the
            // same toast is shown. For example, "1", "2", "", "4" fails at the third check.
            if(editText1!!.text.toString().length != 0){
                if(editText2!!.text.toString().length != 0){
                      if(editText3!!.text.toString().length != 0){
                          if(editText4!!.text.toString().length != 0){
                              // Fields "1", "2", "3", "4" give enteredCode "1234".
                              enteredCode = editText1!!.text.toString()+""+editText2!!.text.toString()+""+editText3!!.text.toString()+""+editText4!!.text.toString()

                              if(type.equals("initial")){
                                  // This is the first submit in initial mode: store the PIN and
                                  // ask for it again. No server call is made yet.
                                  if(initialCode.equals("0")){
                                      initialNumberLockCode()
                                  } else {
                                      // On a mismatch, initialCode keeps the first entry, so the
                                      // user retries the confirmation against that same PIN rather
                                      // than starting over.
                                      if(initialCode.equals(enteredCode)){
                                          updateNumberLockValueApi()
                                      } else {
                                          editText1!!.setText("")
                                          editText2!!.setText("")
                                          editText3!!.setText("")
                                          editText4!!.setText("")
                                          editText1!!.requestFocus()
                                          showToastFailure("You have entered an incorrect PIN.")
                                      }
                                  }
                              } else {
                                  // In change mode the first complete submit verifies the current
                                  // PIN; submits after a successful verify send the new PIN.
                                  if(isVerified){
                                      updateNumberLockValueApi()
                                  } else {
                                      verifyNumberLock()
                                  }
                              }
                              
                          } else {
                              showToastFailure("Please enter the 4 digit PIN.")
                          }
                      } else {
                          showToastFailure("Please enter the 4 digit PIN.")
                      }
                } else {
                    showToastFailure("Please enter the 4 digit PIN.")
                }
            } else {
                showToastFailure("Please enter the 4 digit PIN.")
            }
        }
    }

    // Moves focus between the PIN digit fields as digits are typed or deleted.
    inner class GenericTextWatcher(private val view: View) : TextWatcher {
        /**
         * A length of 1 moves focus forward and a length of 0 moves it back. The first field never
         * moves back and the last never moves forward. Typing "5" into editText2 focuses
         * editText3.
         */
        override fun afterTextChanged(editable: Editable) {
            val text = editable.toString()
            when (view.id) {

                R.id.editText1 -> if (text.length == 1)
                    editText2!!.requestFocus()
                R.id.editText2 -> if (text.length == 1)
                    editText3!!.requestFocus() else if (text.length == 0)
                    editText1!!.requestFocus()
                R.id.editText3 -> if (text.length == 1)
                    editText4!!.requestFocus() else if (text.length == 0)
                    editText2!!.requestFocus()
                R.id.editText4 -> if (text.length == 0)
                    editText3!!.requestFocus()
            }
        }

        /**
         * Empty because only afterTextChanged is needed, but TextWatcher requires all three
         * methods.
         */
        override fun beforeTextChanged(s: CharSequence, start: Int,
                                       count: Int, after: Int) {
        }

        override fun onTextChanged(s: CharSequence, start: Int, before: Int,
                                   count: Int) {
        }

    }

     /**
      * Sends enteredCode to the "verifynumberlock" action through
      * WebManager.Sessionrequestforuser. The outcome arrives in one of the listener callbacks,
      * which hide the progress dialog shown here.
      */
     fun verifyNumberLock() {
        try {
            showProgressDialog("")
            isApiWorking = true
            val userInput = JsonObject()
            userInput.addProperty("numberlock", ""+enteredCode)
            Log.e("UpNumberLockNum_in","verifynumberlock")
            webmanager.Sessionrequestforuser(userInput,"verifynumberlock", object : webservicelistener {
                override fun responseSucess(response: JsonObject, responsedata: Response<JsonObject>, sucessmessage: String) {
                    Log.e("UpNumberLock_S","" + response)
                    isApiWorking = false
                    // Setting this makes the submit handler call updateNumberLockValueApi next
                    // time. The cleared fields and new prompt then collect the new PIN.
                    isVerified = true
                    editText1!!.setText("")
                    editText2!!.setText("")
                    editText3!!.setText("")
                    editText4!!.setText("")
                    editText1!!.requestFocus()
                    numberdescriptionText!!.setText("Enter your new PIN")
                    hideProgressDialog()
                }

                override fun responsefailure(failuremessage: String) {
                    Log.e("UpNumberLockNum_F", "" + failuremessage)
                    hideProgressDialog()
                    showToastFailure(failuremessage)
                    editText1!!.setText("")
                    editText2!!.setText("")
                    editText3!!.setText("")
                    editText4!!.setText("")
                    editText1!!.requestFocus()
                    isApiWorking = false
                    // Leaving verification false means the next submit calls the verify endpoint
                    // again.
                    isVerified = false
                }
            })
        } catch (e: Exception) {
            // Handles exceptions thrown during this call by resetting the same state as the
            // failure callback.
            Log.e("UpNumberLockNum_Exc", "" + e)
            hideProgressDialog()
            editText1!!.setText("")
            editText2!!.setText("")
            editText3!!.setText("")
            editText4!!.setText("")
            editText1!!.requestFocus()
            isApiWorking = false
            isVerified = false
        }

    }

    /**
     * Local step with no server call: it remembers the first entry, clears the fields and relabels
     * the screen for confirmation. enteredCode must already be set, because of the !!.
     */
    fun initialNumberLockCode(){
        initialCode = enteredCode!!
        editText1!!.setText("")
        editText2!!.setText("")
        editText3!!.setText("")
        editText4!!.setText("")
        editText1!!.requestFocus()
        numberdescriptionText!!.setText("Confirm your PIN")
        submitNumberButton!!.setText("Confirm")
    }

     /**
      * Sends the new PIN to the "updatenumberlock" action. It is reached from the initial-mode
      * confirmation or after a successful verify.
      */
     fun updateNumberLockValueApi() {
        try {
            showProgressDialog("")
            isApiWorking = true
            val userInput = JsonObject()
            userInput.addProperty("numberlock", ""+enteredCode)
            Log.e("UpNumberLockNum_in","updatenumberlock")
            webmanager.Sessionrequestforuser(userInput,"updatenumberlock", object : webservicelistener {
                override fun responseSucess(response: JsonObject, responsedata: Response<JsonObject>, sucessmessage: String) {
                    Log.e("UpNumberLock_S","" + response)
                    showToastSuccess(sucessmessage)
                    isApiWorking = false
                    hideProgressDialog()
                    // The lock-enabled flag is set only when a PIN is first created; the stored
                    // PIN value is replaced in both modes.
                    if(type.equals("initial")){
                        appref.numberLock = true
                    }
                    appref.userNumberLock = enteredCode
                    editText1!!.setText("")
                    editText2!!.setText("")
                    editText3!!.setText("")
                    editText4!!.setText("")
                    editText1!!.requestFocus()
                    // finishAndRemoveTask exists from API 21 and also removes the task; older
                    // versions fall back to finish.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        finishAndRemoveTask()
                    } else {
                        finish()
                    }
                }

                // State is kept for a retry. In initial mode initialCode is unchanged, so the next
                // submit compares against it again. In change mode isVerified stays true, so the
                // next submit goes straight back to the update call.
                override fun responsefailure(failuremessage: String) {
                    Log.e("UpNumberLockNum_F", "" + failuremessage)
                    hideProgressDialog()
                    editText1!!.setText("")
                    editText2!!.setText("")
                    editText3!!.setText("")
                    editText4!!.setText("")
                    editText1!!.requestFocus()
                    showToastFailure(failuremessage)
                    isApiWorking = false
                }
            })
        } catch (e: Exception) {
            Log.e("UpNumberLockNum_Exc", "" + e)
            editText1!!.setText("")
            editText2!!.setText("")
            editText3!!.setText("")
            editText4!!.setText("")
            editText1!!.requestFocus()
            hideProgressDialog()
            isApiWorking = false
        }

    }

}
