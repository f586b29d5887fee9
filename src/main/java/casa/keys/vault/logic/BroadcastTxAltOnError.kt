/*
 * Adapts a coroutine continuation into an exception callback that makes the suspended caller throw
 * the exception it receives.
 */
package casa.keys.vault.logic

import casa.keys.vault.model.CasaTx
import kotlin.coroutines.Continuation
import kotlin.coroutines.resumeWithException

internal class BroadcastTxAltOnError(
    private val continuation: Continuation<CasaTx.Transaction>,
) : (Exception) -> Unit by continuation::resumeWithException
