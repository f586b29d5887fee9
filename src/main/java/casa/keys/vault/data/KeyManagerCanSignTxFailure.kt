/*
 * Passes the exception unchanged, straight to the onFailure callback.
 */
package casa.keys.vault.data

internal fun keyManagerCanSignTxFailure(onFailure: (Exception) -> Unit, e: Exception) {
    onFailure.invoke(e)
}
