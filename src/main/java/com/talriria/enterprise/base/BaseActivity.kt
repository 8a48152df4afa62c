/*
 * Serves as a shared base activity: it tracks foreground and background changes in static flags,
 * sets up analytics, offers toast, snackbar, progress-dialog and keyboard helpers, and prepares an
 * Android keystore AES cipher. The lifecycle callbacks write appref.activityTaskStatus and the
 * companion flags, and onWindowFocusChanged and onStop cooperate through isBackPressed and
 * isWindowFocused to tell a back press from leaving the app. The keystore path needs generateKey
 * before cipherInit, because cipherInit reads the keyStore that generateKey assigns. The progress
 * dialog helpers share one progressdialog field, so hideProgressDialog only works after
 * showProgressDialog has run.
 */
package com.talriria.enterprise.base

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyPermanentlyInvalidatedException
import android.security.keystore.KeyProperties
import android.util.Log
import android.view.Gravity
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.google.android.material.snackbar.Snackbar
import com.google.firebase.analytics.FirebaseAnalytics
import com.heapanalytics.android.Heap
import com.heapanalytics.android.internal.HeapInternal
import com.talriria.enterprise.R
import com.talriria.enterprise.apiservices.Apiclient
import com.nostra13.universalimageloader.core.DisplayImageOptions
import com.nostra13.universalimageloader.core.ImageLoader
import com.nostra13.universalimageloader.core.assist.FailReason
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener
import com.nostra13.universalimageloader.core.listener.ImageLoadingProgressListener

import java.io.IOException
import java.security.InvalidAlgorithmParameterException
import java.security.InvalidKeyException
import java.security.KeyStore
import java.security.KeyStoreException
import java.security.NoSuchAlgorithmException
import java.security.NoSuchProviderException
import java.security.UnrecoverableKeyException
import java.security.cert.CertificateException

import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.NoSuchPaddingException
import javax.crypto.SecretKey

open class BaseActivity : AppCompatActivity() {
    /**
     * These flags live in the companion, so every subclass instance reads and writes the same
     * values.
     */
    companion object {
        protected val TAG = BaseActivity::class.java.name
        /**
         * Set in onStop only while the window is unfocused, and cleared again in onStart.
         */
        var isAppWentToBg : Boolean = false
        var isMenuOpened : Boolean = false
        var isWindowFocused : Boolean = false
        /**
         * Raised by onBackPressed and consumed by the next focus loss in onWindowFocusChanged.
         */
        var isBackPressed : Boolean = false
        private val KEY_NAME = "ICMEDX"
    }

    internal var enteredPasscode = ""
    /**
     * Assigned in onCreate; any lifecycle method that runs before it would throw
     * UninitializedPropertyAccessException.
     */
    internal open lateinit var appref : PeltaRaXApplication
    /**
     * Stays null unless the production branch in onCreate runs.
     */
    private var firebaseAnalytics: FirebaseAnalytics? = null

    override protected fun onCreate(savedInstanceState: Bundle?) {
        // An empty Bundle is passed when nothing was saved, so super never receives null.
        super.onCreate(savedInstanceState ?: Bundle())
        // The cast throws ClassCastException if the application object is not a
        // PeltaRaXApplication.
        appref = application as PeltaRaXApplication

        // Heap gets the production app id and Firebase Analytics is created only when BASE_URL
        // equals this exact literal; any other base URL gets the development id and no Firebase
        // instance.
        if (Apiclient.BASE_URL == "https://api.example/") {
            Heap.init(applicationContext, "<HEAP_PRODUCTION_APP_ID>")
            this.firebaseAnalytics = FirebaseAnalytics.getInstance(this)
        } else {
            Heap.init(applicationContext, "<HEAP_DEVELOPMENT_APP_ID>")
        }
    }


    override protected fun onStart() {
        Log.d(TAG, "onStart isAppWentToBg " + isAppWentToBg)
        // The status is raised again here because onDestroy is the only callback that lowers it.
        appref.activityTaskStatus = true
        applicationWillEnterForeground()
        super.onStart()
    }

    /**
     * Clears the shared background flag; calling it when the flag is already false changes
     * nothing.
     */
    private fun applicationWillEnterForeground() {
        if (isAppWentToBg) {
            isAppWentToBg = false
        }
    }


