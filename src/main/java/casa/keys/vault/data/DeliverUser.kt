/*
 * Casts a decoded response to User and passes it to onSuccess.
 */
package casa.keys.vault.data

import casa.keys.vault.model.User

internal fun deliverUser(onSuccess:(User)->Unit, respObj:Any) = onSuccess(respObj as User)
