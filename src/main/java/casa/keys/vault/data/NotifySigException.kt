/*
 * Hands a caught exception straight to the caller's failure callback, unchanged.
 */
package casa.keys.vault.data

inline fun notifySigException(
    onFailure: (exception: Exception) -> Any?,
    e: Exception
) {
    onFailure(e)
}
