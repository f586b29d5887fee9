/*
 * Authenticated action with two fixed inputs; msgToSign, derivationPath and sigId start null and
 * stay writable.
 */
package casa.keys.vault.redux.impl.action

internal data class HealthCheckInfoAction(
    val deviceGroupId: String,
    val locationType: String,
    var msgToSign: String? = null,
    var derivationPath: String? = null,
    var sigId: String? = null
) : VaultAuthenticatedAction()
