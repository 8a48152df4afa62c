/*
 * Checks the PIN and biometric lock around sign-in. pinScreenFromSettings reaches
 * NumberLockActivity through Settings, using the change row when a PIN is already set and the
 * switch otherwise. signInAgain clears the local lock fields before signing in, so any PIN seen
 * afterwards comes from the login reply. The remaining tests open AppLockMain after Splash, on a
 * device that can use biometrics, and on returning from the background, where the process
 * lifecycle owner is rebuilt by hand.
 */
package com.talriria.enterprise

import android.Manifest
import android.app.Activity
import android.app.ActivityManager
import android.content.ComponentName
import android.content.Intent
import android.hardware.biometrics.BiometricManager
import android.hardware.biometrics.BiometricPrompt
import android.os.Looper
import android.widget.TextView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwnerInitializer
import com.talriria.enterprise.activities.AboutPeltaRa
import com.talriria.enterprise.activities.AppLockMain
import com.talriria.enterprise.activities.LoginActivity
import com.talriria.enterprise.activities.NumberLockActivity
import com.talriria.enterprise.activities.SettingsActivity
import com.talriria.enterprise.activities.Splash
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.shadows.ShadowBiometricPrompt
import java.time.Duration

class SignInLockTest : SignInSupport() {
    /**
     * Advances the main looper's clock by ms, running tasks posted with delays up to then.
     */
    private fun idleFor(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    private fun pinScreenFromSettings(): NumberLockActivity {
        shadowOf(app).grantPermissions(Manifest.permission.USE_FINGERPRINT)
        val settings = launch<SettingsActivity>()
        settings.click(if (app.numberLock) R.id.changeNumberLockRow else R.id.numberLockSwitch)
        // The click's started intent is not inspected; the PIN screen is opened directly with no
        // extras.
        return open()
    }

    /** The stand-in keeps the PIN: the next sign-in brings it back. */
    private fun signInAgain(email: String, password: String) {
        app.isUserLogin = false
        app.numberLock = false
        app.userNumberLock = "0"
        signIn(email, password)
    }

    @Test
    fun aFirstPinIsTypedTwiceThenStored() {
        signIn()
        val pin = pinScreenFromSettings()
        assertEquals(listOf("Number Lock", "Enter your new PIN"), listOf(pin.text(R.id.pageTitleText), pin.text(R.id.numberdescriptionText)))
        // Three digits are rejected with a toast and nothing else changes.
        pin.enterPin("123")
        assertEquals("Please enter the 4 digit PIN.", toast())
        // A valid first entry switches the screen to confirm mode and clears the typed digits.
        pin.enterPin("1234")
        assertEquals(listOf("Confirm your PIN", "Confirm", ""),
            listOf(pin.text(R.id.numberdescriptionText), pin.text(R.id.submitNumberButton), pin.pinTyped()))
        // A wrong confirmation clears the field, but the first entry is kept, since confirming
        // with it next succeeds.
        pin.enterPin("5678")
        assertEquals("You have entered an incorrect PIN.", toast())
        assertEquals("", pin.pinTyped())
        pin.enterPin("1234")
        // The screen finishes only later, once the PIN is saved; the second sign-in shows the
        // backend kept it.
        waitUntil { pin.isFinishing }
        assertEquals("PIN updated successfully.", toast())
        assertTrue(app.numberLock)
        assertEquals("1234", app.userNumberLock)
        signInAgain("nurse@example.org", "Care2025!")
        assertTrue(app.numberLock)
        assertEquals("1234", app.userNumberLock)
    }

    @Test
    fun changingThePinChecksTheCurrentOneFirst() {
        // This account already has PIN 1234 on the backend, so Settings leads to the change flow.
        signIn("doctor@example.org", "Heal2025!")
        val pin = pinScreenFromSettings()
        assertEquals(listOf("Change PIN", "Enter your current PIN"), listOf(pin.text(R.id.pageTitleText), pin.text(R.id.numberdescriptionText)))
        // The wrong current PIN is rejected asynchronously, hence the wait, and the typed digits
        // are cleared.
        pin.enterPin("9999")
        waitUntil { toast() == "You have entered an incorrect PIN." }
        assertEquals("", pin.pinTyped())
        pin.enterPin("1234")
        // The right current PIN moves on to the new PIN, which is typed once here, with no confirm
        // step.
        waitUntil { pin.text(R.id.numberdescriptionText) == "Enter your new PIN" }
        assertEquals("", pin.pinTyped())
        pin.enterPin("4321")
        waitUntil { pin.isFinishing }
        assertEquals("PIN updated successfully.", toast())
        assertEquals("4321", app.userNumberLock)
        signInAgain("doctor@example.org", "Heal2025!")
        assertEquals("4321", app.userNumberLock)
    }

    @Test
    fun theLockOpensWithTheStoredPin() {
        signIn("doctor@example.org", "Heal2025!")
        // Splash gets 2 s of looper time first; AppLockMain is then opened directly, with no
        // extras.
        launch<Splash>()
        idleFor(2000)
        val lock = open<AppLockMain>()
        // With a PIN set and biometrics unavailable, only the PIN option is offered.
        assertEquals("Unlock with PIN to open Enterprise ", lock.text(R.id.lockDescText))
        assertFalse(lock.shown(R.id.biometricText))
        // The PIN layer and the main layer alternate: the PIN option shows one and back returns to
        // the other.
        lock.click(R.id.numberLockText)
        assertTrue(lock.shown(R.id.numberlockLayer) && !lock.shown(R.id.mainLockLayer))
        lock.click(R.id.backImageView)
        assertTrue(!lock.shown(R.id.numberlockLayer) && lock.shown(R.id.mainLockLayer))
        lock.click(R.id.numberLockText)
        // Too few digits show a snackbar here, where the PIN screen used a toast.
        lock.enterPin("12")
        assertEquals("Please enter the 4 digit PIN.", lock.window.decorView.findViewById<TextView>(R.id.snackbar_text).text.toString())
        // A wrong PIN clears the entry and puts focus back on the first digit field.
        lock.enterPin("1111")
        assertEquals("You have entered an incorrect PIN.", toast())
        assertEquals("", lock.pinTyped())
        assertTrue(lock.findViewById<TextView>(R.id.editText1).isFocused)
        // Back does not close the lock.
        lock.onBackPressed()
        assertFalse(lock.isFinishing)
        // The right PIN starts LoginActivity and finishes the lock.
        lock.enterPin("1234")
        started<LoginActivity>()
        assertTrue(lock.isFinishing)
    }

    @Test
    fun theLockOpensWithBiometrics() {
        // Signed-in state is set directly, with no PIN, and the shadow manager reports that
        // biometrics can authenticate.
        app.isUserLogin = true
        app.userLoginType = "email"
        Shadow.extract<ShadowBiometricManager>(app.getSystemService(BiometricManager::class.java)).setCanAuthenticate(true)
        // As the app opens it on coming back: no "fromPage".
        val lock = launch<AppLockMain>()
        assertEquals("Unlock with Biometric to open Enterprise ", lock.text(R.id.lockDescText))
        // With no PIN, the PIN option is hidden.
        assertFalse(lock.shown(R.id.numberLockText))
        lock.click(R.id.biometricText)
        val prompt = ShadowBiometricPrompt.getCurrentPrompt()!!
        assertEquals(listOf("Enterprise", "Unlock using Biometrics."), listOf(prompt.title, prompt.subtitle))
        // A cancelled prompt leaves the lock open; idle lets the error callback run before the
        // check.
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED, "Cancel")
        idle()
        assertFalse(lock.isFinishing)
        lock.click(R.id.biometricText)
        // Success finishes the lock and starts no other screen.
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        waitUntil { lock.isFinishing }
        assertNull(nextStarted())
    }

