/*
 * Models an account with its profile fields and turns each field's raw status, note and value into
 * an ACHFieldStatus. Field values are untyped, so readers must cast them, as sourceOfFundsToken
 * does.
 */
package casa.keys.vault.model.sendwyre

import casa.keys.vault.redux.impl.composite.ACHField
import casa.keys.vault.redux.impl.composite.ACHFieldStatus
import org.joda.time.DateTime

data class SendWyreAccount(
    val id: String,
    val status: String,
    val createdAt: DateTime,
    val profileFields: List<ProfileData>
) {

    data class ProfileData(
        val fieldId: String,
        val fieldType: String,
        val note: String? = null,
        val status: String,
        val value: Any? = null,
    ) {
        /**
         * Throws NoSuchElementException when no ACHField has an apiString equal to fieldId.
         */
        val achField
            get() = ACHField.values().first { it.apiString == fieldId }

        val statusEnum
            get(): ACHFieldStatus =
                when {
                    status == ACHFieldStatus.Pending.str -> ACHFieldStatus.Pending
                    status == ACHFieldStatus.Approved.str -> ACHFieldStatus.Approved
                    // Branches run in order: an Open field with no note stays Open while its value
                    // is null or an empty list, and becomes Pending once any other value is set.
                    status == ACHFieldStatus.Open.str &&
                        note == null &&
                        value == null -> ACHFieldStatus.Open
                    status == ACHFieldStatus.Open.str &&
                        note == null &&
                        value is List<*> && value.isEmpty() -> ACHFieldStatus.Open
                    (status == ACHFieldStatus.Open.str && note == null && value != null)
                    -> ACHFieldStatus.Pending
                    // Any other note on an Open field means Rejected; unmatched status strings
                    // fall back to Open.
                    status == ACHFieldStatus.Open.str &&
                        note != null &&
                        note != "Payment method not yet submitted" &&
                        !note.startsWith("Please submit an ACH form for your bank account") -> ACHFieldStatus.Rejected
                    else -> ACHFieldStatus.Open
                }
    }

    /**
     * Returns null when no field matches; a non-String value there throws ClassCastException.
     */
    fun sourceOfFundsToken(): String? {
        return profileFields.find {
            it.fieldId == WYRE_PROFILE_FIELD_ID_SOURCE_OF_FUNDS
        }?.value as String?
    }

    companion object {
        const val WYRE_PROFILE_FIELD_ID_SOURCE_OF_FUNDS =
            "individualSourceOfFunds"
    }


}
