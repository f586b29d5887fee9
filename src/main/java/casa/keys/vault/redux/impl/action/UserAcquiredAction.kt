/*
 * Bundles a User with its token and an optional, nullable refresh token.
 */
package casa.keys.vault.redux.impl.action

import casa.keys.vault.model.User

data class UserAcquiredAction(
		val user: User,
		val token: String,
		val refreshToken: String?
) : VaultAuthenticatedAction()
