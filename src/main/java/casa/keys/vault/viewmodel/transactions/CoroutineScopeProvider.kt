/*
 * Each call returns a new coroutine scope that runs on the main dispatcher.
 */
package casa.keys.vault.viewmodel.transactions

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers

internal object CoroutineScopeProvider : () -> CoroutineScope {

    override fun invoke(): CoroutineScope {
        return CoroutineScope(Dispatchers.Main)
    }
}
