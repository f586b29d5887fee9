/*
 * Forwards respObj to onSuccess; a null respObj throws at the cast instead.
 */
package casa.keys.vault.data

internal fun displayLabelSuccess(
    onSuccess: (respObj: Any) -> Unit,
    respObj: Any?
) {
    onSuccess(respObj as Any)
}
