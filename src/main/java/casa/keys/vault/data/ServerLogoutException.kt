/*
 * Hands the caught exception unchanged to the failure callback, without wrapping it.
 */
package casa.keys.vault.data

internal fun reportException(onFailure: (Any) -> Unit, e: Exception) { onFailure(e) }
