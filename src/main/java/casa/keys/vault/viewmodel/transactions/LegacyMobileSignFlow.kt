/*
 * After a legacy mobile signature, optionally broadcasts the transaction, then reports the signing
 * outcome to the view model.
 */
package casa.keys.vault.viewmodel.transactions

import casa.keys.vault.logic.TransactionSignaturesLogicImpl
import casa.keys.vault.model.CasaTx
import casa.keys.vault.model.WalletAccount
import casa.keys.vault.redux.Dispatcher
import casa.keys.vault.redux.impl.action.BroadcastTxAction
import casa.keys.vault.util.appState

internal suspend fun WalletSendViewModel.signLegacyMobileTx(
    mobileSigLogic: TransactionSignaturesLogicImpl,
    tx: CasaTx.Transaction,
    walletAccount: WalletAccount,
    onBroadcastMobileKeyTx: () -> Unit
) {
    // Suspends until the mobile signing result is available.
    val success = mobileSigLogic.mobileSign().await()

    if (success) {
        // Broadcast right away when the transaction belongs to the phone's device group
        val toBroadcast = deviceGroupId == Dispatcher.instance?.appState?.phoneDeviceGroupId
        if (toBroadcast) {
            dispatcher?.dispatchSync(BroadcastTxAction(tx.id))
        }
    }

    // Runs whether or not signing succeeded and passes the result through. A failed signature
    // skips the broadcast.
    onSuccessfullySignedTx(success, walletAccount, onBroadcastMobileKeyTx)
}
