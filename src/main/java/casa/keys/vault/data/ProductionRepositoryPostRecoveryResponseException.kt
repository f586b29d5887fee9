/*
 * Forwards the caught exception unchanged to the failure callback, invoked directly.
 */
package casa.keys.vault.data

fun productionRepositoryPostRecoveryResponseException(
    onFailure: (e: Throwable) -> Unit,
    e: Exception
) {
    onFailure(e)
}
