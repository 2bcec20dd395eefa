/*
 * Shows the page named by the url extra in a WebView with JavaScript on, zoom off, single-column
 * layout and no vertical scrollbar. UrlOverrideClient keeps every link inside the same WebView,
 * and the close button only finishes the activity.
 */
package com.code.cardvpn.activity

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import ui.binding.WebBinding
import presenter.AdLoaderContract
import webmodel.WebModel
import webmodel.WebModelImpl

class WebActivity : BaseActivity<WebBinding, Any, WebModel>(), AdLoaderContract {

    /**
     * Null when the extra is missing, in which case nothing is loaded.
     */
    private var url: String? = ""

    companion object {
        fun start(context: Context, url: String) {
            val intent = Intent(context, WebActivity::class.java)
            intent.putExtra("url", url)
            context.startActivity(intent)
        }
    }

    override fun createBinding() = WebBinding.inflate(LayoutInflater.from(this))
    override fun createPresenter(): WebModel = WebModelImpl()

    private fun onBackClick(view: View) {
        finish()
    }

    @SuppressLint("SetJavaScriptEnabled")
    override fun initViews() {
        url = intent.getStringExtra("url")

        binding.webView.settings.apply {
            javaScriptEnabled = true
            builtInZoomControls = false
            setSupportZoom(false)
            displayZoomControls = false
            defaultTextEncodingName = "utf-8"
            layoutAlgorithm = WebSettings.LayoutAlgorithm.SINGLE_COLUMN
        }

        binding.webView.webViewClient = UrlOverrideClient()

        binding.webView.isScrollContainer = false
        binding.webView.isVerticalScrollBarEnabled = false

        url?.let {
            binding.webView.loadUrl(it)
        }
    }

    override fun bindListeners() {
        binding.closeButton.setOnClickListener(this::onBackClick)
    }

    /**
     * Routes every link navigation back into the same WebView instead of letting it leave the
     * page.
     */
    class UrlOverrideClient : WebViewClient(){
        override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
            // A null url loads nothing, yet true is still returned, so that navigation is dropped.
            if(url != null) {
                view?.loadUrl(url)
            }
            // true: the page was loaded above, so the WebView does not load it a second time.
            return true
        }
    }
}
