package casa.keys.vault.toolbox

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

/**
 * Carries the API token through a coroutine context, for the calls made inside [withApiToken].
 */
class VaultAuthContextElement(val apiToken: String) : AbstractCoroutineContextElement(Key) {
    companion object Key : CoroutineContext.Key<VaultAuthContextElement>
}
