/*
 * Authenticated data class with a fixed signature and a mutable device id that starts null.
 */
package casa.keys.vault.redux.impl.action

import casa.keys.vault.model.CasaTx

data class SendRDRSigRequestAction(
    val sig: CasaTx.Transaction.Signature,
    var deviceId: String? = null
) : VaultAuthenticatedAction() {
}
