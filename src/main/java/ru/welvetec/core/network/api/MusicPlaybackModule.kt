/*
 * Hilt creates one MusicPlaybackApi for the app from the unqualified Retrofit, so it uses the main
 * stack and not the refresh stack.
 */
package ru.welvetec.core.network.api

import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent
import javax.inject.Singleton
import retrofit2.Retrofit
import retrofit2.create

@Module
@InstallIn(SingletonComponent::class)
object MusicPlaybackModule {
    @Provides @Singleton
    fun playbackApi(retrofit: Retrofit): MusicPlaybackApi = retrofit.create()
}
