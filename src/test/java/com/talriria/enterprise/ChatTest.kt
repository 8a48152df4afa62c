/*
 * Robolectric tests that drive the chat screens against the stub backend: the thread list, one
 * conversation's paging and bubbles, sending, attachments, the document viewer, push reloads, and
 * the sectioned adapter on its own. Every test except the adapter test calls signIn() before
 * launching an activity with string extras. Because rows appear only after loading, the tests wait
 * with waitUntil before asserting. Rows are read back through the View extensions all, texts and
 * row, and texts() only sees attached, visible children, so a list has to be scrolled before rows
 * further down can be checked.
 */
package com.talriria.enterprise

import android.Manifest
import android.app.NotificationManager
import android.content.DialogInterface
import android.content.Intent
import android.net.ConnectivityManager
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.messaging.RemoteMessage
import com.google.gson.JsonObject
import com.talriria.enterprise.activities.ChatActivityPage
import com.talriria.enterprise.activities.ChatDocumentViewActivity
import com.talriria.enterprise.activities.PatientChatMainList
import com.talriria.enterprise.firebase.ICEFirebaseMessagingService
import com.talriria.enterprise.interfaces.ChatAttachmentPreviewListener
import com.talriria.enterprise.recycleradapters.ChatSectionedAdapter
import com.talriria.enterprise.utils.Constants
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date

class ChatTest : SignInSupport() {
    /**
     * Each read calls findViewById on the given activity, so it always returns that activity's
     * current recycler.
     */
    private val ChatActivityPage.list get() = findViewById<RecyclerView>(R.id.chat_recyclerView)

    /**
     * Puts every pair into the intent as a string extra. It returns only once the list has at
     * least one attached child, so callers can read rows straight away; a conversation that never
     * draws a row keeps this waiting in waitUntil.
     */
    private fun chat(vararg extras: Pair<String, String>): ChatActivityPage {
        val intent = Intent(app, ChatActivityPage::class.java)
        extras.forEach { intent.putExtra(it.first, it.second) }
        return launch<ChatActivityPage>(intent).also { cap -> waitUntil { cap.list.childCount > 0 } }
    }

    /** A short pull on the list with a finger, as at its top. */
    private fun RecyclerView.drag() {
        // One timestamp is used as both down time and event time for all three events, so the
        // gesture has no duration.
        val t = SystemClock.uptimeMillis()
        // The finger goes down at y 10, moves to y 300 and lifts there, all at x 50. That is a 290
        // pixel downward pull, which a list already at its top treats as a request for older
        // messages.
        for ((action, y) in listOf(MotionEvent.ACTION_DOWN to 10f, MotionEvent.ACTION_MOVE to 300f, MotionEvent.ACTION_UP to 300f)) {
            // The final 0 is the meta state, so no modifier keys are held.
            dispatchTouchEvent(MotionEvent.obtain(t, t, action, 50f, y, 0))
        }
    }

    /**
     * scrollToPosition only asks for a new layout, so the wait holds until position 0 is fully
     * visible.
     */
    private fun RecyclerView.toTop() {
        scrollToPosition(0)
        // The cast assumes the conversation list uses a LinearLayoutManager; any other manager
        // fails here with ClassCastException.
        waitUntil { (layoutManager as LinearLayoutManager).findFirstCompletelyVisibleItemPosition() == 0 }
    }

