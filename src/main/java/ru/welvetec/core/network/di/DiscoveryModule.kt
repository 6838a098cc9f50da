/*
 * Hilt creates one DiscoveryApi for the app, built from the unqualified Retrofit, which is the
 * main stack and not the one named refresh.
 */
package ru.welvetec.core.network.di

import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent
import javax.inject.Singleton
import retrofit2.Retrofit
import retrofit2.create
import ru.welvetec.core.network.api.DiscoveryApi

@Module
@InstallIn(SingletonComponent::class)
object DiscoveryModule {
    @Provides @Singleton
    fun discoveryApi(retrofit: Retrofit): DiscoveryApi = retrofit.create()
}
