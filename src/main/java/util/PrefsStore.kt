/*
 * Thin wrappers over the default MMKV instance, fetched on each access, so every call needs MMKV
 * initialized first. Missing ints and longs read as 0, booleans and strings as the given default.
 */
package util

import com.tencent.mmkv.MMKV

/**
 * The app's key-value store, kept in MMKV (CardApp initializes it).
 */
object PrefsStore {
    private val kv: MMKV get() = MMKV.defaultMMKV()

    fun getInt(key: String): Int = kv.decodeInt(key, 0)

    fun putInt(key: String, value: Int) {
        kv.encode(key, value)
    }

    fun setInt(key: String, value: Int) = putInt(key, value)

    fun getBoolean(key: String, def: Boolean): Boolean = kv.decodeBool(key, def)

    fun putBoolean(key: String, value: Boolean) {
        kv.encode(key, value)
    }

    fun getString(key: String, def: String? = null): String? = kv.decodeString(key, def)

    fun readString(key: String): String? = getString(key)

    fun putString(key: String, value: String?) {
        kv.encode(key, value)
    }

    fun getLong(key: String): Long = kv.decodeLong(key, 0L)

    /**
     * read is getLong by another name; NodePresenterImpl reads first_install_time through it.
     */
    fun read(key: String): Long = getLong(key)

    fun putLong(key: String, value: Long) {
        kv.encode(key, value)
    }
}
