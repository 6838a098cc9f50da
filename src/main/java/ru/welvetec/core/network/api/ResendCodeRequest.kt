/*
 * Request body asking the server to resend the e-mail code for userId.
 */
package ru.welvetec.core.network.api

import kotlinx.serialization.Serializable

@Serializable
data class ResendCodeRequest(val userId: String)
