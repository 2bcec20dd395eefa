/*
 * Base for centered dialogs. A subclass supplies its view binding through createBinding and wires
 * its views in setupContent, which onCreate calls after sizing the window. mBinding is created
 * lazily on first access.
 */
package com.code.cardvpn.dialog

import android.annotation.SuppressLint
import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.Gravity
import android.view.View
import androidx.viewbinding.ViewBinding
import com.code.cardvpn.R

abstract class BaseDialog<VB : ViewBinding>(
    context: Context
) : Dialog(context, R.style.dialog) {

    val mBinding: VB by lazy { createBinding() }

    private val displayMetrics = context.resources.displayMetrics

    abstract fun createBinding(): VB
    abstract fun setupContent(view: View)

    /**
     * With animation, the window style is set and its x and y offsets are zeroed before show().
     */
    fun showWithAnimation(withAnim: Boolean) {
        if (withAnim) {
            window?.setWindowAnimations(R.style.anim)
            val attributes = window!!.attributes
            attributes.x = 0
            attributes.y = 0
            window!!.attributes = attributes
        }
        show()
    }

    @SuppressLint("ResourceType")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Touching outside never closes the dialog, and back-key handling is left to subclasses
        // through setCancelable.
        setCanceledOnTouchOutside(false)

        window ?: return

        with(window!!) {
            setContentView(mBinding.root)

            attributes = attributes?.apply {
                // The width is 70% of the screen width, so a 1080 px screen gives 756 px.
                width = (displayMetrics.widthPixels * 0.7).toInt()
            }

            setGravity(Gravity.CENTER)
            setBackgroundDrawableResource(R.color.black40)
        }

        setupContent(mBinding.root)
    }
}
