/*
 * Holds no data; its type as a VaultAuthenticatedAction subclass is its whole content.
 */
package casa.keys.vault.redux.impl.action

class UserNeedsVerifiedEmailAction : VaultAuthenticatedAction()
