/*
 * Hands a caught exception straight to the caller's failure callback.
 */
package casa.keys.vault.data

private fun HttpClient.deliverFailure(onFailure: (Exception) -> Unit, e: Exception) {
    onFailure(e)
}
