/*
 * Shows a remote document passed in the launching intent inside a WebView and lets the user save
 * it to the device. onCreate reads the preview_Url, downloadURLName and isDownload extras, sends
 * PDF and Office links through the Google Docs viewer, and wires the download button. From API 29
 * the button hands the file to the system DownloadManager. Below that it uses PRDownloader after a
 * storage permission check, and this activity draws the progress itself. downloadIdOne is the
 * state shared by the PRDownloader calls and listeners: it decides whether a tap pauses, resumes
 * or starts a download.
 */
package com.talriria.enterprise.activities

import android.Manifest
import android.annotation.SuppressLint
import android.app.DownloadManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.media.AudioAttributes
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.util.Log
import android.view.View
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.core.app.ActivityCompat
import androidx.core.app.NotificationCompat

import com.downloader.OnDownloadListener
import com.downloader.PRDownloader
import com.downloader.Status
import com.talriria.enterprise.R
import com.talriria.enterprise.apiservices.WebManager
import com.talriria.enterprise.base.BaseActivity
import com.talriria.enterprise.utils.UtilsJavaClass

import java.io.File
import java.io.UnsupportedEncodingException
import java.net.URLEncoder

class ICDocumentViewActivity : BaseActivity() {

     /**
      * When true, the start toast and the completion notification of the PRDownloader path are
      * suppressed.
      */
     var isShare: Boolean = false

    internal var backImageView: ImageView? = null
    internal var downloadButton: ImageButton? = null
    internal var webString: String? = null
    internal var aboutwebView: WebView? = null
    internal var titleTextView: TextView? = null

    /**
     * PRDownloader id of the current download; reset to 0 on cancel or error so the next tap
     * starts a fresh request instead of resuming.
     */
    internal var downloadIdOne: Int = 0

    private var dirPath: String? = null
    internal var webmanager = WebManager()
    var previewextension = ""
    var download_url = ""
    var download_name = ""

    internal var downloadURL : String?=""
    /**
     * Used as the saved file name and the title; keeps this default when the downloadURLName extra
     * is missing.
     */
    internal var downloadURLName : String?="test.jpg"
    var downloadmessage = "File is being downloaded. Please see the notification bar for details."

