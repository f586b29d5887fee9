/*
 * Passes a caught exception unchanged to the failure callback.
 */
package casa.keys.vault.data

private suspend fun exceptionBlock(
    onFailure: (error: Throwable) -> Unit,
    e: Exception,
) {
    onFailure(e)
}
