package com.talriria.enterprise

import android.os.Looper
import com.talriria.enterprise.activities.AppLockMain
import com.talriria.enterprise.activities.LoginActivity
import com.talriria.enterprise.activities.Splash
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import java.time.Duration

class StartTest : AppTest() {
    private fun routeFromSplash(): String? {
        val splash = launch<Splash>()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000))
        assertEquals(true, splash.isFinishing)
        return nextStarted()?.component?.className
    }

    @Test
    fun freshInstallGoesToSignIn() {
        assertEquals(LoginActivity::class.java.name, routeFromSplash())
    }

    @Test
    fun signedInUserWithPinLockGoesToAppLock() {
        app.isUserLogin = true
        app.touchId = false
        app.numberLock = true
        assertEquals(AppLockMain::class.java.name, routeFromSplash())
    }
}
