/*
 * Under preferenceLock, applies the caller's edit for owner, throwing if owner/epoch is no longer
 * current, then refreshes _prefs through withLocalPhoto.
 */
package ru.welvetec.core.data

internal fun SettingsRepository.updateLocalPhoto(
    owner: String,
    epoch: Long,
    edit: (String) -> Unit,
) {
    synchronized(preferenceLock) {
        check(session.isCurrent(owner, epoch)) { "Account changed" }
        edit(owner)
        if (session.isCurrent(owner, epoch)) _prefs.value = withLocalPhoto(owner, _prefs.value)
    }
}
