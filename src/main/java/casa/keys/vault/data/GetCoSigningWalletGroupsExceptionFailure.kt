/*
 * Forwards a caught exception unchanged to the failure callback.
 */
package casa.keys.vault.data

internal fun getCoSigningWalletGroupsExceptionFailure(onFailure: (Exception) -> Unit, e: Exception) {
    onFailure(e)
}
