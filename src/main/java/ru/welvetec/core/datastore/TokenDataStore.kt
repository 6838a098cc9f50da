/*
 * Stores the access/refresh token pair and the active account id in one Preferences DataStore.
 * Reads take a single snapshot with first(). Writes go through edit, which applies each block as
 * one transaction, so replace can compare and swap without another write slipping in between. The
 * account id lives under its own key, so clear and replace leave it untouched.
 */
package ru.welvetec.core.datastore

import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import dagger.hilt.android.qualifiers.ApplicationContext
import kotlinx.coroutines.flow.first
import ru.welvetec.core.model.TokenStore
import ru.welvetec.core.model.Tokens
import javax.inject.Inject
import javax.inject.Singleton

/** Keeps the access/refresh token pair and the active account id in a Preferences DataStore. */
@Singleton
class TokenDataStore @Inject constructor(
    @ApplicationContext private val context: Context,
) : TokenStore {

    /**
     * All three keys share one preferences file. Renaming a key string orphans any value already
     * saved under the old name.
     */
    private companion object {
        val ACCESS = stringPreferencesKey("accessToken")
        val REFRESH = stringPreferencesKey("refreshToken")
        val ACCOUNT_ID = stringPreferencesKey("activeAccountId")
    }

    override suspend fun current(): Tokens? {
        val prefs = context.tokenPreferences.data.first()
        val access = prefs[ACCESS] ?: return null
        val refresh = prefs[REFRESH] ?: return null
        // A pair counts only if both values exist and are non-blank. For example, access "abc"
        // with refresh "" returns null.
        if (access.isBlank() || refresh.isBlank()) return null
        return Tokens(access, refresh)
    }

    override suspend fun save(tokens: Tokens) {
        context.tokenPreferences.edit {
            it[ACCESS] = tokens.accessToken
            it[REFRESH] = tokens.refreshToken
        }
    }

    /** Compare-and-set: only swaps (or removes, when [replacement] is null) the stored pair if it still equals [expected]. */
    override suspend fun replace(expected: Tokens, replacement: Tokens?): Boolean {
        // Assigned inside the edit block, so the result reports whether the compare matched within
        // that transaction.
        var replaced = false
        context.tokenPreferences.edit {
            // A missing key reads as null and never equals the expected strings, so the call
            // returns false.
            if (it[ACCESS] == expected.accessToken && it[REFRESH] == expected.refreshToken) {
                if (replacement == null) {
                    it.remove(ACCESS)
                    it.remove(REFRESH)
                } else {
                    it[ACCESS] = replacement.accessToken
                    it[REFRESH] = replacement.refreshToken
                }
                replaced = true
            }
        }
        return replaced
    }

    /**
     * Removes the tokens without checking them first.
     */
    override suspend fun clear() { context.tokenPreferences.edit { it.remove(ACCESS); it.remove(REFRESH) } }

    override suspend fun activeAccountId(): String? =
        context.tokenPreferences.data.first()[ACCOUNT_ID]

    override suspend fun setActiveAccount(accountId: String?) {
        context.tokenPreferences.edit {
            if (accountId == null) it.remove(ACCOUNT_ID) else it[ACCOUNT_ID] = accountId
        }
    }
}
