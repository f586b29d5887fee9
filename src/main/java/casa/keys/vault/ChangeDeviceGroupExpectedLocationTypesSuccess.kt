/*
 * Success callback that resumes a waiting coroutine with whatever untyped result it is given.
 */
package casa.keys.vault

import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

internal class ChangeDeviceGroupExpectedLocationTypesSuccess(
    private val continuation: Continuation<Any>
) : (Any) -> Unit {
    override fun invoke(ret: Any) = continuation.resume(ret)
}
