/*
 * VaultAuthenticatedAction with no fields and no data-class equality, so only its type tells it
 * apart.
 */
package casa.keys.vault.redux.impl.action

class UpdateInheritanceStatusAction : VaultAuthenticatedAction()