    @Test
    fun threadsAreGroupedByMenuLabelAndOpenTheirConversation() {
        // The thread list needs a signed-in session before it can load.
        signIn()
        // The thread list is opened for one patient key, pt-001.
        val threads = launch<PatientChatMainList>(Intent(app, PatientChatMainList::class.java).putExtra("sharedUserKey", "pt-001"))
        val list = threads.findViewById<RecyclerView>(R.id.main_recyclerView)
        waitUntil { list.childCount > 0 }
        assertEquals("Chats", threads.findViewById<TextView>(R.id.pageTitleText).text)
        // Section labels and participant names come out in one flat order. "User" and "Core care
        // team" are the group labels, each followed by the threads grouped under it.
        assertEquals(listOf("User", "Alice Archer", "Core care team", "Mary Archer", "Tom Archer"), list.texts())
        // A thread row here gets its image from the ic_profile resource, as the shadow's
        // createdFromResId shows.
        assertEquals(R.drawable.ic_profile, shadowOf(list.row("Tom Archer").findViewById<ImageView>(R.id.chatUserImage).drawable).createdFromResId)

        // The patient's own thread starts a conversation with only sharedUserKey set.
        list.row("Alice Archer").performClick()
        val own = nextStarted()!!
        assertEquals("pt-001", own.getStringExtra("sharedUserKey"))
        assertNull(own.getStringExtra("foruser"))
        list.row("Mary Archer").performClick()
        // A thread under the care team label carries three keys: the member key as sharedUserKey,
        // the patient as foruser, and the group key.
        val group = nextStarted()!!
        assertEquals(listOf("cc-2001", "pt-001", "grp-2001"), listOf("sharedUserKey", "foruser", "groupkey").map { group.getStringExtra(it) })
        // foruser makes it the group conversation ("g" with foruser and groupkey), not the one-to-one with cc-2001
        val cap = launch<ChatActivityPage>(group)
        // Opening that intent has to show a message from the group conversation; that is what
        // separates it from the one-to-one thread.
        waitUntil { "I can collect the tablets tomorrow." in cap.list.texts() }
    }

    @Test
    fun conversationShowsDaysAndBubblesAndOpensAtTheNewest() {
        signIn()
        val cap = chat("sharedUserKey" to "pt-001")
        assertEquals("Alice Archer", cap.findViewById<TextView>(R.id.userNameTextView).text)
        // Opening a conversation records its key on the application as currentChatKey.
        assertEquals("pt-001", app.currentChatKey)
        // the newest 15 of 20 messages over three days, flattened as header, items, header, items, ...
        val adapter = cap.list.adapter!!
        // 15 messages plus 3 day headers gives 18 items.
        assertEquals(18, adapter.itemCount)
        // Position 1 holds a message, so every position whose view type differs from it is a
        // header. Headers at 0, 3 and 11 split the 15 messages as 2, 7 and 6.
        assertEquals(listOf(0, 3, 11), (0 until 18).filter { adapter.getItemViewType(it) != adapter.getItemViewType(1) })
        // The conversation opens at the newest item, so the last attached child holds the newest
        // message.
        val newest = cap.list.getChildAt(cap.list.childCount - 1)
        assertEquals("Yes, morning and evening.", newest.findViewById<TextView>(R.id.blueMessage_TextView).text)
        assertEquals(View.VISIBLE, newest.findViewById<View>(R.id.BlueChat).visibility)
        // Here that reply is drawn in the grey bubble, while the newest message above is in the
        // blue one.
        assertEquals(View.VISIBLE, cap.list.row("Twice a day?", R.id.GreyChat).visibility)

        cap.list.toTop()
        // At the top the first three texts are the oldest day header, its first message and that
        // message's time.
        assertEquals(listOf("Jan 03, 2025", "Take it slowly and use the frame.", "09:12 AM"), cap.list.texts().take(3))
        // Position 7 falls inside the second day. Scrolling there attaches the image row, whose
        // BlueChatImage view carries the caption.
        cap.list.scrollToPosition(7)
        waitUntil { cap.list.all(R.id.BlueChatImage).any { "Wound photo" in it.texts() } }
    }

    @Test
    fun scrollingToTheTopLoadsOlderPagesUntilAllAreShown() {
        signIn()
        val cap = chat("sharedUserKey" to "pt-001")
        // loadmore is the indicator shown while an older page is being fetched.
        val loadmore = cap.findViewById<View>(R.id.loadmore)
        cap.list.toTop()
        // a pull while offline fails; the next pull asks for the same older page again
        val connectivity = shadowOf(app.getSystemService(ConnectivityManager::class.java))
        val network = app.getSystemService(ConnectivityManager::class.java).activeNetworkInfo
        connectivity.setActiveNetworkInfo(null)
        cap.list.drag()
        // Offline, the pull does not show the loading indicator.
        assertEquals(View.GONE, loadmore.visibility)
        connectivity.setActiveNetworkInfo(network)
        // The same pull with the network restored starts the load.
        cap.list.drag()
        assertEquals(View.VISIBLE, loadmore.visibility)
        // 18 items become 23: the 5 remaining messages (20 less 15) join the oldest day, so no
        // header is added.
        waitUntil { cap.list.adapter!!.itemCount == 23 }
        assertEquals(View.GONE, loadmore.visibility)
        cap.list.toTop()
        assertEquals(listOf("Jan 03, 2025", "Conversation started"), cap.list.texts().take(2))
        // The oldest item is drawn as an alert row, not a bubble.
        assertEquals(View.VISIBLE, cap.list.row("Conversation started", R.id.alertsview).visibility)
        // all 20 (totalChatCount) are shown: no further page is asked for
        cap.list.drag()
        // The pull at the top still leaves the indicator hidden.
        assertEquals(View.GONE, loadmore.visibility)
    }

