/*
 * Sets up the Hilt application, starts message notifications once the app is created, and gives
 * Coil an image loader that fetches through the injected media call factory and decodes with the
 * account media component and the platform ImageDecoder.
 */
package ru.welvetec.android

import android.app.Application
import coil.ImageLoader
import coil.ImageLoaderFactory
import coil.decode.ImageDecoderDecoder
import dagger.hilt.android.HiltAndroidApp
import javax.inject.Inject
import ru.welvetec.android.notifications.MessageNotifications
import ru.welvetec.android.ui.media.AccountMediaImages
import ru.welvetec.core.network.auth.MediaCallFactory

@HiltAndroidApp(Application::class)
class WelveTecApp : Hilt_WelveTecApp(), ImageLoaderFactory {
    @Inject internal lateinit var mediaCalls: MediaCallFactory

    @Inject internal lateinit var notifications: MessageNotifications

    override fun onCreate() {
        // Hilt injects the lateinit fields during super.onCreate, so notifications must only be
        // used after this call.
        super.onCreate()
        notifications.start()
    }

    override fun newImageLoader(): ImageLoader =
        ImageLoader.Builder(this)
            // Image requests go through the app's media call factory.
            .callFactory(mediaCalls)
            .components {
                add(AccountMediaImages)
                add(ImageDecoderDecoder.Factory())
            }.build()
}
