package casa.keys.vault.model.sendwyre

import org.joda.time.Period

/**
 * How a transaction is shown to the user. Pending states carry how many signatures or
 * confirmations remain, out of the total needed.
 */
sealed class TxState {
    data class GatheringSignatures(
        val numSigsTillSigned: Int,
        val totalSigsNeeded: Int)
        : TxState()

    data class PendingSend(
        val numConfsTillConfirmed: Int,
        val numConfsNeeded: Int)
        : TxState()


    data class PendingReceive(
        val numConfsTillConfirmed: Int,
        val numConfsNeeded: Int)  // the total number of confirmations needed for confirmation
        : TxState()

    object ConfirmedSend : TxState()

    object ConfirmedReceive : TxState()

    data class PendingPurchase(
        val periodTillConfirmed: Period) // the period of time till confirmation
        : TxState()

    object Hidden : TxState()
}
