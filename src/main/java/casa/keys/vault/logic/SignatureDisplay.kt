/*
 * Passes a few signature-logic display events on to the creation logic's display. Network and
 * unknown errors are forwarded as they are. The waiting state shows the signing screen, and a bad
 * signature closes the flow through showFinish. The remaining callbacks have empty bodies, so
 * those events change nothing on screen.
 */
package casa.keys.vault.logic

import casa.keys.vault.model.CasaTx
import casa.keys.vault.model.User
import java.math.BigInteger

class SignatureDisplay(private val logic: TransactionCreationLogicImpl) : TransactionSignaturesLogic.Display {
    /**
     * The amounts, address, memo and models it receives are not shown here.
     */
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
        logic.display.showNoNetworkError()
    }

    override fun showUnknownError() {
        logic.display.showUnknownError()
    }

    override fun showSuccessfulBroadcast() {

    }

    override fun showWaitingState() {
        logic.display.showSigningTx()
    }

    override fun showBadSignatureError() {
        // A bad signature leads to the finish screen, not to an error screen.
        logic.display.showFinish()
    }

    override fun transitionCasaSignReq(
        txId: String,
        tier: User.Tier
    ) {

    }

    override fun transitionToHWSigSelect(
        deviceGroupId: String,
        transaction: CasaTx.TxStub
    ) {

    }

    override fun transitionHWSig(
        txId: String,
        signingUserId: String?
    ) {

    }

}
