/*
 * Robolectric tests for the file cabinet: the main cabinet's folder and file sections, a folder's
 * own screen, row menus and name forms, privacy toggles, uploads from the library or camera, the
 * document viewer, and downloads. Downloads go to the system DownloadManager, or run in the app
 * through PRDownloader when SDK_INT is forced to 28. Helpers launch a screen and wait for its
 * content. Dialog helpers act on ShadowDialog's latest dialog, so each assumes the dialog it needs
 * is the newest one shown. SlowFile is a local HTTP server that stalls a response halfway until
 * released, which keeps a download running long enough to pause and resume it.
 */
package com.talriria.enterprise

import android.Manifest
import android.app.Activity
import android.app.DownloadManager
import android.app.NotificationManager
import android.content.Intent
import android.os.Build
import android.os.Environment
import android.view.View
import android.webkit.WebView
import android.widget.EditText
import android.widget.RadioButton
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.downloader.PRDownloader
import com.downloader.Status
import com.google.gson.JsonArray
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpServer
import com.talriria.enterprise.activities.FileCabinetMain
import com.talriria.enterprise.activities.FileCabinetSub
import com.talriria.enterprise.activities.ICDocumentViewActivity
import com.talriria.enterprise.recycleradapters.FileCabinetSubListAdapter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.util.ReflectionHelpers
import java.io.File
import java.net.InetSocketAddress
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors

/**
 * The tall h1200dp screen lets the recyclers attach more rows at once, which texts() and row()
 * need because they only see attached children.
 */
@Config(qualifiers = "h1200dp")
class FileCabinetTest : SignInSupport() {
    /**
     * Toast shown when a download is handed off.
     */
    private val started = "File is being downloaded. Please see the notification bar for details."

    /**
     * FileCabinetMain uses the main recycler; every other activity is read through the folder
     * screen's recycler id.
     */
    private val Activity.rows: View get() = findViewById(if (this is FileCabinetMain) R.id.fileListMainRecyclerView else R.id.fileListSubRecyclerView)

    /**
     * Returns the resource id that the view's background was created from; the view must have a
     * background.
     */
    private fun View.icon(id: Int) = shadowOf(findViewById<View>(id).background).createdFromResId

    /** The cabinet as a patient's dashboard opens it. */
    private fun cabinet() = launch<FileCabinetMain>(Intent(app, FileCabinetMain::class.java).putExtra("userkey", "pt-001")).also {
        // The cabinet counts as loaded once its file row is listed.
        waitUntil { "discharge-note.txt" in it.rows.texts() }
    }

