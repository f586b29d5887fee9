/*
 * Hands a caught exception straight to the caller's failure callback, unchanged.
 */
package casa.keys.vault.data

suspend fun putTOSAcceptFailure(onFailure: (Exception) -> Unit, e: Exception) {
    onFailure(e)
}
