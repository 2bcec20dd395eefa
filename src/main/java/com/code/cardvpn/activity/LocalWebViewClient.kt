/*
 * Keeps each non-null navigation URL inside the same WebView by loading it there, and always
 * reports the request as handled.
 */
package com.code.cardvpn.activity

import android.webkit.WebView
import android.webkit.WebViewClient

class LocalWebViewClient : WebViewClient() {

    override fun shouldOverrideUrlLoading(view: WebView, url: String?): Boolean {
        if (url != null) {
            view.loadUrl(url)
        }
        return true
    }
}