    @Test
    fun comingBackFromTheBackgroundOpensTheLock() {
        // Lock state is set directly: PIN 1234 on, touch ID off.
        app.isUserLogin = true
        app.touchId = false
        app.numberLock = true
        app.userNumberLock = "1234"
        // Robolectric keeps one process for all tests: drop the observers earlier tests' applications left, then
        // create the manifest's lifecycle provider, which Android creates at process start and Robolectric does not.
        val registry = ProcessLifecycleOwner.get().lifecycle as LifecycleRegistry
        // The registry has no public list of observers, so mObserverMap is read by reflection;
        // every observer except this test's app is removed.
        val observers = LifecycleRegistry::class.java.getDeclaredField("mObserverMap").apply { isAccessible = true }.get(registry)
        (observers as Iterable<Map.Entry<LifecycleObserver, *>>).map { it.key }.filter { it !== app }.forEach { registry.removeObserver(it) }
        Robolectric.setupContentProvider(ProcessLifecycleOwnerInitializer::class.java, "com.talriria.enterprise.lifecycle-process")
        // The top of the app's task, as Android reports it when the app comes to the foreground.
        fun onTop(screen: Class<out Activity>) = shadowOf(app.getSystemService(ActivityManager::class.java)).setTasks(
            listOf(ActivityManager.RunningTaskInfo().apply { topActivity = ComponentName(app, screen) }))
        // AboutPeltaRa is reported on top, so the return counts as coming back to an ordinary
        // screen.
        onTop(AboutPeltaRa::class.java)
        val about = Robolectric.buildActivity(AboutPeltaRa::class.java).setup()
        val splash = Robolectric.buildActivity(Splash::class.java)
        try {
            drain()
            // Stopping the only started screen sends the process to the background; 800 ms is
            // longer than the delay ProcessLifecycleOwner waits before reporting the stop.
            about.pause().stop()
            idleFor(800)
            // Coming back should start AppLockMain without fromPage and with exactly NEW_TASK,
            // SINGLE_TOP and CLEAR_TOP.
            about.restart().resume()
            val lock = started<AppLockMain>()
            assertNull(lock.getStringExtra("fromPage"))
            assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP, lock.flags)
            // Not when the screen coming back is an excluded one.
            about.pause().stop()
            idleFor(800)
            // With Splash on top, the return after a background spell starts no lock.
            onTop(Splash::class.java)
            splash.setup()
            idle()
            assertNull(nextStarted())
        } finally {
            // Leave the process in the background, so later tests' applications get no ON_START.
            listOf(splash, about).forEach {
                // Each controller is run down from its own state, so a Splash that never reached
                // setup is left alone.
                val state = it.get().lifecycle.currentState
                if (state.isAtLeast(Lifecycle.State.RESUMED)) it.pause()
                if (state.isAtLeast(Lifecycle.State.STARTED)) it.stop()
                if (state.isAtLeast(Lifecycle.State.CREATED)) it.destroy()
            }
            // Lets the delayed background report go out before the next test starts.
            idleFor(800)
        }
    }
}
