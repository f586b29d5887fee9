/*
 * Passes a caught exception to the failure callback without wrapping it.
 */
package casa.keys.vault.data

private suspend fun transactionsExceptionReporter(
    onFailure: (Exception) -> Unit,
    e: Exception
) = onFailure(e)
