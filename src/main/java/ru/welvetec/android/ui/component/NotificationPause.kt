/*
 * Chat alert pause choices pairing a label resource with hours; Off and Indefinite default to zero
 * hours.
 */
package ru.welvetec.android.ui.component

import ru.welvetec.android.R

internal enum class NotificationPause(val label: Int, val hours: Int = 0) {
    Off(R.string.chat_alerts_resume),
    OneHour(R.string.chat_alerts_one_hour, 1),
    EightHours(R.string.chat_alerts_eight_hours, 8),
    OneDay(R.string.chat_alerts_one_day, 24),
    Indefinite(R.string.chat_alerts_indefinite),
}
