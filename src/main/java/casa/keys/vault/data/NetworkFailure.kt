/*
 * Wraps a response code and body in Repository.NetworkError and hands it to the failure callback.
 */
package casa.keys.vault.data

import casa.keys.vault.Repository

fun networkFailure (
    onFailure: (Any?) -> Unit,
    responseCode: Int,
    bodyString: String
): Unit
{
    onFailure(Repository.NetworkError(
        responseCode,
        bodyString)
    )
}