    public override fun onPause() {
        super.onPause()
        Log.d(TAG, "onPause")
        // Pausing keeps the status true; only onDestroy sets it to false.
        appref.activityTaskStatus = true
    }

    public override fun onStop() {
        super.onStop()
        Log.d(TAG, "onStop ")
        applicationdidenterbackground()
    }


    /**
     * A stop counts as going to background only when the window had lost focus without a back
     * press, so the onWindowFocusChanged adjustment decides the outcome.
     */
    fun applicationdidenterbackground() {
        if (!isWindowFocused) {
            isAppWentToBg = true
        }
    }

    override fun onBackPressed() {
        isBackPressed = true
        Log.d(TAG, "onBackPressed " + isBackPressed + localClassName)
        super.onBackPressed()
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        // Back press: onBackPressed sets isBackPressed, focus loss resets it and forces
        // isWindowFocused true, so onStop leaves isAppWentToBg false. Home press: focus loss
        // stores false, so onStop sets isAppWentToBg true.
        isWindowFocused = hasFocus
        if (isBackPressed && !hasFocus) {
            isBackPressed = false
            isWindowFocused = true
        }
        // Super receives the adjusted flag, which after a back press is true even though hasFocus
        // was false.
        super.onWindowFocusChanged(isWindowFocused)

    }

    public override fun onDestroy() {
        Log.d(TAG, "onDestroy ")
        appref.activityTaskStatus = false
        super.onDestroy()
    }

    public override fun onRestart() {
        Log.d(TAG, "onRestart")
        appref.activityTaskStatus = true
        super.onRestart()
    }

    override fun onResume() {
        super.onResume()
        Log.d(TAG, "onResume ")
        appref.activityTaskStatus = true

    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The Heap capture hook is called here with the activity and the selected item.
        HeapInternal.capture_android_app_Activity_onOptionsItemSelected(this,item)
        // The toolbar home button goes through onBackPressed, so it also sets isBackPressed.
        if (item.itemId == android.R.id.home) {
            onBackPressed()
        }
        // Returning true for every item marks all menu selections as handled, including ones this
        // method ignores.
        return true
    }


