package casa.keys.vault

import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

/**
 * Success callback that resumes the coroutine with the untyped registration result.
 */
internal class PostRegisterSuccess constructor(
    private val continuation: Continuation<Any>
) : (Any) -> Unit {
    override fun invoke(ret: Any) {
        continuation.resume(ret)
    }
}