    @Test
    fun sendingTextShowsItUnderTodayAndBlankTextIsRefused() {
        signIn()
        // A group conversation, opened with the same three keys as the thread list sends.
        val cap = chat("sharedUserKey" to "cc-2001", "foruser" to "pt-001", "groupkey" to "grp-2001")
        val text = cap.findViewById<EditText>(R.id.messgaeedittext)
        val send = cap.findViewById<View>(R.id.buttonSend)
        // Text that is only whitespace counts as blank, so it is refused with a toast.
        text.setText("   ")
        send.performClick()
        assertEquals("Please enter message.", toast())
        // The send progress bar never appears for a refused message.
        assertEquals(View.GONE, cap.findViewById<View>(R.id.sent_progressbar).visibility)

        // The text is trimmed before sending and shows as "On my way.".
        text.setText(" On my way. ")
        send.performClick()
        waitUntil { "On my way." in cap.list.texts() }
        // A message sent today is placed after a "Today" header; dropWhile skips everything before
        // that header.
        assertEquals(listOf("Today", "On my way."), cap.list.texts().dropWhile { it != "Today" }.take(2))
        assertTrue("Thanks Mary, they are at the main pharmacy." in cap.list.texts())
        // After the send the input is cleared, the earlier conversation stays listed and send is
        // enabled again.
        assertEquals("", text.text.toString())
        assertTrue(send.isEnabled)
    }

    @Test
    fun attachingAFileShowsItsPreviewAndSendUploadsIt() {
        signIn()
        val host = HostFiles.install()
        // Only the camera permission is granted here.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        val cap = chat("sharedUserKey" to "pt-001")
        val layer = cap.findViewById<View>(R.id.genAttachmentLayer)
        val preview = cap.findViewById<ImageView>(R.id.genAttachedLayerImg)
        val name = cap.findViewById<TextView>(R.id.attachmentNameText)
        // Opens the attach dialog and presses one of its buttons: negative is the library,
        // positive the camera.
        fun attach(which: Int) {
            cap.findViewById<View>(R.id.buttonAttach).performClick()
            (ShadowDialog.getLatestDialog() as AlertDialog).getButton(which).performClick()
        }

        attach(DialogInterface.BUTTON_NEGATIVE) // From Library
        // 262144 bytes is a quarter of 1048576, which the label shows as "0.25 MB".
        host.pick(cap, "report.pdf", ByteArray(262144))
        waitUntil { layer.visibility == View.VISIBLE }
        assertEquals("report.pdf - 0.25 MB", name.text)
        // A pdf gets the default document drawable as its preview, not an image.
        assertEquals(R.drawable.ic_default_doc_test, shadowOf(preview.drawable).createdFromResId)
        // Removing the attachment hides the whole attachment layer.
        cap.findViewById<View>(R.id.genAttachedImgRemove).performClick()
        assertEquals(View.GONE, layer.visibility)

        attach(DialogInterface.BUTTON_POSITIVE) // Camera
        host.shoot(cap, File("stubs/backend/placeholder.png").readBytes())
        waitUntil { layer.visibility == View.VISIBLE }
        // The camera file is named IMG_ plus digits and .jpg. The placeholder png is small enough
        // to show as 0.0 MB.
        assertTrue(name.text.matches(Regex("IMG_\\d+\\.jpg - 0\\.0 MB")))
        // The camera preview is not the default document drawable; the safe call leaves null when
        // there is no drawable.
        assertNotEquals(R.drawable.ic_default_doc_test, preview.drawable?.let { shadowOf(it).createdFromResId })
        cap.findViewById<EditText>(R.id.messgaeedittext).setText("Hip photo")
        // The message text becomes the attachment's caption, shown inside the sent image row.
        cap.findViewById<View>(R.id.buttonSend).performClick()
        waitUntil { cap.list.all(R.id.BlueChatImage).any { "Hip photo" in it.texts() } }
        // After sending, the attachment layer is hidden.
        assertEquals(View.GONE, layer.visibility)
    }

