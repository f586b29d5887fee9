/*
 * Forwards a request exception unchanged to the caller's failure callback.
 */
package casa.keys.vault.data

internal fun notifyRequestFailure(onFailure: (Exception) -> Unit, e: Exception) {
  onFailure.invoke(e)
}
