/*
 * Checks the dashboard a signed-in user sees: the header fields, the module rows and the screen
 * each row opens, pull-to-refresh reloading the profile, and leaving the app with two quick back
 * presses. dashboard() signs in, launches DashboardActivity, waits for the top layer and drains
 * pending work, so each test starts from a loaded screen.
 */
package com.talriria.enterprise

import android.app.Activity
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.talriria.enterprise.activities.ClinicalEduActivity
import com.talriria.enterprise.activities.DashboardActivity
import com.talriria.enterprise.activities.PatientListingActivity
import com.talriria.enterprise.activities.PatientModuleDetailsWeb
import com.talriria.enterprise.activities.SettingsActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import java.time.Duration

class SignInDashboardTest : SignInSupport() {
    private fun dashboard(): DashboardActivity {
        signIn()
        val dash = launch<DashboardActivity>()
        waitUntil { dash.shown(R.id.topLayer) }
        drain()
        return dash
    }

    @Test
    fun theDashboardShowsTheUserAndOpensEachModule() {
        val dash = dashboard()
        assertEquals(listOf("Welcome", "Nora Hale", "Riverside Care"),
            listOf(dash.text(R.id.welcomeText), dash.text(R.id.profileNameText), dash.text(R.id.orgNameText)))
        // The profile photo is polled rather than asserted once.
        waitUntil { dash.window.decorView.photoShown(R.id.profileImageView) }
        val list = dash.findViewById<RecyclerView>(R.id.modules_recyclerView)
        // Measuring and laying out the list at 480 by 4000 gives it room to bind every row, so
        // findViewHolderForAdapterPosition returns a holder for each position without scrolling.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 480, 4000)
        val rows = (0 until list.adapter!!.itemCount).map { list.findViewHolderForAdapterPosition(it)!!.itemView }
        val first = rows[0]
        // The first row's four texts: title, subtitle, the count 24 and a bottom label.
        assertEquals(listOf("Patients", "People in your care", "24", "Patients"), listOf(R.id.moduleMainText, R.id.moduleSubText,
            R.id.moduleRightText, R.id.moduleRightBottomText).map { first.findViewById<android.widget.TextView>(it).text.toString() })
        // Each row is clicked in turn, and the intent it starts is reduced to its class simple
        // name and the three extras a row can set; missing extras read as null.
        val opened = rows.map {
            it.findViewById<View>(R.id.maincontainer).performClick()
            val intent = started<Activity>()
            listOf(intent.component!!.className.substringAfterLast('.'), intent.getStringExtra("modulefunction"),
                intent.getStringExtra("viewlink"), intent.getStringExtra("headerLabel"))
        }
        // Five rows in order: two listings told apart by modulefunction, clinical education, a web
        // page built from the backend base URL with a header label, and settings.
        assertEquals(listOf(
            listOf(PatientListingActivity::class.java.simpleName, "users", null, null),
            listOf(PatientListingActivity::class.java.simpleName, "orgusers", null, null),
            listOf(ClinicalEduActivity::class.java.simpleName, null, null, null),
            listOf(PatientModuleDetailsWeb::class.java.simpleName, null, backend.baseUrl() + "pages/news", "News"),
            listOf(SettingsActivity::class.java.simpleName, null, null, null)), opened)
    }

    @Test
    fun pullingDownReloadsTheDashboard() {
        val dash = dashboard()
        // Blanking the name lets the wait below show that a reload happened.
        dash.findViewById<android.widget.TextView>(R.id.profileNameText).text = ""
        val pull = dash.findViewById<SwipeRefreshLayout>(R.id.mySwipeRefreshLayout)
        pull.isRefreshing = true
        // The gesture's end calls the layout's listener; Robolectric runs no view animations, so call it as the layout would.
        val listener = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
        (listener.get(pull) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        // The spinner is off as soon as onRefresh returns, before the reloaded name arrives.
        assertFalse(pull.isRefreshing)
        waitUntil { dash.text(R.id.profileNameText) == "Nora Hale" }
    }

    @Test
    fun backTwiceWithinOneAndAHalfSecondsLeavesTheApp() {
        val dash = dashboard()
        // The first press only shows the hint toast.
        dash.onBackPressed()
        assertEquals("Press back again to exit", toast())
        // Idling 1600 ms lets the 1.5 s window lapse, so the next press counts as a first press
        // again and the screen stays.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(1600))
        dash.onBackPressed()
        assertFalse(dash.isFinishing)
        // System.exit is caught by a security manager whose checkExit records the status and
        // throws, so the test JVM keeps running; the empty checkPermission overrides allow every
        // other check meanwhile.
        val previous = System.getSecurityManager()
        var exitStatus: Int? = null
        System.setSecurityManager(object : SecurityManager() {
            override fun checkPermission(perm: java.security.Permission?) {}
            override fun checkPermission(perm: java.security.Permission?, context: Any?) {}
            override fun checkExit(status: Int) { exitStatus = status; throw SecurityException("exit") }
        })
        try {
            // A second press within the window exits with status 0; since checkExit throws, the
            // screen already finishing shows finish ran before the exit call.
            dash.onBackPressed()
        } catch (e: SecurityException) {
        } finally {
            // Restored in finally even when no exit happened.
            System.setSecurityManager(previous)
        }
        assertEquals(0, exitStatus)
        assertTrue(dash.isFinishing)
    }
}
