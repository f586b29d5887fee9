/*
 * Hands the logout response to onSuccess; a null respObj makes the cast throw.
 */
package casa.keys.vault.data

fun HttpClient.serverLogoutDoAuthDeleteSuccess(
    onSuccess: (Any?) -> Unit,
    respObj: Any?
) {
    onSuccess(respObj as Any)
}
