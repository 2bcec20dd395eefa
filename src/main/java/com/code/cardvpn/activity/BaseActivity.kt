/*
 * Base for the app's screens. onCreate sets the lazily built binding as content, creates the
 * presenter and attaches the activity as its view, then calls initViews and bindListeners in that
 * order. Subclasses can therefore use both binding and presenter in those two methods. onRestart
 * uses AppState and AdmobController flags to decide whether to bring back the splash screen after
 * a return to the foreground.
 */
package com.code.cardvpn.activity

import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.viewbinding.ViewBinding
import com.code.cardvpn.CardApp
import com.code.cardvpn.R
import com.code.cardvpn.controller.AdmobController
import com.code.cardvpn.controller.AppState
import presenter.Presenter
import util.PrefsStore

abstract class BaseActivity<VB : ViewBinding, V, P : Presenter<in V>> : AppCompatActivity() {

    protected val binding by lazy { createBinding() }

    protected var presenter: P? = null
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setupSystemUi()
        setContentView(binding.root)
        presenter = createPresenter()
        // The cast to V is unchecked, so each subclass must itself implement V.
        presenter!!.attach(this as V)
        initViews()
        bindListeners()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Relies on onCreate having created the presenter, because the !! throws if it is still
        // null.
        presenter!!.detach()
    }

    override fun onRestart() {
        super.onRestart()
        // Example: with isLoaded true and adShowing false, the reward flag is cleared and
        // SplashActivity is started, except on the splash screen itself or during an update. With
        // adShowing true, only isLoaded and isFullScreenShown are reset.
        if (AppState.getInstance().isLoaded) {
            AppState.getInstance().isLoaded = false
            AdmobController.getInstance().isFullScreenShown = false

            if (!CardApp.instance.adShowing) {
                AdmobController.getInstance().isRewardGranted = false
                if (this !is SplashActivity && !AppState.getInstance().isUpdating) SplashActivity.start(this)
            }
        }
    }

    fun decreaseAdShowCount(location: Int) {
        // Writes back without a floor, so repeated calls can push a count below zero.
        PrefsStore.setInt("adShowNum", PrefsStore.getInt("adShowNum") - 1)
        // Each call lowers the total count and the count for one ad location by one. For example,
        // location 12 uses the key adLocationShowNum12.
        PrefsStore.setInt("adLocationShowNum$location", PrefsStore.getInt("adLocationShowNum$location") - 1)
    }

    protected open fun setupSystemUi() {
        // lay out content behind the status bar
        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        window.navigationBarColor = resources.getColor(R.color.splash)
    }

    abstract fun createBinding(): VB

    protected abstract fun createPresenter(): P

    abstract fun initViews()

    abstract fun bindListeners()
}
