/*
 * Forwards a transaction-fetch exception unchanged to the failure callback.
 */
package casa.keys.vault.data

internal fun reportTransactionsFailure(onFailure: (Exception) -> Unit, e: Exception) =
    onFailure(e)
