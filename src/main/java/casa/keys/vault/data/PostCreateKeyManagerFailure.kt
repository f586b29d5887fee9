/*
 * Passes the given exception straight to the onFailure callback.
 */
package casa.keys.vault.data

private suspend fun postCreateKeyManagerFailure(onFailure: (Exception) -> Unit, e: Exception) {
    onFailure(e)
}
