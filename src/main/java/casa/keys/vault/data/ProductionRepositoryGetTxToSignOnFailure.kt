/*
 * Passes the exception itself, unwrapped, to the failure callback.
 */
package casa.keys.vault.data

fun productionRepositoryGetTxToSignOnFailure(
    onFailure: (err: Any?) -> Unit,
    ex: Exception
) {
    onFailure.invoke(ex)
}