    /**
     * Takes a photo with the screen's Camera choice behind [button]: with storage alone the camera is asked for; once
     * it is allowed, the screen is recreated (e.g. turned) while the camera is open. The screen that gets the photo.
     */
    private fun <T : Activity> photo(type: Class<T>, intent: Intent, button: Int): Activity {
        // The host files object is installed before the screen is built.
        val host = HostFiles.install()
        // setClass targets the given type, so callers can pass a bare Intent with just extras.
        val controller = Robolectric.buildActivity(type, intent.setClass(app, type)).setup()
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        // The camera is denied explicitly, so the first tap requests it even if an earlier test
        // granted it.
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA)
        // Taps the add button, then picks Camera from the list dialog it opens.
        fun camera() = controller.get().findViewById<View>(button).performClick().also { choose("Camera") }
        camera()
        // The first attempt only requests the CAMERA permission.
        assertEquals(Manifest.permission.CAMERA, shadowOf(controller.get()).lastRequestedPermission.requestedPermissions[0])
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        camera()
        // The lambda recreates the screen while the camera is open and waits for its rows.
        host.shoot(controller.get(), File("stubs/backend/placeholder.png").readBytes()) {
            controller.recreate().get().also { a -> waitUntil { a.rows.texts().isNotEmpty() } }
        }
        // After recreation, controller.get() is the new activity, so the returned screen is the
        // one that received the photo.
        return controller.get()
    }

    /** A folder as the cabinet opens it. */
    private fun folder(intent: Intent) = launch<FileCabinetSub>(intent).also { waitUntil { it.text(R.id.folderNameText).isNotEmpty() } }

    /**
     * Opens a folder by key for the patient pt-001, with ou-1001 as orguserkey.
     */
    private fun folder(key: String) = folder(Intent(app, FileCabinetSub::class.java)
        .putExtra("sharedUserKey", "pt-001").putExtra("folderkey", key).putExtra("orguserkey", "ou-1001"))

    /** Picks an entry of the shown list dialog (the create / add-file pickers). */
    private fun choose(item: String) {
        // The picker is the newest dialog, and its entries are read through its list adapter.
        val list = (ShadowDialog.getLatestDialog() as AlertDialog).listView
        // first() throws NoSuchElementException when no entry equals item.
        val i = (0 until list.adapter.count).first { list.adapter.getItem(it) == item }
        // The click is sent with a null view; the position and id both come from the index.
        list.performItemClick(null, i, i.toLong())
    }

    /** Opens the row's menu: its list of options. */
    private fun menu(screen: Activity, row: String): RecyclerView {
        // The menu opens from the settingsButton of the row that shows this text.
        screen.rows.row(row).findViewById<View>(R.id.settingsButton).performClick()
        // The options are a recycler inside the newest dialog, and the wait holds until they are
        // attached.
        return ShadowDialog.getLatestDialog().findViewById<RecyclerView>(R.id.recycle_dialogue).also { waitUntil { it.childCount > 0 } }
    }

    /**
     * Taps an option by its text; mainlayout is the option's row container.
     */
    private fun menu(screen: Activity, row: String, option: String) = menu(screen, row).row(option, R.id.mainlayout).performClick()

    /** Fills the shown name form and saves it. */
    private fun save(name: String, privacy: Int? = null) = ShadowDialog.getLatestDialog().run {
        // The name is set as given, so surrounding spaces reach the screen.
        findViewById<EditText>(R.id.folderNameEditText).setText(name)
        // A privacy radio is clicked only when one is passed; otherwise the form keeps its current
        // choice.
        privacy?.let { findViewById<RadioButton>(it).performClick() }
        findViewById<View>(R.id.saveButton).performClick()
    }

    @Test
    fun cabinetShowsItsSectionsWithFolderAndFileRows() {
        signIn()
        // Opens the cabinet and waits until its file row shows.
        val fcm = cabinet()
        assertEquals("Alice Archer", fcm.text(R.id.profileName))
        // Each folder row reads name, count, owner, Lock and Menu. A section title ("Folders",
        // "Files") comes before its rows.
        assertEquals(listOf("Folders", "Lab results", "2", "Nora Hale", "Lock", "Menu", "Private notes", "0", "Nora Hale", "Lock", "Menu",
            "Files", "discharge-note.txt", "Omar Reid", "Lock", "Menu"), fcm.rows.texts())
        val labs = fcm.rows.row("Lab results")
        // A public folder shows the blue folder icon with the unlock icon.
        assertEquals(listOf(R.drawable.file_folder_blue, R.drawable.file_unlock), listOf(labs.icon(R.id.fileFolderLeftIcon), labs.icon(R.id.lockButton)))
        // A private folder shows the lock icon.
        assertEquals(R.drawable.file_lock, fcm.rows.row("Private notes").icon(R.id.lockButton))
        // A file row shows the file icon in the place of the folder icon.
        assertEquals(R.drawable.ic_file_icon, fcm.rows.row("discharge-note.txt").icon(R.id.fileFolderLeftIcon))
    }

    @Test
    fun aFolderShowsItsFilesTakesUploadsAndBackReloadsTheCabinet() {
        signIn()
        val host = HostFiles.install()
        val fcm = cabinet()
        fcm.rows.row("Private notes").performClick()
        // Tapping a folder starts its screen for a result, and that intent is launched directly
        // below.
        val open = shadowOf(fcm).nextStartedActivityForResult.intent
        val fcs = folder(open)
        // A private folder's screen states who can see it.
        assertEquals(listOf("Private notes", "Private: only you can see this folder."), listOf(fcs.text(R.id.folderNameText), fcs.text(R.id.permissionText)))
        assertEquals(R.drawable.file_lock, fcs.window.decorView.icon(R.id.permissionIconImage))
        // An empty folder shows the empty text in place of the list.
        assertEquals(listOf(View.VISIBLE, View.GONE), listOf(R.id.emptyTextView, R.id.fileListSubRecyclerView).map { fcs.findViewById<View>(it).visibility })

        fcs.findViewById<View>(R.id.addFileButton).performClick()
        // The add file picker offers Library, and the next call delivers the picked file.
        choose("Library")
        host.pick(fcs, "care-plan.txt", "Walk twice a day.".toByteArray())
        waitUntil { "care-plan.txt" in fcs.rows.texts() }
        assertEquals("File uploaded successfully.", toast())
        // After the upload the empty text is hidden.
        assertEquals(View.GONE, fcs.findViewById<View>(R.id.emptyTextView).visibility)

        // Back finishes the folder screen with a result.
        fcs.findViewById<View>(R.id.backImageView).performClick()
        assertTrue(fcs.isFinishing)
        // The result is delivered by hand, and the cabinet reloads so the folder's count becomes
        // 1.
        shadowOf(fcm).receiveResult(open, shadowOf(fcs).resultCode, shadowOf(fcs).resultIntent)
        waitUntil { "1" in fcm.rows.row("Private notes").texts() }
    }

    @Test
    fun aFileWithPreviewOpensInTheViewerWithItsDownloadButton() {
        signIn()
        val fcm = cabinet()
        // A file row with preview starts the viewer with its URL.
        fcm.rows.row("discharge-note.txt").performClick()
        val preview = nextStarted()!!
        val url = preview.getStringExtra("preview_Url")!!
        assertTrue(url, url.startsWith(backend.baseUrl()) && url.endsWith("/discharge-note.txt"))
        // The viewer shows the file name as its title and a visible download button.
        val viewer = launch<ICDocumentViewActivity>(preview)
        assertEquals("discharge-note.txt", viewer.text(R.id.titleTextView))
        assertEquals(View.VISIBLE, viewer.findViewById<View>(R.id.downloadButton).visibility)
        // A plain text file loads directly in the WebView.
        assertEquals(url, shadowOf(viewer.findViewById<WebView>(R.id.webview)).lastLoadedUrl)
        // without isDownload "1" there is no download button; office files go through the external viewer
        val sheet = launch<ICDocumentViewActivity>(Intent(app, ICDocumentViewActivity::class.java).putExtra("preview_Url", "$url.xlsx"))
        // Without isDownload set to "1", the download button is INVISIBLE rather than GONE.
        assertEquals(View.INVISIBLE, sheet.findViewById<View>(R.id.downloadButton).visibility)
        assertTrue(shadowOf(sheet.findViewById<WebView>(R.id.webview)).lastLoadedUrl.startsWith("https://docs.google.com/gview?embedded=true&url="))
        // and so does a tapped link to one
        val web = viewer.findViewById<WebView>(R.id.webview)
        // The link tap goes through the WebView client, and an office file ends up in the external
        // viewer.
        shadowOf(web).webViewClient.shouldOverrideUrlLoading(web, "$url.xlsx")
        assertTrue(shadowOf(web).lastLoadedUrl.startsWith("https://docs.google.com/gview?embedded=true&url="))
    }

    @Test
    fun theRowMenuListsItsOptionsAndAnOptionWithoutKeyOnlyCloses() {
        signIn()
        val fcm = cabinet()
        // Opens the menu of a public folder.
        val options = menu(fcm, "Lab results")
        val menu = ShadowDialog.getLatestDialog()
        assertEquals("menu", menu.findViewById<TextView>(R.id.titlePopup).text)
        // The options are read from commonTextView in their listed order.
        assertEquals(listOf("Mark as private", "Edit", "Delete", "Cancel"), options.all(R.id.commonTextView).map { (it as TextView).text })
        // Only the privacy option shows a lock icon, and for a public folder that icon is the
        // lock.
        assertEquals(listOf(View.VISIBLE, View.GONE), listOf("Mark as private", "Edit").map { options.row(it, R.id.mainlayout).findViewById<View>(R.id.lockButton).visibility })
        assertEquals(R.drawable.file_lock, options.row("Mark as private", R.id.mainlayout).icon(R.id.lockButton))
        // Cancel has no key, so it only closes the menu.
        options.row("Cancel", R.id.mainlayout).performClick()
        assertFalse(menu.isShowing)
        // Nothing was started, and takeIf yields null when the newest dialog is still the closed
        // menu.
        assertEquals(listOf(null, null), listOf(nextStarted(), ShadowDialog.getLatestDialog().takeIf { it != menu }))
    }

    @Test
    fun rowsWithoutTheirFlagsShowAndDoNothingMore() {
        signIn()
        val fcm = cabinet()
        val url = "${backend.baseUrl()}files/1/a.txt"
        // The list is replaced with rows that lack most flags; only the second sets show_preview,
        // show_lock and show_settings_menu.
        fcm.folderList = JsonParser.parseString("""[{"title": "Shared", "folders": [
            {"is_folder": "0", "filekey": "fl-1", "filename": "plain.txt", "file_path": "$url"},
            {"is_folder": "0", "filekey": "fl-2", "filename": "flags.txt", "file_path": "$url", "show_preview": "0", "show_lock": "1", "show_settings_menu": "1"}]}]""").asJsonArray
        // The new list is pushed to the adapter, and the wait below holds until it is drawn.
        fcm.fileCabinetMainListAdapter!!.updateArrayList(fcm.folderList)
        waitUntil { "flags.txt" in fcm.rows.texts() }
        // Lock and Menu appear only on the row whose flags are "1".
        assertEquals(listOf("Shared", "plain.txt", "flags.txt", "Lock", "Menu"), fcm.rows.texts())
        // Counts the dialogs shown so far, so that any new dialog would change the count.
        val dialogs = ShadowDialog.getShownDialogs().size
        // Neither row opens anything: one has no show_preview, the other has show_preview "0".
        listOf("plain.txt", "flags.txt").forEach { fcm.rows.row(it).performClick() }
        // Its flags show the lock and menu, but tapping them does nothing here.
        listOf(R.id.lockButton, R.id.settingsButton).forEach { fcm.rows.row("flags.txt").findViewById<View>(it).performClick() }
        assertEquals(listOf(null, dialogs), listOf(nextStarted(), ShadowDialog.getShownDialogs().size))
    }

    @Test
    fun rowsWithoutIsFolderPrivacyOrPathStillTakeTheirTapsAndAChildListCanShrink() {
        signIn()
        val fcm = cabinet()
        fcm.folderList = JsonParser.parseString("""[{"title": "Shared", "folders": [
            {"is_folder": "1", "folderkey": "fd-0002", "foldername": "Lab results", "show_lock": "1", "settings_menu_options": []},
            {"filekey": "fl-9", "filename": "bare.txt", "file_path": "", "show_settings_menu": "1", "settings_menu_options": [{"key": "download", "label": "Download"}]}]}]""").asJsonArray
        fcm.fileCabinetMainListAdapter!!.updateArrayList(fcm.folderList)
        waitUntil { "bare.txt" in fcm.rows.texts() }
        menu(fcm, "bare.txt", "Download")
        // With an empty path, Download only shows a toast.
        assertEquals("Download URL not available.", toast())
        // a folder without cabinet_isprivate counts as public: the lock makes it private
        fcm.rows.row("Lab results").findViewById<View>(R.id.lockButton).performClick()
        // "Private notes" returning shows the cabinet reloaded from the backend after the toggle,
        // replacing the list set above.
        waitUntil { "Private notes" in fcm.rows.texts() && fcm.rows.row("Lab results").icon(R.id.lockButton) == R.drawable.file_lock }
        // The first child recycler holds the first section's folders.
        val folders = fcm.rows.all(R.id.fileListChildRecyclerView)[0] as RecyclerView
        (folders.adapter as FileCabinetSubListAdapter).updateSearchList(JsonArray().apply { add(fcm.folderList[0].asJsonObject["folders"].asJsonArray[1]) })
        waitUntil { "Lab results" !in fcm.rows.texts() }
        assertTrue("Private notes" in fcm.rows.texts())
    }

    @Test
    fun theLockButtonAndTheMenuTurnPrivacyToTheOtherSide() {
        signIn()
        val fcm = cabinet()
        // The lock button flips a private folder to public.
        fcm.rows.row("Private notes").findViewById<View>(R.id.lockButton).performClick()
        waitUntil { fcm.rows.row("Private notes").icon(R.id.lockButton) == R.drawable.file_unlock }
        // The menu's privacy option flips a public file to private.
        menu(fcm, "discharge-note.txt", "Mark as private")
        waitUntil { fcm.rows.row("discharge-note.txt").icon(R.id.lockButton) == R.drawable.file_lock }
        val options = menu(fcm, "discharge-note.txt")
        // Once the file is private, the option reads "Mark as public" with the unlock icon.
        assertEquals(R.drawable.file_unlock, options.row("Mark as public", R.id.mainlayout).icon(R.id.lockButton))
    }

    @Test
    fun aCreatedFolderNeedsANameAndIsDeletedAfterConfirmation() {
        signIn()
        val fcm = cabinet()
        // createButton opens a picker whose "Create Folder" entry opens the name form.
        fcm.findViewById<View>(R.id.createButton).performClick()
        choose("Create Folder")
        val form = ShadowDialog.getLatestDialog()
        // A name of only spaces is refused with a toast, and the form stays open.
        save(" ")
        assertEquals("Please enter folder name.", toast())
        // The name is trimmed to "Scans" and saved as private; the form closes once the folder is
        // listed.
        save(" Scans ", R.id.privateRButton)
        waitUntil { "Scans" in fcm.rows.texts() }
        assertFalse(form.isShowing)
        assertEquals(R.drawable.file_lock, fcm.rows.row("Scans").icon(R.id.lockButton))

        // Opens Delete from the folder's menu, checks the confirmation text, presses answer and
        // runs pending work.
        fun delete(answer: Int) {
            menu(fcm, "Scans", "Delete")
            val confirm = ShadowDialog.getLatestDialog() as AlertDialog
            assertEquals("Are you sure you want to delete this folder ?", confirm.findViewById<TextView>(android.R.id.message)!!.text.toString())
            confirm.getButton(answer).performClick()
            idle()
        }
        // The negative button leaves the folder in place.
        delete(AlertDialog.BUTTON_NEGATIVE)
        // A delete would have opened its progress dialog at once.
        assertTrue(ShadowDialog.getLatestDialog() is AlertDialog)
        assertTrue("Scans" in fcm.rows.texts())
        // Confirming removes the folder from the list.
        delete(AlertDialog.BUTTON_POSITIVE)
        waitUntil { "Scans" !in fcm.rows.texts() }
    }

    @Test
    fun aFolderIsEditedInTheCabinetAndAFileRenamedAndDeletedInItsFolder() {
        signIn()
        val fcm = cabinet()
        // Edit opens the name form filled with the folder's current name and privacy.
        menu(fcm, "Lab results", "Edit")
        val form = ShadowDialog.getLatestDialog()
        assertEquals("Lab results", form.findViewById<EditText>(R.id.folderNameEditText).text.toString())
        assertTrue(form.findViewById<RadioButton>(R.id.publicRButton).isChecked)
        // Renamed and made private in one save.
        save("Lab results 2025", R.id.privateRButton)
        waitUntil { "Lab results 2025" in fcm.rows.texts() }
        assertEquals(R.drawable.file_lock, fcm.rows.row("Lab results 2025").icon(R.id.lockButton))

        // Opens folder fd-0002 on its own screen.
        val fcs = folder("fd-0002")
        menu(fcs, "xray.png", "Rename")
        // Renaming a file hides the privacy choice.
        assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById<View>(R.id.privacyLayer).visibility)
        save("xray-left.png")
        waitUntil { "xray-left.png" in fcs.rows.texts() }
        menu(fcs, "bloods.txt", "Delete")
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitUntil { "bloods.txt" !in fcs.rows.texts() }
        // Only one file name is left in the folder.
        assertEquals(listOf("xray-left.png"), fcs.rows.all(R.id.fileNameText).map { (it as TextView).text.toString() })
    }

    @Test
    fun aCameraPhotoIsUploadedIntoTheCabinetOrAFolderOnceTheCameraIsAllowed() {
        signIn()
        // A bare Intent works here because photo() sets its class. The cabinet's createButton
        // leads to Camera.
        val fcm = photo(FileCabinetMain::class.java, Intent().putExtra("userkey", "pt-001"), R.id.createButton)
        // The uploaded photo is listed as IMG_0.jpg.
        waitUntil { "IMG_0.jpg" in fcm.rows.texts() }
        assertEquals("File uploaded successfully.", toast())
        // The folder screen uploads through addFileButton instead.
        val fcs = photo(FileCabinetSub::class.java, Intent().putExtra("sharedUserKey", "pt-001").putExtra("folderkey", "fd-0002"), R.id.addFileButton)
        waitUntil { "IMG_0.jpg" in fcs.rows.texts() }
    }

    @Test
    fun downloadsGoToTheSystemDownloadManager() {
        signIn()
        val fcs = folder("fd-0002")
        // From a folder's menu, Download hands off to the system manager and shows the toast.
        menu(fcs, "xray.png", "Download")
        assertEquals(started, toast())
        val manager = shadowOf(app.getSystemService(DownloadManager::class.java))
        val viewer = launch<ICDocumentViewActivity>(Intent(app, ICDocumentViewActivity::class.java)
            .putExtra("preview_Url", "${backend.baseUrl()}files/1/a.png").putExtra("downloadURLName", "scans/2025/a.png").putExtra("isDownload", "1"))
        viewer.findViewById<View>(R.id.downloadButton).performClick()
        // An empty preview_Url refuses the download with a toast.
        launch<ICDocumentViewActivity>(Intent(app, ICDocumentViewActivity::class.java).putExtra("preview_Url", "").putExtra("isDownload", "1"))
            .findViewById<View>(R.id.downloadButton).performClick()
        assertEquals("Download URL not available.", toast())
        // Request ids are probed from 0 up to requestCount inclusive, and mapNotNull drops ids
        // with no request.
        val requests = (0L..manager.requestCount).mapNotNull { manager.getRequest(it) }.map { shadowOf(it) }
        assertEquals(listOf("xray.png", "scans/2025/a.png"), requests.map { it.title })
        assertTrue(requests[0].uri.toString().endsWith("/xray.png"))
        // Both files are saved under Download, by their last name segment.
        assertEquals(listOf("Download/xray.png", "Download/a.png"), requests.map { it.destination.path!!.split("/").takeLast(2).joinToString("/") })
    }

    /** Serves [data] on 127.0.0.1 (with "Range: bytes=N-"); the bytes past the middle wait for [release]. */
    private class SlowFile(val data: ByteArray) {
        /**
         * A single count, so one release() unblocks every response waiting on it.
         */
        private val gate = CountDownLatch(1)
        /**
         * Port 0 lets the system pick a free port, and url reads it back.
         */
        private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            // A cached pool gives each exchange its own thread, so a stalled response does not
            // block a later request.
            executor = Executors.newCachedThreadPool()
            createContext("/") { ex ->
                val from = ex.requestHeaders.getFirst("Range")?.removePrefix("bytes=")?.removeSuffix("-")?.toInt() ?: 0
                // A resumed request gets 206, and the length is always the remaining bytes from
                // from to the end.
                ex.sendResponseHeaders(if (from > 0) 206 else 200, (data.size - from).toLong())
                // For 1048576 bytes from 0, 524288 bytes are sent first. A request starting past
                // the middle sends nothing before the wait.
                val half = maxOf(from, data.size / 2)
                ex.responseBody.use { out ->
                    out.write(data, from, half - from)
                    out.flush()
                    // The response blocks here until release().
                    gate.await()
                    out.write(data, half, data.size - half)
                }
            }
            start()
        }
        /**
         * The context is "/", so any path is served; scan.bin only gives the download its name.
         */
        val url = "http://127.0.0.1:${server.address.port}/scan.bin"
        fun release() = gate.countDown()
        fun stop() = server.stop(0)
    }

    @Test
    fun belowSdk29DownloadsRunInTheAppWithPauseAndResume() {
        signIn()
        // 1048576 bytes, each being its index cut to a byte.
        val file = SlowFile(ByteArray(1 shl 20) { it.toByte() })
        fun viewer(url: String) = launch<ICDocumentViewActivity>(Intent(app, ICDocumentViewActivity::class.java)
            .putExtra("preview_Url", url).putExtra("downloadURLName", "scan.bin").putExtra("isDownload", "1"))
        // Below SDK 29 the viewer downloads in the app and asks for storage permission.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 28)
        try {
            viewer("").findViewById<View>(R.id.downloadButton).performClick()
            assertEquals("Download URL not available.", toast())

            val icdv = viewer(file.url)
            val button = icdv.findViewById<View>(R.id.downloadButton)
            button.performClick()
            // The first tap without storage permission requests it with request code 1.
            assertEquals(1, shadowOf(icdv).lastRequestedPermission.requestCode)
            shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
            button.performClick()
            // The progress text shows the 1.00 MB total while the second half is held back.
            waitUntil { icdv.text(R.id.textViewProgressOne).endsWith(" MB / 1.00 MB") && toast() == started }
            // The same button pauses the running download and resumes it on the next tap.
            button.performClick()
            assertEquals(Status.PAUSED, PRDownloader.getStatus(icdv.downloadIdOne))
            button.performClick()
            assertEquals(Status.RUNNING, PRDownloader.getStatus(icdv.downloadIdOne))
            // Releasing the gate lets the rest arrive and the download finish.
            file.release()
            val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
            // Completion posts the notification with id 110.
            waitUntil { notifications.getNotification(110) != null }
            val done = notifications.getNotification(110).extras
            assertEquals(listOf("Download Completed  - 1.00 MB", "scan.bin"), listOf("android.title", "android.text").map { done.getCharSequence(it).toString() })
            // The saved file must match the served bytes exactly.
            assertTrue(file.data.contentEquals(File(Environment.getExternalStorageDirectory(), "Download/scan.bin").readBytes()))

            viewer(backend.baseUrl() + "files/0/missing.bin").findViewById<View>(R.id.downloadButton).performClick()
            // A missing file on the backend ends in an error toast.
            waitUntil { toast() == "Some error occured" }
        } finally {
            // SDK_INT is set back to 35 and the server stopped, even when an assertion fails.
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 35)
            file.stop()
        }
    }
}
