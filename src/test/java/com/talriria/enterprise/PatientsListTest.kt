/*
 * Tests the list screen that shows both patients and care team users. It is reached from the
 * dashboard menu and switches between those two lists with tabs. Each test opens the screen
 * through openList, which waits for the first load to finish, then drives search, tab switches,
 * paging by touch drags, or the settings and logout icons. Two tests skip the screen and build the
 * list adapters directly from JSON rows. They check the colour and dot choices, and that a row
 * holder filled again by updateList keeps no image or text from its last item. Paging is tested
 * with a smaller page size, and also with a reply that lacks the total count.
 */
package com.talriria.enterprise

import android.content.DialogInterface
import android.graphics.Color
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.JsonParser
import com.talriria.enterprise.activities.ClinicalEduActivity
import com.talriria.enterprise.activities.LoginActivity
import com.talriria.enterprise.activities.OrgUsersDashboard
import com.talriria.enterprise.activities.PatientDashboard
import com.talriria.enterprise.activities.PatientListingActivity
import com.talriria.enterprise.activities.SettingsActivity
import com.talriria.enterprise.recycleradapters.ClinicalEduListAdapter
import com.talriria.enterprise.recycleradapters.OrgUsersListAdapter
import com.talriria.enterprise.recycleradapters.PatientCoreCareListAdapter
import com.talriria.enterprise.recycleradapters.PatientListAdapter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

class PatientsListTest : PatientsAppTest() {
    /**
     * Set by openList, which every test that uses the screen calls first; list looks up the
     * RecyclerView again on each access.
     */
    private lateinit var screen: PatientListingActivity
    private val list get() = screen.findViewById<RecyclerView>(R.id.patients_recyclerView)

    /**
     * Opens the screen from the dashboard menu entry, checks that the listing activity was started
     * with the given modulefunction, and launches it. It then waits until the first request has
     * finished and the adapter is set.
     */
    private fun openList(menuLabel: String, modulefunction: String) {
        fromDashboard(menuLabel)
        screen = launch(started<PatientListingActivity>("modulefunction" to modulefunction))
        waitUntil { !screen.isApiWorking && list.adapter != null }
    }

    /**
     * A tab counts as selected when its background was created from tab_bottom_selected.
     */
    private fun tabSelected(id: Int) =
        shadowOf(screen.findViewById<View>(id).background).createdFromResId == R.drawable.tab_bottom_selected

    /**
     * Runs a search either by tapping the icon or by sending IME_ACTION_SEARCH from the keyboard,
     * so both routes are covered, then waits for the request to end.
     */
    private fun search(term: String, byIcon: Boolean) {
        screen.findViewById<EditText>(R.id.searchEditText).setText(term)
        if (byIcon) screen.tap(R.id.searchIconImg) else screen.findViewById<EditText>(R.id.searchEditText).onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        waitUntil { !screen.isApiWorking }
    }

