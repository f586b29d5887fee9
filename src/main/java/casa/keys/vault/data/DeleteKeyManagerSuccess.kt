/*
 * Passes respObj to onSuccess after a non-null cast, so a null respObj throws.
 */
package casa.keys.vault.data

internal fun HttpClient.deleteKeyManagerSuccess(onSuccess: (respObj: Any) -> Unit, respObj: Any?) {
    onSuccess(respObj as Any)
}
