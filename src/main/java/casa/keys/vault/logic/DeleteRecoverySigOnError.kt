/*
 * Turns an untyped continuation into an error callback that rethrows the received exception in the
 * awaiting coroutine.
 */
package casa.keys.vault.logic

import kotlin.coroutines.Continuation
import kotlin.coroutines.resumeWithException

internal class DeleteRecoverySigOnError(
    private val continuation: Continuation<Any>,
) : (Exception) -> Unit by continuation::resumeWithException
