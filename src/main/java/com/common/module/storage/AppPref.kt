/*
 * One shared handle on a private preferences file named after the package plus "_pref"; initialize
 * must run before getInstance, or the lateinit read throws.
 */
package com.common.module.storage

import android.content.Context
import android.content.SharedPreferences

class AppPref private constructor(context: Context) {
    val sharedPreferences: SharedPreferences =
        context.getSharedPreferences(context.packageName + "_pref", Context.MODE_PRIVATE)

    /**
     * apply saves in the background, and later reads see the new value at once.
     */
    fun setValue(key: String, value: Boolean) = sharedPreferences.edit().putBoolean(key, value).apply()

    fun setValue(key: String, value: String) = sharedPreferences.edit().putString(key, value).apply()

    companion object {
        private lateinit var instance: AppPref

        @JvmStatic
        fun initialize(context: Context) {
            instance = AppPref(context.applicationContext)
        }

        @JvmStatic
        fun getInstance() = instance
    }
}
