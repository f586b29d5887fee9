/*
 * Sends one display update built from the broadcast state, the display models and the transaction
 * stub, with defaults for values that may be missing.
 */
package casa.keys.vault.logic

import casa.keys.vault.model.CasaTx
import casa.keys.vault.redux.Dispatcher
import casa.keys.vault.util.transactionComposite

import java.math.BigInteger

class RefreshDisplay internal constructor(
    private val impl: TransactionSignaturesLogicImpl,
    private val broadcastState: TransactionSignaturesLogic.BroadcastState,
    private val displayModels: List<TransactionSignaturesLogic.DisplayModel>,
    private val tx: CasaTx.TxStub
) {
    suspend operator fun invoke() = with(impl) {
        // The total is shown without its sign, so -5000 displays as 5000; fees fall back to zero
        // when the composite is null, and required signatures fall back to 3 when the stub has no
        // wallet account.
        display.display(
            broadcastState,
            displayModels,
            tx.total.toBigInteger().abs(),
            Dispatcher.transactionComposite?.displayFees(tx) ?: BigInteger.ZERO,
            tx.toAddress,
            tx.walletAccount?.requiredSignatures ?: 3,
            tx.memoComposite
        )
    }
}
