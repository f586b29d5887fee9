/*
 * Formats Joda DateTime values into display strings: a short month-and-day form, "Today" for the
 * current day, a 12-hour time, a year suffix for dates more than a year old, and a compact backup
 * timestamp. Most functions shift into the device's default zone before printing.
 */
package casa.keys.vault.toolbox

import org.joda.time.DateTime
import org.joda.time.DateTimeZone
import org.joda.time.format.DateTimeFormat

val SHORT_DATE_FORMATTER = DateTimeFormat.forPattern("MMM d")

val timeFormat = DateTimeFormat.forPattern("h:mm aa")

fun toShortDate(dateTime: DateTime) =
    SHORT_DATE_FORMATTER.print(dateTime)

fun toPrettyShortDate(dateTime: DateTime): String {
    // Any instant after local midnight counts as today, including future instants, so a date
    // tomorrow also prints "Today".
    return if (dateTime.isAfter(DateTime().withTimeAtStartOfDay())) {
        "Today"
    } else {
        toShortDate(dateTime)
    }
}

fun DateTime.toYearMonthDayString() = DateTimeFormat.forPattern("YYYY-MM-dd").print(this)

fun DateTime.toPrettyDateAndTime(): String {
    val date = withZone(DateTimeZone.getDefault())
    val now = DateTime().withZone(DateTimeZone.getDefault())
    // Unlike toPrettyShortDate, this is bounded by the next midnight, so a later day falls through
    // to the month-and-day form.
    val dateString = if (date.isAfter(now.withTimeAtStartOfDay()) && date.isBefore(now.withTimeAtStartOfDay().plusDays(1))) {
        "Today"
    } else {
        toShortDate(date)
    }
    val timeString = timeFormat.print(date)
    // The year is added only when the date is more than one year before now, giving e.g. "Mar 3,
    // <year> · 4:05 PM".
    return "$dateString${if (date.isBefore(now.minusYears(1))) ", ${date.year().get()}" else ""} · $timeString"
}



fun DateTime.toPrettyDate(): String {
    val date = withZone(DateTimeZone.getDefault())
    val now = DateTime().withZone(DateTimeZone.getDefault())
    val dateString = toShortDate(date)
    return "$dateString${if (date.isBefore(now.minusYears(1))) ", ${date.year().get()}" else ""}"
}

/**
 * The default argument is read at each call, and the fixed-width digits sort in time order.
 */
fun qrCodeBackupDateTimeFormat(dateTime: DateTime = DateTime.now()) =
    DateTimeFormat.forPattern("YYYYMMdd-HHmmss").print(dateTime.withZone(DateTimeZone.getDefault()))
