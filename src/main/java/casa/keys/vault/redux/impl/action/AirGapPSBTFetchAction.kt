/*
 * Authenticated action for a transaction id. The psbt field is mutable and starts null.
 */
package casa.keys.vault.redux.impl.action

data class AirGapPSBTFetchAction(val txId: String, var psbt: String? = null) : VaultAuthenticatedAction()
