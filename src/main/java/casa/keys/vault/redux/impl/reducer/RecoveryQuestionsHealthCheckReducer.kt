/*
 * Handles RecoveryQuestionsHealthCheckAction by posting the action's question-answer set to the
 * vault API and adding the returned check to the state's list. The result is also written onto the
 * action object itself, so code holding the action can read it after reduction.
 */
package casa.keys.vault.redux.impl.reducer

import casa.keys.vault.VaultApiClient
import casa.keys.vault.redux.Action
import casa.keys.vault.redux.ReduxState
import casa.keys.vault.redux.impl.CasaReduxState
import casa.keys.vault.redux.impl.action.RecoveryQuestionsHealthCheckAction
import casa.keys.vault.toolbox.withApiToken

class RecoveryQuestionsHealthCheckReducer(
    val vaultApiClient: VaultApiClient
) : VaultAuthCallReducer() {

    override fun reduces(action: Action, reduxState: ReduxState?): Boolean {
        return action is RecoveryQuestionsHealthCheckAction && super.reduces(action, reduxState)
    }

    override suspend fun reduce(reduxState: ReduxState, action: Action): Pair<ReduxState, Action?> {
        if (reduxState !is CasaReduxState || action !is RecoveryQuestionsHealthCheckAction)
            throwIllegalStateException(action, reduxState)

        return withApiToken(reduxState) {
            val qas = action.qas
            val recoveryHealthCheck =
                vaultApiClient.postRecoveryHealthCheck(qas).first
            // This mutates the action passed in, so it must happen before the pair is returned.
            action.recoveryHealthCheck = recoveryHealthCheck
            // The + builds a new collection, leaving the old state's collection as it was.
            reduxState.copy(recoveryHealthChecks = reduxState.recoveryHealthChecks + recoveryHealthCheck) to null
        }
    }
}