    @Test
    fun cameraIsAskedForAndItsPhotoOutlivesARecreationWithOneChatReceiver() {
        signIn()
        val host = HostFiles.install()
        // Storage is granted but the camera is not, so the first camera tap must ask for it.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        // buildActivity keeps the controller, which is needed later to recreate the screen.
        val screen = Robolectric.buildActivity(ChatActivityPage::class.java, Intent(app, ChatActivityPage::class.java).putExtra("sharedUserKey", "pt-001")).setup()
        fun camera() {
            screen.get().findViewById<View>(R.id.buttonAttach).performClick()
            (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            // idle() runs the pending main looper work so the tap's effects are done before the
            // next assertion.
            idle()
        }
        camera()
        // The first tap ends in a permission request for CAMERA rather than opening the camera.
        assertEquals(Manifest.permission.CAMERA, shadowOf(screen.get()).lastRequestedPermission.requestedPermissions[0])
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        camera()
        // the screen is recreated (e.g. turned) while the camera is open
        host.shoot(screen.get(), File("stubs/backend/placeholder.png").readBytes()) { screen.recreate().get() }
        waitUntil { screen.get().findViewById<View>(R.id.genAttachmentLayer).visibility == View.VISIBLE }
        // After a recreation only one receiver is registered for the EnterpriseChatReceiver
        // action.
        assertEquals(1, shadowOf(app).registeredReceivers.count { it.intentFilter.hasAction("EnterpriseChatReceiver") })
    }

    @Test
    fun tappingAnAttachmentShowsItInTheViewer() {
        signIn()
        val cap = chat("sharedUserKey" to "pt-001")
        cap.list.scrollToPosition(7)
        waitUntil { cap.list.all(R.id.BlueChatImage).any { "Wound photo" in it.texts() } }
        // Tapping the image row starts the viewer with the file's URL in preview_Url.
        cap.list.row("Wound photo", R.id.BlueChatImage).performClick()
        val viewer = nextStarted()!!
        val url = viewer.getStringExtra("preview_Url")!!
        // The URL is built from the backend base plus files/ and ends with the file name.
        assertTrue(url, url.startsWith(backend.baseUrl() + "files/") && url.endsWith("/wound.png"))
        // Launches the document viewer for an intent and returns the URL its WebView last loaded.
        fun shown(intent: Intent) = shadowOf(launch<ChatDocumentViewActivity>(intent).findViewById<WebView>(R.id.webview)).lastLoadedUrl
        // An image URL is loaded into the WebView as it is.
        assertEquals(url, shown(viewer))
        // office documents go through the external viewer, xlsx included
        val sheet = backend.baseUrl() + "files/1/sheet.xlsx"
        // An xlsx URL is wrapped into the external viewer, encoded with Uri.encode.
        assertEquals("https://docs.google.com/gview?embedded=true&url=" + android.net.Uri.encode(sheet),
            shown(Intent(app, ChatDocumentViewActivity::class.java).putExtra("preview_Url", sheet)))
        // and so does a tapped link to one
        val web = launch<ChatDocumentViewActivity>(viewer).findViewById<WebView>(R.id.webview)
        // A tapped link is passed through the WebView client's URL override. For an office file
        // the client loads the external viewer, with the URL encoded by URLEncoder.
        shadowOf(web).webViewClient.shouldOverrideUrlLoading(web, sheet)
        assertEquals("https://docs.google.com/gview?embedded=true&url=" + java.net.URLEncoder.encode(sheet, "UTF-8"), shadowOf(web).lastLoadedUrl)
    }

    @Test
    fun aChatPushForTheOpenConversationReloadsIt() {
        signIn()
        // The open conversation is with ou-1002.
        val cap = chat("sharedUserKey" to "ou-1002")
        // The header shows the other user's online status.
        assertEquals("Online", cap.findViewById<TextView>(R.id.onlineStatusText).text)
        // the doctor writes to the nurse; the server pushes it to the nurse's app
        val token = post("login", "", "email" to "doctor@example.org", "password" to "Heal2025!")["data"].asJsonObject["accesstoken"].asString
        // That account sends a chat of type s to ou-1001.
        post("users/addchat/ou-1001", token, "message" to "See you at noon.", "chattype" to "s")
        val push = mapOf("type" to "chat", "title" to "New message", "body" to "See you at noon.", "userkey" to "ou-1002")
        // The push carries type chat and the userkey of the conversation already open. It is
        // handed straight to the messaging service.
        Robolectric.setupService(ICEFirebaseMessagingService::class.java).onMessageReceived(RemoteMessage.Builder("app").setData(push).build())
        // Because the push matches the open conversation, the list reloads and shows the new
        // message.
        waitUntil { "See you at noon." in cap.list.texts() }
        // A message from the other side appears in the grey bubble.
        assertEquals(View.VISIBLE, cap.list.row("See you at noon.", R.id.GreyChat).visibility)
        // No notification is posted under id 1001 for a push that matches the open conversation.
        assertNull(shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(1001))
    }

    @Test
    fun dayHeadersAndRecycledBubblesFollowTheRules() {
        // Section keys come from Constants.convertdatetotimestamp, which accepts either of two
        // date patterns.
        fun day(date: String) = Constants.convertdatetotimestamp(date, "MMM dd, yyyy", "MM/dd/yyyy")
        // Builds a JSON message from alternating key and value arguments; an odd count would read
        // past the end.
        fun msg(vararg kv: String) = JsonObject().apply { for (i in kv.indices step 2) addProperty(kv[i], kv[i + 1]) }
        val fmt = SimpleDateFormat("MMM dd, yyyy")
        val yesterday = Calendar.getInstance().apply { add(Calendar.DAY_OF_YEAR, -1) }.time
        // Both date patterns for the same day must yield the same key.
        assertEquals(day("Jan 05, 2025"), day("01/05/2025"))
        // The keys are in section order: a fixed past day, yesterday and today.
        val keys = listOf(day("Jan 05, 2025"), day(fmt.format(yesterday)), day(fmt.format(Date())))
        // An alert message: docid 0 and ischat 0.
        val alert = msg("parentfromtype", "o", "docid", "0", "ischat", "0", "message", "Conversation started", "chattime", "09:00 AM")
        // An attachment message: docid is not 0 and the extension is xlsx.
        val sheet = msg("parentfromtype", "o", "docid", "7", "docext", "xlsx", "docpath", "http://127.0.0.1/s.xlsx", "message", "Budget", "chattime", "09:05 AM")
        val plain = msg("parentfromtype", "u", "docid", "0", "message", "Hi", "chattime", "10:00 AM") // no ischat
        // The adapter takes a map from key to messages and the key list that fixes the section
        // order. Flattened, this gives header 0, items 1 and 2, header 3, item 4, header 5 and
        // item 6.
        val adapter = ChatSectionedAdapter(app, hashMapOf(keys[0] to arrayListOf(alert, sheet), keys[1] to arrayListOf(plain), keys[2] to arrayListOf(plain)),
            keys, listOf(), object : ChatAttachmentPreviewListener { override fun onChatDocumentClicked(v: View, position: Int, section: Int) {} })
        val parent = FrameLayout(app)
        // Binds position pos into a given holder, or into a new one of that position's view type,
        // and returns the item view.
        fun bound(pos: Int, holder: RecyclerView.ViewHolder = adapter.createViewHolder(parent, adapter.getItemViewType(pos))) =
            holder.also { adapter.bindViewHolder(it, pos) }.itemView
        // The past day shows its date, while yesterday and today show words.
        assertEquals(listOf("Jan 05, 2025", "Yesterday", "Today"), listOf(0, 3, 5).map { bound(it).texts().single() })
        // one holder recycled through an alert row, an attachment row and a text row without ischat
        val holder = adapter.createViewHolder(parent, adapter.getItemViewType(1))
        assertEquals(listOf("Conversation started"), bound(1, holder).texts())
        val attachment = bound(2, holder)
        assertEquals(listOf("Budget", "09:05 AM"), attachment.texts())
        // An xlsx attachment shows the common document icon.
        assertEquals(R.drawable.ic_chat_common_doc, shadowOf(attachment.findViewById<ImageView>(R.id.blueimage).drawable).createdFromResId)
        // A message without ischat is drawn as an ordinary bubble with its time.
        assertEquals(listOf("Hi", "10:00 AM"), bound(4, holder).texts())
    }
}
