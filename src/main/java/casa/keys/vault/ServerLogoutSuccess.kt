/*
 * Resumes the coroutine suspended on server logout with the untyped value the callback passes in.
 */
package casa.keys.vault

import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

internal class ServerLogoutSuccess(
    private val continuation: Continuation<Any>
) : Function1<Any, Unit> {
    override fun invoke(ret: Any) {
        continuation.resume(value = ret)
    }
}
