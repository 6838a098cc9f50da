/*
 * Serializable request body that carries a member's role as a plain string.
 */
package ru.welvetec.core.network.api

import kotlinx.serialization.Serializable

@Serializable
data class MemberRoleRequest(val role: String)
