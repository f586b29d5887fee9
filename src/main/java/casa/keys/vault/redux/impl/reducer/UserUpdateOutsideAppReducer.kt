/*
 * Brings the stored user in line with a newer user record, which is either fetched from the server
 * or carried in the action itself. Both paths compare the new record against the prior one. A
 * changed tier clears shown_welcome and sets has_been_upgraded in the repository. A changed
 * updatedAt adds a KeysetGroupsUpdatedAction as the follow-up. The state's user is replaced in
 * each path, and both paths run inside withApiToken.
 */
package casa.keys.vault.redux.impl.reducer

import casa.keys.vault.LoggerCompanion
import casa.keys.vault.Repository
import casa.keys.vault.VaultApiClient
import casa.keys.vault.redux.Action
import casa.keys.vault.redux.Reducer
import casa.keys.vault.redux.ReduxState
import casa.keys.vault.redux.impl.CasaReduxState
import casa.keys.vault.redux.impl.action.KeysetGroupsUpdatedAction
import casa.keys.vault.redux.impl.action.UserModelUpdatedAction
import casa.keys.vault.redux.impl.action.UserUpdateOutsideAppAction
import casa.keys.vault.toolbox.withApiToken

class UserUpdateOutsideAppReducer(
    private val vaultApiClient: VaultApiClient,
    private val repository: Repository
) : Reducer() {
    companion object : LoggerCompanion(UserUpdateOutsideAppReducer::class)

    /**
     * Unlike VaultAuthCallReducer subclasses, no token-date check is made before either action is
     * accepted.
     */
    override fun reduces(action: Action, reduxState: ReduxState?): Boolean {
        if (reduxState !is CasaReduxState) return false

        return action is UserUpdateOutsideAppAction ||
            action is UserModelUpdatedAction
    }

    override suspend fun reduce(reduxState: ReduxState, action: Action): Pair<ReduxState, Action?> {
        if (action is UserUpdateOutsideAppAction && reduxState is CasaReduxState) {
            // The block's last expression, the Pair, is what withApiToken hands back as this
            // method's result.
            return withApiToken(reduxState) {
                val new = vaultApiClient.getUser().component1()

                // if the tier has changed then we add 1 more welcome dialog to be displayed
                if (new.tier != action.oldUser.tier) {
                    repository.remove("shown_welcome")
                    repository.save("has_been_upgraded", true)
                }

                // if there has been other changes we will want to update the keysetgroups here
                if (new.updatedAt != action.oldUser.updatedAt) {
                    logger.info("user updated: \nOLD: ${action.oldUser}\nNEW: $new")

                    Pair(reduxState.copy(user = new), KeysetGroupsUpdatedAction())
                } else {
                    Pair(reduxState.copy(user = new), null)
                }
            }
        } else if (action is UserModelUpdatedAction && reduxState is CasaReduxState) {
            return withApiToken(reduxState) {
                val new = action.user
                // With no user in state yet, current is null, so any non-null tier and updatedAt
                // count as changes: the welcome flags are reset and keyset groups are refreshed.
                val current = reduxState.user

                if (new.tier != current?.tier) {
                    repository.remove("shown_welcome")
                    repository.save("has_been_upgraded", true)
                }

                if (new.updatedAt != current?.updatedAt) {
                    logger.info("user updated: \nOLD: $current\nNEW: $new")

                    Pair(reduxState.copy(user = new), KeysetGroupsUpdatedAction())
                } else {
                    Pair(reduxState.copy(user = new), null)
                }
            }
        }

        // Reached only when the action and state match neither branch.
        throwIllegalStateException(action, reduxState)
    }
}
