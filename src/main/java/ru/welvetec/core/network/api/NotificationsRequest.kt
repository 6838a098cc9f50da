/*
 * Builds a serializable notification-settings request whose fields are all nullable; the mute
 * factory sets only muted and muteUntil, leaving the other two null.
 */
package ru.welvetec.core.network.api

import java.time.Instant
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonPrimitive

@Serializable
data class NotificationsRequest(
    val muted: Boolean? = null,
    val muteUntil: JsonElement? = null,
    val mentionsOnly: Boolean? = null,
    val showPreview: Boolean? = null,
) {
    companion object {
        /** @param until epoch ms; muted is set only for 0; null or non-positive values send muteUntil = null */
        fun mute(until: Long?): NotificationsRequest {
            val muted = until != null && until == 0L
            // The initializer reads the Long parameter: positive values become an ISO-8601 instant
            // string, while 0 gives muted true with a JsonNull time.
            val until = when {
                until == null -> JsonNull
                until <= 0L -> JsonNull
                else -> JsonPrimitive(Instant.ofEpochMilli(until).toString())
            }
            return NotificationsRequest(muted = muted, muteUntil = until)
        }
    }
}
