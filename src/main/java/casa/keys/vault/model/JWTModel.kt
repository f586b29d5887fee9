/*
 * Holds decoded JWT claims; expirationDate reads exp as seconds and multiplies by 1000 to build a
 * Joda DateTime from milliseconds.
 */
package casa.keys.vault.model

import org.joda.time.DateTime

data class JWTModel(
    val exp: Long,
    val id: String? = null,
    val iss: String? = null,
    val jti: String? = null,
    val type: String? = null
){

    var expirationDate: DateTime
        get() = DateTime(exp * 1000)
        set(value) {}
}
