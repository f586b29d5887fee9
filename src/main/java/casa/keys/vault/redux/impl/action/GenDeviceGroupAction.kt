/*
 * Authenticated action carrying the group key; equality compares that key alone.
 */
package casa.keys.vault.redux.impl.action

internal data class GenDeviceGroupAction(
    val groupKey: String,
) : VaultAuthenticatedAction()
