/*
 * Success callback that hands the received user to the suspended coroutine as its result.
 */
package casa.keys.vault

import casa.keys.vault.model.User
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

internal class GetUserSuccess constructor(
    private val continuation: Continuation<User>
) : (User) -> Unit {
    override fun invoke(ret: User) {
        continuation.resume(ret)
    }
}
