/*
 * VaultAuthenticatedAction data class whose only field is a complete UserPreferences object.
 */
package casa.keys.vault.redux.impl.action

import casa.keys.vault.model.UserPreferences

data class UpdateHWW2FAUs(val userPreferences: UserPreferences) : VaultAuthenticatedAction()
