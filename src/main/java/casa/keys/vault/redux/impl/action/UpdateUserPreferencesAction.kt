/*
 * Carries a replacement UserPreferences value, typed as a VaultAuthenticatedAction.
 */
package casa.keys.vault.redux.impl.action

import casa.keys.vault.model.UserPreferences

data class UpdateUserPreferencesAction(val userPreferences: UserPreferences) : VaultAuthenticatedAction()
