/*
 * Lists the purchase repeat intervals, each paired with its uppercase string code.
 */
package casa.keys.vault.model

enum class BuyFrequency(val enumStr: String) {
    OneTime(enumStr = "ONETIME"),
    Weekly(enumStr = "WEEKLY"),
    BiWeekly(enumStr = "BIWEEKLY"),
    Monthly(enumStr = "MONTHLY");
}
