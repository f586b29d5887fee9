/*
 * Date helpers: a business-hours check in New York time that skips weekends and fixed holidays,
 * whole-day differences from now, coarse elapsed-time text, adding weekdays, parsing header-style
 * date strings, and English ordinals. Each function that compares with the present reads the clock
 * on each call.
 */
package casa.keys.vault.toolbox

import java.util.Calendar
import java.util.Locale

import org.joda.time.DateTime
import org.joda.time.DateTimeFieldType
import org.joda.time.DateTimeZone
import org.joda.time.Period
import org.joda.time.PeriodType
import org.joda.time.format.DateTimeFormat
import org.joda.time.format.PeriodFormatterBuilder

/**
 * Pairs are (month 1–12, day of month), matched only on these exact dates.
 */
val businessHolidays = listOf(
    Pair(1, 1),  // New year's day
    Pair(7, 4),   // Independence day
    Pair(12, 25)   // Christmas day
)

fun DateTime.isEasternBusinessHours(): Boolean {
    val easternZone = DateTimeZone.forID("America/New_York")
    val easternTime = withZone(easternZone)
    val calendar = Calendar.getInstance()

    calendar.timeZone = easternZone.toTimeZone()
    calendar.time = toDate()
    val hour = easternTime.hourOfDay
    val dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK)
    val month = calendar.get(Calendar.MONTH)
    val day = calendar.get(Calendar.DAY_OF_MONTH)
    // Calendar.MONTH counts from zero, so it is shifted by one to match the holiday pairs.
    val isHoliday = businessHolidays.contains(Pair(month + 1, day))
    // Open from 9:00 through 18:59 Eastern, Monday to Friday.
    return 9 <= hour && hour < 19 && dayOfWeek != Calendar.SATURDAY && dayOfWeek != Calendar.SUNDAY && !isHoliday
}

fun DateTime.isSameCalendarDay(dateTime: DateTime = DateTime.now()): Boolean {
    // DateTime equality also compares zone, so an argument outside the default zone will not
    // match.
    return withZone(DateTimeZone.getDefault()).withTimeAtStartOfDay() == dateTime.withTimeAtStartOfDay()
}

fun DateTime.timeSinceFormatted(): String {
    val days = Period(this, DateTime.now(), PeriodType.days()).days
    // Zero, one, and negative (future) differences all read "1 day ago".
    return if (days <= 1) "1 day ago" else "$days days ago"
}

fun DateTime.daysSince(): Int = Period(this, DateTime.now(), PeriodType.days()).days

var daysHoursMinutes = PeriodFormatterBuilder()
    .appendYears().appendSuffix("y")
    .appendSeparator("|")
    .appendMonths().appendSuffix("mo")
    .appendSeparator("|")
    .appendWeeks().appendSuffix("w")
    .appendSeparator("|")
    .appendDays().appendSuffix("d")
    .appendSeparator("|")
    .appendHours().appendSuffix("h")
    .appendSeparator("|")
    .appendMinutes().appendSuffix("m")
    .appendSeparator("|")
    .appendSeconds().appendSuffix("s")
    .toFormatter()

fun DateTime.toPeriodFormat(): String? {
    // Only non-zero fields are printed, so the first segment is the largest unit; 2 days 3 hours
    // gives "2d|3h", which becomes "2d".
    return daysHoursMinutes.print(Period(this, DateTime.now())).split("|").firstOrNull()
}

val FULL_DATE_TIME_WITH_DOT = DateTimeFormat.forPattern("MMM d '•' h:mm a")

fun DateTime.toFullDateAndTimeWithDot(): String {
    return FULL_DATE_TIME_WITH_DOT.print(withZone(DateTimeZone.getDefault()))
}


fun DateTime.plusBusinessDays(numBusinessDays: Int): DateTime {
    // A zero or negative count returns the receiver unchanged.
    if (numBusinessDays <= 0) return this
    var pointer = this
    var i = 0
    do {
        pointer = pointer.plusDays(1)
        // ISO weekdays run from 1 (Monday) to 7 (Sunday), so only Monday–Friday are counted and
        // holidays are not skipped; Friday plus one gives Monday.
        if (pointer[DateTimeFieldType.dayOfWeek()] <= 5) i++
    } while (i < numBusinessDays)
    return pointer
}

fun fromLastModifiedDateTime(dateStr: String) =
    LAST_MODIFIED_HEADER.parseDateTime(dateStr)

/**
 * The US locale lets English day and month names parse whatever the device locale is.
 */
private val LAST_MODIFIED_HEADER =
    DateTimeFormat.forPattern("E, dd MMM yyyy HH:mm:ss zzz").withLocale(Locale.US)


val MEDIUM_DATE_FORMATTER =
    DateTimeFormat.forPattern("MM/dd/yyyy")

fun ordinal(i: Int): String {
    val suffixes = arrayOf("th", "st", "nd", "rd", "th", "th", "th", "th", "th", "th")
    // 11, 12 and 13 (and 111, 112, 113) take "th"; otherwise the last digit decides, so 22 gives
    // "22nd".
    return when (i % 100) {
        11, 12, 13 -> i.toString() + "th"
        else -> i.toString() + suffixes[i % 10]
    }
}

fun DateTime.ordinalOfDayOfMonth(): String {
    val day = dayOfMonth
    return ordinal(day)
}

/**
 * Only the receiver's year is used; the rest comes from the current clock, so the time of day is
 * now.
 */
fun DateTime.firstDayOfPreviousYear() = DateTime()
    .withYear(year - 1)
    .withMonthOfYear(1)
    .withDayOfMonth(1)
