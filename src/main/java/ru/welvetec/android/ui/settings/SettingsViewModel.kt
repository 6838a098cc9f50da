package ru.welvetec.android.ui.settings

import java.util.Base64
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/** Pure JWT decode — the signed-in device id declared by this client's own bearer. */
internal fun accessTokenDeviceId(accessToken: String?): String? {
    // A JWT has exactly three dot-separated parts, and the claims are in the middle one; any other
    // shape yields null.
    val segment = accessToken?.split('.', limit = 3)?.takeIf { it.size == 3 }?.get(1) ?: return null
    // Bad base64, non-JSON or a non-object payload throws here and maps to null.
    return runCatching {
        Json.parseToJsonElement(Base64.getUrlDecoder().decode(segment).decodeToString())
            .jsonObject["deviceId"]?.jsonPrimitive
            ?.takeIf { it.isString }
            ?.contentOrNull
            ?.takeIf(String::isNotBlank)
    }.getOrNull()
}
