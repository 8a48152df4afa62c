package com.talriria.enterprise.activities

import android.os.Bundle
import android.view.View
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageView
import android.widget.TextView
import com.talriria.enterprise.R
import com.talriria.enterprise.base.BaseActivity

/**
 * Shows the page from the "webURL" extra (terms, privacy policy) in a WebView, titled by the
 * "pageTitle" extra.
 */
class ICAboutCommonWebview : BaseActivity() {

    var webview: WebView? = null
    var backImageView: ImageView? = null
    var pageTitleText: TextView? = null

    var webURL = ""
    var pageTitle = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.patientmodule_details_webview)

        webview = findViewById<View>(R.id.webview) as WebView
        backImageView = findViewById(R.id.backImageView)
        pageTitleText = findViewById<View>(R.id.pageTitleText) as TextView

        backImageView!!.setOnClickListener { onBackPressed() }

        webURL = intent.getStringExtra("webURL") ?: ""
        pageTitle = intent.getStringExtra("pageTitle") ?: ""
        pageTitleText!!.text = pageTitle

        webview!!.settings.javaScriptEnabled = true
        webview!!.settings.loadWithOverviewMode = true
        webview!!.settings.useWideViewPort = true
        webview!!.settings.allowFileAccess = false
        webview!!.settings.builtInZoomControls = false

        webview!!.webViewClient = object : WebViewClient() {
            // Links open inside this WebView.
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                view.loadUrl(url)
                return true
            }

            override fun onPageFinished(view: WebView, url: String) {
                hideProgressDialog()
            }
        }
        showProgressDialog("")
        webview!!.loadUrl(webURL)
    }

    /**
     * Back steps through the WebView's history first.
     */
    override fun onBackPressed() {
        if (webview!!.canGoBack()) {
            webview!!.goBack()
        } else {
            super.onBackPressed()
        }
    }
}
