/*
 * Forwards a parsing exception unchanged to the caller's failure callback.
 */
package casa.keys.vault.data

internal fun notifyParseFailure(onFailure: (Exception) -> Unit, e: Exception) {
  return onFailure.invoke(e)
}
