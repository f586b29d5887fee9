/*
 * Passes an already caught exception unchanged to the caller's failure callback.
 */
package casa.keys.vault.data

internal fun HttpClient.reportException(
    onFailure: (Exception) -> Unit,
    e: Exception
) {
    onFailure(e)
}
