/*
 * Passes a caught exception unchanged to the caller's failure callback.
 */
package casa.keys.vault.data

internal fun reportFeeRateException(
    onFailure: (error: Exception) -> Unit,
    e: Exception,
) {
    onFailure(e)
}
