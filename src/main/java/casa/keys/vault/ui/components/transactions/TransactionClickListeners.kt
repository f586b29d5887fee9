/*
 * Holds two click handlers: completed transactions pass a String and a callback, in-progress ones
 * a TxStub and a five-argument callback.
 */
package casa.keys.vault.ui.components.transactions

import casa.keys.vault.model.CasaTx

data class TransactionClickListeners(
    val onClickCompletedTransaction: (String, () -> Unit) -> Unit,
    val onClickInProgressTransaction: (
        CasaTx.TxStub,
        (String, String, Int, String?, String) -> Unit
    ) -> Unit
)
