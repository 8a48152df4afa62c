/*
 * Exercises the settings screen: its profile header, the collapsible security section, the
 * fingerprint and PIN-lock switches, the about page, logout, and the progress dialog. Each test
 * checks the views and the values kept on app. Each test first signs in with signIn and then opens
 * the screen through settings(), which grants the fingerprint permission before launch and returns
 * once the profile email text is non-empty. The PIN-lock test also signs in a second account. It
 * switches connectivity off and then back on, so the requests after the offline check can still go
 * through.
 */
package com.talriria.enterprise

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.hardware.fingerprint.FingerprintManager
import android.net.ConnectivityManager
import android.widget.ImageView
import android.widget.Switch
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.talriria.enterprise.activities.AboutPeltaRa
import com.talriria.enterprise.activities.LoginActivity
import com.talriria.enterprise.activities.NumberLockActivity
import com.talriria.enterprise.activities.SettingsActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowFingerprintManager
import org.robolectric.shadows.ShadowLog
import java.util.Calendar

class SignInSettingsTest : SignInSupport() {
    /** Settings as the dashboard opens it; USE_FINGERPRINT is granted at install on a device. */
    private fun settings(): SettingsActivity {
        // The permission is granted on every call and before launch, so the two launches in the
        // first test differ only in the fingerprint feature and hardware set between them.
        shadowOf(app).grantPermissions(Manifest.permission.USE_FINGERPRINT)
        val settings = launch<SettingsActivity>()
        // Waiting on the email text lets callers read the profile fields straight away instead of
        // seeing them still empty.
        waitUntil { settings.text(R.id.profileEmail).isNotEmpty() }
        return settings
    }

    @Test
    fun settingsShowsTheProfileTheSecurityChoicesAndAbout() {
        signIn()
        var settings = settings()
        assertEquals(listOf("Nora Hale", "nurse@example.org"), listOf(settings.text(R.id.profileName), settings.text(R.id.profileEmail)))
        waitUntil { settings.window.decorView.photoShown(R.id.profileImage) }
        // The fingerprint feature and hardware have not been set yet, so the biometric row is
        // expected hidden on this first launch.
        assertFalse(settings.shown(R.id.biometricRow))
        assertFalse(settings.shown(R.id.changeNumberLockRow))
        settings.click(R.id.securityRow)
        assertTrue(settings.shown(R.id.securitySubrow))
        // The row works as a toggle: the arrow turns to 180 degrees when the subrow opens and
        // returns to 0 on the second click.
        assertEquals(180f, settings.findViewById<ImageView>(R.id.securityArrow).rotation)
        settings.click(R.id.securityRow)
        assertFalse(settings.shown(R.id.securitySubrow))
        assertEquals(0f, settings.findViewById<ImageView>(R.id.securityArrow).rotation)

        // The feature and the hardware are both switched on before a fresh settings() launch,
        // since the screen already open was built without them.
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_FINGERPRINT, true)
        Shadow.extract<ShadowFingerprintManager>(app.getSystemService(FingerprintManager::class.java)).setIsHardwareDetected(true)
        settings = settings()
        assertTrue(settings.shown(R.id.biometricRow))
        assertFalse(settings.findViewById<Switch>(R.id.biometricSwitch).isChecked)
        // Each click flips app.touchId, from false to true and then back to false.
        settings.click(R.id.biometricSwitch)
        assertTrue(app.touchId)
        settings.click(R.id.biometricSwitch)
        assertFalse(app.touchId)

