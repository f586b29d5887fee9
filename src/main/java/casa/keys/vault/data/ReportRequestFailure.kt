/*
 * Passes a caught exception to a failure callback, which accepts a nullable Throwable.
 */
package casa.keys.vault.data

private inline fun reportRequestFailure(
    crossinline onFailure: (Throwable?) -> Unit,
    e: Exception
) {
    onFailure(e)
}
