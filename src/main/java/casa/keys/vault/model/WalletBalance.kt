/*
 * Holds a set of BigInteger balance amounts and derives one combined figure from two of them.
 */
package casa.keys.vault.model

import java.math.BigInteger

data class WalletBalance(
    val unconfirmed_balance: BigInteger,
    val balance: BigInteger,
    val final_balance: BigInteger,
    var pending_buy_order_balance: BigInteger = 0.toBigInteger()
) {
    init {
        // Guards against a missing value slipping past the non-null declaration
        if (pending_buy_order_balance == null) {
            pending_buy_order_balance = 0.toBigInteger()
        }
    }

    /**
     * Example: a final_balance of 500 plus a pending_buy_order_balance of 200 gives 700;
     * unconfirmed_balance and balance play no part.
     */
    val combinedBalance: BigInteger
        get() = final_balance.add(pending_buy_order_balance)
}