        settings.click(R.id.aboutRow)
        val about = open<AboutPeltaRa>()
        assertEquals("Version 1.7.0", about.text(R.id.versionTextView))
        assertEquals(" Copyright \u00a9 ${Calendar.getInstance().get(Calendar.YEAR)} Northwind Health, Co.\nAll rights reserved.",
            about.text(R.id.copyRightTextView))
        about.click(R.id.backImageView)
        assertTrue(about.isFinishing)
    }

    @Test
    fun thePinLockSwitchAsksForAFirstPinOrTurnsTheLockOffAndOn() {
        signIn()
        // This account has no PIN yet. Turning the lock on therefore starts NumberLockActivity
        // with type initial, and numberLock stays false.
        settings().click(R.id.numberLockSwitch)
        started<NumberLockActivity>("type" to "initial")
        assertFalse(app.numberLock)

        // Clearing isUserLogin lets signIn run again, this time for an account whose reply turns
        // the lock on.
        app.isUserLogin = false
        signIn("doctor@example.org", "Heal2025!")
        val settings = settings()
        val switch = settings.findViewById<Switch>(R.id.numberLockSwitch)
        assertTrue(switch.isChecked)
        settings.click(R.id.numberLockSwitch)
        waitUntil { !app.numberLock }
        assertFalse(switch.isChecked)
        // No log line with a tag starting Numberokc may carry the PIN.
        assertTrue(ShadowLog.getLogs().none { it.tag.startsWith("Numberokc") && it.msg.contains("1234") })

        // Offline the request fails: the switch shows the stored state again.
        val connectivity = shadowOf(app.getSystemService(ConnectivityManager::class.java))
        // The current network info is saved here so it can be restored after the offline step.
        val network = app.getSystemService(ConnectivityManager::class.java).activeNetworkInfo
        connectivity.setActiveNetworkInfo(null)
        // With no active network, the toast names the connection problem and the switch ends
        // unchecked, matching the stored off state.
        settings.click(R.id.numberLockSwitch)
        assertEquals("Please check internet connection.", toast())
        assertFalse(switch.isChecked)
        connectivity.setActiveNetworkInfo(network)

        settings.click(R.id.numberLockSwitch)
        waitUntil { app.numberLock }
        assertTrue(switch.isChecked)
        // The server keeps the choice: it comes back with the next sign-in.
        settings.click(R.id.numberLockSwitch)
        waitUntil { !app.numberLock }
        // numberLock is forced to true locally before signing in again. Finding it false
        // afterwards shows that the value comes from the sign-in reply, while the stored PIN is
        // still returned.
        app.numberLock = true
        app.isUserLogin = false
        signIn("doctor@example.org", "Heal2025!")
        assertFalse(app.numberLock)
        assertEquals("1234", app.userNumberLock)

        // Two overlapping requests, each showing and then hiding the progress dialog: none stays up.
        settings.showProgressDialog("")
        settings.showProgressDialog("")
        repeat(2) { settings.hideProgressDialog() }
        // Two shows followed by two hides must leave no dialog showing. A counter that went wrong
        // on the second pair would leave one up.
        assertTrue(ShadowDialog.getShownDialogs().none { it.isShowing })
    }

    @Test
    fun logOutAsksFirstThenEndsTheSession() {
        signIn()
        val token = app.accessToken
        val settings = settings()
        settings.click(R.id.logoutRow)
        var dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // The !! fails the test if the dialog has no message view.
        assertEquals("Are you sure you want to logout?", dialog.findViewById<TextView>(android.R.id.message)!!.text.toString())
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        idle()
        assertTrue(app.isUserLogin)
        // After No, the old token still gets status 1, so the session is still live on the server.
        assertEquals("1", post("dashboard", token)["status"].asString)
        settings.click(R.id.logoutRow)
        dialog = ShadowDialog.getLatestDialog() as AlertDialog
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        val login = started<LoginActivity>()
        // Login starts with CLEAR_TOP and CLEAR_TASK, and settings is finishing.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_CLEAR_TASK, login.flags)
        assertFalse(app.isUserLogin)
        assertTrue(settings.isFinishing)
        // After Yes, the same token gets -1, the status the server gives for an ended session.
        assertEquals("-1", post("dashboard", token)["status"].asString)
    }
}
