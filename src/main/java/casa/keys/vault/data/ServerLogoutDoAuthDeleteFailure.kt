/*
 * Forwards a failed logout call's exception unchanged to onFailure.
 */
package casa.keys.vault.data

fun HttpClient.serverLogoutDoAuthDeleteFailure(
    onFailure: (Exception) -> Unit,
    e: Exception
) {
    onFailure(e)
}
