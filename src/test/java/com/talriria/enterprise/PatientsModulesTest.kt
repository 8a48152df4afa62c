/*
 * Tests three module screens reached from the dashboard or from the patient's module rows: the
 * health journey list, the web page viewer, and the clinical education list. The journey and
 * education screens fill a RecyclerView once their request returns, so each test waits for an
 * adapter before it reads rows. The web viewer is driven through Robolectric's WebView shadow. It
 * checks how links are loaded, how PDF links are routed to a viewer, how Back moves through
 * history, and the default page title. Education rows without a link start nothing.
 */
package com.talriria.enterprise

import android.webkit.WebView
import androidx.recyclerview.widget.RecyclerView
import com.talriria.enterprise.activities.ClinicalEduActivity
import com.talriria.enterprise.activities.PatientHealthJourney
import com.talriria.enterprise.activities.PatientModuleDetailsWeb
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import java.net.URLEncoder

class PatientsModulesTest : PatientsAppTest() {
    @Test
    fun healthJourneyListsEntriesOrItsEmptyState() {
        // The screen is opened directly rather than from the dashboard, so the session is set up
        // first.
        signIn()
        val journey = open<PatientHealthJourney>("modulefunction" to "users/healthjourney/pt-001")
        val rows = journey.findViewById<RecyclerView>(R.id.healthjourney_recyclerView)
        waitUntil { rows.adapter != null }
        assertEquals("Health journey", journey.text(R.id.pageTitleText))
        assertEquals("Recent events", journey.text(R.id.moduleLabelText))
        assertEquals(listOf("Hip replacement", "Discharged home", "Physiotherapy started"), rowTexts(rows, R.id.titleText))
        assertEquals(listOf("Left hip, Riverside General.", "Oct 12, 2024"), listOf(R.id.descriptionText, R.id.moduledateText).map { rows.row(0).text(it) })
        // The third entry has no description, so that line is hidden on its row.
        assertFalse(rows.row(2).shown(R.id.descriptionText))

        // Patient pt-002 has no journey entries, so the empty state is shown instead of the list.
        val empty = open<PatientHealthJourney>("modulefunction" to "users/healthjourney/pt-002")
        waitUntil { empty.shown(R.id.emptyLayer) }
        assertFalse(empty.shown(R.id.healthjourney_recyclerView))
    }

    @Test
    fun webPageShowsItsLinkKeepsLinksInsideAndStepsBack() {
        val link = backend.baseUrl() + "pages/care-plan"
        val page = open<PatientModuleDetailsWeb>("viewlink" to link, "headerLabel" to "Care plan")
        val web = shadowOf(page.findViewById<WebView>(R.id.webview))
        assertEquals("Care plan", page.text(R.id.pageTitleText))
        assertEquals(link, web.lastLoadedUrl)

        val news = backend.baseUrl() + "pages/news"
        // Returning true means the client handles the link itself, and it loads the link into the
        // same WebView instead of handing it to another app.
        assertTrue(web.webViewClient.shouldOverrideUrlLoading(page.webview!!, news))
        assertEquals(news, web.lastLoadedUrl)
        // The link counts as a PDF by its type parameter. The whole URL, including the space in "a
        // b", is URL-encoded and passed to the Google Docs viewer.
        val pdf = backend.baseUrl() + "files/9/get?name=a b&type=report.pdf"
        web.webViewClient.shouldOverrideUrlLoading(page.webview!!, pdf)
        assertEquals("https://docs.google.com/gview?embedded=true&url=" + URLEncoder.encode(pdf, "UTF-8"), web.lastLoadedUrl)

        web.pushEntryToHistory(link) // the pages the WebView went through
        web.pushEntryToHistory(news)
        // With two history entries the first Back calls goBack once and keeps the screen; the
        // second Back finishes it.
        page.onBackPressed()
        assertEquals(1, web.goBackInvocations)
        assertFalse(page.isFinishing)
        page.onBackPressed()
        assertTrue(page.isFinishing)
        // An empty headerLabel makes the title fall back to "Module Details".
        assertEquals("Module Details", open<PatientModuleDetailsWeb>("viewlink" to link, "headerLabel" to "").text(R.id.pageTitleText))
    }

    @Test
    fun clinicalEducationListsItemsAndOpensThoseWithALink() {
        fromDashboard("Clinical education")
        val edu = launch<ClinicalEduActivity>(started<ClinicalEduActivity>())
        val rows = edu.findViewById<RecyclerView>(R.id.contents_recyclerView)
        waitUntil { rows.adapter != null }
        assertEquals("Clinical education", edu.text(R.id.pageTitleText))
        assertEquals(listOf("Preventing falls at home", "Hand hygiene refresher", "Winter flu season notice"), rowTexts(rows, R.id.titleTextvIew))
        assertEquals(listOf("Dec 02, 2024", "Riverside Care"), listOf(R.id.dateText, R.id.brandText).map { rows.row(0).text(it) })
        waitUntil { rows.row(0).photoShown(R.id.contentImage) && rows.row(0).photoShown(R.id.brandLogoImage) }
        // The third item has no link, so tapping it starts nothing, while the first opens its page
        // with the screen's title as header.
        rows.tap(2)
        assertNull(nextStarted())
        rows.tap(0)
        started<PatientModuleDetailsWeb>("viewlink" to backend.baseUrl() + "pages/falls", "headerLabel" to "Clinical education")
    }
}
