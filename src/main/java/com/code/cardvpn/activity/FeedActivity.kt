/*
 * Collects feedback text and an email address and sends them through the presenter. Submit checks
 * the email first and then the content. It shows a toast and stops at the first failure. When both
 * checks pass, it logs an analytics key, calls submitFeedback with this activity as callback, and
 * hides the keyboard. onSubmitSuccess shows a toast and closes the screen. onFailure shows a
 * generic error toast whatever the code.
 */
package com.code.cardvpn.activity

import android.content.Context
import android.content.Intent
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.inputmethod.InputMethodManager
import callback.AccessTokenCallback
import com.code.cardvpn.controller.EventTracker
import feed.FeedPresenter
import feed.FeedPresenterImpl
import feed.FeedView
import ui.binding.FeedBinding
import util.DeviceInfo

class FeedActivity : BaseActivity<FeedBinding, FeedView, FeedPresenter>(), FeedView, AccessTokenCallback {

	private fun hideKeyboard() {
		// Skips the call when nothing has focus, since there is then no window token to pass.
		if (currentFocus != null) {
			val imm = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
			imm.hideSoftInputFromWindow(currentFocus!!.windowToken, InputMethodManager.HIDE_NOT_ALWAYS)
		}
	}

	override fun initViews() {}

	override fun bindListeners() {
		binding.closeButton.setOnClickListener { onBackClicked(it) }
		binding.submitText.setOnClickListener { this.onSubmitClicked(it) }
	}

	override fun onFailure(code: Int) {
		DeviceInfo.showToast("Unknow Error please try again")
	}

	override fun onSubmitSuccess() {
		DeviceInfo.showToast("Submitted successfully!")
		finish()
	}

	override fun onSuccess(code: Int, retryCode: Int) {
		when (code) {
			// Code 7 (feedback) submits the form text as it currently is; every other code does
			// nothing.
			7 -> presenter?.submitFeedback(binding.contentInput.text.toString(), binding.emailInput.text.toString(), this)
			else -> {}
		}
	}

	private fun onBackClicked(view: View?) {
		finish()
	}

	private fun onSubmitClicked(view: View?) {
		// Because the email is checked first, a form with both fields empty reports only the
		// email.
		if (TextUtils.isEmpty(binding.emailInput.text.toString()) || !DeviceInfo.isValidEmail(binding.emailInput.text.toString())) {
			DeviceInfo.showToast("Please leave your email")
			return
		}
		if (TextUtils.isEmpty(binding.contentInput.text.toString())) {
			DeviceInfo.showToast("Please leave your suggestions and comments")
			return
		}
		EventTracker.getInstance().logKey("app_feedback_card")
		presenter?.submitFeedback(binding.contentInput.text.toString(), binding.emailInput.text.toString(), this)
		// The keyboard is hidden right after the call, before any result arrives.
		hideKeyboard()
	}

	override fun createBinding(): FeedBinding = FeedBinding.inflate(LayoutInflater.from(this))

	/**
	 * Declares the narrower FeedPresenterImpl return type, which Kotlin allows when overriding the
	 * factory declared to return P.
	 */
	override fun createPresenter(): FeedPresenterImpl = FeedPresenterImpl()
	companion object Launcher {
		fun start(context: Context) {
			val intent = Intent(context, FeedActivity::class.java)
			context.startActivity(intent)
		}
	}
}
