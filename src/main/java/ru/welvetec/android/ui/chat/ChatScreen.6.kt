/*
 * Builds the chat feed's day markers: separators inside the list and a date pill that floats while
 * scrolling. Message ISO timestamps become local dates in a given zone, are compared with the
 * neighbouring message to decide whether a day begins, and become a DayLabel holding either a
 * today/yesterday resource or formatted text. FloatingChatDate goes from layout info to a row
 * index, then a day, then a label, each held in remembered state so it recomposes only on change.
 */
package ru.welvetec.android.ui.chat

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.structuralEqualityPolicy
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import ru.welvetec.android.R
import ru.welvetec.core.designsystem.theme.WelveTecMotion
import ru.welvetec.core.model.Message

/**
 * Day and abbreviated month in the default locale, for dates in the current year.
 */
private val DAY_LABEL_FORMAT = DateTimeFormatter.ofPattern("d MMM")

private val DAY_LABEL_FORMAT_WITH_YEAR = DateTimeFormatter.ofPattern("d MMM yyyy")

/** Дата ISO-метки в часовом поясе [zone]; `null`, если метку не удалось разобрать. */
private fun localDate(
    iso: String,
    zone: ZoneId,
): LocalDate? = runCatching { Instant.parse(iso).atZone(zone).toLocalDate() }.getOrNull()

/**
 * Начинает ли сообщение с днём [date] новый день: да, если соседнего сообщения [previous] нет,
 * или если его день [previousDay] известен и отличается от [date].
 */
private fun startsDay(
    date: LocalDate,
    previous: Message?,
    previousDay: LocalDate?,
): Boolean = previous == null || previousDay != null && date != previousDay

/** «Сегодня» / «Вчера» / дата: без года, с годом — если год не текущий. */
private fun dayLabel(
    day: LocalDate,
    zone: ZoneId,
): DayLabel {
    // Today is taken in the same zone as the message dates, so both sides of each comparison use
    // one calendar.
    val today = LocalDate.now(zone)
    return when {
        day == today -> DayLabel(R.string.chat_day_today)
        // If today is Friday, a Thursday date gets the yesterday resource, and a Wednesday date
        // falls through to formatted text.
        day == today.minusDays(1) -> DayLabel(R.string.chat_day_yesterday)
        day.year == today.year -> DayLabel(text = day.format(DAY_LABEL_FORMAT))
        else -> DayLabel(text = day.format(DAY_LABEL_FORMAT_WITH_YEAR))
    }
}

/**
 * Плавающая дата над лентой: видна, только пока список прокручивают. Показывает день видимого
 * сообщения с наибольшим индексом, чья строка лежит не выше [headerClearancePx], если у этого
 * сообщения нет своего разделителя дня. Раскладку не задаёт — размещение диктует вызвавший блок.
 */
@Composable
private fun FloatingChatDate(
    listState: LazyListState,
    messages: List<Message>,
    headerClearancePx: Float,
    messageDay: (String) -> LocalDate?,
    zone: ZoneId,
    enabled: Boolean,
    modifier: Modifier = Modifier,
) {
    // Индекс видимой строки под шапкой; null в покое или если под шапкой строк нет.
    val visibleRow = remember(listState, headerClearancePx) {
        // Readers are notified only when the index changes by equals, so scroll frames that keep
        // the same row trigger no downstream work.
        derivedStateOf(structuralEqualityPolicy()) {
            if (!listState.isScrollInProgress) return@derivedStateOf null
            // Rows above the clearance map to -1 and never win. For example, indices 3, 4, 5 at
            // offsets 500, 200, 20 with clearance 100 give 4. If every row is above the clearance,
            // the maximum is -1 and becomes null.
            listState.layoutInfo.visibleItemsInfo
                .maxOfOrNull { if (it.offset >= headerClearancePx) it.index else -1 }
                ?.takeIf { it >= 0 }
        }
    }
    // День этой строки — только если она не начинает день (иначе дату уже показывает разделитель).
    val date by remember(visibleRow, messages, messageDay) {
        derivedStateOf(structuralEqualityPolicy()) {
            val index = visibleRow.value ?: return@derivedStateOf null
            val message = messages.getOrNull(index) ?: return@derivedStateOf null
            val day = messageDay(message.createdAt) ?: return@derivedStateOf null
            // The message at index + 1 is treated as the earlier one. If there is none, startsDay
            // returns true and nothing floats.
            val previous = messages.getOrNull(index + 1)
            val previousDay = previous?.let { messageDay(it.createdAt) }
            // A neighbour from an earlier day means the row has its own separator, so the result
            // is null. A neighbour whose date can't be parsed makes startsDay false, so the day is
            // shown.
            if (!startsDay(day, previous, previousDay)) day else null
        }
    }
    val label = remember(date, zone) { date?.let { dayLabel(it, zone) } }
    AnimatedVisibility(
        visible = label != null && enabled,
        modifier = modifier,
        enter = fadeIn(WelveTecMotion.standardFade()),
        exit = fadeOut(WelveTecMotion.standardFade()),
    ) {
        label?.let { DayPill(it) }
    }
}

/**
 * Разделитель дня в ленте — плашка по центру строки. Подпись — та же, что у плавающей плашки.
 */
@Composable
private fun DaySeparator(
    day: DayLabel,
    modifier: Modifier = Modifier,
) {
    // Full width with centred arrangement keeps the pill in the middle of the row.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = 12.dp, vertical = 6.dp),
        horizontalArrangement = Arrangement.Center,
    ) {
        DayPill(day)
    }
}
