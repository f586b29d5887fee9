/*
 * Passes the exception straight to onFailure on the calling thread, without switching dispatchers.
 */
package casa.keys.vault.data

fun HttpClient.notifyFailure(onFailure: (Exception) -> Unit, e: Exception) {
    onFailure(e)
}
