package casa.keys.vault.model

import casa.keys.vault.LoggerCompanion
import org.joda.time.DateTime

data class RecoveryDataReset(
    val id: String,
    val userId: String,
    val createdAt: DateTime,
    val updatedAt: DateTime,
    val signatures: List<CasaTx.Transaction.Signature>,
    val deviceGroupId: String,
    val sigThresholdMet: Boolean,
    val usesLeft: Int
) {

    companion object: LoggerCompanion(RecoveryDataReset::class) {
        /**
         * Used by hoursLeft: the reset window runs this many hours from createdAt.
         */
        const val RESET_WINDOW_HOURS: Int = 72
    }

    /**
     * Order matters. An empty signature list counts as New, because all() is true on an empty
     * list.
     */
    val state: State
    get() =
        when {
            // if none are signed state is new
            signatures.all { it.signedData == null } -> { State.New }
            // threshold met and uses remaining: the reset can go ahead
            sigThresholdMet && usesLeft > 0 -> State.Ready
            // used up the number of uses allowed
            usesLeft <= 0 -> State.Used
            // Reached only when at least one signature is signed, the threshold is unmet and
            // usesLeft is above zero.
            signatures.any { it.signedData != null } -> State.PartiallySigned
            else -> State.Used
        }

    enum class State {
        New,

        // partial signatures
        PartiallySigned,

        // the user can construct the tx and is allowed to
        Ready,

        // No more operations allowed on this doc
        Used
    }

}
