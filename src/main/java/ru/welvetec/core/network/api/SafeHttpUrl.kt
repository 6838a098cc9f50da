package ru.welvetec.core.network.api

import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

/**
 * The trimmed [raw] URL when it is an absolute http or https URL with a host, else null. Text with
 * whitespace or control characters inside, and every other scheme (javascript:, file:, intent:,
 * mailto: …), is rejected, so the result is safe to open or to fetch.
 */
fun safeHttpUrl(raw: String?): String? {
    val value = raw?.trim().orEmpty()
    if (value.isEmpty() || value.any { it.isWhitespace() || it.isISOControl() }) return null
    // toHttpUrlOrNull accepts only the http and https schemes.
    val url = value.toHttpUrlOrNull() ?: return null
    return value.takeIf { url.host.isNotBlank() }
}
