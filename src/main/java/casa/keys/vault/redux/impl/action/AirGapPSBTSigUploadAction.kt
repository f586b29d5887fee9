/*
 * Authenticated action carrying a transaction id and a PSBT hex string.
 */
package casa.keys.vault.redux.impl.action

data class AirGapPSBTSigUploadAction(val txId: String, val psbtHex: String) : VaultAuthenticatedAction()
