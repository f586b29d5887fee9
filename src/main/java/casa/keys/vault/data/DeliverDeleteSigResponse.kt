/*
 * Hands a response object unchanged to the success callback, on the caller's thread.
 */
package casa.keys.vault.data

  fun deliverDeleteSigResponse(onSuccess: (Any) -> Unit, respObj: Any) {
    onSuccess(respObj)
  }
