/*
 * Supported fiat currencies, each carrying a prefix symbol; CHF's prefix is empty.
 */
package casa.keys.vault.redux.impl.composite

enum class FiatCurrency(val prefix: String) {
    USD("$"), EUR("€"), GBP("£"), AUD("A$"), CAD("C$"), CHF("")
}
