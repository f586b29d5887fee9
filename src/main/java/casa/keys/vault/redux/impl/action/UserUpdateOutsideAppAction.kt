/*
 * Carries the previous User; not a data class, so instances compare by identity.
 */
package casa.keys.vault.redux.impl.action

import casa.keys.vault.model.User

class UserUpdateOutsideAppAction(val oldUser: User) : VaultAuthenticatedAction()
