/*
 * Handles wallet-account actions against CasaReduxState. One action replaces a stored account, and
 * another stores fetched coins under the account id. Two actions fetch data from VaultApiClient
 * and hand the result back by setting fields on the action, leaving the state unchanged. The
 * fetching branches run inside withApiToken, and every branch returns null as its follow-up
 * action. Any action that no branch matches reaches a final check that throws.
 */
package casa.keys.vault.redux.impl.reducer

import casa.keys.vault.Repository
import casa.keys.vault.VaultApiClient
import casa.keys.vault.data.Bitcoin
import casa.keys.vault.data.TestBitcoin
import casa.keys.vault.logic.BitcoinAddressLogicImpl
import casa.keys.vault.model.AddressBalanceMemos
import casa.keys.vault.redux.Action
import casa.keys.vault.redux.Reducer
import casa.keys.vault.redux.ReduxState
import casa.keys.vault.redux.impl.CasaReduxState
import casa.keys.vault.redux.impl.action.FetchWalletAccountAddressBalanceMemosAction
import casa.keys.vault.redux.impl.action.GetWalletAccountAddressAction
import casa.keys.vault.redux.impl.action.GetWalletAccountCoinsAction
import casa.keys.vault.redux.impl.action.WalletAccountUpdateAction
import casa.keys.vault.toolbox.withApiToken

class WalletAccountUpdateReducer(
    val repository: Repository,
    val vaultApiClient: VaultApiClient
) : Reducer() {
    /**
     * Claims the four action types only when the state is a CasaReduxState, so reduce never has to
     * handle another state type for them.
     */
    override fun reduces(action: Action, reduxState: ReduxState?): Boolean {
        return (action is WalletAccountUpdateAction || action is FetchWalletAccountAddressBalanceMemosAction
                || action is GetWalletAccountCoinsAction || action is GetWalletAccountAddressAction)
                && reduxState is CasaReduxState
    }

    override suspend fun reduce(reduxState: ReduxState, action: Action): Pair<ReduxState, Action?> {
        if (reduxState is CasaReduxState && action is WalletAccountUpdateAction) {
            // A null account list is treated as empty; the account replaces any entry with its id.
            return reduxState.copy(walletAccounts = reduxState.walletAccounts.orEmpty()
                .filterNot { it.id == action.walletAccount.id } + action.walletAccount) to null
        }
        if (reduxState is CasaReduxState && action is GetWalletAccountAddressAction) {
            return withApiToken(reduxState) {
                // Only the first component of the response is used.
                val (walletAccount) = vaultApiClient.getWalletAccount(action.walletAccountId)
                if (walletAccount.coinType == Bitcoin.shortCode || walletAccount.coinType == TestBitcoin.shortCode) {
                    // Bitcoin accounts must pass address validation before their current address is used.
                    val bitcoinAddressLogic = BitcoinAddressLogicImpl(repository)
                    // The check is != true, so a null result counts as invalid, just as false
                    // does.
                    if (bitcoinAddressLogic.addressIsValid(
                            walletAccount,
                            walletAccount.walletGroupId
                        ) != true
                    ) {
                        throwIllegalStateException(action, reduxState)
                    }
                    // A valid Bitcoin account without a current address leaves
                    // action.walletAccount unset, so the caller sees no account.
                    if (walletAccount.currentAddress != null) {
                        action.walletAccount = walletAccount
                    }
                } else {
                    action.walletAccount = walletAccount
                }
                reduxState to null
            }
        }
        if (reduxState is CasaReduxState && action is GetWalletAccountCoinsAction) {
            return withApiToken(reduxState) {
                val pair = vaultApiClient.getWalletAccountCoins(action.walletAccountId)
                // Works on a copy of the map and sets only this account id's entry. Coins of other
                // accounts are kept, and a repeat fetch overwrites the earlier list.
                reduxState.copy(walletCoins = reduxState.walletCoins.toMutableMap().also {
                    it[action.walletAccountId] = pair.first
                }) to null
            }
        }
        // throwIllegalStateException must return Nothing, because the code below relies on smart
        // casts to CasaReduxState and to the memo action.
        if (reduxState !is CasaReduxState || action !is FetchWalletAccountAddressBalanceMemosAction) {
            throwIllegalStateException(action, reduxState)
        }
        return withApiToken(reduxState) {
            val (addressBalances) = vaultApiClient.getWalletAccountAddressBalances(action.walletAccountId)
            val casaTxes = reduxState.transactions[action.walletAccountId]
            // Builds one entry per address balance. Its memos are the non-empty memos of this
            // account's transactions sent to that address. For example, two such transactions with
            // memos "rent" and null give ["rent"]. Memos is null when the state holds no
            // transactions for the account.
            action.addressBalanceMemos = addressBalances.map { addressBalance ->
                AddressBalanceMemos(
                    address = addressBalance.address,
                    balance = addressBalance.balance,
                    memos = casaTxes?.filter { t -> t.toAddress == addressBalance.address && !t.memo.isNullOrEmpty() }
                        ?.mapNotNull {
                            it.memo
                        }
                )
            }
            reduxState to null
        }
    }
}
