/*
 * Authenticated action pairing a signature id with its signature string, both immutable.
 */
package casa.keys.vault.redux.impl.action

internal data class HealthCheckSigUploadAction(
    val sigId: String,
    val signatureStr: String
) : VaultAuthenticatedAction()