    /**
     * Does nothing when no view has focus, and prints any exception from the input manager instead
     * of throwing it.
     */
    open fun hideKeyboard() {
        try {
            val focusedView = this@BaseActivity.currentFocus
            if (focusedView != null) {
                val inputManager = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                inputManager.hideSoftInputFromWindow(focusedView.windowToken,InputMethodManager.HIDE_NOT_ALWAYS)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * Can hide the keyboard for another activity, but only while the input method is active and
     * that activity has a focused view.
     */
    open fun hideSoftKeyboard(activity: Activity) {
        val inputMethodManager = activity.getSystemService(Activity.INPUT_METHOD_SERVICE) as InputMethodManager
        if (inputMethodManager.isActive && activity.currentFocus != null) {
            inputMethodManager.hideSoftInputFromWindow(activity.currentFocus!!.windowToken, 0)
        }
    }


    /**
     * Assigned by generateKey and read by cipherInit; it stays null if getInstance fails, and the
     * !! in the later load then throws.
     */
    private var keyStore: KeyStore? = null
    /**
     * Holds the AES/CBC/PKCS7 cipher from cipherInit, initialised for encryption when that call
     * returns true.
     */
    private var cipher: Cipher? = null


    // Creates an AES/CBC key in the Android keystore that can only be used after user authentication
    protected open fun generateKey() {
        try {
            keyStore = KeyStore.getInstance("AndroidKeyStore")
        } catch (e: Exception) {
            e.printStackTrace()
        }

        val keyGenerator: KeyGenerator
        try {
            // Lookup failures are rethrown unchecked, so callers need no checked-exception
            // handling.
            keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore")
        } catch (e: NoSuchAlgorithmException) {
            throw RuntimeException("Failed to get KeyGenerator instance", e)
        } catch (e: NoSuchProviderException) {
            throw RuntimeException("Failed to get KeyGenerator instance", e)
        }

        try {
            // The keystore has to be loaded before the generator can store a key under the alias.
            keyStore!!.load(null)
            // Every call generates a new key under KEY_NAME, which replaces any key already stored
            // under that alias.
            keyGenerator.init(KeyGenParameterSpec.Builder(KEY_NAME,KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                    .setUserAuthenticationRequired(true)
                    .setEncryptionPaddings(
                            KeyProperties.ENCRYPTION_PADDING_PKCS7)
                    .build())
            keyGenerator.generateKey()
        } catch (e: NoSuchAlgorithmException) {
            throw RuntimeException(e)
        } catch (e: InvalidAlgorithmParameterException) {
            throw RuntimeException(e)
        } catch (e: CertificateException) {
            throw RuntimeException(e)
        } catch (e: IOException) {
            throw RuntimeException(e)
        }

    }

    /**
     * Returns false only on KeyPermanentlyInvalidatedException, which the keystore raises when the
     * key can no longer be used, for example after a lock-screen change; callers can regenerate
     * the key in that case. Every other failure is rethrown as RuntimeException.
     */
    open fun cipherInit(): Boolean {
        try {
            cipher = Cipher.getInstance(KeyProperties.KEY_ALGORITHM_AES + "/"
                    + KeyProperties.BLOCK_MODE_CBC + "/"
                    + KeyProperties.ENCRYPTION_PADDING_PKCS7)
        } catch (e: NoSuchAlgorithmException) {
            throw RuntimeException("Failed to get Cipher", e)
        } catch (e: NoSuchPaddingException) {
            throw RuntimeException("Failed to get Cipher", e)
        }

        try {
            keyStore!!.load(null)
            // Reads the key that generateKey stored under the same alias, so generateKey has to
            // run first.
            val key = keyStore!!.getKey(KEY_NAME, null) as SecretKey
            cipher!!.init(Cipher.ENCRYPT_MODE, key)
            return true
        } catch (e: KeyPermanentlyInvalidatedException) {
            return false
        } catch (e: KeyStoreException) {
            throw RuntimeException("Failed to init Cipher", e)
        } catch (e: CertificateException) {
            throw RuntimeException("Failed to init Cipher", e)
        } catch (e: UnrecoverableKeyException) {
            throw RuntimeException("Failed to init Cipher", e)
        } catch (e: IOException) {
            throw RuntimeException("Failed to init Cipher", e)
        } catch (e: NoSuchAlgorithmException) {
            throw RuntimeException("Failed to init Cipher", e)
        } catch (e: InvalidKeyException) {
            throw RuntimeException("Failed to init Cipher", e)
        }

    }

    open fun MyToast(cmnt: String) {
        Toast.makeText(applicationContext, "" + cmnt, Toast.LENGTH_SHORT).show()
    }


    /**
     * Shows the message on the activity's content view; it differs from ShowSnackbarS only in the
     * background colour resource.
     */
    open fun ShowSnackbarF(failuremsg: String) {
        val snackbar = Snackbar.make(this@BaseActivity.findViewById(android.R.id.content), failuremsg, Snackbar.LENGTH_SHORT)
        val view = snackbar.view
        view.setBackgroundColor(resources.getColor(R.color.snackBg))
        val textview = view.findViewById<View>(R.id.snackbar_text) as TextView
        textview.setTextColor(resources.getColor(R.color.white))
        snackbar.show()
    }

    open fun ShowSnackbarS(successmsg: String) {
        val snackbar = Snackbar.make(this@BaseActivity.findViewById(android.R.id.content), successmsg, Snackbar.LENGTH_SHORT)
        val view = snackbar.view
        view.setBackgroundColor(resources.getColor(R.color.snackBgS))
        val textview = view.findViewById<View>(R.id.snackbar_text) as TextView
        textview.setTextColor(resources.getColor(R.color.white))
        snackbar.show()
    }


    /**
     * Shared by showProgressDialog and hideProgressDialog; it holds the most recently built
     * dialog.
     */
    var progressdialog: Dialog? = null


    open fun showProgressDialog(msg: String) {
        // Each call builds a new dialog and replaces the reference; one still showing is closed
        // first, so hideProgressDialog never leaves an earlier one up.
        progressdialog?.dismiss()
        progressdialog = Dialog(this@BaseActivity, R.style.DialogFragmentTheme)
        // MATCH_PARENT layout plus a transparent ColorDrawable(0) lets the custom layout cover the
        // screen without a visible dialog frame.
        progressdialog!!.window!!.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT)
        progressdialog!!.window!!.setBackgroundDrawable(ColorDrawable(0))
        // The no-title feature has to be requested before setContentView, because window features
        // cannot be changed once content is set.
        progressdialog!!.requestWindowFeature(Window.FEATURE_NO_TITLE)
        // With cancelable off, back presses and outside taps do not close it, so only
        // hideProgressDialog or a later showProgressDialog dismisses it.
        progressdialog!!.setCancelable(false)
        progressdialog!!.setContentView(R.layout.progress_layout_cutom)
        val descriptionText = progressdialog!!.findViewById<View>(R.id.descriptionText) as TextView
        progressdialog!!.window!!.attributes.gravity = Gravity.CENTER

        // The dialog was built a few lines above and has not been shown, so this check always
        // passes and show runs.
        if (!progressdialog!!.isShowing) {
            progressdialog!!.show()
        }

        // An empty msg keeps the layout's default description text; any other text replaces it
        // after the dialog is shown.
        if (msg.length != 0)
            descriptionText.text = msg
    }

    /**
     * Needs an earlier showProgressDialog call, because the !! throws while progressdialog is
     * still null.
     */
    open fun hideProgressDialog() {
        if (progressdialog!!.isShowing)
            progressdialog!!.dismiss()
    }


    /**
     * Success and failure toasts share the custom_toast_view layout and differ only in background
     * drawable; both sit at the bottom with a 40-pixel vertical offset and use LENGTH_LONG.
     */
    open fun showToastSuccess(successMsg: String?) {
        val toast: Toast
        val inflater = layoutInflater
        val layout = inflater.inflate(R.layout.custom_toast_view, findViewById<ViewGroup>(R.id.toast_container))
        layout.setBackgroundResource(R.drawable.toast_custom_success)
        val toastMsg = layout.findViewById<View>(R.id.toastMsg) as TextView
        toastMsg.text = successMsg
        toast = Toast(applicationContext)
        toast.setGravity(Gravity.BOTTOM, 0, 40)
        toast.duration = Toast.LENGTH_LONG
        toast.view = layout
        toast.show()
    }

    open fun showToastFailure(failureMsg: String?) {
        val toast: Toast
        val inflater = layoutInflater
        val layout = inflater.inflate(R.layout.custom_toast_view, findViewById<ViewGroup>(R.id.toast_container))
        layout.setBackgroundResource(R.drawable.toast_custom)
        val toastMsg = layout.findViewById<View>(R.id.toastMsg) as TextView
        toastMsg.text = failureMsg
        toast = Toast(applicationContext)
        toast.setGravity(Gravity.BOTTOM, 0, 40)
        toast.duration = Toast.LENGTH_LONG
        toast.view = layout
        toast.show()
    }

    /**
     * Uses the plain custom_toast_normal layout with a white background, the caller's gravity and
     * a short duration.
     */
    open fun showToastMessage(message: String?, gravity: Int) {
        val toast: Toast
        val inflater = layoutInflater
        val layout = inflater.inflate(R.layout.custom_toast_normal, findViewById<ViewGroup>(R.id.toast_container))
        layout.setBackgroundResource(R.drawable.toast_custom_white)
        val toastMsg = layout.findViewById<View>(R.id.toastMsg) as TextView
        toastMsg.text = message
        toast = Toast(applicationContext)
        toast.duration = Toast.LENGTH_SHORT
        toast.setGravity(gravity, 0, 40)
        toast.view = layout
        toast.show()
    }


    /**
     * All listener callbacks are empty, so the call behaves like displayImage with the given
     * options, and no load result or progress reaches the caller.
     */
    fun imageLoading(imageurl: String, imageview: ImageView, options: DisplayImageOptions, imageloader: ImageLoader) {
        imageloader.displayImage(imageurl, imageview, options, object : ImageLoadingListener {
            override fun onLoadingStarted(imageUri: String, view: View) {


            }

            override fun onLoadingFailed(imageUri: String, view: View, failReason: FailReason) {



            }

            override fun onLoadingComplete(imageUri: String, view: View, loadedImage: Bitmap?) {


            }

            override fun onLoadingCancelled(imageUri: String, view: View?) {


            }
        }, object : ImageLoadingProgressListener {
            override fun onProgressUpdate(imageUri: String?, view: View?, current: Int, total: Int) {


            }
        })

    }


}
