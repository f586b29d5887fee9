/*
 * Casts the response to User for onSuccess; non-User values throw.
 */
package casa.keys.vault.data

import casa.keys.vault.model.User

fun deliverTosResponse(onSuccess: (User) -> Unit, respObj: Any?) {
    onSuccess(respObj as User)
}
