/*
 * Runs a block with the store's API token in its coroutine context. withApiToken takes the token
 * from a CasaReduxState, throws IllegalStateException when the state is of another kind or the
 * token is null, then runs the block in a supervisor scope under a VaultAuthContextElement.
 */
package casa.keys.vault.toolbox

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import casa.keys.vault.redux.ReduxState
import casa.keys.vault.redux.impl.CasaReduxState
import kotlinx.coroutines.supervisorScope
import kotlinx.coroutines.withContext

/**
 * Carries the API token through a coroutine context, for the calls made inside [withApiToken].
 */
class VaultAuthContextElement(val apiToken: String) : AbstractCoroutineContextElement(Key) {
    /**
     * The companion is the key: coroutineContext[VaultAuthContextElement] inside the block returns
     * this element.
     */
    companion object Key : CoroutineContext.Key<VaultAuthContextElement>
}

suspend fun <R> withApiToken(
    reduxState: ReduxState,
    block: suspend () -> R,
): R = supervisorScope {
    val apiToken = (reduxState as? CasaReduxState)?.apiToken
        ?: error("apiToken was null")
    val context = VaultAuthContextElement(apiToken)
    withContext(context) {
        block()
    }
}
