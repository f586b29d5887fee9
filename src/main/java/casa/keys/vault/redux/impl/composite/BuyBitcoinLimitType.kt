/*
 * Two limit periods: weekly and yearly.
 */
package casa.keys.vault.redux.impl.composite

enum class BuyBitcoinLimitType {
    WEEKLY,
    YEARLY
}
