/*
 * Wraps the platform rating bar so the listener hears only ratings the user set, not ones set from
 * code.
 */
package com.code.cardvpn.config

import android.content.Context
import android.util.AttributeSet

/**
 * A star rating row that reports each rating the user gives.
 */
class RatingBar(context: Context, attrs: AttributeSet?) : android.widget.RatingBar(context, attrs) {

    fun setOnRatingChangeListener(listener: (Float) -> Unit) {
        setOnRatingBarChangeListener { _, rating, fromUser -> if (fromUser) listener(rating) }
    }
}
