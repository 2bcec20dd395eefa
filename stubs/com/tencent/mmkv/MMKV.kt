// Stand-in for MMKV (com.tencent:mmkv): the library is served, but its native library does not
// load on the JVM. This keeps the members util.PrefsStore and CardApp call and stores the values
// for real in the app's SharedPreferences file "mmkv".
package com.tencent.mmkv

import android.content.Context
import android.content.SharedPreferences

class MMKV private constructor(private val prefs: SharedPreferences) {

    fun encode(key: String, value: Int): Boolean = prefs.edit().putInt(key, value).commit()

    fun encode(key: String, value: Boolean): Boolean = prefs.edit().putBoolean(key, value).commit()

    fun encode(key: String, value: String?): Boolean = prefs.edit().putString(key, value).commit()

    fun encode(key: String, value: Long): Boolean = prefs.edit().putLong(key, value).commit()

    /**
     * Reading a key as another type than it was written with throws ClassCastException from
     * SharedPreferences, which MMKV's own decode does not.
     */
    fun decodeInt(key: String, defaultValue: Int): Int = prefs.getInt(key, defaultValue)

    fun decodeBool(key: String, defaultValue: Boolean): Boolean = prefs.getBoolean(key, defaultValue)

    fun decodeString(key: String, defaultValue: String?): String? = prefs.getString(key, defaultValue)

    fun decodeLong(key: String, defaultValue: Long): Long = prefs.getLong(key, defaultValue)

    companion object {
        private var context: Context? = null

        /**
         * Remembers the application context; returns the folder the values live in.
         */
        @JvmStatic
        fun initialize(context: Context): String {
            this.context = context.applicationContext ?: context
            // Returns the shared_prefs folder, where MMKV returns its own root, the mmkv folder
            // under filesDir.
            return this.context!!.filesDir.parent + "/shared_prefs"
        }

        @JvmStatic
        fun defaultMMKV(): MMKV {
            val ctx = context ?: throw IllegalStateException("You should Call MMKV.initialize() first.")
            return MMKV(ctx.getSharedPreferences("mmkv", Context.MODE_PRIVATE))
        }
    }
}
