/*
 * Gives Hilt one app-wide Room database, built from the application context, and hands out its
 * DAOs, so each injected DAO comes from that single instance.
 */
package ru.welvetec.core.database

import android.content.Context
import androidx.room.Room
import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.android.qualifiers.ApplicationContext
import dagger.hilt.components.SingletonComponent
import javax.inject.Singleton

@Module
@InstallIn(SingletonComponent::class)
object DatabaseModule {
    /**
     * ACCOUNT_MIGRATION is the only migration registered here, so Room can upgrade only along the
     * path it covers.
     */
    @Provides @Singleton
    fun provideDatabase(@ApplicationContext context: Context): WelveTecDatabase =
        Room.databaseBuilder(context, WelveTecDatabase::class.java, "welvetec.db")
            .addMigrations(ACCOUNT_MIGRATION)
            .build()

    /**
     * These providers are unscoped, so each injection asks the singleton database for the DAO
     * again.
     */
    @Provides fun provideUserDao(db: WelveTecDatabase) = db.userDao()
    @Provides fun provideChatDao(db: WelveTecDatabase) = db.chatDao()
    @Provides fun provideMessageDao(db: WelveTecDatabase) = db.messageDao()
    @Provides fun provideReadStateDao(db: WelveTecDatabase) = db.readStateDao()
    @Provides fun provideOutboxDao(db: WelveTecDatabase) = db.outboxDao()
}
