/*
 * Pairs an overall WalletBalance with balances keyed by account id and by collection id.
 */
package casa.keys.vault.model

data class WalletBalanceSummary(
    val total: WalletBalance,
    val balanceByAccountId: Map<String, WalletBalance>,
    val balanceByCollectionId: Map<String, WalletBalance>
)
