/*
 * Hands a caught exception unchanged to the failure callback, on the caller's thread.
 */
package casa.keys.vault.data

fun HttpClient.postSendTxException(e: Exception, onFailure: (Exception) -> Unit ){
    onFailure(e)
}
