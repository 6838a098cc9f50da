package ru.welvetec.android.ui.profile

import java.time.LocalDate
import java.time.MonthDay
import java.time.temporal.ChronoUnit

// Число дней до ближайшего дня рождения; null, если дата пустая или не разбирается.
internal fun daysUntilBirthday(birthday: String?, today: LocalDate = LocalDate.now()): Int? {
    if (birthday.isNullOrBlank()) return null
    // Parses only the leading yyyy-MM-dd part.
    val d = runCatching { LocalDate.parse(birthday.take(10)) }.getOrNull() ?: return null
    val md = MonthDay.of(d.monthValue, d.dayOfMonth)
    // atYear turns Feb 29 into Feb 28 in non-leap years.
    var target = md.atYear(today.year)
    // A birthday today is kept, giving 0.
    if (target.isBefore(today)) target = md.atYear(today.year + 1)
    return ChronoUnit.DAYS.between(today, target).toInt()
}
