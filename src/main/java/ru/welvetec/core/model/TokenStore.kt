package ru.welvetec.core.model

/**
 * Every member suspends, so callers need a coroutine or another suspend function.
 */
interface TokenStore {
    suspend fun current(): Tokens?
    suspend fun save(tokens: Tokens)
    /** Replaces [expected] with [replacement]; a null replacement clears the tokens. */
    suspend fun replace(expected: Tokens, replacement: Tokens?): Boolean
    suspend fun clear()
    suspend fun activeAccountId(): String?
    suspend fun setActiveAccount(accountId: String?)
}
