/*
 * Converts an ISO-8601 instant string to epoch milliseconds, returning Long.MIN_VALUE for blank or
 * unparsable input.
 */
@file:JvmName("ChatRepositoryKt")

package ru.welvetec.core.data

import java.time.Instant

internal fun activityTime(value: String?): Long =
    if (value.isNullOrBlank()) Long.MIN_VALUE
    else runCatching { Instant.parse(value).toEpochMilli() }.getOrDefault(Long.MIN_VALUE)
