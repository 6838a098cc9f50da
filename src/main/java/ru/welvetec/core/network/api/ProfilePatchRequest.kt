package ru.welvetec.core.network.api

import kotlinx.serialization.Serializable

/**
 * Only the fields that are set are sent; a null field leaves the profile value as it is.
 */
@Serializable
data class ProfilePatchRequest(
    val displayName: String? = null,
    val username: String? = null,
    val bio: String? = null,
    val birthday: String? = null,
    val avatarUrl: String? = null,
    val profileColor: String? = null,
)
