/*
 * Casts respObj to non-null Any for onSuccess; a null respObj fails the cast.
 */
package casa.keys.vault.data

internal fun keyManagerCanSignTxSuccess(onSuccess: (Any) -> Unit, respObj: Any?) {
    onSuccess.invoke(respObj as Any)
}
