/*
 * Success callback that resumes the suspended coroutine with whatever value it receives.
 */
package casa.keys.vault

import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

internal class DeleteKeyManagerSuccess(private val continuation: Continuation<Any>) : (Any) -> Unit {
    override fun invoke(ret: Any) = continuation.resume(ret)
}
