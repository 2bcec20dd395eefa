/*
 * Reuses the exit layout to show an update title and a single UPDATE button that opens uri with an
 * ACTION_VIEW intent.
 */
package com.code.cardvpn.dialog

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import ui.binding.ExitBinding

class UpdateDialog(
    context: Context,
    private val uri: Uri,
    private val updateTitle: String
) : BaseDialog<ExitBinding>(context) {

    override fun createBinding(): ExitBinding {
        return ExitBinding.inflate(LayoutInflater.from(context))
    }

    override fun setupContent(view: View) {
        setCancelable(false)

        mBinding.apply {
            contentText.text = updateTitle
            yesButton.text = "UPDATE"
            yesButton.setOnClickListener { handleUpdateClick(it) }
        }
    }

    /**
     * Nothing dismisses the dialog and it cannot be cancelled, so it stays up after the target
     * activity opens and the user returns.
     */
    private fun handleUpdateClick(view: View) {
        Intent(Intent.ACTION_VIEW).apply {
            data = uri
            context.startActivity(this)
        }
    }
}