    /** Shows the last loaded row and drags the list up, as a user does; waits for the page request this may start. */
    private fun scrollToEnd() {
        // Requesting the last row brings it into view, which places the drag below at the end of
        // the loaded rows.
        list.row(list.adapter!!.itemCount - 1)
        val t = SystemClock.uptimeMillis()
        // A single gesture: down at y 300, a move to y 150 and up there, so the finger travels 150
        // pixels upward and the list scrolls toward later rows. Every event shares the down time
        // t.
        for ((action, y) in listOf(MotionEvent.ACTION_DOWN to 300f, MotionEvent.ACTION_MOVE to 150f, MotionEvent.ACTION_UP to 150f)) {
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, action, 50f, y, 0))
        }
        // Waits for the fling to settle and for any page request to finish; the load-more
        // indicator must be hidden again afterwards.
        waitUntil { list.scrollState == RecyclerView.SCROLL_STATE_IDLE && !screen.isApiWorking }
        assertFalse(screen.shown(R.id.loadmore))
    }

    @Test
    fun patientsListShowsRowsAndOpensAPatient() {
        openList("Patients", "users")
        assertEquals("Patients", screen.text(R.id.pageTitleText))
        assertEquals("Search patients", screen.findViewById<EditText>(R.id.searchEditText).hint)
        assertEquals("Care team", screen.text(R.id.orgUsersTabLayoutLabel))
        assertTrue(tabSelected(R.id.clientsTabLayoutLabel))
        // With the default page size the first page holds 20 patients.
        assertEquals(20, list.adapter!!.itemCount)
        val alice = list.row(0)
        assertEquals(listOf("Alice Archer", "DOB: Jul 19, 1952", "Connected", "2"),
                listOf(R.id.clientNameText, R.id.clientDOBText, R.id.clientConnectionText, R.id.clientBadgeCountText).map { alice.text(it) })
        assertTrue(alice.shown(R.id.clientBadgeCountText))
        // Only Alice has unread chats, so the badge is hidden on the second row.
        assertFalse(list.row(1).shown(R.id.clientBadgeCountText))
        waitUntil { list.row(0).photoShown(R.id.clientImage) }
        list.tap(0)
        started<PatientDashboard>("userkey" to "pt-001")
    }

    @Test
    fun connectionTypesPickColoursAndOnlineFlagsPickDots() {
        // The connection types differ in letter case, and one of them, "dummy", matches none of
        // the named kinds.
        val rows = JsonParser.parseString("""[
            {"namelabel":"a","doblabel":"","connectionlabel":"","connectiontype":"CONNECTED"},
            {"namelabel":"b","doblabel":"","connectionlabel":"","connectiontype":"Pending"},
            {"namelabel":"c","doblabel":"","connectionlabel":"","connectiontype":"dummy"},
            {"namelabel":"d","doblabel":"","connectionlabel":"","connectiontype":"invited"},
            {"namelabel":"e","doblabel":"","connectionlabel":"","connectiontype":"family"}]""").asJsonArray
        val patients = PatientListAdapter(app, rows, PatientListingActivity())
        // The expected pairs follow the rows in order: CONNECTED is green, Pending is red, dummy
        // and invited are both purple, and family is blue.
        val expected = listOf("#98CC54" to R.drawable.ic_connect_green, "#f05656" to R.drawable.ic_connect_red,
                "#A974F8" to R.drawable.ic_connect_purple, "#A974F8" to R.drawable.ic_connect_purple, "#0F89FF" to R.drawable.ic_connect_blue)
        expected.forEachIndexed { i, (colour, icon) ->
            val holder = patients.onCreateViewHolder(FrameLayout(app), i).also { patients.onBindViewHolder(it, i) }
            assertEquals(Color.parseColor(colour), holder.clientConnectionText!!.currentTextColor)
            assertEquals(icon, shadowOf(holder.connectionImage!!.drawable).createdFromResId)
        }
        val users = JsonParser.parseString("""[
            {"namelabel":"a","usertype":"","showonlinestat":"1","isonline":"1"},
            {"namelabel":"b","usertype":"","showonlinestat":"1","isonline":"0"},
            {"namelabel":"c","usertype":"","showonlinestat":"0","isonline":"1"}]""").asJsonArray
        val orgusers = OrgUsersListAdapter(app, users, PatientListingActivity())
        // Online dots are built from three users: shown and online, shown and offline, and hidden
        // with the online flag set.
        val dots = (0..2).map { i -> orgusers.onCreateViewHolder(FrameLayout(app), i).also { orgusers.onBindViewHolder(it, i) }.userOnlineBadge!! }
        assertEquals(R.drawable.circle_green, shadowOf(dots[0].background).createdFromResId)
        assertEquals(R.drawable.circle_red, shadowOf(dots[1].background).createdFromResId)
        // With showonlinestat "0" the dot is hidden even though isonline is "1".
        assertEquals(View.GONE, dots[2].visibility)
    }

    @Test
    fun rowsRefilledByUpdateListKeepNothingOfTheirLastItem() {
        val img = backend.baseUrl() + "img/pt-001.png"
        fun rows(vararg o: String) = JsonParser.parseString(o.joinToString(",", "[", "]")).asJsonArray
        val users = OrgUsersListAdapter(app, rows("""{"namelabel":"a","usertype":"","imageLink":"$img"}"""), PatientListingActivity())
        // Only the first core care row has an image link; the 2 passed in is kept as the code
        // shows it.
        val team = PatientCoreCareListAdapter(app, 2, rows("""{"namelabel":"a","relation":"","imageLink":"$img"}""", """{"namelabel":"b","relation":""}"""), PatientDashboard())
        val edu = ClinicalEduListAdapter(app, rows("""{"title":"a","contentdate":"","brand":{"name":"B","image":"$img"}}"""), ClinicalEduActivity())
        // The casts give all three adapters the same ViewHolder type, so one holder can be created
        // and bound for each of them with the same calls.
        val rows = listOf(users, team, edu).map { a -> (a as RecyclerView.Adapter<RecyclerView.ViewHolder>).let { it.onCreateViewHolder(FrameLayout(app), 0).also { h -> it.onBindViewHolder(h, 0) } } }
        val photos = listOf(R.id.orgUsertImage, R.id.coreCareImageView, R.id.brandLogoImage)
        // The photos must have loaded first; otherwise their absence after the rebind would prove
        // nothing.
        waitUntil { rows.indices.all { rows[it].itemView.photoShown(photos[it]) } }
        // The replacement items carry no imageLink and no brand, so any photo or brand text still
        // visible after binding them would come from the old item.
        users.updateList(rows("""{"namelabel":"c","usertype":""}"""))
        team.updateList(rows("""{"namelabel":"c","relation":""}"""))
        edu.updateList(rows("""{"title":"c","contentdate":""}"""))
        // updateList replaces the contents instead of appending to them: two core care rows become
        // one.
        assertEquals(1, team.itemCount)
        // The old holders are bound again at position 0, as a RecyclerView does when it reuses a
        // row.
        listOf(users, team, edu).forEachIndexed { i, a -> (a as RecyclerView.Adapter<RecyclerView.ViewHolder>).onBindViewHolder(rows[i], 0) }
        assertEquals(listOf(false, false, false), rows.indices.map { rows[it].itemView.photoShown(photos[it]) })
        assertEquals("", rows[2].itemView.text(R.id.brandText))
    }

    @Test
    fun orgUsersTabShowsRolesSchedulesAndDotsAndSwitchesTabs() {
        openList("Care team", "orgusers")
        assertTrue(tabSelected(R.id.orgUsersTabLayoutLabel))
        assertEquals("Care team", screen.text(R.id.pageTitleText))
        assertEquals(listOf("Omar Reid", "Paula Stone", "Quentin Yates"), rowTexts(list, R.id.orgUserNameText))
        val omar = list.row(0)
        assertEquals("Physician", omar.text(R.id.orgUserDesignationText))
        assertEquals("Tue-Thu 09:00-17:00", omar.text(R.id.orgUserScehduleText))
        assertEquals(R.drawable.circle_green, shadowOf(omar.findViewById<View>(R.id.userOnlineBadge).background).createdFromResId)
        waitUntil { list.row(0).photoShown(R.id.orgUsertImage) }
        // Paula has no schedule, so that line is hidden on her row, and her offline dot is red.
        assertFalse(list.row(1).shown(R.id.orgUserScehduleText))
        assertEquals(R.drawable.circle_red, shadowOf(list.row(1).findViewById<View>(R.id.userOnlineBadge).background).createdFromResId)

        // Each tab switch reloads the list, so the test waits before reading rows.
        screen.tap(R.id.clientsTabLayoutLabel)
        waitUntil { !screen.isApiWorking }
        assertTrue(tabSelected(R.id.clientsTabLayoutLabel) && !tabSelected(R.id.orgUsersTabLayoutLabel))
        assertEquals("Alice Archer", list.row(0).text(R.id.clientNameText))
        screen.tap(R.id.orgUsersTabLayoutLabel)
        waitUntil { !screen.isApiWorking }
        list.tap(0)
        started<OrgUsersDashboard>("org_userkey" to "ou-1002")
    }

    @Test
    fun nextPagesLoadUntilTheTotalOnBothTabsAndAChatPushReloadsTheFirstPage() {
        // With two rows per page: the first page, plus 11 drags that each load 2 more, gives 24
        // rows. The twelfth drag finds the total reached, so pagenumber stays at 11.
        restartBackend(pageSize = 2)
        openList("Patients", "users")
        repeat(11) { scrollToEnd() }
        assertEquals("Xavier Dubois", list.row(23).text(R.id.clientNameText))
        // All 24 names are distinct, so no page was loaded twice.
        assertEquals(24, rowTexts(list, R.id.clientNameText).distinct().size)
        scrollToEnd()
        assertEquals(11, screen.pagenumber)
        broadcast("EnterpriseChatReceiverMain")
        // The chat broadcast drops the loaded pages and reloads only the first one, which leaves 2
        // rows.
        waitUntil { !screen.isApiWorking && list.adapter!!.itemCount == 2 }

        screen.tap(R.id.orgUsersTabLayoutLabel)
        waitUntil { !screen.isApiWorking }
        // The three care team users fill page 0 with 2 rows and page 1 with 1 row, so the second
        // drag loads nothing and pagenumber stays 1.
        scrollToEnd()
        scrollToEnd()
        assertEquals(listOf("Omar Reid", "Paula Stone", "Quentin Yates"), rowTexts(list, R.id.orgUserNameText))
        assertEquals(1, screen.pagenumber)
        broadcast("EnterpriseChatReceiverMain")
        waitUntil { !screen.isApiWorking && list.adapter!!.itemCount == 2 }
        // After the reload the first page starts again with Omar.
        assertEquals("Omar Reid", list.row(0).text(R.id.orgUserNameText))
    }

    @Test
    fun aListWithoutItsTotalStillPages() {
        // The backend leaves out the toalusercount field. With the default page size, the first
        // page of 20 and one drag still bring the list to all 24 patients.
        repliesWithout("toalusercount")
        openList("Patients", "users")
        scrollToEnd()
        assertEquals(24, list.adapter!!.itemCount)
    }

    @Test
    fun searchRunsFromKeyboardAndIconOnBothTabs() {
        openList("Patients", "users")
        // The term has surrounding spaces and is lower case, yet it is expected to find exactly
        // Alice Archer.
        search(" archer ", byIcon = false)
        assertEquals(listOf("Alice Archer"), rowTexts(list, R.id.clientNameText))
        search("nobody", byIcon = true)
        // When a search finds nothing, the empty state replaces the list, and the search bar stays
        // visible so the user can search again.
        assertTrue(screen.shown(R.id.emptyLayer) && screen.shown(R.id.searchLayer) && !screen.shown(R.id.patients_recyclerView))

        screen.tap(R.id.orgUsersTabLayoutLabel)
        // Switching tabs clears the search field and loads the unfiltered list for that tab.
        assertEquals("", screen.text(R.id.searchEditText))
        waitUntil { !screen.isApiWorking }
        assertTrue(!screen.shown(R.id.emptyLayer) && screen.shown(R.id.patients_recyclerView))
        search("paula", byIcon = true)
        assertEquals(listOf("Paula Stone"), rowTexts(list, R.id.orgUserNameText))
        search("nobody", byIcon = false)
        assertTrue(screen.shown(R.id.emptyLayer) && !screen.shown(R.id.patients_recyclerView))
    }

    @Test
    fun settingsIconOpensSettingsAndLogoutReturnsToSignIn() {
        openList("Patients", "users")
        screen.tap(R.id.settingsImage)
        started<SettingsActivity>()
        screen.tap(R.id.logoutImage)
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals("Are you sure you want to logout?", dialog.findViewById<TextView>(android.R.id.message)!!.text)
        // Confirming the dialog must end the session: the screen finishes, the app reports no
        // signed-in user, and the login screen is started.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitUntil { screen.isFinishing }
        assertFalse(app.isUserLogin)
        started<LoginActivity>()
    }
}
