/*
 * Holds a date split into month, day, year and time-of-day strings.
 */
package casa.keys.vault

data class DateParts(
  val month: String,
  val dayOfMonth: String,
  val year: String,
  val timeOfDay: String
)
