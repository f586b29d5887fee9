/*
 * Success callback that resumes the suspended coroutine with the untyped value it receives.
 */
package casa.keys.vault

import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

internal class DeleteTxSuccess(
    private val continuation: Continuation<Any>
) : (Any) -> Unit {
    override fun invoke(ret: Any) = continuation.resume(ret)
}
