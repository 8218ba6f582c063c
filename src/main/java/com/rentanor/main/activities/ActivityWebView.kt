/*
 * Shows a web page inside the app under a toolbar. onCreate reads the title and url extras from
 * the starting intent, uses empty strings when either is missing, and hands them to the toolbar
 * and the WebView.
 */
package com.rentanor.main.activities

import android.os.Bundle
import android.webkit.WebView
import android.webkit.WebViewClient
import com.google.android.material.appbar.MaterialToolbar
import com.rentanor.R

/**
 * Shows the page at the "url" extra under a toolbar titled with the "title" extra.
 */
class ActivityWebView : BaseActivity() {

    private lateinit var toolbar: MaterialToolbar
    private lateinit var webView: WebView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_web_view)

        toolbar = findViewById(R.id.toolbar)
        webView = findViewById(R.id.webView)

        toolbar.title = intent.getStringExtra("title") ?: ""
        setSupportActionBar(toolbar)
        toolbar.setNavigationOnClickListener {
            onBackPressed()
        }

        // Setting a WebViewClient keeps links the page follows inside this WebView.
        webView.webViewClient = WebViewClient()
        webView.loadUrl(intent.getStringExtra("url") ?: "")
    }
}
