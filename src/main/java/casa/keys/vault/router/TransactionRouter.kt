/*
 * Opens the signature status screen for one transaction. It resolves the wallet account and then
 * its wallet group from the shared app state, and passes the coin type, key path account, a key id
 * and the device group id into the intent.
 */
package casa.keys.vault.router

import casa.keys.vault.activity.BaseActivity
import casa.keys.vault.activity.TransactionSignaturesStatusActivity
import casa.keys.vault.redux.Dispatcher
import casa.keys.vault.redux.impl.composite.walletAccountFromId
import casa.keys.vault.redux.impl.composite.walletGroupFromId
import casa.keys.vault.ui.horizStartActivity
import casa.keys.vault.util.appState

class TransactionRouter(val activity: BaseActivity) {

    fun transitionToTxDetail(txId: String, walletAccountId: String) {
        // If the dispatcher, app state, account or group is missing, nothing opens and no error is
        // shown.
        Dispatcher.instance?.appState?.let { state ->
            state.walletAccountFromId(walletAccountId)?.let { walletAccount ->
                val keyId = walletAccount.keys?.firstOrNull { key -> key.locationType == "a" }?.id
                Dispatcher.instance?.appState?.let { groupState ->
                    groupState.walletGroupFromId(walletAccount.walletGroupId)?.let { walletGroup ->
                        activity.horizStartActivity(TransactionSignaturesStatusActivity.intent(
                                activity,
                                walletGroup.coinType,
                                txId,
                                walletAccount.keyPathAccount,
                                keyId,
                                walletGroup.deviceGroupId
                            )
                        )
                    }
                }
            }
        }
    }
}
