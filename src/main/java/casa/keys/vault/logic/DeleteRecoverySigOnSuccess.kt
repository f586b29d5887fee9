/*
 * Turns an untyped continuation into a success callback that resumes the awaiting coroutine with
 * any value.
 */
package casa.keys.vault.logic

import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

internal class DeleteRecoverySigOnSuccess(
    private val continuation: Continuation<Any>,
) : (Any) -> Unit by continuation::resume
