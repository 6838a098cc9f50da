/*
 * Lists the notification access states, each paired with the string resource that shows that
 * status to the user.
 */
package ru.welvetec.android.ui.settings

import androidx.annotation.StringRes
import ru.welvetec.android.R

/**
 * Five states, ranging from a missing permission to fully enabled.
 */
enum class NotificationAccess(@StringRes val statusRes: Int) {
    PermissionRequired(R.string.settings_notifications_permission_required),
    AppDisabled(R.string.settings_notifications_app_disabled),
    MessagesDisabled(R.string.settings_notifications_channel_disabled),
    Silent(R.string.settings_notifications_channel_silent),
    Enabled(R.string.settings_notifications_enabled),
}
