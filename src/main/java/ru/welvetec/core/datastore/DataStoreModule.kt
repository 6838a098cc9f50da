package ru.welvetec.core.datastore

import dagger.Binds
import dagger.Module
import javax.inject.Singleton
import ru.welvetec.core.model.TokenStore

@Module
abstract class DataStoreModule {

    /**
     * Singleton scope makes every TokenStore injection share one TokenDataStore instance.
     */
    @Binds
    @Singleton
    abstract fun bindTokenStore(implementation: TokenDataStore): TokenStore
}
