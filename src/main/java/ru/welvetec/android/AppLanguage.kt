/*
 * Stores and applies a per-app language limited to Russian, English or the empty tag, which means
 * following the system. On Android 13 and later the choice lives in LocaleManager's application
 * locales. On older versions it is kept in private shared preferences, set recreates the hosting
 * activity, and wrapContext builds a context carrying that locale. current reads whichever store
 * applies and normalizes the result through supportedTag.
 */
package ru.welvetec.android

import android.app.Activity
import android.app.LocaleManager
import android.content.Context
import android.content.ContextWrapper
import android.content.res.Configuration
import android.os.Build
import android.os.LocaleList
import java.util.Locale

object AppLanguage {
    private const val PREFERENCES = "app_language"
    private const val LANGUAGE = "language"

    /**
     * Keeps only the language subtag and maps it to ru or en; for example "en-US" gives "en",
     * while "de", "" or null give "".
     */
    fun supportedTag(tag: String?): String =
        when (Locale.forLanguageTag(tag.orEmpty()).language) {
            "ru" -> "ru"
            "en" -> "en"
            else -> ""
        }

    fun current(context: Context): String =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            val locales = context.getSystemService(LocaleManager::class.java).applicationLocales
            // toLanguageTags joins the list with commas, so only the first preferred locale
            // counts; an empty list yields "", meaning the system default.
            supportedTag(locales.toLanguageTags().substringBefore(','))
        } else {
            supportedTag(
                context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
                    .getString(LANGUAGE, ""),
            )
        }

    fun set(context: Context, tag: String) {
        // Restricting input to normalized values lets the comparison with current work; any other
        // tag throws IllegalArgumentException.
        require(tag in listOf("", "ru", "en"))
        // Returning early avoids an unneeded locale update or activity recreation.
        if (current(context) == tag) return
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // An empty tag produces an empty LocaleList, which resets the app to the system
            // locales.
            context.getSystemService(LocaleManager::class.java).applicationLocales =
                LocaleList.forLanguageTags(tag)
        } else {
            context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
                .edit()
                .putString(LANGUAGE, tag)
                .apply()
            // Walk the wrapper chain to find the hosting activity and recreate it with the new locale.
            var activity: Context? = context
            // The loop stops at the first context that is not a wrapper, so if no Activity is in
            // the chain nothing is recreated.
            while (activity is ContextWrapper) {
                if (activity is Activity) {
                    activity.recreate()
                    break
                }
                activity = activity.baseContext
            }
        }
    }

    fun wrapContext(context: Context): Context {
        // Returns the context unchanged on Android 13 and later, and when no language is stored,
        // so system defaults apply; otherwise it copies the configuration and overrides only its
        // locales.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) return context
        val tag = current(context)
        if (tag.isEmpty()) return context
        val configuration = Configuration(context.resources.configuration)
        configuration.setLocales(LocaleList.forLanguageTags(tag))
        return context.createConfigurationContext(configuration)
    }
}
