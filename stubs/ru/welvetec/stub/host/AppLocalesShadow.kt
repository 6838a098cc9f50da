/*
 * Test-side stand-in for the host: Robolectric's LocaleManager only records an app's chosen
 * locales. On a phone (Android 13+) the system then gives the app's configuration that locale, or
 * the system's again for an empty list, and recreates the app's activities. This shadow (registered
 * in src/test/resources/robolectric.properties) does the same, soon after the call, through
 * Robolectric's qualifiers and its activity controllers.
 */
package ru.welvetec.stub.host

import android.app.LocaleManager
import android.os.Handler
import android.os.LocaleList
import android.os.Looper
import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry
import androidx.test.runner.lifecycle.Stage
import java.util.Locale
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowLocaleManager

@Implements(value = LocaleManager::class, minSdk = 33)
class AppLocalesShadow : ShadowLocaleManager() {
    @Implementation
    override fun setApplicationLocales(packageName: String, locales: LocaleList) {
        // While the app has no locale of its own, the configuration's locale is the system's.
        if (getApplicationLocales(packageName).isEmpty) systemLocale = RuntimeEnvironment.getApplication().resources.configuration.locales[0]
        super.setApplicationLocales(packageName, locales)
        val locale = if (locales.isEmpty) systemLocale else locales[0]
        Handler(Looper.getMainLooper()).post {
            RuntimeEnvironment.setQualifiers("+" + locale.language + locale.country.takeIf(String::isNotEmpty)?.let { "-r$it" }.orEmpty())
            ActivityLifecycleMonitorRegistry.getInstance().getActivitiesInStage(Stage.RESUMED).forEach { it.recreate() }
        }
    }

    companion object {
        private var systemLocale: Locale = Locale.US
    }
}
