/*
 * Records a recovery health check and maps its raw status string to an enum.
 */
package casa.keys.vault.model

import org.joda.time.DateTime

data class RecoveryHealthCheck(
    val id: String,
    val userId: String,
    val createdAt: DateTime,
    val updatedAt: DateTime,
    val status: String,
    val type: String
) {

    enum class Status {
        SUCCESS,
        FAILURE,
    }

    /**
     * Only the exact string "SUCCESS" gives SUCCESS. Any other value, including a lowercase one,
     * becomes FAILURE.
     */
    val statusEnum: Status
        get() =
            when (status) {
                "SUCCESS" -> Status.SUCCESS
                else -> Status.FAILURE
            }
}
