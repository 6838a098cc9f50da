package ru.welvetec.android.ui.component

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.res.stringResource
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import java.util.Locale
import kotlinx.coroutines.delay
import ru.welvetec.android.R

/** Parses an ISO instant into day distance and formatted date/time parts; null when it can't be parsed. */
fun lastSeenMoment(
    iso: String?,
    now: Instant = Instant.now(),
    zone: ZoneId = ZoneId.systemDefault(),
    locale: Locale = Locale.getDefault(),
): LastSeenMoment? = runCatching {
    // A null or malformed iso throws here, and runCatching turns that into a null result.
    val time = Instant.parse(iso).atZone(zone)
    val today = now.atZone(zone).toLocalDate()
    // Counts calendar-date changes in the zone, not 24-hour spans: 23:50 yesterday seen at 00:10
    // today gives 1. Future instants give negative values.
    val daysAgo = ChronoUnit.DAYS.between(time.toLocalDate(), today)
    // The year is only shown when it differs from the current one
    val date = time.format(DateTimeFormatter.ofPattern(if (time.year == today.year) "d MMM" else "d MMM yyyy", locale))
    val clock = time.format(DateTimeFormatter.ofPattern("HH:mm", locale))
    LastSeenMoment(daysAgo, date, clock)
}.getOrNull()

@Composable
fun lastSeenLabel(iso: String?): String {
    // Formats with the configuration's first locale rather than the JVM default.
    val locale = LocalConfiguration.current.locales[0]
    val now = remember { mutableStateOf(Instant.now()) }
    // Refresh the reference time every 30 seconds so the label stays current
    LaunchedEffect(iso) { while (true) { delay(30_000); now.value = Instant.now() } }
    val moment = lastSeenMoment(iso, now.value, locale = locale) ?: return ""
    // Anything other than 0 or 1, including negative values for future times, shows the full date.
    return when {
        moment.daysAgo == 0L -> stringResource(R.string.presence_today_at, moment.time)
        moment.daysAgo == 1L -> stringResource(R.string.presence_yesterday_at, moment.time)
        else -> stringResource(R.string.presence_date_at, moment.date, moment.time)
    }
}
