/*
 * Four bare constants with no fields; declaration order fixes their ordinals.
 */
package ru.welvetec.core.data

/** Состояние синхронизации. */
enum class SyncStatus {
    Idle,
    Syncing,
    Offline,
    Synced,
}
