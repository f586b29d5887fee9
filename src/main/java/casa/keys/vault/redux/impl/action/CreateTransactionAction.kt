/*
 * Holds the inputs for building a transaction from a wallet account; tx starts null and, being a
 * var, can be set later.
 */
package casa.keys.vault.redux.impl.action

import casa.keys.vault.data.Coin
import casa.keys.vault.model.CasaTx
import java.math.BigInteger

data class CreateTransactionAction(
    val walletAccountId: String,
    val amount: BigInteger,
    val toAddress: String,
    val fromAddresses: Set<String>?,
    val manualFeeRate: BigInteger?,
    val memo: String?,
    val coin: Coin,
    var tx: CasaTx.Transaction? = null
) : VaultAuthenticatedAction()
