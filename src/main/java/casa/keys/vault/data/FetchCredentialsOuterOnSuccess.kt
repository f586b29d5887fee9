/*
 * Wraps a token callback so the repository cache is invalidated before the caller receives the new
 * tokens.
 */
package casa.keys.vault.data

import casa.keys.vault.model.AuthTokens

internal class FetchCredentialsOuterOnSuccess(
    private val repository: ProductionRepository,
    private val onSuccess: (AuthTokens) -> Unit
) : (AuthTokens) -> Unit {
    override fun invoke(it: AuthTokens) {
        repository.cache.invalidate()
        onSuccess.invoke(it)
    }
}
