/*
 * Adapts the send view model to the display interface that the signature logic reports to.
 * No-network and unknown errors go to the view model's matching error handlers.
 */
package casa.keys.vault.viewmodel.transactions

import casa.keys.vault.logic.TransactionSignaturesLogic
import casa.keys.vault.model.CasaTx
import casa.keys.vault.model.User
import java.math.BigInteger

class SigDisplay(
    private val viewModel: WalletSendViewModel
) : TransactionSignaturesLogic.Display {

    override fun display(
        broadcastState: TransactionSignaturesLogic.BroadcastState,
        displayModels: List<TransactionSignaturesLogic.DisplayModel>,
        sendAmount: BigInteger,
        feeAmount: BigInteger,
        toAddress: String,
        requiredSigs: Int,
        memo: String?
    ) {
    }

    override fun showNoNetworkError() {
        viewModel.showNoNetworkError()
    }

    override fun showUnknownError() {
        viewModel.showUnknownError()
    }

    override fun showSuccessfulBroadcast() {
        // no-op
    }

    /**
     * A bad signature is not shown as an error dialog. Instead the user is sent to the wallet
     * signature status screen, where the state of each signature can be seen.
     */
    override fun showBadSignatureError() {
        viewModel.navigateToWalletSigStatus()
    }

    override fun showWaitingState() {
        // no-op
    }

    override fun transitionCasaSignReq(txId: String, tier: User.Tier) {
    }

    override fun transitionHWSig(txId: String, signingUserId: String?) {
    }

    override fun transitionToHWSigSelect(deviceGroupId: String, transaction: CasaTx.TxStub) {
    }
}
