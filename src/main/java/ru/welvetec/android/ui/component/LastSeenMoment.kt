/*
 * Carries calendar-day distance plus preformatted date and HH:mm strings for presence labels.
 */
package ru.welvetec.android.ui.component

data class LastSeenMoment(val daysAgo: Long, val date: String, val time: String)
