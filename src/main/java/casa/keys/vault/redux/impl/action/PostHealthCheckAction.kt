/*
 * Authenticated action with a required deviceId; sig is a var that can be attached after
 * construction.
 */
package casa.keys.vault.redux.impl.action

import casa.keys.vault.model.CasaTx

data class PostHealthCheckAction(
    val deviceId: String,
    val deviceType: String? = null,
    var sig: CasaTx.Transaction.Signature? = null
) : VaultAuthenticatedAction()
