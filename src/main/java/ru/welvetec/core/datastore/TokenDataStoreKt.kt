/*
 * Declares the single DataStore that TokenDataStore reads and writes through.
 */
@file:JvmName("TokenDataStoreKt")

package ru.welvetec.core.datastore

import android.content.Context
import androidx.datastore.preferences.preferencesDataStore

internal val Context.tokenPreferences by preferencesDataStore(name = "welvetec-tokens")
