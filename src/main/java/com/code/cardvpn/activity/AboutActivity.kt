/*
 * Shows an about screen with a version label and three tappable views. Close finishes the
 * activity. The service row opens AppInfo.URL_SERVICE in WebActivity. The privacy row logs an
 * analytics key before opening AppInfo.URL_PRIVACY. BaseActivity.onCreate calls the two factory
 * methods at the end to build the binding and presenter.
 */
package com.code.cardvpn.activity

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import about.AboutPresenter
import com.code.cardvpn.controller.EventTracker
import appinfo.AppInfo
import presenter.AdLoaderContract
import ui.binding.AboutBinding

class AboutActivity: BaseActivity<AboutBinding, AdLoaderContract, AboutPresenter>(), AdLoaderContract {

    companion object Launcher {

        /**
         * Starts the screen with a plain intent that carries no extras.
         */
        fun start(context: Context) {
            val intent = Intent(context, AboutActivity::class.java)
            context.startActivity(intent)
        }
    }

    @SuppressLint("SetTextI18n")
    override fun initViews() { binding.versionText.text = "Version 1.2.7" }

    override fun bindListeners() {
        binding.closeButton.setOnClickListener { this.onBackClicked(it) }
        binding.serviceLayout.setOnClickListener { this.onServiceClicked(it) }
        binding.privacyLayout.setOnClickListener { this.onPrivacyClicked(it) }
    }

    private fun onBackClicked(view: View) {
        finish()
    }

    private fun onServiceClicked(view: View) {
        WebActivity.start(this, AppInfo.URL_SERVICE)
    }

    private fun onPrivacyClicked(view: View) {
        EventTracker.getInstance().logKey("app_privacy_policy_card")
        WebActivity.start(this, AppInfo.URL_PRIVACY)
    }

    override fun createBinding(): AboutBinding = AboutBinding.inflate(LayoutInflater.from(this))

    override fun createPresenter(): AboutPresenter = AboutPresenter()
}
