/*
 * Adds checks for pending funds and a positive final balance.
 */
package casa.keys.vault.model

val WalletBalance.hasPending
    get() = unconfirmed_balance > 0.toBigInteger()

val WalletBalance.hasFinalBalance
    get() = final_balance > 0.toBigInteger()
