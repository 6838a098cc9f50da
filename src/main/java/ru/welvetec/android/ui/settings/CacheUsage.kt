/*
 * Holds byte counts per cache kind; total sums them, zero when empty.
 */
package ru.welvetec.android.ui.settings

internal data class CacheUsage(val bytes: Map<CacheKind, Long>) {
    val total: Long get() = bytes.values.sum()
}
