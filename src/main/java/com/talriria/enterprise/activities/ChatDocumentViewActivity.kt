/*
 * Shows a document preview in a WebView, starting from the URL passed in the launching intent's
 * "preview_Url" extra. URLs ending in .pdf, .doc, .docx, .xls or .xlsx are wrapped in the embedded
 * gview viewer URL, both for the first load in onCreate and for links followed inside the page.
 * Other URLs load unchanged. A progress dialog from the base activity is shown before the first
 * load and is hidden when a page finishes.
 */
package com.talriria.enterprise.activities

import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageView
import com.talriria.enterprise.R
import com.talriria.enterprise.apiservices.WebManager
import com.talriria.enterprise.base.BaseActivity
import java.io.UnsupportedEncodingException
import java.net.URLEncoder

class ChatDocumentViewActivity : BaseActivity() {
    internal var webmanager = WebManager()

    internal var aboutwebView: WebView? = null
    /**
     * Set only from the "preview_Url" extra; onCreate may then rewrite it to the viewer URL before
     * loading it.
     */
    internal var webString: String? = null
    internal var backImageView: ImageView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.chat_doc_preview)

        backImageView = findViewById(R.id.backImageView) as ImageView
        backImageView!!.setOnClickListener { view -> onBackPressed() }

        aboutwebView = findViewById(R.id.webview) as WebView
        val bundle = intent.extras
        if (bundle != null) {
            if (bundle.getString("preview_Url") != null) {
                webString = bundle.getString("preview_Url")
            }
        }
        aboutwebView!!.settings.javaScriptEnabled = true
        aboutwebView!!.settings.loadWithOverviewMode = true
        aboutwebView!!.settings.useWideViewPort = true
        aboutwebView!!.settings.allowFileAccess = false
        aboutwebView!!.settings.builtInZoomControls = true
        aboutwebView!!.settings.saveFormData = true
        aboutwebView!!.isDrawingCacheEnabled = true
        // Every in-page navigation passes through this client, so documents reached by links are
        // routed through the viewer as well.
        aboutwebView!!.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                var url = url
                // Office and PDF documents are shown through the Google Docs viewer
                if (url.endsWith(".pdf", ignoreCase = true) || url.endsWith(".doc", ignoreCase = true) ||
                    url.endsWith(".docx", ignoreCase = true) || url.endsWith(".xls", ignoreCase = true) ||
                    url.endsWith(".xlsx", ignoreCase = true)
                ) {
                    try {
                        val encodedURL = URLEncoder.encode(url, "UTF-8")
                        url = "https://docs.google.com/gview?embedded=true&url=" + encodedURL
                    } catch (e: UnsupportedEncodingException) {
                        e.printStackTrace()
                    }

                }
                view.loadUrl(url)
                // Returning true after loading the URL here stops the WebView from also loading
                // the original URL itself.
                return true
            }

            override fun onPageFinished(view: WebView, url: String) {
                // This runs for every finished page, including later link loads; it is what closes
                // the dialog shown before the first load.
                hideProgressDialog()
            }

        }
        showProgressDialog("")

        if (webString!!.endsWith(".pdf", ignoreCase = true) || webString!!.endsWith(
                ".doc", ignoreCase = true
            ) || webString!!.endsWith(".docx", ignoreCase = true) || webString!!.endsWith(
                ".xls", ignoreCase = true
            ) || webString!!.endsWith(".xlsx", ignoreCase = true)
        ) {
            webString = Uri.encode(webString)
            webString = "https://docs.google.com/gview?embedded=true&url=" + webString
            aboutwebView!!.loadUrl(webString!!)
        } else {
            aboutwebView!!.loadUrl(webString!!)
        }
        Log.e("WebUrl", "" + webString)
    }
}
