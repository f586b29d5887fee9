/*
 * Names the device group for mobile key setup as a VaultAuthenticatedAction.
 */
package casa.keys.vault.redux.impl.action

data class SetupMobileKeyAction(val deviceGroupId: String) : VaultAuthenticatedAction()
