/*
 * Hands an exception to the caller's failure callback, inlined at each call site.
 */
package casa.keys.vault.data

inline fun notifyException(onFailure: (Exception) -> Unit, e: Exception) = onFailure(e)
