/*
 * Passes an exception unchanged to the failure callback, on the caller's thread.
 */
package casa.keys.vault.data

internal fun reportPostSignaturesException(
    onFailure: (Exception) -> Unit,
    e: Exception
) {
    onFailure(e)
}
