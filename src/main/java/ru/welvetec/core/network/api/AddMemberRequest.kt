/*
 * Serializable request body naming the single user to add as a member.
 */
package ru.welvetec.core.network.api

import kotlinx.serialization.Serializable

@Serializable
data class AddMemberRequest(val userId: String)
