/*
 * Forwards the given exception unchanged to onFailure on the calling thread.
 */
package casa.keys.vault.data

internal fun ProductionRepositorySovereignRecoveryException(
    onFailure: (java.lang.Exception) -> Unit, e: Exception,
) {
    onFailure(e)
}
