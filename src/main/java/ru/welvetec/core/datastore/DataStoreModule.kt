/*
 * Hilt module in the singleton component that answers TokenStore requests with TokenDataStore.
 */
package ru.welvetec.core.datastore

import dagger.Binds
import dagger.Module
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent
import javax.inject.Singleton
import ru.welvetec.core.model.TokenStore

@Module
@InstallIn(SingletonComponent::class)
abstract class DataStoreModule {

    /**
     * Scoped, so every injection shares one instance.
     */
    @Binds
    @Singleton
    abstract fun bindTokenStore(implementation: TokenDataStore): TokenStore
}
