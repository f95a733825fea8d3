/*
 * Stores the interface language the user picked and hands it back to MainActivity, which applies
 * it in attachBaseContext. Setting a language writes it synchronously and recreates the activity so
 * the new locale takes effect at once. With no stored choice the device language is used.
 */
package com.dravetro.app.core.util

import android.app.Activity
import android.content.Context
import java.util.Locale

object LocaleHelper {
    private const val PREFS_NAME = "dravetro_locale_prefs"
    private const val KEY_LANGUAGE = "selected_language"

    /**
     * Returns the stored language code, or the device's language when none was chosen.
     */
    fun getSelectedLanguage(context: Context): String {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        return prefs.getString(KEY_LANGUAGE, null) ?: Locale.getDefault().language
    }

    /**
     * Stores the language code and recreates the activity so attachBaseContext applies it.
     */
    fun setLanguage(activity: Activity, code: String) {
        activity.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_LANGUAGE, code)
            .commit()
        activity.recreate()
    }
}
