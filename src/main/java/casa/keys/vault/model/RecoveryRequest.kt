/*
 * Holds a recovery request; stateEnum becomes Pending only when state is exactly "pending",
 * otherwise Rejected.
 */
package casa.keys.vault.model

import org.joda.time.DateTime

data class RecoveryRequest (
    val id: String,
    val state: String,
    val timelockExpiration: DateTime? = null,
    val stateEnum: State = if (state == "pending") State.Pending else State.Rejected
) {
    enum class State { Pending, Rejected }
}
