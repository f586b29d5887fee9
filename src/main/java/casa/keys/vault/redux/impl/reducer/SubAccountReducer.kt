/*
 * Handles two account actions by calling the vault API and folding the results into a copy of
 * CasaReduxState. reduces decides which actions reach reduce, and reduce passes each one to its
 * handler by type. Both handlers run inside withApiToken and a supervisorScope. Each first makes
 * the change on the server and then refetches the combined wallet groups, so the state matches the
 * server. Neither handler emits a follow-up action, so each returns its new state paired with
 * null.
 */
package casa.keys.vault.redux.impl.reducer

import casa.keys.vault.LoggerCompanion
import casa.keys.vault.VaultApiClient
import casa.keys.vault.model.WalletAccount
import casa.keys.vault.model.WalletBalance
import casa.keys.vault.redux.Action
import casa.keys.vault.redux.Reducer
import casa.keys.vault.redux.ReduxState
import casa.keys.vault.redux.impl.CasaReduxState
import casa.keys.vault.redux.impl.action.CreateSubAccountAction
import casa.keys.vault.redux.impl.action.UpdateWalletAccountCollectionAction
import casa.keys.vault.toolbox.withApiToken
import casa.keys.vault.util.getCombinedWalletGroups
import kotlinx.coroutines.async
import kotlinx.coroutines.supervisorScope

class SubAccountReducer(val vaultApiClient: VaultApiClient) : VaultAuthCallReducer() {

    companion object : LoggerCompanion(SubAccountReducer::class)

    /**
     * Accepts only these two actions, and only when the parent's own check also passes.
     */
    override fun reduces(action: Action, reduxState: ReduxState?): Boolean {
        return (action is CreateSubAccountAction || action is UpdateWalletAccountCollectionAction) && super.reduces(action, reduxState)
    }

    override suspend fun reduce(reduxState: ReduxState, action: Action): Pair<ReduxState, Action?> {
        if (action is CreateSubAccountAction && reduxState is CasaReduxState) {
            return handleCreateSubAccount(action, reduxState)
        }
        if (action is UpdateWalletAccountCollectionAction && reduxState is CasaReduxState) {
            return handleUpdateWalletAccountCollection(action, reduxState)
        }
        // Reached when the state is not a CasaReduxState or the action is another type; it can
        // never return, because reduce has no other exit.
        Reducer.throwIllegalStateException(action, reduxState)
    }

    private suspend fun handleUpdateWalletAccountCollection(action: UpdateWalletAccountCollectionAction, reduxState: CasaReduxState): Pair<ReduxState, Action?> {
        return withApiToken(reduxState) {
            supervisorScope {

                logger.debug("${"Updating wallet account"}\nid = ${action.walletAccountCollectionId}\nlabel = ${action.name}\nactive = ${action.active}")

                // Only the call's effect on the server is used: its result is dropped, and the
                // wallet groups are refetched below rather than patched locally.
                vaultApiClient.updateWalletAccountCollection(
                    walletAccountCollectionId = action.walletAccountCollectionId,
                    label = action.name,
                    active = action.active
                ).first

                val walletGroups = vaultApiClient.getCombinedWalletGroups()

                val newReduxState = reduxState.copy(
                    walletGroups = walletGroups
                )

                return@supervisorScope newReduxState to null
            }
        }
    }

    private suspend fun handleCreateSubAccount(createSubAccountAction: CreateSubAccountAction, reduxState: CasaReduxState): Pair<ReduxState, Action?> {
        return withApiToken(reduxState) {
            supervisorScope {

                val walletAccountCollection = vaultApiClient.postCreateSubaccount(
                    walletGroupId = createSubAccountAction.walletGroupId,
                    label = createSubAccountAction.label
                ).first

                //Wallet Groups
                val walletGroups =
                    async { vaultApiClient.getCombinedWalletGroups() }

                //Wallet Accounts
                val firstWalletAccountId =
                    walletAccountCollection.walletAccounts.firstOrNull()?.id
                // The group fetch above runs alongside this lookup. When the new collection has no
                // accounts, nothing is fetched and the account list stays as it was.
                val firstWalletAccount =
                    firstWalletAccountId?.let { vaultApiClient.getWalletAccount(firstWalletAccountId).first }

                val walletAccounts: List<WalletAccount> = if (firstWalletAccount != null) {
                    reduxState.walletAccounts.orEmpty() + firstWalletAccount
                } else {
                    reduxState.walletAccounts.orEmpty()
                }

                // Under supervisorScope a failed group fetch does not cancel this scope by itself,
                // but await rethrows its exception here.
                val newWalletGroups = walletGroups.await()

                // Copies the existing balances so the old state's map is never changed; a null map
                // starts as an empty LinkedHashMap.
                val walletBalances: MutableMap<String, WalletBalance> = reduxState.walletBalances?.toMutableMap() ?: LinkedHashMap()

                // Zero balances are seeded under both the first account id and the collection id.
                // For example, collection c1 holding account a1 adds entries a1 and c1, and any
                // existing entry with the same key is overwritten.
                if (firstWalletAccountId != null) {
                    walletBalances[firstWalletAccountId] = WalletBalance(0.toBigInteger(), 0.toBigInteger(), 0.toBigInteger())
                }

                val walletAccountId = walletAccountCollection.id

                walletBalances[walletAccountId] = WalletBalance(0.toBigInteger(), 0.toBigInteger(), 0.toBigInteger())

                val newReduxState = reduxState.copy(
                    walletBalances = walletBalances,
                    walletGroups = newWalletGroups,
                    walletAccounts = walletAccounts
                )

                newReduxState to null
            }
        }
    }

}
