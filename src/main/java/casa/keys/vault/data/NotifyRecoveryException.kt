/*
 * Passes the given exception unchanged to the failure callback, on the caller's thread.
 */
package casa.keys.vault.data

fun notifyRecoveryException(onFailure: (Exception) -> Unit, e: Exception) {
    onFailure(e)
}
