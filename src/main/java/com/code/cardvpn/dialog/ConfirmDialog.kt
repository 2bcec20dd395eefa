/*
 * Shows a message with two buttons whose labels may be overridden. It runs a required confirm
 * callback or an optional cancel callback before dismissing.
 */
package com.code.cardvpn.dialog

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import ui.binding.ConfirmBinding

class ConfirmDialog(
    context: Context,
    private val content: String,
    private val cancelText: String? = null,
    private val confirmText: String? = null,
    private val onConfirm: () -> Unit,
    private val onCancel: (() -> Unit)? = null
) : BaseDialog<ConfirmBinding>(context) {

    override fun createBinding(): ConfirmBinding {
        return ConfirmBinding.inflate(LayoutInflater.from(context))
    }

    override fun setupContent(view: View) {
        // Only this exact retry prompt blocks the back key, and any other text leaves the dialog
        // cancelable.
        if (content == "Failed to obtain data. Whether to request data again?") {
            setCancelable(false)
        }

        mBinding.apply {
            contentText.text = content

            // A null label keeps the text set by the layout.
            cancelText?.let {
                noButton.text = it
            }
            confirmText?.let {
                yesButton.text = it
            }

            // noButton runs the optional onCancel and yesButton onConfirm, and both dismiss
            // afterwards.
            noButton.setOnClickListener { handleCancelClick(it) }
            yesButton.setOnClickListener { handleConfirmClick(it) }
        }
    }

    private fun handleCancelClick(view: View) {
        // With no onCancel, the cancel button only dismisses.
        onCancel?.invoke()
        dismiss()
    }

    private fun handleConfirmClick(view: View) {
        // The callback runs before dismiss, so the dialog is still showing while it runs.
        onConfirm.invoke()
        dismiss()
    }
}
