/*
 * Passes a caught exception unchanged to the failure callback.
 */
package casa.keys.vault.data

internal fun notifyException(onFailure: (Throwable) -> Unit, e: Exception) {
    onFailure(e)
}
