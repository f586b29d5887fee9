/*
 * Forwards the given exception unchanged to the onFailure callback.
 */
package casa.keys.vault.data

internal suspend fun ProductionRepository.postCasaRecoveryRequestFailure(
    onFailure: (Exception) -> Unit,
    e: Exception
) {
    onFailure(e)
}
