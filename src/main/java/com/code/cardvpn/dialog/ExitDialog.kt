/*
 * Shows a fixed message with one button that runs exitCall and then dismisses the dialog.
 */
package com.code.cardvpn.dialog

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import ui.binding.ExitBinding

class ExitDialog(
    context: Context,
    private val exitCall: () -> Unit
) : BaseDialog<ExitBinding>(context) {

    override fun createBinding(): ExitBinding {
        return ExitBinding.inflate(LayoutInflater.from(context))
    }

    override fun setupContent(view: View) {
        // Cancel is disabled here and outside touches are disabled by the base, so the button is
        // the only way to close the dialog.
        setCancelable(false)

        mBinding.yesButton.setOnClickListener { handleExitClick(it) }
    }

    private fun handleExitClick(view: View) {
        exitCall.invoke()
        dismiss()
    }
}