    var prgressLinearLayout: RelativeLayout? = null
    var progressBarOne: ProgressBar? = null
    var textViewProgressOne: TextView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.chat_doc_preview)
        backImageView = findViewById(R.id.backImageView) as ImageView
        downloadButton = findViewById(R.id.downloadButton) as ImageButton
        titleTextView= findViewById(R.id.titleTextView) as TextView
        prgressLinearLayout = findViewById(R.id.prgressLinearLayout) as RelativeLayout
        progressBarOne = findViewById(R.id.progressBarOne) as ProgressBar
        textViewProgressOne = findViewById(R.id.textViewProgressOne) as TextView

        downloadButton!!.setOnClickListener {
            // From API 29 the system DownloadManager saves into the public Downloads folder, and
            // no storage permission is asked for here. Below 29 granted storage permission is
            // required. Both need a non-empty URL.
            if (downloadURL!!.length>0){
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    downloadFile(downloadURLName!!,"ICM_Enterprise",downloadURL!!)
                }else{
                    if (isStoragePermissionGranted()) {
                        downloadFile(downloadURLName.toString())
                    }
                }
            }else{
                showToastFailure("Download URL not available.")
            }

        }

        backImageView!!.setOnClickListener { this.onBackPressed() }


        aboutwebView = findViewById(R.id.webview) as WebView
        val extras = intent.extras
        // The same preview_Url value fills both fields: webString drives what the WebView shows,
        // and downloadURL is what the button fetches.
        if (extras?.getString("preview_Url") != null) {
            webString = extras.getString("preview_Url")
            downloadURL= extras.getString("preview_Url")
        }

        if (extras?.getString("downloadURLName") != null) {
            downloadURLName = extras.getString("downloadURLName")
            titleTextView!!.setText(extras.getString("downloadURLName"))
        }

        if (extras?.getString("isDownload") != null) {
            // Only the exact string "1" shows the button, so both download paths are reachable
            // only when the caller sends isDownload "1".
            if (extras.getString("isDownload").equals("1")) {
                downloadButton!!.visibility = View.VISIBLE
            } else {
                downloadButton!!.visibility = View.INVISIBLE
            }
        } else {
            downloadButton!!.visibility = View.INVISIBLE
        }
        aboutwebView!!.settings.javaScriptEnabled = true
        aboutwebView!!.settings.loadWithOverviewMode = true
        aboutwebView!!.settings.useWideViewPort = true
        aboutwebView!!.settings.allowFileAccess = true
        aboutwebView!!.settings.builtInZoomControls = true
        aboutwebView!!.settings.saveFormData = true
        aboutwebView!!.isDrawingCacheEnabled = true
        // Every link tapped inside the page is loaded into this same WebView: the client calls
        // loadUrl itself and returns true. The extension test ignores case, so a link ending in
        // ".PDF" is percent-encoded with URLEncoder and wrapped in the viewer URL.
        aboutwebView!!.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {

                /* Show office documents and PDFs through the Google Docs viewer */
                var url = url

                if (url.endsWith(".pdf", true) || url.endsWith(".doc", true) || url.endsWith(".docx", true) || url.endsWith(".xls", true) || url.endsWith(".xlsx", true)) {
                    try {
                        val encodedURL = URLEncoder.encode(url, "UTF-8")
                        url = "https://docs.google.com/gview?embedded=true&url=$encodedURL"
                    } catch (e: UnsupportedEncodingException) {
                        e.printStackTrace()
                    }

                }

                view.loadUrl(url)
                return true
            }

            // Closes the progress dialog opened just before the first loadUrl; it runs again for
            // each later page, including the viewer page.
            override fun onPageFinished(view: WebView, url: String) {
                hideProgressDialog()
            }

        }
        // Shown before any load starts so the dialog covers the whole first page load.
        showProgressDialog("")

        if (webString!!.endsWith(".pdf", true) || webString!!.endsWith(".doc", true) || webString!!.endsWith(".docx", true) || webString!!.endsWith(".xls", true) || webString!!.endsWith(".xlsx", true)) {
            // Uri.encode escapes ':' and '/' as URLEncoder does above, but writes a space as %20
            // rather than '+'.
            webString = Uri.encode(webString)
            webString = "https://docs.google.com/gview?embedded=true&url=$webString"
            aboutwebView!!.loadUrl(webString!!)
        } else {
            aboutwebView!!.loadUrl(webString!!)
        }
        Log.e("WebUrl", webString + "")
    }


    /*  Download File using PRDownloader*/

    fun downloadFile(filename: String){
        // Filled by the progress listener with the total size and read by the completion listener;
        // it stays empty if no progress event arrived.
        var datainMb = ""

        // A second tap while running pauses, and a tap while paused resumes; both return early so
        // no second download is created for the same file.
        if (Status.RUNNING == PRDownloader.getStatus(downloadIdOne)) {
            PRDownloader.pause(downloadIdOne)
            return
        }

        if (Status.PAUSED == PRDownloader.getStatus(downloadIdOne)) {
            PRDownloader.resume(downloadIdOne)
            return
        }

        val downloadDir:File
        // From API 30 the file goes to the app's own external "Download" folder; below that to the
        // Download folder at the root of shared external storage.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            downloadDir = applicationContext.getExternalFilesDir("Download")!!
        } else {
            // this code for  version is less than Android 11
            downloadDir = File(Environment.getExternalStorageDirectory(), "Download")
        }

        val localName = localFileName(filename)
        Log.e("downloadPath_","$dirPath\n $downloadURL \n-$localName | ${downloadDir.absolutePath}")
        // The returned id is what the pause and resume checks above compare against on the next
        // tap.
        downloadIdOne = PRDownloader.download(downloadURL, downloadDir.absolutePath, "" + localName)
            .build()
            .setOnStartOrResumeListener {
                // The app-wide flag is set on every start or resume and cleared by the completion
                // and error listeners below.
                appref!!.isfileDownloading = true
                if (!isShare){
                    showToastSuccess("" + downloadmessage)
                }
            }
            .setOnCancelListener{
                // Restores the progress views to their idle state and clears the id so the next
                // tap builds a new request.
                progressBarOne!!.progress = 0
                textViewProgressOne!!.text = ""
                downloadIdOne = 0
                prgressLinearLayout!!.visibility = View.GONE
                progressBarOne!!.isIndeterminate = false
            }
            .setOnProgressListener { progress ->
                val progressPercent = progress.currentBytes * 100 / progress.totalBytes
                // Integer long division, so 512 of 2048 bytes gives 51200 / 2048 = 25 percent.
                progressBarOne!!.progress = progressPercent.toInt()
                textViewProgressOne!!.text = UtilsJavaClass.getProgressDisplayLine(progress.currentBytes, progress.totalBytes)
                datainMb = UtilsJavaClass.getBytesToMBString(progress.totalBytes)

                progressBarOne!!.isIndeterminate = false
            }
            .start(object : OnDownloadListener {
                override fun onDownloadComplete() {

                    val destLocationFile = File(Environment.getExternalStorageDirectory(), "Download")
                    // When sharing, no notification is posted.
                    if (!isShare){
                        // The fixed id 110 means each finished download replaces the previous
                        // completion notification instead of adding another.
                        triggerNotification("Download Completed  - " + datainMb, localName, 110, destLocationFile)
                    }

                    appref!!.isfileDownloading = false
                    prgressLinearLayout!!.visibility = View.GONE
                }

                override fun onError(error: com.downloader.Error) {
                    showToastFailure("Some error occured")
                    Log.e("Download_e","$error | ${error.connectionException} |  ${error.serverErrorMessage}  ${error.responseCode}")
                    // Clearing the id makes the next tap start a new download rather than trying
                    // to resume the failed one.
                    downloadIdOne = 0
                    appref!!.isfileDownloading = false
                    prgressLinearLayout!!.visibility = View.GONE
                }

            })

    }

    /*  Download File using download manager*/

    private fun downloadFile(fileName: String, desc: String, url: String) {
        showToastSuccess("" + downloadmessage)
        // The system service owns this download: it shows its own progress and completion
        // notification, and this activity's progress views and downloadIdOne stay untouched.
        // Wi-Fi, mobile and metered networks are allowed, roaming is not. The file lands in the
        // public Downloads folder under the name from localFileName.
        val request = DownloadManager.Request(Uri.parse(url))
            .setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI or DownloadManager.Request.NETWORK_MOBILE)
            .setTitle(fileName).setDescription(desc)
            .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED).setAllowedOverMetered(true)
            .setAllowedOverRoaming(false).setDestinationInExternalPublicDir(
                Environment.DIRECTORY_DOWNLOADS, localFileName(fileName))

        val mDownloadManager = getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        mDownloadManager.enqueue(request)
    }

    /* Keeps only the last path segment so the file stays in the download folder */
    private fun localFileName(name: String): String {
        // Both separators are cut, so "a/b\\c.pdf" becomes "c.pdf". A bare "." or ".." becomes "_"
        // or "__" so the name cannot point at a folder.
        val base = name.substringAfterLast('/').substringAfterLast('\\')
        return if (base == "." || base == "..") base.replace('.', '_') else base
    }



    /**
     * Tapping the notification opens the system downloads list. FLAG_ONE_SHOT lets the pending
     * intent fire only once, and notifyid doubles as its request code.
     */
    private fun triggerNotification(title: String, messageBody: String, notifyid: Int, file: File) {
        // create intent
        val intent = Intent(DownloadManager.ACTION_VIEW_DOWNLOADS)

        val pendingIntent = PendingIntent.getActivity(applicationContext, notifyid /* Request code */, intent, PendingIntent.FLAG_ONE_SHOT)
        val channelId = getString(R.string.default_notification_channel_id)
        val defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
        val notificationBuilder = NotificationCompat.Builder(this, channelId)
            .setSmallIcon(R.mipmap.ic_launcher_round)
            .setContentTitle(title)
            .setStyle(NotificationCompat.BigTextStyle().bigText(messageBody))
            .setContentText(messageBody).setAutoCancel(true).setSound(defaultSoundUri)
            .setPriority(NotificationCompat.PRIORITY_HIGH).setContentIntent(pendingIntent)

        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Since android Oreo notification channel is needed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel whose id already exists does not change its sound, lights or
            // importance on Android, so these settings take effect only the first time.
            val channel = NotificationChannel(channelId, "Download Service", NotificationManager.IMPORTANCE_HIGH)
            channel.setShowBadge(false)
            channel.lightColor = Color.GRAY
            channel.enableLights(true)
            channel.enableVibration(true)
            val audioAttributes = AudioAttributes.Builder()
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                .build()
            channel.setSound(defaultSoundUri, audioAttributes)
            notificationManager.createNotificationChannel(channel)
        }
        // Posting again with the same id replaces the shown notification.
        notificationManager.notify(notifyid /* ID of notification */, notificationBuilder.build())
    }


    @SuppressLint("NewApi")
    fun isStoragePermissionGranted(): Boolean {
        // The check reports the current state. When the permission is missing, it starts a system
        // request and returns false, so the caller does not download; the user has to tap again
        // after granting.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            //Android 11+ code here
            return if (checkSelfPermission(Manifest.permission.MANAGE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                Log.e("PERMISSION_a", "Permission is granted")
                true
            } else {
                Log.e("PERMISSION_b", "Permission is revoked")
                ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.MANAGE_EXTERNAL_STORAGE), 1)
                false
            }
        } else {
            // From API 23 through 29 the runtime check uses WRITE_EXTERNAL_STORAGE under the same
            // request code 1.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                return if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                    Log.e("PERMISSION_a", "Permission is granted")
                    true
                } else {
                    Log.e("PERMISSION_b", "Permission is revoked")
                    ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), 1)
                    false
                }
            } else { //permission is automatically granted on sdk<23 upon installation
                Log.e("PERMISSION_c", "Permission is granted")
                return true
            }
        }
    }

    /**
     * Only logs the outcome and does not restart the download. grantResults is empty when the
     * request was interrupted, which the size check treats as a denial.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (grantResults.size != 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            Log.i("REQUEST_PERMISSION", "Permission has been granted by user")

        } else {
            Log.i("REQUEST_PERMISSION", "Permission has been denied by user")

        }
    }

}
