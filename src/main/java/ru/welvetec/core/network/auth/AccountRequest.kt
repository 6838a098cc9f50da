/*
 * Account snapshot; equality compares both the id and the generation.
 */
package ru.welvetec.core.network.auth

data class AccountRequest(
    val accountId: String?,
    val generation: Long,
)
