package ru.garnetix.util

import android.content.Context
import android.content.res.Configuration
import ru.garnetix.preferences.Preferences
import java.util.Locale

/**
 * Applies the language chosen in the app to a context's resources.
 */
object LocaleHelper {

    @JvmStatic
    fun onAttach(context: Context): Context = setLocale(context, Preferences.getInstance().appLang)

    @JvmStatic
    fun setLocale(context: Context, language: String): Context {
        Preferences.getInstance().appLang = language
        // The device's country stays: the region and the default country are read from it.
        val locale = Locale(language, Locale.getDefault().country)
        Locale.setDefault(locale)
        val config = Configuration(context.resources.configuration)
        config.setLocale(locale)
        return context.createConfigurationContext(config)
    }
}
