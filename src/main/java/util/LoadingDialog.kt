/*
 * A non-cancelable dialog showing the loading layout; back presses and outside taps do not dismiss
 * it.
 */
package util

import android.app.Dialog
import android.content.Context
import com.code.cardvpn.R

class LoadingDialog(context: Context) : Dialog(context, R.style.dialog) {
    init {
        setContentView(R.layout.view_loading)
        setCancelable(false)
    }
}
