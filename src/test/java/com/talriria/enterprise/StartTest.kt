/*
 * Checks that on a fresh install Splash leads to LoginActivity after its delay, and that a Splash
 * destroyed within the delay starts nothing.
 */
package com.talriria.enterprise

import android.os.Looper
import com.talriria.enterprise.activities.LoginActivity
import com.talriria.enterprise.activities.Splash
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.time.Duration

class StartTest : AppTest() {
    @Test
    fun freshInstallGoesToSignIn() {
        val splash = launch<Splash>()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000))
        // Splash finishes itself once it has started the login screen.
        assertTrue(splash.isFinishing)
        started<LoginActivity>()
        // Back within the delay: nothing opens once the splash screen is gone.
        Robolectric.buildActivity(Splash::class.java).setup().pause().stop().destroy()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000))
        assertNull(nextStarted())
    }
}
