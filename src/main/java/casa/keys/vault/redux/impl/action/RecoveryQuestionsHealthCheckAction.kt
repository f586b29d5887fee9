/*
 * Carries security question answers plus a health-check result that starts null and stays
 * assignable after creation.
 */
package casa.keys.vault.redux.impl.action

import casa.keys.vault.model.RecoveryHealthCheck
import casa.keys.vault.model.SecurityQA

data class RecoveryQuestionsHealthCheckAction(
    val qas: List<SecurityQA>,
    var recoveryHealthCheck: RecoveryHealthCheck? = null
) : VaultAuthenticatedAction()
