/*
 * Forwards the exception to onFailure unchanged, calling it directly without dispatching.
 */
package casa.keys.vault.data

internal fun HttpClient.deleteKeyManagerFailure(onFailure: (e: Exception) -> Unit, e: Exception) {
    onFailure(e)
}
