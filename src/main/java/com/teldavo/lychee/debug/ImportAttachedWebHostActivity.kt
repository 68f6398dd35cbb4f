package com.teldavo.lychee.debug

import android.app.Activity
import android.os.Bundle
import android.webkit.WebView

/**
 * Debug host that keeps the attached probe's WebView in a real window, as the import screen does.
 */
class ImportAttachedWebHostActivity : Activity() {
    lateinit var webView: WebView
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        webView = WebView(this)
        setContentView(webView)
    }

    override fun onDestroy() {
        webView.destroy()
        super.onDestroy()
    }
}
