/*
 * Collects personal details; every field is nullable and mutable, so each can be set after
 * construction.
 */
package casa.keys.vault.model

import casa.keys.vault.model.sendwyre.ACHAddress

import org.joda.time.LocalDate

data class SendWyrePersonalDetailsModel (
    var name: String? = null,
    var email: String? = null,
    var dob: LocalDate? = null,
    var mobilePhone: String? = null,
    var address: ACHAddress? = null,
    var ssn: String? = null
)
