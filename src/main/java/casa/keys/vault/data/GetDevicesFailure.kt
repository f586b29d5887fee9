/*
 * Passes a caught exception unchanged to the caller's failure callback.
 */
package casa.keys.vault.data

inline fun getDevicesFailure(
    crossinline onFailure: (Throwable) -> Unit,
    e: Exception
) {
    onFailure(e)
}
