/*
 * Passes a caught exception unchanged to the caller's failure callback.
 */
package casa.keys.vault.data

fun PostKeyManagerCanSignTxExceptionHandler(e: Exception, onFailure: (Exception) -> Unit) = onFailure(e)
