/*
 * Authenticated action carrying a signature id and its signature string.
 */
package casa.keys.vault.redux.impl.action

data class AirGapHealthCheckUploadAction(
    val sigId: String,
    val signature: String
) : VaultAuthenticatedAction()
