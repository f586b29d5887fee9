/*
 * Declares the contract between logic that gathers signatures on one transaction and the Display
 * it drives. A Factory builds the logic from a device group id, transaction id, coin, key path
 * account and an optional key id. The Display receives a list of DisplayModel entries together
 * with the amounts, destination address, required signature count and a BroadcastState.
 */
package casa.keys.vault.logic

import casa.keys.vault.data.Coin
import casa.keys.vault.model.CasaTx
import casa.keys.vault.model.User
import java.math.BigInteger
import kotlinx.coroutines.Deferred
import org.joda.time.DateTime

interface TransactionSignaturesLogic {
    fun onSelect(displayModel: DisplayModel)
    /**
     * confirmed defaults to false, so a call without arguments passes false.
     */
    suspend fun broadcastTx(confirmed: Boolean = false)
    /**
     * Returns a Deferred, so a caller can await completion; currentTxStub may be omitted and then
     * is null.
     */
    fun refresh(currentTxStub: CasaTx.TxStub? = null): Deferred<Unit>
    fun deleteRecoverySig()
    suspend fun validateTx(txId: String): Boolean

    interface Factory {
        fun get(
            deviceGroupId: String,
            txId: String,
            coin: Coin,
            keyPathAccount: Int,
            keyId: String?
        ): TransactionSignaturesLogic
    }

    /**
     * Only sigState and locationType must be supplied; the other fields default to null or false.
     */
    data class DisplayModel(
        val sigState: SigState,
        val locationType: String,
        val timeLock: DateTime? = null,
        val keyDisplayName: String? = null,
        val teamSignerRequestingResend: Boolean = false
    )

    enum class SigState {
        NotPresent,
        InProgress,
        Rejected,
        Done
    }

    interface Display {
        /**
         * The amounts are BigInteger, so no fixed integer range limits them; memo defaults to
         * null.
         */
        fun display(
            broadcastState: BroadcastState,
            displayModels: List<DisplayModel>,
            sendAmount: BigInteger,
            feeAmount: BigInteger,
            toAddress: String,
            requiredSigs: Int,
            memo: String? = null
        )
        fun transitionHWSig(txId: String, signingUserId: String?)
        fun transitionCasaSignReq(txId: String, tier: User.Tier)
        fun transitionToHWSigSelect(deviceGroupId: String, transaction: CasaTx.TxStub)
        fun showSuccessfulBroadcast()
        fun showUnknownError()
        fun showBadSignatureError()
        fun showNoNetworkError()
        fun showWaitingState()
    }

    enum class BroadcastState {
        NotReady,
        Restricted,
        Ready,
        Broadcasted
    }
}
