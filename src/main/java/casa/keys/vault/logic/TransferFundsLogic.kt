/*
 * Defines the contract for a funds-transfer screen. A Factory builds the logic for one device
 * group from a Display and a Repository. The Display receives a list of DisplayModel rows, a
 * nothing-to-display call, a signal that updating has begun, or a transition to signing.
 * onSelectRecoveryTx takes one such row.
 */
package casa.keys.vault.logic

import casa.keys.vault.Repository
import casa.keys.vault.data.Coin
import java.math.BigInteger

interface TransferFundsLogic {
    /**
     * Both create and show have empty default bodies, so implementers need not override them.
     */
    fun create() {

    }

    fun show() {

    }

    fun onSelectRecoveryTx(displayModel: DisplayModel)

    data class DisplayModel(
        val coin: Coin,
        val amount: BigInteger,
        val done: Boolean,
        val walletAccountId: String,
        val deviceGroupId: String,
        val recoveryTxId: String
    )

    interface Display {
        fun onNothingToDisplay()

        fun displayModels(displayModels: List<DisplayModel>)

        fun onBeginUpdating()

        fun transitionToSignDisplay(
            shortCode: String,
            recoveryTxId: String,
            keyPathAccount: Int,
            keyId: String?,
            deviceGroupId: String
        )
    }

    interface Factory {
        fun get(deviceGroupId: String, display: Display, repository: Repository): TransferFundsLogic
    }
}
