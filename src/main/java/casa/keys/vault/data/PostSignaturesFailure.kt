/*
 * Passes the given exception straight to the onFailure callback.
 */
package casa.keys.vault.data

fun postSignaturesFailure(
    onFailure: (Exception) -> Unit,
    e: Exception
) {
    onFailure(e)
}
