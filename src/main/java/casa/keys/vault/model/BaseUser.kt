/*
 * Open user model with overridable fields and derived display text.
 */
package casa.keys.vault.model

import org.joda.time.DateTime

open class BaseUser(
    open val id: String,
    open val email: String,
    open val name: String? = null,
    open val tierExpirationDate: DateTime? = null,
) {

    val displayName: String
        get() = name?.split(" ")?.firstOrNull() ?: email.split("@").firstOrNull() ?: email

    val displayInitial: String
        get() = (name?.firstOrNull() ?: email.first()).toString().uppercase()
}
