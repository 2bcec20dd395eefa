/*
 * Forwards a click to onDebouncedClick only when at least 1500 ms have passed since the last
 * forwarded one.
 */
package com.code.cardvpn.controller

import android.view.View

abstract class DebouncedClickListener : View.OnClickListener
{
    // Zero lets the first click through.
    private var lastClickTime: Long = 0
    private val intervalMillis = 1500
    override fun onClick(v: View) {
        val currentTime = System.currentTimeMillis()
        if (currentTime - lastClickTime >= intervalMillis) {
            lastClickTime = currentTime
            onDebouncedClick(v)
        }
    }
    /** 处理通过防抖间隔的点击 */
    abstract fun onDebouncedClick(v: View)
}
