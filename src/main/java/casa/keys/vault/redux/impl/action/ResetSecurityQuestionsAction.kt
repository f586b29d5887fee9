/*
 * Authenticated data class carrying the question–answer list; equality compares lists element by
 * element.
 */
package casa.keys.vault.redux.impl.action

import casa.keys.vault.model.SecurityQA

data class ResetSecurityQuestionsAction(val qas: List<SecurityQA>) : VaultAuthenticatedAction()
