/*
 * Shows a web page named by the intent's "viewlink" extra inside a WebView, titled with the
 * "headerLabel" extra or a fixed fallback. onCreate configures the WebView and installs a
 * WebViewClient that loads clicked links in the same view, rewriting links that end in ".pdf" into
 * an embedded viewer URL. A progress dialog opens before the first load and onPageFinished closes
 * it. A back press steps back through the WebView history before leaving the activity.
 */
package com.talriria.enterprise.activities

import android.os.Bundle
import android.util.Log
import android.view.View
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageView
import android.widget.TextView
import com.talriria.enterprise.R
import com.talriria.enterprise.base.BaseActivity
import java.io.UnsupportedEncodingException
import java.net.URLEncoder

open class PatientModuleDetailsWeb : BaseActivity() {

    var webview: WebView? = null
    var backImageView: ImageView? = null
    var pageTitleText: TextView? = null

    /**
     * Set from the "viewlink" extra in onCreate before the first loadUrl.
     */
    var webURL = ""
    var headerLabel = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.patientmodule_details_webview)

        webview = findViewById<View>(R.id.webview) as WebView
        backImageView = findViewById(R.id.backImageView)
        pageTitleText = findViewById<View>(R.id.pageTitleText) as TextView

        backImageView!!.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                onBackPressed()
            }
        })

        val extras = intent.extras
        if (extras != null && extras.getString("viewlink") != null) {
            webURL = extras.getString("viewlink")!!
            headerLabel = extras.getString("headerLabel")!!
            // An empty label falls back to the fixed "Module Details" title.
            if (headerLabel.length > 0) {
                pageTitleText!!.text = headerLabel
            } else {
                pageTitleText!!.text = "Module Details"
            }
        }

        webview!!.settings.javaScriptEnabled = true
        // With the wide viewport on, pages render at their own layout width and are zoomed out to
        // fit the screen.
        webview!!.settings.loadWithOverviewMode = true
        webview!!.settings.useWideViewPort = true
        // All three turn off file-system and file-URL access for loaded pages.
        webview!!.settings.allowFileAccess = false
        webview!!.settings.allowFileAccessFromFileURLs = false
        webview!!.settings.allowUniversalAccessFromFileURLs = false
        webview!!.settings.builtInZoomControls = false
        webview!!.settings.saveFormData = true

        webview!!.isDrawingCacheEnabled = true;
        // A scale of 1 percent starts the page fully zoomed out, working with the overview mode
        // above.
        webview!!.setInitialScale(1)

        webview!!.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                var mURL = url
                // PDF links are shown through the Google Docs viewer
                if (url.endsWith(".pdf")) {
                    try {
                        mURL =
                            "https://docs.google.com/gview?embedded=true&url=" + URLEncoder.encode(url, "UTF-8")
                    } catch (e: UnsupportedEncodingException) {
                        // If encoding throws, mURL keeps the unmodified link.
                        e.printStackTrace()
                    }
                }

                view.loadUrl(mURL)
                // Returning true means the load is handled here, so the link opens in this WebView
                // and not in another app.
                return true
            }

            override fun onPageFinished(view: WebView, url: String) {
                // Runs for every page that finishes, not only the first.
                hideProgressDialog()
            }
        }
        // Opened just before loadUrl so onPageFinished has a dialog to close.
        showProgressDialog("")

        Log.e("WebUrl", webURL)
        webview!!.loadUrl(webURL)
    }

    override fun onBackPressed() {
        // Walks back through pages visited inside the WebView; only when there is no history does
        // the activity close.
        if (webview!!.canGoBack()) {
            webview!!.goBack()
        } else {
            super.onBackPressed()
        }
    }

}
