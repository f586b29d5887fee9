/*
 * Signs a transaction on the phone, then may post the send and steer the screen to the next step.
 * It waits for the mobile signature first. Only if signing succeeded and the creation logic's
 * device group equals the phone's group does it post the send through the repository on the IO
 * dispatcher. It then always dispatches a forced wallet-account ingest, and launches a screen
 * change on the creation logic's own coroutine scope.
 */
package casa.keys.vault.logic

import casa.keys.vault.model.CasaTx
import casa.keys.vault.model.Key
import casa.keys.vault.model.WalletAccount
import casa.keys.vault.redux.Dispatcher
import casa.keys.vault.redux.impl.action.ForceIngestWalletAccountAction
import casa.keys.vault.util.appState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.coroutines.suspendCoroutine

internal suspend fun confirmAndNotify(
    mobileSigLogic: TransactionSignaturesLogicImpl,
    impl: TransactionCreationLogicImpl,
    tx: CasaTx.Transaction,
    walletAccount: WalletAccount,
    key: Key?
) {
    // Suspends until the signing result arrives, so nothing below runs before signing finishes.
    val mobileSignSuccess = mobileSigLogic.mobileSign().await()
    if (mobileSignSuccess) {
        // If the dispatcher or its app state is absent, the right side is null, and the match
        // holds only when deviceGroupId is also null.
        if (impl.deviceGroupId == Dispatcher.instance?.appState?.phoneDeviceGroupId) {
            withContext(Dispatchers.IO) {
                // Wraps the callback-based postSendTx in a suspending call
                suspendCoroutine<CasaTx.Transaction> {
                    impl.repository.postSendTx(
                        tx.id,
                        UserConfirmedTxResumeSuccess(it),
                        UserConfirmedTxResumeFailure(it)
                    )
                }
            }
        }

    }
    // Runs whether signing succeeded or not.
    Dispatcher.instance?.dispatch(
        ForceIngestWalletAccountAction(
            impl.walletAccountId
        )
    )
    impl.coroutineScope.launch {
        // The phone group is read again here, at the moment the launched coroutine runs.
        if (impl.deviceGroupId == Dispatcher.instance?.appState?.phoneDeviceGroupId && mobileSignSuccess) {
            impl.display.transitionToWalletAccount(
                tx.id,
                walletAccount.keyPathAccount,
                key?.id
            )
        } else if (
            impl.deviceGroupId == Dispatcher.instance?.appState?.phoneDeviceGroupId
            ) {
            // Reached when the phone group matches but mobile signing failed.
            impl.display.transitionToSigStatus(
                tx.id,
                walletAccount.keyPathAccount,
                key?.id
            )

        } else {
            // Any other device group ends here, whatever the signing result.
            impl.display.showFinish()
        }

    }
}
